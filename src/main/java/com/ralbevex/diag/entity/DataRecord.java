/*
 * Serializable record of one named entry with type, unit, value, length, description, remark and
 * position fields, defaulting to empty strings and zero. Only name, unit and value have getters;
 * description and remark have no accessors in this class at all.
 */
package com.ralbevex.diag.entity;

import java.io.Serializable;

public class DataRecord implements Serializable {
    private String name = "";
    private int type = 0;
    private String unit = "";
    private String value = "";
    private int length = 0;
    private String description = "";
    private String remark = "";
    private int position = 0;

    public String getName() {
        return name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnit() {
        return unit;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getValue() {
        return value;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
