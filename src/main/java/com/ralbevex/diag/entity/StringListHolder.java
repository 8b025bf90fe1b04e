/*
 * Non-serializable wrapper around one string list, stored and returned as the same reference.
 */
package com.ralbevex.diag.entity;

import java.util.ArrayList;

public class StringListHolder {
	private ArrayList<String> items;

	public StringListHolder(ArrayList<String> items) {
		this.items = items;
	}

	public ArrayList<String> getItems() {
		return items;
	}
}
