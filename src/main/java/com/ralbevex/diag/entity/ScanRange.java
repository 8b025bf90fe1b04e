/*
 * Serializable named range with begin, end and step values plus flags, kept in a list by
 * ScanProfile. No check relates begin, end and step, such as begin not exceeding end.
 */
package com.ralbevex.diag.entity;

import java.io.Serializable;

public class ScanRange implements Serializable{
	private String name = "";
	private int begin;
	public String getName() {
		return name;
	}
	public void setBegin(int begin) {
		this.begin = begin;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getStep() {
		return step;
	}
	public void setEnd(int end) {
		this.end = end;
	}
	public void setStep(int step) {
		this.step = step;
	}
	private int end;

	public void setFlags(int flags) {
		this.flags = flags;
	}

	private int step;
	private int flags = 0;
}
