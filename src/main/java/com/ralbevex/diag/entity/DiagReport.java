package com.ralbevex.diag.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable report of status items and test groups. The title id and the two counts are set
 * separately; the counts are never derived from the list sizes.
 */
public class DiagReport implements Serializable{
	private String title;
	private ArrayList<StatusInfo> items = new ArrayList<StatusInfo>();
	private ArrayList<TestItem> groups = new ArrayList<TestItem>();
	private int titleId = 0;
	public ArrayList<StatusInfo> getItems() {
		return items;
	}
	public void setTitleId(int titleId) {
		this.titleId = titleId;
	}
	
	
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * Stores the caller's list itself, so later changes to it show through getItems.
	 */
	public void setItems(ArrayList<StatusInfo> items) {
		this.items = items;
	}
	public ArrayList<TestItem> getGroups() {
		return groups;
	}
	public void setLabelCount(int labelCount) {
		this.labelCount = labelCount;
	}
	public void setGroups(ArrayList<TestItem> groups) {
		this.groups = groups;
	}
	private int labelCount = 0;
	public int getLabelCount() {
		return labelCount;
	}
	private int dataCount = 0;
	public void setDataCount(int dataCount) {
		this.dataCount = dataCount;
	}
	public int getDataCount() {
		return dataCount;
	}
}
