/*
 * Stores a device's details as a string-keyed map, with typed getters and setters that all go
 * through the synchronized put and getValue. Getters turn any stored value into its String form.
 * toJson writes the details as a JSON object for ApiService to post. Equality and hashing depend
 * only on the map's contents: equals compares the maps, and hashCode sums the value hashes,
 * recursing into TabletInfo values with a sentinel so an object that holds itself still hashes.
 */
package com.prilelor.services.cache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TabletInfo implements Serializable {
	/**
	 * Public and final: the map itself is never replaced, but any caller can reach it directly as
	 * well as through the accessors.
	 */
	public final Map<String, Object> attributes = new HashMap<String, Object>();
	/**
	 * Key names for the map; they match the JSON field names toJson writes, except idKey, which
	 * toJson does not write.
	 */
	public final String idKey = "id";
	public final String terminalProductidKey = "terminalProductid";
	public final String terminalSnKey = "terminalSn";
	public final String userEmailKey = "userEmail";
	public final String uuidKey = "uuid";
	public final String macaddressKey = "macaddress";
	public final String androididKey = "androidid";
	public final String deviceidKey = "deviceid";
	public final String androidsnKey = "androidsn";
	public final String imeiKey = "imei";
	public final String imsiKey = "imsi";
	public final String phoneKey = "phone";
	public final String brandKey = "brand";
	public final String modelKey = "model";
	public final String systemversionKey = "systemversion";
	public final String cpuabiKey = "cpuabi";
	public final String systeminforKey = "systeminfor";
	public final String cipKey = "cip";
	public final String statusKey = "status";
	public final String appPackagenameKey = "appPackagename";
	public final String appVersionKey = "appVersion";

	/**
	 * Set at the start of computeHash and cleared at its end.
	 */
	private Object hashSentinel;

	// The sentinel marks a hash computation in progress, so self references add 0
	private int computeHash(Set<Object> ownersInStack) {
		// A set sentinel means an outer call on this same object is still in its loop, the case
		// reached when a value leads back to this object.
		if (hashSentinel != null)
			return 0;

		hashSentinel = new Object();
		if (ownersInStack.contains(hashSentinel))
			return 0;
		ownersInStack.add(hashSentinel);

		// Keys do not contribute and addition ignores order, so the result does not depend on
		// HashMap iteration order; values "a" (97) and "b" (98) give 195, and null values add
		// nothing.
		int hash = 0;
		for (Object val : attributes.values()) {
			if (val == null)
				continue;
			if (val instanceof TabletInfo)
				hash += ((TabletInfo) val).computeHash(ownersInStack);
			else
				hash += val.hashCode();
		}

		// Clearing the sentinel lets the next hashCode call compute again; left set, every later
		// call would return 0.
		hashSentinel = null;
		return hash;
	}

	/**
	 * Returns null when the key is absent or mapped to null; any other value goes through
	 * String.valueOf, so put(terminalSnKey, 42) reads back as "42". The other getters follow the
	 * same pattern.
	 */
	public String getTerminalSn() {
		Object val = getValue(terminalSnKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	/**
	 * Reads every field from the argument ti, not from this, and builds the text by concatenation;
	 * each value goes through UpdateInfo.escapeJson and is then wrapped in double quotes.
	 */
	public String toJson(TabletInfo ti) {
		final String singleQuote = "\"";
		// escapeJson gives the text null for a missing value and the quotes go around it, so an
		// unset field is sent as the string "null", not as a JSON null.
		final String terminalSn = singleQuote + UpdateInfo.escapeJson(ti.getTerminalSn()) + singleQuote;
		final String terminalProductid = singleQuote + UpdateInfo.escapeJson(ti.getTerminalProductid()) + singleQuote;
		final String userEmail = singleQuote + UpdateInfo.escapeJson(ti.getUserEmail()) + singleQuote;
		final String uuid = singleQuote + UpdateInfo.escapeJson(ti.getUuid()) + singleQuote;
		final String macaddress = singleQuote + UpdateInfo.escapeJson(ti.getMacaddress()) + singleQuote;
		final String androidid = singleQuote + UpdateInfo.escapeJson(ti.getAndroidid()) + singleQuote;
		final String deviceid = singleQuote + UpdateInfo.escapeJson(ti.getDeviceid()) + singleQuote;
		final String androidsn = singleQuote + UpdateInfo.escapeJson(ti.getAndroidsn()) + singleQuote;
		final String imei = singleQuote + UpdateInfo.escapeJson(ti.getImei()) + singleQuote;
		final String imsi = singleQuote + UpdateInfo.escapeJson(ti.getImsi()) + singleQuote;
		final String phone = singleQuote + UpdateInfo.escapeJson(ti.getPhone()) + singleQuote;
		final String brand = singleQuote + UpdateInfo.escapeJson(ti.getBrand()) + singleQuote;
		final String model = singleQuote + UpdateInfo.escapeJson(ti.getModel()) + singleQuote;
		final String systemversion = singleQuote + UpdateInfo.escapeJson(ti.getSystemversion()) + singleQuote;
		final String cpuabi = singleQuote + UpdateInfo.escapeJson(ti.getCpuabi()) + singleQuote;
		final String systeminfor = singleQuote + UpdateInfo.escapeJson(ti.getSysteminfor()) + singleQuote;
		final String cip = singleQuote + UpdateInfo.escapeJson(ti.getCip()) + singleQuote;
		final String appPackagename = singleQuote + UpdateInfo.escapeJson(ti.getAppPackagename()) + singleQuote;
		final String appVersion = singleQuote + UpdateInfo.escapeJson(ti.getAppVersion()) + singleQuote;

		// Writes the 19 fields in a fixed order, one per line, with no comma after the last;
		// ApiService parses and writes this text again, so its line breaks do not reach the
		// server.
		final String tabletInfo = "{\n" + 

				"\"terminalSn\":" + terminalSn + ",\n" + 
				"\"terminalProductid\":" + terminalProductid + ",\n" + 
				"\"userEmail\":" + userEmail + ",\n" + 
				"\"uuid\":" + uuid + ",\n" + 
				"\"macaddress\":" + macaddress + ",\n" + 
				"\"androidid\":" + androidid + ",\n" + 
				"\"deviceid\":" + deviceid + ",\n" + 
				"\"androidsn\":" + androidsn + ",\n" + 
				"\"imei\":" + imei + ",\n" + 
				"\"imsi\":" + imsi + ",\n" + 
				"\"phone\":" + phone + ",\n" + 
				"\"brand\":" + brand + ",\n" + 
				"\"model\":" + model + ",\n" + 
				"\"systemversion\":" + systemversion + ",\n" + 
				"\"cpuabi\":" + cpuabi + ",\n" + 
				"\"systeminfor\":" + systeminfor + ",\n" + 
				"\"cip\":" + cip + ",\n" + 
				"\"appPackagename\":" + appPackagename + ",\n" + 
				"\"appVersion\":" + appVersion + 

				"\n}";
		return tabletInfo;
		
	}	
	
	public void setTerminalSn(String value) {
		this.put(terminalSnKey, value);
	}

	/**
	 * Locks on this, the same lock getValue takes, so put and getValue calls never run at the same
	 * time on one object; an existing key gets its value replaced.
	 */
	public void put(String propertyName, Object value) {
		synchronized(this) {
			this.attributes.put(propertyName, value);
		}
	}

	public String getTerminalProductid() {
		Object val = getValue(terminalProductidKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	public void setTerminalProductid(String value) {
		this.put(terminalProductidKey, value);
	}

	public String getUuid() {
		Object val = getValue(uuidKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	public void setUuid(String value) {
		this.put(uuidKey, value);
	}

	public String getMacaddress() {
		Object val = getValue(macaddressKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	public void setMacaddress(String value) {
		this.put(macaddressKey, value);
	}

	public String getUserEmail() {
		Object val = getValue(userEmailKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	public void setUserEmail(String value) {
		this.put(userEmailKey, value);
	}

	/**
	 * Equal only for the exact same class with equal maps, so the order in which values were set
	 * does not matter; a key mapped to null differs from an absent key.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		TabletInfo other = (TabletInfo) o;

		if (!attributes.equals(other.attributes))
			return false;

		return true;
	}


	public String getAndroidid() {
		Object val = getValue(androididKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	public void setAndroidid(String value) {
		this.put(androididKey, value);
	}

	public String getDeviceid() {
		Object val = getValue(deviceidKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	public void setDeviceid(String value) {
		this.put(deviceidKey, value);
	}

	public String getAndroidsn() {
		Object val = getValue(androidsnKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	public void setImei(String value) {
		this.put(imeiKey, value);
	}

	/**
	 * Starts computeHash with an empty set; equal maps give equal sums, which keeps hashCode
	 * consistent with equals.
	 */
	@Override
	public int hashCode() {
		return computeHash(new HashSet<Object>());
	}

	public String getImei() {
		Object val = getValue(imeiKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	public void setImsi(String value) {
		this.put(imsiKey, value);
	}

	public String getImsi() {
		Object val = getValue(imsiKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	public void setPhone(String value) {
		this.put(phoneKey, value);
	}

	public String getPhone() {
		Object val = getValue(phoneKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	public void setBrand(String value) {
		this.put(brandKey, value);
	}

	public String getBrand() {
		Object val = getValue(brandKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	public void setModel(String value) {
		this.put(modelKey, value);
	}

	public String getModel() {
		Object val = getValue(modelKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	public void setSystemversion(String value) {
		this.put(systemversionKey, value);
	}

	public String getSystemversion() {
		Object val = getValue(systemversionKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	public void setCpuabi(String value) {
		this.put(cpuabiKey, value);
	}

	public String getCpuabi() {
		Object val = getValue(cpuabiKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	public void setSysteminfor(String value) {
		this.put(systeminforKey, value);
	}

	public String getSysteminfor() {
		Object val = getValue(systeminforKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	public void setCip(String value) {
		this.put(cipKey, value);
	}

	public String getCip() {
		Object val = getValue(cipKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	public void setAppPackagename(String value) {
		this.put(appPackagenameKey, value);
	}

	public String getAppPackagename() {
		Object val = getValue(appPackagenameKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	public void setAppVersion(String value) {
		this.put(appVersionKey, value);
	}

	/**
	 * Shares put's lock on this; callers cannot tell a missing key from one set to null, since
	 * both give null.
	 */
	public Object getValue(String propertyName) {
		synchronized(this) {
			if (this.attributes == null)
				return null;
			return this.attributes.get(propertyName);
		}
	}

	public String getAppVersion() {
		Object val = getValue(appVersionKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	/**
	 * Lists entries as key=value in HashMap iteration order, which need not match the order they
	 * were set in, e.g. {brand=X, model=Y}.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			sb.append(entry.getKey());
			sb.append("=");
			sb.append(entry.getValue());
			sb.append(", ");
		}
		// Drops the trailing comma and space after the last entry; an empty map skips this and
		// yields {}.
		if (!attributes.isEmpty())
			sb.delete(sb.length() - 2, sb.length());
		sb.append("}");
		return sb.toString();
	}
}
