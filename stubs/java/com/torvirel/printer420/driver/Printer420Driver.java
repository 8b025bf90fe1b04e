// Stand-in for the 420 built-in printer driver (not served): init marks the printer ready (state 3),
// print appends the text to the stand-in printer file.
package com.torvirel.printer420.driver;

import android.content.Context;

import printer.sdk.core.PrintOutput;
import printer.sdk.core.Printer;

public class Printer420Driver {

    public static final Printer420Driver INSTANCE = new Printer420Driver();
    public static int state = 0;

    public void init(Context context) {
        state = 3;
    }

    public boolean print(String text, Printer printer) {
        return isReady(printer) && PrintOutput.append(text);
    }

    public boolean isReady(Printer printer) {
        return state == 3;
    }
}
