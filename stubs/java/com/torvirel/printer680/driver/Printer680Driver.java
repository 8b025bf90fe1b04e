// Stand-in for the 680 built-in printer driver (not served): init marks the printer ready (state 3),
// print appends the text to the stand-in printer file.
package com.torvirel.printer680.driver;

import android.content.Context;

import printer.sdk.core.PrintOutput;

public class Printer680Driver {

    public static final Printer680Driver INSTANCE = new Printer680Driver();
    public static int state = 0;

    public void init(Context context) {
        state = 3;
    }

    public boolean print(String text) {
        return isReady() && PrintOutput.append(text);
    }

    public boolean isReady() {
        return state == 3;
    }
}
