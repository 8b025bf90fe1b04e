/*
 * Serializable module record with a name, an index, a count and a list of DataField sub-items. The
 * list starts empty, not null, and getSubItems returns the stored list itself.
 */
package com.ralbevex.diag.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class DiagModule implements Serializable{
	private String name = "";
	private int index = 0;
	private ArrayList<DataField> subItems = new ArrayList<DataField>();
	/**
	 * Kept separately; nothing here keeps it equal to subItems.size().
	 */
	private int count = 0;
	public String getName() {
		return name;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setSubItems(ArrayList<DataField> subItems) {
		this.subItems = subItems;
	}
	public ArrayList<DataField> getSubItems() {
		return subItems;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public int getCount() {
		return count;
	}
}
