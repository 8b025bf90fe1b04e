package com.ralbevex.diag.activity;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Views of one data-stream select row, kept in the row's tag for reuse.
 */
public class ItemViewHolder {
	TextView textView;
	CheckBox checkBox;
}
