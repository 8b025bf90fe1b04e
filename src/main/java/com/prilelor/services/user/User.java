/*
 * User keeps every profile field in one string-keyed map, and its typed getters and setters all go
 * through getProperty and setProperty, which lock on the object itself. Getters turn stored values
 * into text with String.valueOf and give null when the key is absent or mapped to null. fromJson
 * builds a new User from a server JSON payload, while toLoginJson and toRegisterJson turn fields
 * into ordered JSON strings. equals compares the maps, and hashCode sums value hashes, recursing
 * into nested users and using a visited set to stop on cycles.
 */
package com.prilelor.services.user;

import com.alibaba.fastjson.JSONObject;
import com.prilelor.UserProfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class User extends UserProfile {
    /**
     * All profile state lives here; get, set, setProperties and clear lock on this object, while
     * getProperties, toString and computeHash read the map outside that lock.
     */
    private final Map<String, Object> attributes = new HashMap<>();
    /**
     * Created lazily on the first hash; as a plain Object it has identity equality, so two users
     * with equal maps still get distinct entries in the visited set.
     */
    private Object hashMarker;
    /**
     * These key names match the JSON field names that fromJson reads and toRegisterJson writes;
     * they are instance fields, so other code reaches them through a User object.
     */
    public final String idKey = "id";
    public final String emailKey = "email";
    public final String nameKey = "name";
    public final String passwordKey = "password";
    public final String countryKey = "country";
    public final String addressKey = "address";
    public final String postcodeKey = "postcode";
    public final String phoneNumberKey = "phonenumber";
    public final String channelKey = "channel";
    public final String registerIpKey = "registerip";
    public final String updatedKey = "updated";
    public final String sessionKey = "session";
    public final String newPasswordKey = "newpassword";
    /**
     * The six keys from here down use different casing from the profile keys and are used only by
     * toLoginJson.
     */
    public final String userEmailKey = "userEmail";
    public final String userPasswordKey = "userPassword";
    public final String appPackageNameKey = "appPackagename";
    public final String appVersionKey = "appVersion";
    public final String tabletUuidKey = "tabletUuid";
    public final String cipKey = "cip";

    public User() {
    }

    @Override
    public Object getProperty(String key) {
        synchronized (this) {
            if (this.attributes == null) return null;
            return this.attributes.get(key);
        }
    }

    @Override
    public Map<String, Object> getProperties() {
        // The copy lets callers modify or iterate the result without changing this user, but the
        // values themselves are shared.
        return new HashMap<>(this.attributes);
    }

    @Override
    public void setProperty(String key, Object value) {
        synchronized (this) {
            this.attributes.put(key, value);
        }
    }

    @Override
    public void setProperties(Map<String, Object> properties) {
        synchronized (this) {
            // This merges: keys missing from the argument keep their old values, so
            // clearProperties must run first for a full replacement; a null map throws
            // NullPointerException.
            this.attributes.putAll(properties);
        }
    }

    @Override
    public String getObjectId() {
        final Object value = getProperty(idKey);
        // A non-String id still comes back as text; for example, a stored Integer 42 becomes "42".
        return (value == null) ? null : String.valueOf(value);
    }

    @Override
    public void setPassword(String password) {
        setProperty(passwordKey, password);
    }

    @Override
    public String getPassword() {
        final Object value = getProperty(passwordKey);
        return (value == null) ? null : String.valueOf(value);
    }

    @Override
    public void setEmail(String email) {
        setProperty(emailKey, email);
    }

    @Override
    public String getEmail() {
        final Object value = getProperty(emailKey);
        return (value == null) ? null : String.valueOf(value);
    }

    public void setId(String id) {
        setProperty(idKey, id);
    }

    @Override
    public void clearProperties() {
        synchronized (this) {
            this.attributes.clear();
        }
    }

    /**
     * Returns the sum of the value hashes, stepping into nested users. For example, if A holds B
     * and B holds A, A adds its marker, B adds its own, and B's visit back to A finds A's marker
     * and adds 0.
     */
    private int computeHash(Set<Object> visited) {
        if (this.hashMarker == null) {
            this.hashMarker = new Object();
        }
        // the visited markers stop the recursion on cycles between nested users
        if (visited.contains(this.hashMarker)) {
            return 0;
        }
        visited.add(this.hashMarker);
        int hashCode = 0;
        for (final Object value : attributes.values()) {
            if (value == null) continue;
            // Summing does not depend on the order of values, which suits HashMap's unordered
            // iteration. Keys are left out, so {a=1} and {b=1} hash the same, and large sums wrap
            // on int overflow.
            hashCode += ((value instanceof User) ? ((User) value).computeHash(visited) : value.hashCode());
        }
        return hashCode;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("{");
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();
            buffer.append(key).append("=").append(value).append(", ");
        }
        if (!attributes.isEmpty()) {
            // Strips the trailing ", " left by the loop; for example, "{id=7, " becomes "{id=7".
            // An empty map skips this step and gives "{}".
            buffer.delete(buffer.length() - 2, buffer.length());
        }
        buffer.append("}");
        return buffer.toString();
    }

    /**
     * Ignores this object's state and returns a new user. A missing "id" throws
     * NullPointerException at toString, and a non-string value in any other field throws
     * ClassCastException; registerip is not read.
     */
    public User fromJson(JSONObject json) {
        final User user = new User();
        // toString accepts numeric ids as well as strings.
        user.setId(json.get(user.idKey).toString());
        user.setEmail((String) json.get(user.emailKey));
        user.setName((String) json.get(user.nameKey));
        user.setPassword((String) json.get(user.passwordKey));
        user.setCountry((String) json.get(user.countryKey));
        user.setAddress((String) json.get(user.addressKey));
        user.setPhoneNumber((String) json.get(user.phoneNumberKey));
        user.setPostcode((String) json.get(user.postcodeKey));
        user.setChannel((String) json.get(user.channelKey));
        user.setUpdated((String) json.get(user.updatedKey));
        return user;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        User user = (User) obj;
        // Equality depends only on the maps, which stays consistent with hashCode because equal
        // maps hold equal values. The getClass check makes a subclass never equal to a User.
        if (!attributes.equals(user.attributes)) return false;
        return true;
    }

    public void setAddress(String address) {
        setProperty(addressKey, address);
    }

    public void setCountry(String country) {
        setProperty(countryKey, country);
    }

    @Override
    public int hashCode() {
        // A fresh visited set on each call means each marker counts only within this one
        // computation.
        return computeHash(new HashSet<>());
    }

    public String getAddress() {
        final Object value = getProperty(addressKey);
        return (value == null) ? null : String.valueOf(value);
    }

    public void setPhoneNumber(String phoneNumber) {
        setProperty(phoneNumberKey, phoneNumber);
    }

    public String getCountry() {
        final Object value = getProperty(countryKey);
        return (value == null) ? null : String.valueOf(value);
    }

    public void setName(String name) {
        setProperty(nameKey, name);
    }

    public String getPhoneNumber() {
        final Object value = getProperty(phoneNumberKey);
        return (value == null) ? null : String.valueOf(value);
    }

    public void setPostcode(String postcode) {
        setProperty(postcodeKey, postcode);
    }

    public String getName() {
        final Object value = getProperty(nameKey);
        return (value == null) ? null : String.valueOf(value);
    }

    public void setRegisterIp(String registerIp) {
        setProperty(registerIpKey, registerIp);
    }

    public String getPostcode() {
        final Object value = getProperty(postcodeKey);
        return (value == null) ? null : String.valueOf(value);
    }

    public void setChannel(String channel) {
        setProperty(channelKey, channel);
    }

    public String getRegisterIp() {
        final Object value = getProperty(registerIpKey);
        return (value == null) ? null : String.valueOf(value);
    }

    public void setUpdated(String updated) {
        setProperty(updatedKey, updated);
    }

    public String getChannel() {
        final Object value = getProperty(channelKey);
        return (value == null) ? null : String.valueOf(value);
    }

    public String getUpdated() {
        final Object value = getProperty(updatedKey);
        return (value == null) ? null : String.valueOf(value);
    }

    /**
     * Every argument goes through String.valueOf, so a null becomes the text "null". The true flag
     * keeps insertion order, so fields appear in the order they are put.
     */
    public String toLoginJson(String userEmail, String userPassword, String appPackagename, String appVersiocn, String tabletUuid, String cip) {
        final JSONObject json = new JSONObject(true);
        json.put(userEmailKey, String.valueOf(userEmail));
        json.put(userPasswordKey, String.valueOf(userPassword));
        json.put(appPackageNameKey, String.valueOf(appPackagename));
        json.put(appVersionKey, String.valueOf(appVersiocn));
        json.put(tabletUuidKey, String.valueOf(tabletUuid));
        json.put(cipKey, String.valueOf(cip));
        return json.toJSONString();
    }

    public String toRegisterJson() {
        // Unlike login, missing fields are put as real nulls, which fastjson leaves out of the
        // output by default. Id and updated are not sent, while registerip is.
        final JSONObject json = new JSONObject(true);
        json.put(emailKey, getEmail());
        json.put(nameKey, getName());
        json.put(passwordKey, getPassword());
        json.put(countryKey, getCountry());
        json.put(addressKey, getAddress());
        json.put(postcodeKey, getPostcode());
        json.put(phoneNumberKey, getPhoneNumber());
        json.put(channelKey, getChannel());
        json.put(registerIpKey, getRegisterIp());
        return json.toJSONString();
    }
}
