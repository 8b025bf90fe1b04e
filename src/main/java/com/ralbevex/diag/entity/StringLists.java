/*
 * Bundles title, code and unit string lists given once at construction. Note that the constructor
 * takes them in code, title, unit order, which differs from the field order.
 */
package com.ralbevex.diag.entity;

import java.util.ArrayList;

public class StringLists{
	private ArrayList<String> titles = null;
	private ArrayList<String> codes = null;
	private ArrayList<String> units = null;

	public StringLists(ArrayList<String> code, ArrayList<String> title,
			ArrayList<String> unit) {
		titles = title;
		codes = code;
		units = unit;
	}

	public ArrayList<String> getTitles() {
		return titles;
	}

	public ArrayList<String> getCodes() {
		return codes;
	}

	public ArrayList<String> getUnits() {
		return units;
	}
}
