/*
 * Holds a registration record as a string-keyed attribute map with the same locking, hashing and
 * equality scheme as the feedback report, plus JSON conversion both ways. The fromJson methods
 * read a fastjson JSONObject into a new record and store each value as its toString text, and
 * fromJsonArray applies fromJson to every element. The to...Json methods build request bodies from
 * their arguments alone, quoting each value as a JSON string without reading this record's map.
 * putAll, clear and toMap give bulk access to the map.
 */
package com.prilelor.services.registration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RegisterRecord implements Serializable {

    /**
     * One HashMap holds every key; putValue, putAll, clear and getValue lock on this while they
     * touch it.
     */
    private final Map<String, Object> attributes;

    /**
     * Key names used by the accessors. Some mix case, such as terminalSn and appPackagename, and
     * map keys are case-sensitive, so the exact spelling matters.
     */
    public final String id = "id";
    public final String productId = "productid";
    public final String sn = "sn";
    public final String registerCode = "registercode";
    public final String dealerCode = "dealercode";
    public final String email = "email";
    public final String registerDate = "registerdate";
    public final String dueDate = "duedate";
    public final String diagAsia = "diagasia";
    public final String diagEuro = "diageuro";
    public final String diagAmer = "diagamer";
    public final String diagChina = "diagchina";
    public final String diagSpec = "diagspec";
    public final String diagLang = "diaglang";
    public final String icid = "icid";
    public final String updated = "updated";
    public final String password = "password";
    public final String region = "region";
    public final String vehicle = "vehicle";

    public final String license = "license";
    public final String diagDemo = "diagdemo";
    public final String terminalSn = "terminalSn";

    public final String registerEmail = "registeremail";
    public final String userEmail ="userEmail";

    public final String appPackageName = "appPackagename";
    public final String appVersion = "appVersion";
    public final String tabletUuid = "tabletUuid";
    public final String cip = "cip";
    /**
     * Guard for computeHash, set while this instance's hash is being computed, so a nested call
     * through a cycle of records returns 0.
     */
    private Object hashGuard;

    public RegisterRecord() {

        this.attributes = new HashMap<>();
    }

    /**
     * Builds a new record and leaves this one untouched, so it can be called on any instance. Each
     * of the thirteen keys must be present and non-null; otherwise get returns null and toString
     * throws NullPointerException. Values are stored as text, e.g. a numeric productid 12 becomes
     * "12".
     */
    public RegisterRecord fromJson(JSONObject jobj)
    {
        RegisterRecord proInfo = new RegisterRecord();
        proInfo.setProductId(jobj.get("productid").toString());
        proInfo.setSn(jobj.get("sn").toString());
        proInfo.setDealerCode(jobj.get("dealercode").toString());
        proInfo.setEmail(jobj.get("email").toString());
        proInfo.setRegisterDate(jobj.get("registerdate").toString());
        proInfo.setDueDate(jobj.get("duedate").toString());
        proInfo.setDiagAsia(jobj.get("diagasia").toString());
        proInfo.setDiagEuro(jobj.get("diageuro").toString());
        proInfo.setDiagAmer(jobj.get("diagamer").toString());
        proInfo.setDiagChina(jobj.get("diagchina").toString());
        proInfo.setDiagSpec(jobj.get("diagspec").toString());
        proInfo.setDiagLang(jobj.get("diaglang").toString());
        proInfo.setUpdated(jobj.get("updated").toString());

        return proInfo;
    }

    /**
     * Reads only productid, sn, dealercode and email, with the same missing-key rule as fromJson.
     */
    public RegisterRecord fromJsonBasic(JSONObject jobj)
    {
        RegisterRecord proInfo = new RegisterRecord();
        proInfo.setProductId(jobj.get("productid").toString());
        proInfo.setSn(jobj.get("sn").toString());
        proInfo.setDealerCode(jobj.get("dealercode").toString());
        proInfo.setEmail(jobj.get("email").toString());

        return proInfo;
    }

    /**
     * Reads the same thirteen keys as fromJson into a new record.
     */
    public RegisterRecord fromJsonCopy(JSONObject jobj)
    {
        RegisterRecord proInfo = new RegisterRecord();
        proInfo.setProductId(jobj.get("productid").toString());
        proInfo.setSn(jobj.get("sn").toString());
        proInfo.setDealerCode(jobj.get("dealercode").toString());
        proInfo.setEmail(jobj.get("email").toString());
        proInfo.setRegisterDate(jobj.get("registerdate").toString());
        proInfo.setDueDate(jobj.get("duedate").toString());
        proInfo.setDiagAsia(jobj.get("diagasia").toString());
        proInfo.setDiagEuro(jobj.get("diageuro").toString());
        proInfo.setDiagAmer(jobj.get("diagamer").toString());
        proInfo.setDiagChina(jobj.get("diagchina").toString());
        proInfo.setDiagSpec(jobj.get("diagspec").toString());
        proInfo.setDiagLang(jobj.get("diaglang").toString());
        proInfo.setUpdated(jobj.get("updated").toString());

        return proInfo;
    }

    /**
     * Keeps the array order, and an empty array gives an empty list. One element missing a
     * required key stops the whole conversion with the exception from fromJson.
     */
    public ArrayList<RegisterRecord> fromJsonArray(JSONArray jobj)
    {
        ArrayList<RegisterRecord> list = new ArrayList<>();

        for(int i=0; i<jobj.size(); i++)
        {
            JSONObject jsonObject = jobj.getJSONObject(i);

            list.add(this.fromJson(jsonObject));
        }

        return list;
    }

    /**
     * Adds the hashCode of each non-null value and recurses into RegisterRecord values; keys are
     * ignored, so sn="x" and email="x" hash alike. Values "x" and "y" give 120 + 121 = 241, and
     * large sums wrap around.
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
            if (co instanceof RegisterRecord) {
                hashCode += ((RegisterRecord) co).computeHash(objs);
            } else {
                hashCode += co.hashCode();
            }
        }
        // Reset so that later hashCode calls compute again rather than return 0.
        this.hashGuard = null;
        return hashCode;
    }

    public void putValue(final String key, final Object value) {
        synchronized (this) {
            this.attributes.put(key, value);
        }
    }

    /**
     * Copies every entry of map in one locked step, and values from map overwrite existing keys.
     */
    public void putAll(final Map<String, Object> map) {
        synchronized (this) {
            this.attributes.putAll(map);
        }
    }

    public void clear() {
        synchronized (this) {
            this.attributes.clear();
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
     * Converts the stored object with String.valueOf and passes null through; the other getters
     * work the same way.
     */
    public String getProductId() {
        final Object value = this.getValue(productId);
        if (value == null) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }

    public void setProductId(String varValue) {
        this.putValue(productId, varValue);
    }

    public String getSn() {
        final Object value = this.getValue(sn);
        if (value == null) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }

    public void setSn(String varValue) {
        this.putValue(sn, varValue);
    }

    public String getEmail() {
        final Object value = this.getValue(email);
        if (value == null) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }

    public void setEmail(String varValue) {
        this.putValue(email, varValue);
    }

    public void setRegisterDate(String varValue) {
        this.putValue(registerDate, varValue);
    }

    public String getDueDate() {
        final Object value = this.getValue(dueDate);
        if (value == null) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }

    public void setDueDate(String varValue) {
        this.putValue(dueDate, varValue);
    }

    public String getDiagAsia() {
        final Object value = this.getValue(diagAsia);
        if (value == null) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }

    public void setDiagAsia(String varValue) {
        this.putValue(diagAsia, varValue);
    }

    public String getDiagEuro() {
        final Object value = this.getValue(diagEuro);
        if (value == null) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }

    public void setDiagEuro(String varValue) {
        this.putValue(diagEuro, varValue);
    }

    public String getDiagAmer() {
        final Object value = this.getValue(diagAmer);
        if (value == null) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }

    public void setDiagAmer(String varValue) {
        this.putValue(diagAmer, varValue);
    }

    public String getDiagChina() {
        final Object value = this.getValue(diagChina);
        if (value == null) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }

    public void setDiagChina(String varValue) {
        this.putValue(diagChina, varValue);
    }

    public String getDiagSpec() {
        final Object value = this.getValue(diagSpec);
        if (value == null) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }

    public void setDiagSpec(String varValue) {
        this.putValue(diagSpec, varValue);
    }

    public String getUpdated() {
        final Object value = this.getValue(updated);
        if (value == null) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }

    public void setUpdated(String varValue) {
        this.putValue(updated, varValue);
    }

    public void setDiagLang(String varValue) {
        this.putValue(diagLang, varValue);
    }

    public void setDealerCode(String varValue){this.putValue(dealerCode, varValue);}

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        for (Map.Entry<String, Object> attribute : this.attributes.entrySet()) {
            stringBuilder.append(attribute.getKey());
            stringBuilder.append("=");
            stringBuilder.append(attribute.getValue());
            stringBuilder.append(", ");
        }
        // The builder is longer than "{" only when at least one entry was appended, so the
        // trailing ", " is removed only then, giving e.g. {sn=A, email=b}; an empty map gives {}.
        if (stringBuilder.length() > 1) {
            stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
        }
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    public Map<String, Object> toMap() {
        // Returns a new HashMap, so adding or removing keys in it leaves the record unchanged,
        // though the value objects themselves are shared.
        return new HashMap<>(attributes);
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
        // Needs an exact class match, so a subclass instance never equals a plain RegisterRecord.
        if ((that == null) || (this.getClass() != that.getClass())) {
            return false;
        }

        RegisterRecord other = (RegisterRecord) that;
        return this.attributes.equals(other.attributes);
    }

    /**
     * Turns the value into a string and then into a quoted, escaped JSON string literal; a null
     * argument becomes "null" in quotes.
     */
    private static String quote(Object value) {
        return JSON.toJSONString(String.valueOf(value));
    }

    /**
     * Gives a one-key body, e.g. vsn A1 yields {"sn":"A1"} spread over lines.
     */
    public String toSnJson(String vsn)
    {
        String jsonProductId = quote(vsn);
        String json = "{\n" +
                "\"sn\":" + jsonProductId + "\n" +
                "}";

        return json;
    }

    public String toIcidJson(String sn, String icid)
    {
        String jsonProductId = quote(sn);
        String jsonIcid = quote(icid);
        String json = "{\n" +
                "\"sn\":" + jsonProductId + ",\n" +
                "\"icid\":" + jsonIcid + "\n" +
                "}";

        return json;
    }

    public String toLoginJson(String vemail, String vpassword)
    {
        String jsonProductEmail = quote(vemail);
        String jsonProductPassword = quote(vpassword);

        String json = "{\n" +
                "\"email\":" + jsonProductEmail + ",\n" +
                "\"password\":" + jsonProductPassword + "\n" +
                "}";

        return json;
    }

    /**
     * Keys are written in parameter order: sn, registercode, productid.
     */
    public String toRegisterJson(String vsn, String vregisterCode, String vproductId)
    {
        String jsonProductSn = quote(vsn);
        String jsonProductRegisterCode = quote(vregisterCode);
        String jsonProductId = quote(vproductId);
        String json = "{\n" +
                "\"sn\":" + jsonProductSn + ",\n" +
                "\"registercode\":" + jsonProductRegisterCode + ",\n" +
                "\"productid\":" + jsonProductId + "\n" +
                "}";

        return json;
    }

    /**
     * The output order differs from the parameter order: userEmail comes before registeremail,
     * although vregisteredUserEmail is the earlier parameter, so match arguments to parameters,
     * not to the key order.
     */
    public String toUserJson(String vterminalSn, String vregistercode, String vregisteredUserEmail, String vuserEmail,
                             String vappPackageName, String vappVersion, String vtabletUuid, String vcip)
    {
        String jsonProductTerminalSn = quote(vterminalSn);
        String jsonProductRegisterCode = quote(vregistercode);
        String jsonProductUserEmail = quote(vuserEmail);
        String jsonProductRegisteredUserEmail = quote(vregisteredUserEmail);
        String jsonProductAppPackageName = quote(vappPackageName);
        String jsonProductAppVersion = quote(vappVersion);
        String jsonProductTabletUuid = quote(vtabletUuid);
        String jsonProductCip = quote(vcip);
        String json =
                "{\n" +
                        "\"terminalSn\":" + jsonProductTerminalSn + ",\n" +
                        "\"registercode\":" + jsonProductRegisterCode + ",\n" +
                        "\"userEmail\":" + jsonProductUserEmail + ",\n" +
                        "\"registeremail\":" + jsonProductRegisteredUserEmail + ",\n" +
                        "\"appPackagename\":" + jsonProductAppPackageName + ",\n" +
                        "\"appVersion\":" + jsonProductAppVersion + ",\n" +
                        "\"tabletUuid\":" + jsonProductTabletUuid + ",\n" +
                        "\"cip\":" + jsonProductCip + "\n" +
                "}";

        return json;
    }
}
