/*
 * Feeds a ListView with one row per VehicleInfo, showing a display name, the upper-cased serial
 * and a checkbox. The constructor seeds a static position-to-boolean map with false for every
 * item. getView reads that map to set each row's checkbox, so code that changes the map through
 * getCheckedStates changes the checkboxes on the next redraw. Rows are recycled through a holder
 * kept in each view's tag.
 */
package com.ralbevex.update;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralbevex.diag.vehicles.VehicleInfo;
import com.ralbevex.diag.vehicles.VehicleNames;
import com.ralbevex.util.TextSizeSetter;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;
import java.util.HashMap;

public class VehicleListAdapter extends BaseAdapter {

	private ArrayList<VehicleInfo> vehicleItems;

	private LayoutInflater inflater = null;
	/**
	 * Static, so every adapter instance shares one map; each constructor call replaces it with a
	 * new map built from its own list.
	 */
	private static HashMap<Integer, Boolean> checkedStates;
	private Context context;

	public VehicleListAdapter(ArrayList<VehicleInfo> vehicleItems, Context context) {
		this.context = context;
		this.vehicleItems = vehicleItems;
		inflater = LayoutInflater.from(context);
		checkedStates = new HashMap<Integer, Boolean>();
		initCheckStates();

	}

	public static HashMap<Integer, Boolean> getCheckedStates() {
		return checkedStates;
	}

	/**
	 * Seeds keys 0 to size-1 with false, so a list of 3 items gives keys 0, 1 and 2. getView
	 * unboxes the value for its position, so every shown position needs a key here.
	 */
	private void initCheckStates() {

		for (int i = 0; i < vehicleItems.size(); i++) {
			getCheckedStates().put(i, false);
		}

	}

	public int getCount() {

		return vehicleItems.size();
	}

	public Object getItem(int position) {

		return vehicleItems.get(position);
	}

	public long getItemId(int position) {

		// The row position also serves as the item id.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		VehicleSelectHolder holder = null;
		View view = convertView;
		// Only a freshly inflated row has its child views looked up and its font sizes set; a
		// recycled row takes the holder already stored in its tag.
		if (convertView == null) {
			holder = new VehicleSelectHolder();
			convertView = inflater.inflate(R.layout.update_vehicle_delete_item, null);
			view = convertView;

			holder.nameText = (TextView) convertView.findViewById(R.id.vehicle_name);
			holder.versionText = (TextView) convertView.findViewById(R.id.vehicle_vername);
			// Set vehicle name font size
			TextSizeSetter.setSizeLevel1(holder.nameText);
			// Set vehicle version font size
			TextSizeSetter.setSizeLevel1(holder.versionText);

			holder.checkBox = (CheckBox) convertView.findViewById(R.id.vehicle_select_item_cb);

			convertView.setTag(holder);

		} else {

			view = convertView;
			holder = (VehicleSelectHolder) convertView.getTag();
		}
		
		// The label is mapped to a display name through VehicleNames with the context, while the
		// version column shows the serial upper-cased.
		String name = VehicleNames.getVehicleName(context, vehicleItems.get(position).getLabel());
		
		holder.nameText.setText(name);
		holder.versionText.setText(vehicleItems.get(position).getSerial().toUpperCase());
		holder.checkBox.setChecked(getCheckedStates().get(position));
		return view;
	}

}
