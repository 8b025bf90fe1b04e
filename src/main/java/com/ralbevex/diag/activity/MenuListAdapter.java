/*
 * Lists menu entries as numbered rows in a ListView. The handler replaces the entry list with one
 * sent in a what == 1 message, redraws, and records the menu refresh screen in ActivityState.
 * getView labels each row with its 1-based number before the entry text.
 */
package com.ralbevex.diag.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbevex.util.TextSizeSetter;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;

public class MenuListAdapter extends BaseAdapter {

	ArrayList<String> items;
	Context context;
	int count;
	LayoutInflater inflater;
	
	public MenuListAdapter(Context context, ArrayList<String> list){
		this.context = context;
		items = list;
		inflater = LayoutInflater.from(context);
	}
	/**
	 * Bound to the Looper of the thread that constructs the adapter, so a new menu list has to be
	 * sent here as a message rather than set on the adapter directly.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1){
				items = (ArrayList<String>)msg.obj;
				notifyDataSetChanged();
				ActivityState.setCurrentActivity(ActivityState.ActivityId.MenuShowRefreshActivity);
			}
		}
	};
	
	public Handler getHandler(){
		return handler;
	}
	
	@Override
	public int getCount() {
		// Stores the current size in count each time the list asks for it.
		count = items.size();
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.diag_menushow_item, null);
			holder.label = (TextView) convertView.findViewById(R.id.menu_text);
			TextSizeSetter.setSizeLevel3(holder.label);
			convertView.setTag(holder);
		}else
		{ 
			holder = (ViewHolder) convertView.getTag(); 
		} 
		
		// Position 0 with the entry Engine is shown as "1. Engine".
		holder.label.setText(Integer.toString(pos+1) + ". " + items.get(pos));
		return convertView;
	}

	public final class ViewHolder{
		public TextView label;
	}
}
