/*
 * Serializable parameter with a name, an index and a level; ScanProfile keeps a list of these.
 */
package com.ralbevex.diag.entity;

import java.io.Serializable;

public class Parameter implements Serializable{
	private String name = "";
	private int index;
	private int level = 0;
	public String getName() {
		return name;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setLevel(int level) {
		this.level = level;
	}
}
