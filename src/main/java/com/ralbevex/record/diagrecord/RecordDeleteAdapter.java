/*
 * Lists record items with a checkbox each for choosing which to delete. The checked state of every
 * row lives in a static map keyed by position and set to false for each item when the adapter is
 * built. getView copies a row's state from that map into its checkbox, and other code reads or
 * changes selections through getCheckedStates. Because the map is static, building a new adapter
 * replaces the map every caller sees.
 */
package com.ralbevex.record.diagrecord;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralbevex.util.TextSizeSetter;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordDeleteAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater = null;
    private ArrayList<RecordItem> items;
    private static HashMap<Integer, Boolean> checkedStates;// 每个位置的勾选状态

    public RecordDeleteAdapter(ArrayList<RecordItem> items, Context context) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        checkedStates = new HashMap<Integer, Boolean>();
        // Positions get an entry only for items present at construction; getView unboxes the entry
        // for each row it shows.
        initCheckedStates();
    }

    // 返回各位置的勾选状态
    public static HashMap<Integer, Boolean> getCheckedStates() {
        return checkedStates;
    }

    // 初始化checkbox状态
    private void initCheckedStates() {
        for (int i = 0; i < items.size(); i++) {
            getCheckedStates().put(i, false);// 默认没有勾选
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordViewHolder holder = null;

        if (convertView == null) {
            holder = new RecordViewHolder();
            convertView = inflater.inflate(R.layout.record_diag_delete_item, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.record_name);
            holder.sizeView = (TextView) convertView.findViewById(R.id.record_size);
            TextSizeSetter.setSizeLevel1(holder.nameView);
            TextSizeSetter.setSizeLevel1(holder.sizeView);

            holder.checkBox = (CheckBox) convertView.findViewById(R.id.record_select_item_cb);
            convertView.setTag(holder);
        } else {
            holder = (RecordViewHolder) convertView.getTag();
        }
        // The size view shows the item's detail, not its size, and both texts are upper-cased.
        holder.nameView.setText(items.get(position).getName().toUpperCase());
        holder.sizeView.setText(items.get(position).getDetail().toUpperCase());
        // The checkbox is set from the map on every bind, so a recycled row never keeps the
        // previous row's check.
        holder.checkBox.setChecked(getCheckedStates().get(position));// 设置勾选状态

        return convertView;
    }

}
