/*
 * Holds a context, plus the application id, secret key and version given to init, and builds the
 * request headers from them; attach does the same as init with a context.
 */
package com.prilelor.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the services that AppInitializer attaches to the app's context.
 */
public class ServiceBase {
    private Object context;
    private String applicationId;
    private String secretKey;
    private String version;

    public void attach(Object context) {
        init(context);
    }

    public void init(Object context) {
        this.context = context;
    }

    public void init(String applicationId, String secretKey, String version) {
        this.applicationId = applicationId;
        this.secretKey = secretKey;
        this.version = version;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    /**
     * Builds a new map on each call. The version is sent under the application-type key, and
     * fields never set are put in as null.
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("application-id", applicationId);
        headers.put("secret-key", secretKey);
        headers.put("application-type", version);
        return headers;
    }
}
