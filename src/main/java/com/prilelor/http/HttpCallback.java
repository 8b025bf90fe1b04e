/*
 * Result of an asynchronous POST: an IOException on failure, or the answer body.
 */
package com.prilelor.http;

import java.io.IOException;

public interface HttpCallback {
    void onFailure(IOException ex);

    void onSuccess(String responseBody);
}
