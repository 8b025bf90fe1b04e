/*
 * Holds one chart-selection row's spinner and label, kept as the row view's tag.
 */
package com.ralbevex.diag.activity;

import android.widget.Spinner;
import android.widget.TextView;

public class ChartsSelectHolder{
	Spinner spinner;
	TextView label;
}
