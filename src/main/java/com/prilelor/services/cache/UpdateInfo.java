/*
 * Holds the seven string fields that ApiService.updateApp posts, in a string-keyed map. It uses
 * the same synchronized put and getValue, String-valued getters, map-based equality and
 * sentinel-guarded hashing as TabletInfo. toJson writes the fields as a JSON object after escaping
 * each one with the static escapeJson, which TabletInfo also calls.
 */
package com.prilelor.services.cache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UpdateInfo implements Serializable {
	/**
	 * Private here, so, unlike in TabletInfo, outside code reaches the map only through put,
	 * getValue and the accessors.
	 */
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	public final String idKey = "id";
	public final String terminalProductidKey = "terminalProductid";
	public final String terminalSnKey = "terminalSn";
	public final String userEmailKey = "userEmail";
	public final String packagenameKey = "packagename";
	public final String oldversionKey = "oldversion";
	public final String newversionKey = "newversion";
	public final String cipKey = "cip";

	private Object hashSentinel;

	// The sentinel marks a hash computation in progress, so self references add 0
	private int computeHash(Set<Object> ownersInStack) {
		// As in TabletInfo, a set sentinel means an outer call on this object is still running, so
		// this call adds 0.
		if (hashSentinel != null)
			return 0;

		hashSentinel = new Object();
		if (ownersInStack.contains(hashSentinel))
			return 0;
		ownersInStack.add(hashSentinel);

		// Sums the hashes of non-null values, recursing only into UpdateInfo values; keys are
		// ignored, so the sum does not depend on iteration order.
		int hash = 0;
		for (Object val : attributes.values()) {
			if (val == null)
				continue;
			if (val instanceof UpdateInfo)
				hash += ((UpdateInfo) val).computeHash(ownersInStack);
			else
				hash += val.hashCode();
		}

		// Cleared so that later hashCode calls compute afresh.
		hashSentinel = null;
		return hash;
	}

	public String getTerminalSn() {
		Object val = getValue(terminalSnKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}
	
	/**
	 * Builds the JSON from the argument ui; a field never set comes out as the quoted string
	 * "null".
	 */
	public String toJson(UpdateInfo ui) {
		final String singleQuote = "\"";
		final String userEmail = singleQuote + escapeJson(ui.getUserEmail()) + singleQuote;
		final String terminalSn = singleQuote + escapeJson(ui.getTerminalSn()) + singleQuote;
		final String terminalProductid = singleQuote + escapeJson(ui.getTerminalProductid()) + singleQuote;
		final String packagename = singleQuote + escapeJson(ui.getPackagename()) + singleQuote;
		final String oldversion = singleQuote + escapeJson(ui.getOldversion()) + singleQuote;
		final String newversion = singleQuote + escapeJson(ui.getNewversion()) + singleQuote;
		final String cip = singleQuote + escapeJson(ui.getCip()) + singleQuote;
		
		final String updateInfo = "{\n" + 
				
				"\"userEmail\":" + userEmail + ",\n" + 
				"\"terminalSn\":" + terminalSn + ",\n" + 
				"\"terminalProductid\":" + terminalProductid + ",\n" + 
				"\"packagename\":" + packagename + ",\n" + 
				"\"oldversion\":" + oldversion + ",\n" + 
				"\"newversion\":" + newversion + ",\n" + 
				"\"cip\":" + cip +
				
				"\n}";
		return updateInfo;
		
	}	

	/**
	 * Returns the text null for a null input, which callers then wrap in quotes; otherwise it
	 * copies s, escaping only double quotes, backslashes and control characters below 0x20.
	 */
	static String escapeJson(String s) {
		if (s == null)
			return "null";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}
	
	public void setTerminalSn(String value) {
		this.put(terminalSnKey, value);
	}

	/**
	 * Locked on this, like getValue.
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

	public String getUserEmail() {
		Object val = getValue(userEmailKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	public void setUserEmail(String value) {
		this.put(userEmailKey, value);
	}

	public String getPackagename() {
		Object val = getValue(packagenameKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	public void setPackagename(String value) {
		this.put(packagenameKey, value);
	}

	public String getOldversion() {
		Object val = getValue(oldversionKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	public void setOldversion(String value) {
		this.put(oldversionKey, value);
	}

	/**
	 * Requires the same class and equal maps; a key set to null is not equal to an absent key.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		UpdateInfo other = (UpdateInfo) o;

		if (!attributes.equals(other.attributes))
			return false;

		return true;
	}

	public String getNewversion() {
		Object val = getValue(newversionKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	public void setNewversion(String value) {
		this.put(newversionKey, value);
	}

	public String getCip() {
		Object val = getValue(cipKey);
		if (val == null)
			return null;
		return String.valueOf(val);
	}

	public void setCip(String value) {
		this.put(cipKey, value);
	}

	public Object getValue(String propertyName) {
		synchronized(this) {
			if (this.attributes == null)
				return null;
			return this.attributes.get(propertyName);
		}
	}

	/**
	 * Equal maps hold equal values, so this stays consistent with equals.
	 */
	@Override
	public int hashCode() {
		return computeHash(new HashSet<Object>());
	}

	/**
	 * Writes {key=value, ...} in HashMap order and removes the last separator; an empty map gives
	 * {}.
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
		if (!attributes.isEmpty())
			sb.delete(sb.length() - 2, sb.length());
		sb.append("}");
		return sb.toString();
	}
}
