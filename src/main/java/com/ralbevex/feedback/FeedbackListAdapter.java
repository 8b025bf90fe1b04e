/*
 * Backs a list view with an in-memory list of RecordItem entries and draws each one as a row
 * showing its title and time. Callers fill the list through getItems. getView inflates a row once,
 * keeps its two text views in a holder stored as the view's tag, and rebinds recycled rows from
 * that holder.
 */
package com.ralbevex.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalbenor.buddy2.R;

import java.util.ArrayList;

public class FeedbackListAdapter extends BaseAdapter {

    private ArrayList<RecordItem> items   = null;

    private Context               context = null;

    public FeedbackListAdapter(Context ctx) {
        context = ctx;
        items = new ArrayList<RecordItem>();
    }

    /**
     * Returns the live list, not a copy, so whatever is added through it is what getCount and
     * getView see.
     */
    public ArrayList<RecordItem> getItems() {
        return items;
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
        // The position serves as the id, so an item's id changes when items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final RecordItem record = (RecordItem) getItem(position);

        final LayoutInflater inflater = LayoutInflater.from(context);
        ViewHolder viewHolder;
        // A null convertView means there is no row to recycle. Otherwise the holder saved in its
        // tag skips the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.feedback_list_item, null);

            viewHolder = new ViewHolder();
            viewHolder.contentText = (TextView) convertView.findViewById(R.id.content_text);
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.time_text);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.contentText.setText(record.title);
        viewHolder.timeText.setText(record.time);

        return convertView;
    }

    private class ViewHolder {
        TextView contentText;
        TextView timeText;
    }

}
