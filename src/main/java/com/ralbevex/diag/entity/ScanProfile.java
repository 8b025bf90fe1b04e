/*
 * Serializable scan profile holding a mode, a title, a timeout, a retry count, a maximum size and
 * a checksum, plus lists of ScanRange, Parameter and DataBlock entries. The lists start empty, not
 * null, and their getters return the live lists, so callers can fill them in place. Each setter
 * replaces the stored reference with the caller's list. Title is the only field left null by
 * default.
 */
package com.ralbevex.diag.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class ScanProfile implements Serializable{
	private int mode = 0;
	private String title; //TITLE
	private int timeout = 0; //TIMEOUT
	private int retryCount = 0; //RETRY COUNT
	private int maxSize = 0;
	private ArrayList<ScanRange> ranges = new ArrayList<ScanRange>();//RANGES
	/**
	 * Stored as given; nothing here computes it from the other fields.
	 */
	private int checksum = 0;
	private ArrayList<Parameter> params = new ArrayList<Parameter>();//PARAMS
	private ArrayList<DataBlock> groups = new ArrayList<DataBlock>();//GROUPS
	public ArrayList<ScanRange> getRanges() {
		return ranges;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setRanges(ArrayList<ScanRange> ranges) {
		this.ranges = ranges;
	}
	public ArrayList<Parameter> getParams() {
		return params;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	public void setParams(ArrayList<Parameter> params) {
		this.params = params;
	}
	public ArrayList<DataBlock> getGroups() {
		return groups;
	}
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
	public void setGroups(ArrayList<DataBlock> groups) {
		this.groups = groups;
	}
	public int getTimeout() {
		return timeout;
	}
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
	public int getRetryCount() {
		return retryCount;
	}
	public void setChecksum(int checksum) {
		this.checksum = checksum;
	}
	public int getMaxSize() {
		return maxSize;
	}
	public int getChecksum() {
		return checksum;
	}
}
