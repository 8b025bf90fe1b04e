/*
 * Builds the JSON text of a license request by string concatenation. Each argument is turned into
 * a string, escaped as a JSON string literal with fastjson, and placed under a fixed key from the
 * public constants. The keys always appear in the order sn, region, vehicle, md5, email.
 */
package com.prilelor.services.codes;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class LicenseRequestBuilder implements Serializable {
    public final String KEY_SN = "sn", KEY_EMAIL="email",
            KEY_REGION="region", KEY_VEHICLE="vehicle", KEY_MD5="md5", KEY_DUE_DATE="duedate";

    private int counter = 0;
    public LicenseRequestBuilder() {
    }

    public String buildRequestJson(String sn, String email, String region, String vehicle, String md5) {
        String jsonRequestMsg = "";

        // values are written as escaped JSON strings; null is sent as the text "null"
        sn = JSON.toJSONString(String.valueOf(sn));
        region = JSON.toJSONString(String.valueOf(region));
        vehicle = JSON.toJSONString(String.valueOf(vehicle));
        md5 = JSON.toJSONString(String.valueOf(md5));
        email = JSON.toJSONString(String.valueOf(email));

        jsonRequestMsg += "{\n";
        jsonRequestMsg += "\"" + KEY_SN + "\":" + sn + ",\n";
        jsonRequestMsg += "\"" + KEY_REGION + "\":" + region + ",\n";
        jsonRequestMsg += "\"" + KEY_VEHICLE + "\":" + vehicle + ",\n";
        jsonRequestMsg += "\"" + KEY_MD5 + "\":" + md5 + ",\n";
        // Email is the last member, so it has no trailing comma; putting another key after it
        // needs a comma here to keep the text valid JSON.
        jsonRequestMsg += "\"" + KEY_EMAIL + "\":" + email + "\n";
        jsonRequestMsg += "}";
        return jsonRequestMsg;
    }
}
