/*
 * Binds two parallel string lists to a list view, showing each name with its value in one row and
 * reusing inflated rows through a view holder kept in the row's tag. The row count and item lookup
 * use only the names list, so values must be at least as long. Each construction also resets a
 * class-wide map that starts every row unchecked.
 */
package com.ralbevex.selfcheck;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbevex.util.TextSizeSetter;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SelfCheckAdapter extends BaseAdapter
{

    private Context context;
    private LayoutInflater inflater = null;
    private ArrayList<String> names;
    private ArrayList<String> values;

    /**
     * Static, so each new adapter replaces the map that earlier instances and every caller of
     * getCheckedStates see.
     */
    private static HashMap<Integer, Boolean> checkedStates;

    public SelfCheckAdapter(ArrayList<String> names, ArrayList<String> values, Context context) {
        this.context = context;
        this.names = names;
        this.values = values;
        this.inflater = LayoutInflater.from(context);
        checkedStates = new HashMap<Integer, Boolean>();
        initCheckedStates();
    }
    public static HashMap<Integer, Boolean> getCheckedStates() {
        return checkedStates;
    }

    /**
     * Keys run from 0 to names.size()-1, the positions getView receives, and an empty names list
     * leaves the map empty.
     */
    private void initCheckedStates() {
        for (int i = 0; i < names.size(); i++) {
            getCheckedStates().put(i, false);
        }
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelfCheckViewHolder holder;
        // Only a freshly inflated row looks up its text views and sets their size; a recycled row
        // gets its holder back from the tag and only has its text replaced.
        if (convertView == null){
            holder = new SelfCheckViewHolder();
            convertView = inflater.inflate(R.layout.selfcheck_item, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.selfcheck_item_name);
            holder.valueView = (TextView) convertView.findViewById(R.id.selfcheck_item_value);
            TextSizeSetter.setSizeLevel1(holder.nameView);
            TextSizeSetter.setSizeLevel1(holder.valueView);
            convertView.setTag(holder);
        }
        else
            holder = (SelfCheckViewHolder) convertView.getTag();

        holder.nameView.setText(names.get(position));
        holder.valueView.setText(values.get(position));

        return convertView;
    }

}
