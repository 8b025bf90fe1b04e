package com.ralbevex.diag.entity;

// EventBus event: new rows for the spec box T1 already on display
public class SpecBoxEvent2 {
    private ScanProfile profile;

    public SpecBoxEvent2(ScanProfile profile) {
        this.profile = profile;
    }

    public ScanProfile getProfile() {
        return profile;
    }
}
