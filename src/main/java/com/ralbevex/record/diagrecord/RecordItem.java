/*
 * Serializable holder for one record entry's name, size, detail and list position, each read and
 * written through plain accessors; status starts at 0 and has no accessor.
 */
package com.ralbevex.record.diagrecord;

import java.io.Serializable;

public class RecordItem implements Serializable {
	private String name;
	private String size;
	private String detail;
	private int status = 0;
	private int position;

	public String getName() {
		return name;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public int getPosition() {
		return position;
	}
}
