package com.ralbevex.feedback;

/**
 * One row of the feedback record list.
 */
public class RecordItem {
	public String title;
	public String time;
}
