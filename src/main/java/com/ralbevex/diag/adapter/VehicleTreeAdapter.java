/*
 * Expandable list adapter over VehicleGroup entries: each entry is a group and its childNames are
 * the children. Every row is a plain TextView, built or reused by row with the configured text
 * size. IDs are positions and not stable, so the whole list is swapped through setGroups, which
 * triggers a redraw.
 */
package com.ralbevex.diag.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-level list of vehicles: one group per vehicle folder, one child per version folder.
 */
public class VehicleTreeAdapter extends BaseExpandableListAdapter {

	/** One vehicle folder with its version folders (names and paths in the same order). */
	public static class VehicleGroup {
		public String groupName;
		public int childCount;
		/**
		 * Children are counted and shown from childNames only. childPaths at index i belongs to
		 * childNames at index i, so callers must keep both lists aligned.
		 */
		public ArrayList<String> childPaths = new ArrayList<String>();
		public ArrayList<String> childNames = new ArrayList<String>();
	}

	private final Context context;
	private final int textSize;
	private List<VehicleGroup> groups = new ArrayList<VehicleGroup>();

	/** textSize in sp for group and child rows */
	public VehicleTreeAdapter(Context context, int textSize) {
		this.context = context;
		this.textSize = textSize;
	}

	public List<VehicleGroup> getGroups() {
		return groups;
	}

	public void setGroups(List<VehicleGroup> groups) {
		// Keeps the caller's list itself, not a copy, so later edits to it show after the next
		// notifyDataSetChanged.
		this.groups = groups;
		notifyDataSetChanged();
	}

	public void clear() {
		// Empties the list in place without notifying the view; the view updates on the next
		// notifyDataSetChanged or setGroups call.
		groups.clear();
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).childNames.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).childNames.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// The left padding is 48 px for groups and 72 px for children, so children sit visibly
		// deeper.
		TextView tv = row(convertView, 48);
		tv.setText(groups.get(groupPosition).groupName);
		return tv;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		TextView tv = row(convertView, 72);
		tv.setText((String) getChild(groupPosition, childPosition));
		return tv;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private TextView row(View convertView, int indent) {
		// A recycled view is reused only if it is a TextView. Size and padding are set again each
		// time because a recycled row may come from the other level.
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		tv.setTextSize(textSize);
		tv.setPadding(indent, 8, 8, 8);
		return tv;
	}
}
