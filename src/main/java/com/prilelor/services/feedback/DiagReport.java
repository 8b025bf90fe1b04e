/*
 * Holds a feedback report as a string-keyed attribute map and turns it into the JSON text that
 * gets posted. Every typed getter and setter goes through putValue and getValue, which lock on the
 * instance and share the one map. Getters convert a stored object with String.valueOf and pass
 * null through. equals compares the maps, while hashCode adds up value hashes and uses a
 * per-instance guard so that a report reached again through itself adds 0 instead of recursing
 * forever. toJson reads eight keys through the getters and writes them in a fixed order.
 */
package com.prilelor.services.feedback;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DiagReport implements Serializable {

    /**
     * Backing store for every key; as a HashMap it accepts null values, and toString lists entries
     * in hash order, not in the order they were set.
     */
    private final Map<String, Object> attributes;

    /**
     * These instance fields hold the map key names. toJson reads values through these keys but
     * writes its JSON names as separate literals, so changing a value here does not change the
     * name that appears in the JSON.
     */
    public final String productName = "productname"; // 产品名称
    public final String appVersion = "appversion"; // app程序版本
    public final String vehicleBrand = "vehiclebrand"; // 车型名称
    public final String vehicleVin = "vehiclevin"; // 车型vin码
    public final String diagSoftwareName = "diagsoftwarename"; // 诊断软件名
    public final String diagSoftwareVersion = "diagsoftwareversion"; // 诊断软件版本号
    public final String description = "description"; // 反馈描述
    public final String contact = "contact"; // 联系方式
    public final String sn = "sn"; // 产品Sn
    public final String vehicleMode ="vehiclemode"; // 车辆测试的功能
    /**
     * Set only while computeHash runs on this instance; a nested call that finds it set returns 0,
     * which stops a cycle such as report A holding B while B holds A.
     */
    private Object hashGuard;

    public DiagReport() {

        this.attributes = new HashMap<>();
    }

    /**
     * Adds the hashCode of each non-null value and recurses into DiagReport values with the same
     * set; keys do not count, so {a=x} and {b=x} hash alike. For example, values "x" and Integer 5
     * give 120 + 5 = 125, and sums past Integer.MAX_VALUE wrap around.
     */
    private int computeHash(Set<Object> objs) {
        if (this.hashGuard != null) {
            return 0;
        }
        this.hashGuard = new Object();
        if (objs.contains(this.hashGuard)) {
            return 0;
        }
        objs.add(this.hashGuard);
        int hashCode = 0;
        for (Object co : this.attributes.values()) {
            if (co == null) {
                continue;
            }
            if (co instanceof DiagReport) {
                hashCode += ((DiagReport) co).computeHash(objs);
            } else {
                hashCode += co.hashCode();
            }
        }
        // Cleared before returning; otherwise the next hashCode call would hit the guard and get
        // 0.
        this.hashGuard = null;
        return hashCode;
    }

    /**
     * All setters end up here, and locking on this makes each put atomic with respect to getValue
     * on other threads. A null value is stored as a mapping, and its getter then returns null, as
     * for an absent key.
     */
    public void putValue(final String key, final Object value) {
        synchronized (this) {
            this.attributes.put(key, value);
        }
    }

    public Object getValue(final String key) {
        synchronized (this) {
            if (this.attributes == null) {
                return null;
            } else {
                return this.attributes.get(key);
            }
        }
    }

    /**
     * A non-string value stored through putValue comes back as text, e.g. Integer 7 returns "7";
     * the other getters work the same way.
     */
    public String getProductName() {
        final Object value = this.getValue(productName);
        if (value == null) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }

    public void setProductName(String varValue) {
        this.putValue(productName, varValue);
    }

    public String getContact() {
        final Object value = this.getValue(contact);
        if (value == null) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }

    public void setContact(String varValue) {
        this.putValue(contact, varValue);
    }

    public String getVehicleBrand() {
        final Object value = this.getValue(vehicleBrand);
        if (value == null) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }

    public void setVehicleBrand(String varValue) {
        this.putValue(vehicleBrand, varValue);
    }

    public String getDescription() {
        final Object value = this.getValue(description);
        if (value == null) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }

    public void setDescription(String varValue) {
        this.putValue(description, varValue);
    }

    public String getAppVersion() {
        final Object value = this.getValue(appVersion);
        if (value == null) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }

    public void setAppVersion(String varValue) {
        this.putValue(appVersion, varValue);
    }

    public String getDiagSoftwareName() {
        final Object value = this.getValue(diagSoftwareName);
        if (value == null) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }

    public void setDiagSoftwareName(String varValue) {
        this.putValue(diagSoftwareName, varValue);
    }

    public String getDiagSoftwareVersion() {
        final Object value = this.getValue(diagSoftwareVersion);
        if (value == null) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }

    public void setDiagSoftwareVersion(String varValue) {
        this.putValue(diagSoftwareVersion, varValue);
    }

    public String getVehicleVin() {
        final Object value = this.getValue(vehicleVin);
        if (value == null) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }

    public void setVehicleVin(String varValue) {
        this.putValue(vehicleVin, varValue);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        // Each entry is followed by ", " and the last separator is trimmed afterwards, so entries
        // a=1 and b=2 give {a=1, b=2}.
        for (Map.Entry<String, Object> attribute : this.attributes.entrySet()) {
            stringBuilder.append(attribute.getKey());
            stringBuilder.append("=");
            stringBuilder.append(attribute.getValue());
            stringBuilder.append(", ");
        }
        // With an empty map the builder holds only "{", and deleting two characters from it would
        // throw, so the trim is skipped and the result is {}.
        if (!this.attributes.isEmpty()) {
            stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
        }
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        return this.computeHash(new HashSet<>());
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        // Compares exact classes rather than using instanceof, so a subclass instance never equals
        // a plain DiagReport, even when both hold the same attributes.
        if ((that == null) || (this.getClass() != that.getClass())) {
            return false;
        }

        DiagReport other = (DiagReport) that;
        return this.attributes.equals(other.attributes);
    }

    /**
     * Makes a quoted, escaped JSON string literal from any value; null first becomes "null"
     * through String.valueOf, so an unset field is written as the string "null", not as JSON null.
     */
    private static String quote(Object value) {
        return JSON.toJSONString(String.valueOf(value));
    }

    /**
     * Writes only these eight keys, so sn and vehiclemode never appear even when they are set.
     * Each value is an escaped JSON string, so the text stays valid JSON whatever characters the
     * fields hold.
     */
    public String toJson() {
        String jsonProductName = quote(getProductName());
        String jsonAppVersion = quote(getAppVersion());
        String jsonVehicleBrand = quote(getVehicleBrand());
        String jsonVehicleVin = quote(getVehicleVin());
        String jsonDiagSoftwareName = quote(getDiagSoftwareName());
        String jsonDiagSoftwareVersion = quote(getDiagSoftwareVersion());
        String jsonDescription = quote(getDescription());
        String jsonContact = quote(getContact());

        String json =
                "{\n" +
                        "\"productname\":" + jsonProductName + ",\n" +
                        "\"appversion\":" + jsonAppVersion + ",\n" +
                        "\"vehiclebrand\":" + jsonVehicleBrand + ",\n" +
                        "\"vehiclevin\":" + jsonVehicleVin + ",\n" +
                        "\"diagsoftwarename\":" + jsonDiagSoftwareName + ",\n" +
                        "\"diagsoftwareversion\":" + jsonDiagSoftwareVersion + ",\n" +
                        "\"description\":" + jsonDescription + ",\n" +
                        "\"contact\":" + jsonContact + "\n" +
                        "}";

        return json;
    }

}
