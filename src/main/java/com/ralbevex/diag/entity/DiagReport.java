package com.ralbevex.diag.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable report of status items and test groups. The three counts are set separately and are
 * never derived from the list sizes.
 */
public class DiagReport implements Serializable{
	private String title;
	private ArrayList<StatusInfo> items = new ArrayList<StatusInfo>();
	private ArrayList<TestItem> groups = new ArrayList<TestItem>();
	private int totalCount = 0;
	public ArrayList<StatusInfo> getItems() {
		return items;
	}
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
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
	public void setDoneCount(int doneCount) {
		this.doneCount = doneCount;
	}
	public void setGroups(ArrayList<TestItem> groups) {
		this.groups = groups;
	}
	private int doneCount = 0;
	public int getDoneCount() {
		return doneCount;
	}
	private int errorCount = 0;
	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}
	public int getErrorCount() {
		return errorCount;
	}
}
