/*
 * Holds one conversion's output: the converted number as text, the target unit label, and an
 * integer code identifying which conversion produced it.
 */
package com.prilelor.convert;

import java.io.Serializable;

public class ConversionResult implements Serializable {

    private String value;
    private String unit;
    private int code;

    public String getValue() {
        return value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getCode() {
        return code;
    }
}
