package com.ralbevex.selfcheck;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Views of one selfcheck_sd_item row, kept as the row's tag.
 */
public class ViewHolder {
    TextView fileName;
    TextView fileSize;
    CheckBox cb;
}
