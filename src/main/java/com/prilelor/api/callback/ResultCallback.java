package com.prilelor.api.callback;

import com.prilelor.error.ServerError;

/**
 * Answer of an asynchronous service call: the result, the result with the server's code, or an error.
 */
public interface ResultCallback<T> {
    default void onSuccess(T result) {
    }

    default void onSuccess(T result, int code) {
    }

    default void onError(ServerError error) {
    }
}
