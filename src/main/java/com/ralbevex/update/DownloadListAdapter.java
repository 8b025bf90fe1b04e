/*
 * Backs a ListView of downloads from four parallel lists (names, versions, progress percentages,
 * status texts), indexed by row position, which must stay the same length. Worker code posts
 * updates to the handler. The handler writes the new value into the matching list and, once
 * setListView has been called, rebinds only the affected row if it is on screen. Rows that are off
 * screen pick up the stored value when the list next binds them.
 */
package com.ralbevex.update;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbevex.diag.vehicles.VehicleNames;
import com.ralbevex.util.TextSizeSetter;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;

public class DownloadListAdapter extends BaseAdapter {
	private ArrayList<String> names; 
	private ArrayList<String> versions;
	private ArrayList<Integer> progresses;
	private ArrayList<String> statuses;
	private ArrayList<DownloadItemHolder> holders;
	private LayoutInflater inflater = null;
	private Context context;
	private ListView listView;

	public DownloadListAdapter(ArrayList<String> n, ArrayList<String> v,
			ArrayList<Integer> p, ArrayList<String> s, Context context) {
		this.context = context;
		this.names = n;
		this.versions = v;
		this.progresses = p;
		this.statuses = s;

		inflater = LayoutInflater.from(context);
		
		this.holders = new ArrayList<DownloadItemHolder> (); 
		for (int i=0; i<this.names.size(); i++ ) {
			this.holders.add(new DownloadItemHolder());
		}
	}


	/**
	 * Built with no Looper argument, so it runs on the thread that created the adapter. A message
	 * with what 1 carries an Integer progress, and what 2 carries a String status; both put the
	 * row index in arg1, and any other what value is ignored.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				int progress = (Integer) msg.obj;
				// The list is updated before the view, so the value is kept even when the row is
				// not visible.
				progresses.set(msg.arg1, progress);
				refreshItemProgress(msg.arg1, (Integer) msg.obj);
			}

			if (msg.what == 2) {
				String status = (String) msg.obj;
				statuses.set(msg.arg1, status);
				refreshItemStatus(msg.arg1, (String) msg.obj);
			}
		}
	};

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Rebinds the on-screen row by passing its existing child view back through getView. Children
	 * are numbered from the first visible row, so with rows 5 to 9 visible, index 7 maps to child
	 * 2.
	 */
	public void refreshItemProgress(int index, int progress) {
		// Until setListView is called, only the data lists change.
		if (listView == null) {
			return;
		}
		
	    int visibleFirst = listView.getFirstVisiblePosition();
	    int visibleLast = listView.getLastVisiblePosition();
	    
	    if ((index >= visibleFirst) && (index <= visibleLast)) {
	        View view = listView.getChildAt(index - visibleFirst);
	        getView(index, view, listView);
	    }
	}
	
	public void refreshItemStatus(int index, String status) {
		if (listView == null) {
			return;
		}
		
	    int visibleFirst = listView.getFirstVisiblePosition();
	    int visibleLast = listView.getLastVisiblePosition();
	    
	    if ((index >= visibleFirst) && (index <= visibleLast)) {
	        View view = listView.getChildAt(index - visibleFirst);
	        getView(index, view, listView);
	    }
	}
	
	public void setListView(ListView lv) {
		this.listView = lv;
	}
	
	public int getCount() {
		return names.size();
	}

	public Object getItem(int position) {
		return names.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		DownloadItemHolder holder;
		if (view == null) {
			holder = new DownloadItemHolder();
			view = inflater.inflate(R.layout.update_vehicle_show_item, null);

			holder.nameText = (TextView) view.findViewById(R.id.vehicle_name);
			holder.versionText = (TextView) view.findViewById(R.id.vehicle_vername);
			holder.progressBar = (ProgressBar) view.findViewById(R.id.down_pb);
			holder.progressBar.setMax(100);
			holder.percentText = (TextView) view.findViewById(R.id.percent_text);
			holder.statusText = (TextView) view.findViewById(R.id.download_status);
			
			TextSizeSetter.setSizeLevel1(holder.nameText);
			TextSizeSetter.setSizeLevel1(holder.versionText);
			TextSizeSetter.setSizeLevel1(holder.percentText);
			TextSizeSetter.setSizeLevel1(holder.statusText);
			
			view.setTag(holder);
		} else {
			// A recycled row already carries its holder in the tag, so the findViewById lookups
			// are not repeated.
			holder = (DownloadItemHolder) view.getTag();
		}

		holder.nameText.setText(VehicleNames.getVehicleName(context, names.get(position)));
		holder.versionText.setText(versions.get(position));
		holder.progressBar.setProgress(progresses.get(position));
		holder.statusText.setText(statuses.get(position));
		// A progress of 42 shows as "42%", matching the bar, whose maximum is 100.
		holder.percentText.setText(progresses.get(position).toString()+"%");
		return view;
	}

}
