/*
 * Holds a client's attributes as string-keyed entries in one map. Each getter and setter pair
 * reads or writes a single key from the key* fields through getProperty and putProperty, which
 * both lock on the instance. Getters turn any stored value into text with String.valueOf and
 * return null only when the key is absent or mapped to null. equals compares the maps, and
 * hashCode sums value hashes, recursing into nested ClientProfile values while hashGuard stops an
 * instance being entered twice. toJson writes a fixed set of fields taken from the profile passed
 * in, not from the receiver.
 */
package com.prilelor.services.codes;

import lombok.val;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ClientProfile implements Serializable {

  private final Map<String, Object> properties = new HashMap<String, Object>();

  /**
   * Sums the hash codes of all non-null values and ignores keys, so maps that equals treats as
   * equal always get the same result. For example {"k":"a"} gives "a".hashCode(), which is 97, and
   * the sum wraps silently on int overflow.
   */
  private int computeHash(Set<Object> visitedObjs) {
    // A non-null guard means this instance is already being hashed further up the call chain, so a
    // profile that contains itself contributes 0 instead of recursing forever.
    if (hashGuard != null) {
      return 0;
    } else {
      hashGuard = new Object();
      if (visitedObjs.contains(hashGuard)) {
        return 0;
      } else {
        visitedObjs.add(hashGuard);
      }
    }
    int hashCode = 0;
    for (Object obj : properties.values()) {
      if (obj == null) {
        continue;
      }
      // Nested profiles are hashed through computeHash with the same visited set rather than
      // through hashCode, so each profile's guard stays in effect across the whole recursion.
      hashCode += obj instanceof ClientProfile ? ((ClientProfile) obj).computeHash(visitedObjs) : obj.hashCode();
    }
    // Cleared on the way out so the next top-level hashCode call starts unguarded.
    hashGuard = null;
    return hashCode;
  }
  
  public String getAppPackagename() {
	  val v = getProperty(this.keyAppPackagename);
	  return v == null ? null : String.valueOf(v);
  }
  
  /**
   * Reads from the argument, not from this. Each value is wrapped in double quotes as-is, so an
   * absent value becomes the text "null" in quotes, and a value holding a quote or backslash is
   * copied unchanged. Field order in the output is fixed, one per line, with no trailing comma
   * after cip.
   */
  public String toJson(ClientProfile profile) {

		String t_terminalSn = "\"" + profile.getTerminalSn() + "\"";
		
		String t_email = "\"" + profile.getUserEmail() + "\"";
		
		String t_region = "\"" + profile.getAppPackagename() + "\"";
				
		String t_createdAt = "\"" + profile.getAppVersion() + "\"";
		
		String t_imei = "\"" + profile.getTabletUuid() + "\"";
		
		String t_model = "\"" + profile.getRegion() + "\"";
		
		String t_version = "\""+ profile.getVehicle() + "\"";
		
		String t_name = "\"" + profile.getVersion() + "\"";
		
		String t_displayName = "\"" + profile.getTxtLan() + "\"";
		
        String t_disnam = "\"" + profile.getLocaleName() + "\"";
        
        String t_dis1 = "\"" + profile.getServerRegion() + "\"";
		
		String t_1 = "\"" + profile.getCip() + "\"";
		
	
		String json = "{\n" + "\"terminalSn\":" + t_terminalSn + ",\n"
				            + "\"userEmail\":" + t_email + ",\n"
		                    + "\"appPackagename\":" + t_region + ",\n"
				            + "\"appVersion\":" + t_createdAt + ",\n"
				            + "\"tabletUuid\":" + t_imei + ",\n"
				            + "\"region\":" + t_model + ",\n"
				            + "\"vehicle\":" + t_version + ",\n"
				            +  "\"version\":" + t_name + ",\n" 
                            + "\"txtlan\":" + t_displayName + ",\n" 
				            + "\"localename\":" + t_disnam + ",\n" 
                            + "\"serverregion\":" + t_dis1 + ",\n" 
				            + "\"cip\":" + t_1 + "\n" 
				            +"}";
		

		return json;
	}

  
  public void setAppPackagename(String v) {
	  this.putProperty(this.keyAppPackagename, v);
  }
  
  /**
   * Reads and writes both lock on this, so accessors called on one profile from several threads
   * see complete map updates. A null value is stored and later read back as null by the getters.
   */
  public void putProperty(String key, Object value) {
    synchronized (this) {
      properties.put(key, value);
    }
  }
  
  public String getAppVersion() {
	  val v = getProperty(this.keyAppVersion);
	  return v == null ? null : String.valueOf(v);
  }
  
  public void setAppVersion(String v) {
	  this.putProperty(this.keyAppVersion, v);
  }
  
  public String getServerRegion() {
	  val v = getProperty(this.keyServerRegion);
	  return v == null ? null : String.valueOf(v);
  }
  
  public void setServerRegion(String v) {
	  this.putProperty(this.keyServerRegion, v);
  }
  
  public String getLocaleName() {
	  val v = getProperty(this.keyLocaleName);
	  return v == null ? null : String.valueOf(v);
  }
  
  public void setLocaleName(String v) {
	  this.putProperty(this.keyLocaleName, v);
  }
  
  public String getTxtLan() {
	  val v = getProperty(this.keyTxtLan);
	  return v == null ? null : String.valueOf(v);
  }
  
  public void setTxtLan(String v) {
	  this.putProperty(this.keyTxtLan, v);
  }
  

  
  @Override
  public boolean equals(Object o) {
    // Equality depends only on the map contents and the exact runtime class, so a subclass
    // instance never equals a plain ClientProfile even when the entries are the same.
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ClientProfile other = (ClientProfile) o;
    if (!properties.equals(other.properties)) {
      return false;
    }
    return true;
  }

  public String getCip() {
	  	val v = getProperty(this.keyCip);
	  	return v == null ? null : String.valueOf(v);	  	
  }

  public void setCip(String v) {
	  this.putProperty(this.keyCip, v);
  }
  
  public String getTerminalSn() {
    val v = getProperty(this.keyTerminalSn);
    return v == null ? null : String.valueOf(v);
  }

  public void setTerminalSn(String v) {
    this.putProperty(this.keyTerminalSn, v);
  }

  public String getUserEmail() {
    val v = getProperty(this.keyUserEmail);
    return v == null ? null : String.valueOf(v);
  }
  
  public void setUserEmail(String v) {
    this.putProperty(this.keyUserEmail, v);
  }
  
  @Override
  public int hashCode() {
    Set<Object> visitedObjs = new HashSet<Object>();
    return computeHash(visitedObjs);
  }

  public String getTabletUuid() {
	  val v = getProperty(this.keyTabletUuid);
	  return v == null ? null : String.valueOf(v);
  }
  
  public void setTabletUuid(String v) {
	  this.putProperty(this.keyTabletUuid, v);
  }
  
  public String getVehicle() {
	  val v = getProperty(this.keyVehicle);
	  return v == null ? null : String.valueOf(v);
  }
  
  public void setVehicle(String v) {
	  this.putProperty(this.keyVehicle, v);
  }

  public String getRegion() {
	  val v = getProperty(this.keyRegion);
	  return v == null ? null : String.valueOf(v);
  }
  
  public void setRegion(String v) {
	  this.putProperty(this.keyRegion, v);
  }
  
  public String getVersion() {
	  val v = getProperty(this.keyVersion);
	  return v == null ? null : String.valueOf(v);
  }
  
  public void setVersion(String v) {
	  this.putProperty(this.keyVersion, v);
  }
  
	

  public Object getProperty(String key) {
    synchronized (this) {
      return properties == null ? null : properties.get(key);
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    // Entries appear in HashMap iteration order, which depends on the keys and not on insertion
    // order.
    for (Map.Entry<String, Object> entry : properties.entrySet()) {
      sb.append(entry.getKey()).append("=").append(entry.getValue()).append(", ");
    }
    // Strips the trailing ", " left by the last entry, so two entries print as {a=1, b=2}. An
    // empty map skips this step and prints {}.
    if (!properties.isEmpty()) {
      sb.delete(sb.length() - 2, sb.length());
    }
    sb.append("}");
    return sb.toString();
  }

  /**
   * Non-null only while computeHash is running on this instance.
   */
  private Object hashGuard; // hashcode防溢出标记
  
  /**
   * Map keys used by the accessors. toJson writes the same strings as its JSON names, so renaming
   * a key here means changing that text too.
   */
  public final String keyId = "id";

  public final String keyUpdated = "updated";
  
  public final String keyTabletUuid = "tabletUuid";
  
  public final String keyAppPackagename = "appPackagename";
  
  public final String keyAppVersion = "appVersion";
  
  public final String keyTerminalSn = "terminalSn";
  
  public final String keyUserEmail = "userEmail";
  
  public final String keyRegion = "region";
 
  public final String keyVehicle = "vehicle";
  
  public final String keyVersion = "version";
  
  public final String keyTxtLan = "txtlan";
  
  public final String keyLocaleName = "localename";
  
  public final String keyServerRegion = "serverregion";
  
  public final String keyServerIndex = "serverindex";
  
  public final String keyCip = "cip";
  
}
