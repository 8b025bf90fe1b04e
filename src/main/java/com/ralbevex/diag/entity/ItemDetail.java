/*
 * Serializable description of one item: label, description, unit text and unit id, a minimum and
 * maximum value, and a precision. The strings start null and the ints zero, and no check ties
 * minValue to maxValue.
 */
package com.ralbevex.diag.entity;

import java.io.Serializable;

public class ItemDetail implements Serializable{
	private String label;
	private int minValue;
	public String getLabel() {
		return label;
	}
	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getUnit() {
		return unit;
	}
	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}
	public void setUnit(String unit) { 
		this.unit = unit;
	}
	private String unit;
	private int maxValue; 
	public String getDescription() {
		return description;
	}
	public void setPrecision(int precision) {
		this.precision = precision;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	private String description;
	private int precision = 0;
	private int unitId;
	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}
}
