/*
 * Unchecked exception that carries a server error code as well as its message; ServerError copies
 * both.
 */
package com.prilelor.error;

public class ResponseException extends RuntimeException {
    private final String code;

    public ResponseException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
