/*
 * Parses a JSON answer body into code, message and data with fastjson; data keeps whatever JSON
 * value the body held.
 */
package com.prilelor.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The web API's answer envelope {code, message, data}.
 */
public class ApiResponse {
    /**
     * -1 marks an object never parsed; a body without a code field parses to 0, because
     * getIntValue returns 0 for a missing key.
     */
    private int code = -1;
    private String message;
    private Object data;

    public ApiResponse() {
    }

    public void parse(String body) {
        JSONObject json = JSON.parseObject(body);
        code = json.getIntValue("code");
        message = json.getString("message");
        data = json.get("data");
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
