/*
 * Caches one vehicle-select row's checkbox and its two text views.
 */
package com.ralbevex.update;

import android.widget.CheckBox;
import android.widget.TextView;

public class VehicleSelectHolder {
	CheckBox checkBox;
	TextView nameText;
	TextView versionText;
}
