/*
 * Serializable model record with a name, a code, a size and a rank. The strings start empty rather
 * than null, so the getters return empty text until set.
 */
package com.ralbevex.diag.entity;

import java.io.Serializable;

public class ModelInfo implements Serializable{
	private String name = "";
	private String code = "";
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
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public int getSize() {
		return size;
	}
}
