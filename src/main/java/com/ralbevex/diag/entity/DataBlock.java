/*
 * Serializable holder for a list of names plus priority, retries, delay and timeout ints, all zero
 * by default; names starts null until setNames stores the caller's list.
 */
package com.ralbevex.diag.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class DataBlock implements Serializable{
	public ArrayList<String> getNames() {
		return names;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public void setNames(ArrayList<String> names) {
		this.names = names;
	}
	public void setRetries(int retries) {
		this.retries = retries;
	}
	public void setDelay(int delay) {
		this.delay = delay;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	/**
	 * Package-private, so classes in this package can read or replace the list directly.
	 */
	ArrayList<String> names;
	private int priority = 0;
	private int retries = 0;
	private int delay = 0;
	private int timeout = 0;
}
