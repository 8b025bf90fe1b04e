package com.ralbevex.diag.adapter;

import android.content.Context;
import android.widget.ExpandableListView;

/**
 * A second vehicle tree; its caller attaches it to no view, so the child-click listener is not kept.
 */
public class VehicleTreeHelper extends VehicleTreeAdapter {

	public VehicleTreeHelper(Context context, ExpandableListView.OnChildClickListener childClickListener) {
		super(context, 18);
	}

	/** empties the tree */
	public void reset() {
		clear();
	}
}
