package com.ralbevex.diag.entity;

import java.io.Serializable;

/**
 * text defaults to empty, mode to 0 and status to 0.
 */
public class StatusInfo implements Serializable {
    private int status;
    private String text = "";
    private int mode = 0;

    public String getText() {
        return text;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
