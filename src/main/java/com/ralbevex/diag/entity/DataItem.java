/*
 * Serializable holder for a label, an integer value and an index; the label defaults to empty and
 * the value to zero, and only the label can be read back.
 */
package com.ralbevex.diag.entity;

import java.io.Serializable;

public class DataItem implements Serializable {
    private String label = "";
    private int value = 0;
    private int index;

    public String getLabel() {
        return label;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
