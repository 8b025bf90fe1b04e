/*
 * Shows a table in a ListView with columns whose count and pixel widths are set at construction.
 * Each row is a list of strings; getView adds one text view per column to the row layout and puts
 * the row's entry i into cell i. The handler reloads the rows from a message Bundle and marks
 * SpecBoxRefreshActivityT1 in ActivityState.
 */
package com.ralbevex.diag.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbenor.buddy2.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SpecBoxT1Adapter extends BaseAdapter {
	private ArrayList<ArrayList<String>> rows = null;
	private LayoutInflater inflater = null;
	private Context context = null;
	private static HashMap<Integer, Boolean> checkedMap = null;
	private ArrayList<ViewHolder> holders;
	private int columnCount = 0;
	private ArrayList<Integer> columnWidths;
	
	/**
	 * The rows list is held by reference, so the handler's clear and reload also change the list
	 * the caller passed in. The widths list gives both the number of columns and the width of
	 * each.
	 */
	public SpecBoxT1Adapter(ArrayList<ArrayList<String>> values, ArrayList<Integer> widths, Context context){
		columnWidths = new ArrayList<Integer>();
		this.context = context;
		rows = values;
		columnCount = widths.size();
		columnWidths = widths;
		this.inflater = LayoutInflater.from(context);
		checkedMap = new HashMap<Integer, Boolean>();
		holders = new ArrayList<ViewHolder>();
	}
	
	@SuppressWarnings("unused")
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Reads keys Text0, Text1 and so on in order and stops at the first index that is
			// absent, so keys Text0, Text1 and Text3 yield two rows. Handling happens on the
			// Looper of the thread that created the adapter.
			if (msg.what == 0){
				rows.clear();
				Bundle bundle = msg.getData();
				int index = 0;
				ArrayList<String> truncation;
				while(bundle.containsKey("Text" + String.valueOf(index)))
				{
					truncation = bundle.getStringArrayList("Text" + String.valueOf(index));
					rows.add(truncation);
					index++;
				}
				notifyDataSetChanged();
				ActivityState.setCurrentActivity(ActivityState.ActivityId.SpecBoxRefreshActivityT1);
			}
		}
	};
	
	public Handler getHandler(){
		return handler;
	}
	
	@Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, ViewGroup parent){
    	ViewHolder holder = null;
		if (convertView == null){
			holder = new ViewHolder();  
			convertView = inflater.inflate(R.layout.diag_specbox_show_item, null);
			holder.container = (LinearLayout) convertView.findViewById(R.id.item_lay);
			holder.cells = new ArrayList<TextView>();
			// Builds the column cells in code, one per width, so every recycled view carries
			// exactly columnCount cells.
			for(int i=0; i<columnCount; i++){
				TextView btnText = new TextView(context);
				btnText.setGravity(android.view.Gravity.LEFT);
				btnText.setSingleLine(false);
				com.ralbevex.util.TextSizeSetter.setSizeLevel4(btnText);
				btnText.setLayoutParams(new ViewGroup.LayoutParams(columnWidths.get(i), ViewGroup.LayoutParams.WRAP_CONTENT));
				holder.cells.add(btnText);
				holder.container.addView(btnText);
			}
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Every row needs at least columnCount entries, since each cell reads its column index
		// from the row. Entries past the last column are ignored.
		for(int i=0; i<columnCount; i++){
			holder.cells.get(i).setText(rows.get(position).get(i));
		}
		
		return convertView;
    }
    
    public final class ViewHolder{
	    public LinearLayout container;  
	    public ArrayList<TextView> cells;
	}
};
