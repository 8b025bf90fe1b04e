/*
 * Serializable option record with a name, a description, a size and a rank. Name and description
 * start as empty strings, so the getters return empty text rather than null until set.
 */
package com.ralbevex.diag.entity;

import java.io.Serializable;

public class ModelOption implements Serializable {
	private String name = "";
	private String description = "";
	private int size = 0;
	private int rank = 0;
	public String getName() {
		return name;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getSize() {
		return size;
	}
}
