/*
 * Holds a named field's offset and length, zero by default; DiagModule keeps a list of these as
 * its sub-items.
 */
package com.ralbevex.diag.entity;

import java.io.Serializable;

public class DataField implements Serializable{
	private String name = "";
	public String getName() {
		return name;
	}
	public void setOffset(int offset) {
		this.offset = offset;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setLength(int length) {
		this.length = length;
	}
	private int offset = 0;
	private int length = 0;
}
