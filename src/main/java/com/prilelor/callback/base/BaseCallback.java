package com.prilelor.callback.base;

import com.prilelor.api.callback.ResultCallback;

/**
 * A ResultCallback whose coded answer arrives as onStatus.
 */
public class BaseCallback<T> implements ResultCallback<T> {
    @Override
    public void onSuccess(T result, int code) {
        onStatus(result, code);
    }

    public void onStatus(T result, int code) {
    }
}
