/*
 * Binds a list of VehicleVersionItem rows to a ListView for VehicleVersionShowActivity. getView
 * inflates the version_vehicle_show_item layout once per row view, caches its four TextViews in a
 * ViewHolder stored as the view's tag, and on every call, new or recycled, refills them from the
 * item at that position. Date, vehicle and version name are shown upper-cased; the update text is
 * shown unchanged.
 */
package com.ralbevex.version;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbevex.util.TextSizeSetter;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;

public class VehicleVersionAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private ArrayList<VehicleVersionItem> items;
    private Context context;

    /**
     * Keeps the caller's list object itself rather than a copy, so the row count follows that
     * list's current size.
     */
    public VehicleVersionAdapter(ArrayList<VehicleVersionItem> items, Context context) {
        super();
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A null convertView means no recycled row is available; otherwise the holder saved in its
        // tag avoids repeated findViewById calls.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.version_vehicle_show_item, null);
            holder.date = (TextView) convertView.findViewById(R.id.vehicle_date);
            holder.vehicle = (TextView) convertView.findViewById(R.id.vehicle_name);
            holder.verName = (TextView)  convertView.findViewById(R.id.vehicle_vername);
            holder.update = (TextView) convertView.findViewById(R.id.vehicle_update);

            // Text sizes are set only when a row is created, and recycled rows keep them.
            TextSizeSetter.setSizeLevel1(holder.date);
            TextSizeSetter.setSizeLevel1(holder.vehicle);
            TextSizeSetter.setSizeLevel1(holder.verName);
            TextSizeSetter.setSizeLevel1(holder.update);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // parseVersionList fills these strings with getString, so they are non-null when items
        // come from there.
        holder.date.setText(items.get(position).getDate().toUpperCase());
        holder.vehicle.setText(items.get(position).getVehicle().toUpperCase());
        holder.verName.setText(items.get(position).getVerName().toUpperCase());
        holder.update.setText(items.get(position).getUpdate());

        return convertView;
    }

    static class ViewHolder {
        TextView date;
        TextView vehicle;
        TextView verName;
        TextView update;
    }
}
