/*
 * Returns a fresh ServiceBase on each call; the flag is not read.
 */
package com.prilelor.config;

import com.prilelor.base.ServiceBase;

public class ConfigFactory {
    public static ServiceBase create(boolean contextRequired) {
        return new ServiceBase();
    }
}
