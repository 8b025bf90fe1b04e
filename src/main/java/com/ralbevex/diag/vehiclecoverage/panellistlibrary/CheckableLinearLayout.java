/*
 * A LinearLayout that keeps a checked flag to meet Checkable, so a ListView in a choice mode can
 * set and read the state of a row built from it. Changing the flag only updates the field and does
 * not trigger a redraw.
 */
package com.ralbevex.diag.vehiclecoverage.panellistlibrary;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
    private boolean checked;

    public CheckableLinearLayout(Context context) {
        super(context);
    }

    public CheckableLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean b) {
        this.checked = b;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
