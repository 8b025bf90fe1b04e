/*
 * Lists vehicles with a display name, an uppercased serial and a checkbox per row. Checkbox states
 * live in a static map from row position to boolean, so the whole class shares one map. Each new
 * adapter replaces that map with every position unchecked, and getCheckedStates returns the map of
 * the most recently built adapter.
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

public class VehicleSelectAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private Context context;
	private ArrayList<VehicleInfo> vehicles;
	private static HashMap<Integer, Boolean> checkedStates;

	public VehicleSelectAdapter(ArrayList<VehicleInfo> v, Context context) {
		this.context = context;
		this.vehicles = v;
		inflater = LayoutInflater.from(context);
		checkedStates = new HashMap<Integer, Boolean>();
		initCheckedStates();
	}

	public static HashMap<Integer, Boolean> getCheckedStates() {
		return checkedStates;
	}

	/**
	 * Fills keys 0 to size-1 with false; getView unboxes the value for its position, so every row
	 * needs an entry.
	 */
	private void initCheckedStates() {
		for (int i = 0; i < vehicles.size(); i++) {
			getCheckedStates().put(i, false);
		}
	}

	public int getCount() {
		return vehicles.size();
	}

	public Object getItem(int position) {
		return vehicles.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		VehicleSelectHolder holder;
		if (view == null) {
			holder = new VehicleSelectHolder();
			view = inflater.inflate(R.layout.update_vehicle_select_item, null);
			holder.nameText = (TextView) view.findViewById(R.id.vehicle_name);
			holder.versionText = (TextView) view.findViewById(R.id.vehicle_vername);
			TextSizeSetter.setSizeLevel1(holder.nameText);
			TextSizeSetter.setSizeLevel1(holder.versionText);			
			holder.checkBox = (CheckBox) view.findViewById(R.id.vehicle_select_item_cb);
			view.setTag(holder);
		} else {
			holder = (VehicleSelectHolder) view.getTag();
		}

		holder.nameText.setText(VehicleNames.getVehicleName(context, vehicles.get(position).getLabel()));
		// getSerial must return a non-null value, because it is uppercased here.
		holder.versionText.setText(vehicles.get(position).getSerial().toUpperCase());
		// Applies the stored state, so a recycled checkbox does not keep the previous row's tick.
		holder.checkBox.setChecked(getCheckedStates().get(position));
		return view;
	}

}
