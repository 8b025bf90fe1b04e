/*
 * Holds a contact's display name and the letter it is sorted and grouped under, as a plain mutable
 * bean.
 */
package com.ralbevex.record.sortlist;

public class ContactItem {

	private String name;
	private String sortLetter;

	public String getSortLetter() {
		return sortLetter;
	}

	public void setSortLetter(String sortLetter) {
		this.sortLetter = sortLetter;
	}

	public String getName() {

		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
