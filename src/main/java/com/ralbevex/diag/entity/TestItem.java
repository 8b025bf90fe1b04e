/*
 * Serializable result row with an index, a title, a value, a unit and a status. The value is held
 * as text, and the strings start empty, so the getters return empty text rather than null until
 * set.
 */
package com.ralbevex.diag.entity;

import java.io.Serializable;

public class TestItem implements Serializable{
	public String getTitle() {
		return title;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getValue() {
		return value;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	private int index;
	private String title = "";
	private String value = "";
	private String unit = "";
	private int status = 0;
}
