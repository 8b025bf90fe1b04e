package com.ralbevex.diag.entity;

// EventBus event: new rows for the spec box (T0) already on display
public class SpecBoxEvent {
    private ScanProfile scanProfile;

    public SpecBoxEvent(ScanProfile scanProfile) {
        this.scanProfile = scanProfile;
    }

    public ScanProfile getScanProfile() {
        return scanProfile;
    }
}
