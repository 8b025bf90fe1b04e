/*
 * Shows SelfcheckItem rows in a list view, each with a name, a size text and a checkbox. Checkbox
 * states live in a static map keyed by list position. Each new adapter fills that map with false
 * for every position, and getView reads it to set each box. Rows are recycled through a holder
 * kept in the view's tag, so view lookups and text sizing run only when a row is first inflated.
 */
package com.ralbevex.selfcheck;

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

public class SelfcheckAdapter extends BaseAdapter {

    /**
     * Static, so all adapter instances share one map. Each constructor replaces it with a fresh
     * map, so the most recently built adapter's positions are the ones held.
     */
    private static HashMap<Integer, Boolean> isSelected;
    private ArrayList<SelfcheckItem> list;
    private Context context;
    private LayoutInflater inflater = null;

    public SelfcheckAdapter(ArrayList<SelfcheckItem> list, Context context) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
        isSelected = new HashMap<Integer, Boolean>();
        initData();
    }

    public static HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    private void initData(){
    	for(int i=0;i<list.size();i++){
			getIsSelected().put(i, false);
		}
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {

            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.selfcheck_sd_item, null);
            holder.fileName = (TextView) convertView.findViewById(R.id.selfcheck_sd_name);
            holder.fileSize = (TextView) convertView.findViewById(R.id.selfcheck_sd_size);
            
            TextSizeSetter.setSizeLevel1(holder.fileName);
			TextSizeSetter.setSizeLevel1(holder.fileSize); 
			
            holder.cb = (CheckBox) convertView.findViewById(R.id.selfcheck_sd_cb);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.fileName.setText(list.get(position).getName());
        holder.fileSize.setText(list.get(position).getSize());
        // Unboxes the stored flag, so a position with no entry throws. initData adds entries only
        // for the list size at construction time.
        holder.cb.setChecked(getIsSelected().get(position));
        return convertView;
    }
}
