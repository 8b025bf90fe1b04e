package com.ralbevex.diag.entity;

// EventBus event: new text for the no-button box already on display
public class NoButtonBoxEvent {
    private ModelOption option;

    public NoButtonBoxEvent(ModelOption option) {
        this.option = option;
    }

    public ModelOption getOption() {
        return option;
    }
}
