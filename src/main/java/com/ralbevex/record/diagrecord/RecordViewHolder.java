package com.ralbevex.record.diagrecord;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Views of one record_diag_delete_item row, kept as the row's tag.
 */
public class RecordViewHolder {
    TextView nameView;
    TextView sizeView;
    CheckBox checkBox;
}
