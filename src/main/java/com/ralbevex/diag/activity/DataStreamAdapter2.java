/*
 * Feeds a ListView with data-stream rows, each showing a name, a value and a unit taken from three
 * parallel lists at the same index. The row count comes from the names list. Live values arrive
 * through the handler, which swaps in a new values list, redraws the list and records the refresh
 * screen in ActivityState. Rows reuse recycled views through a holder kept in each view's tag.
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
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevex.util.TextSizeSetter;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DataStreamAdapter2 extends BaseAdapter {
	private ArrayList<String> names = null;
	private ArrayList<String> values = null;
	private ArrayList<String> units = null;
	private ArrayList<Integer> indices = null;
	private LayoutInflater inflater = null;
	private Context context = null;
	private static HashMap<Integer, Boolean> checkedMap = null;
	private ArrayList<ViewHolder> holders;
	
	private ListView listView;
	
	public DataStreamAdapter2(ArrayList<String> names, ArrayList<String> values, ArrayList<String> units, Context context){
		this.context = context;
		this.names = names;
		this.values = values;
		this.units = units;
		this.indices = new ArrayList<Integer>();
		this.inflater = LayoutInflater.from(context);
		checkedMap = new HashMap<Integer, Boolean>();
		holders = new ArrayList<ViewHolder>();
	}
	
	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * creates the adapter and messages are handled there. A what == 1 message must carry an
	 * ArrayList<String> in obj at least as long as names, because getView indexes values by row
	 * position.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1){
				values = (ArrayList<String>)msg.obj;
				notifyDataSetChanged();
				ActivityState.setCurrentActivity(ActivityState.ActivityId.DataStreamRefreshActivity);
			}
		}
	};
	
	public Handler getHandler(){
		return handler;
	}
	
	public void setListView(ListView lv){
		listView = lv;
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
    
    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, ViewGroup parent){
    	ViewHolder holder = null;
		if (convertView == null){
			holder = new ViewHolder();  
			convertView = inflater.inflate(R.layout.diag_datastream_show_item, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.ds_show_name);
			holder.valueView = (TextView) convertView.findViewById(R.id.ds_show_value);
			holder.unitView = (TextView) convertView.findViewById(R.id.ds_show_unit);
			TextSizeSetter.setSizeLevel4(holder.nameView);
			TextSizeSetter.setSizeLevel4(holder.valueView);
			TextSizeSetter.setSizeLevel4(holder.unitView);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.nameView.setText(names.get(position));
		holder.valueView.setText(values.get(position));
		holder.unitView.setText(units.get(position));
		
		return convertView;
    }   
    
    public final class ViewHolder{
		public TextView nameView;  
	    public TextView valueView; 
	    public TextView unitView;
	}
};
