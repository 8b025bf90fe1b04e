/*
 * Carries an error code and message to callbacks, filled by setters or copied from a
 * ResponseException, and turns numeric codes into localized text from the app's string resources.
 */
package com.prilelor.error;

import android.content.Context;

import com.jalbenor.buddy2.R;

/**
 * An error reported to a ResultCallback: a code and a message.
 */
public class ServerError {
    private String code;
    private String message;

    public ServerError() {
    }

    public ServerError(ResponseException e) {
        this.code = e.getCode();
        this.message = e.getMessage();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDescription() {
        return message;
    }

    /**
     * Joins both fields, e.g. code "1007" and message "x" give "1007: x"; a field never set prints
     * as null.
     */
    public String getErrorInfo() {
        return code + ": " + message;
    }

    // the text shown for a server or network error code
    public static String getMessage(Context context, int code) {
        // 404 and 8002 share the network-fault text; any other code without its own case, e.g.
        // 500, gets the generic text with the number filled in.
        switch (code) {
            case 404:
            case 8002:
                return context.getString(R.string.svc_error_network);
            case 1007:
                return context.getString(R.string.svc_error_1007);
            case 3033:
                return context.getString(R.string.svc_error_3033);
            default:
                return context.getString(R.string.svc_error_code, code);
        }
    }
}
