package com.ralbevex.diag.entity;

// EventBus event: a new menu for the menu screen already on display
public class MenuEvent {
    private DiagModule module;

    public MenuEvent(DiagModule module) {
        this.module = module;
    }

    public DiagModule getModule() {
        return module;
    }
}
