/*
 * Serializable holder for a device's code, name, version and serial strings; all start null, and
 * this class offers setters only, with no getters.
 */
package com.ralbevex.diag.entity;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    private String code;
    private String name;
    private String version;
    private String serial;

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
}
