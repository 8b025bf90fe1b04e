/*
 * Serializable numbered section holding a list of ItemDetail entries, which SectionWrapper
 * carries. The list starts empty and passes by reference through its getter and setter.
 */
package com.ralbevex.diag.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class DiagSection implements Serializable{ 
	private int number = 0;
	private ArrayList<ItemDetail> entries = new ArrayList<ItemDetail>();
	public int getNumber() {
		return number;
	}
	
	public ArrayList<ItemDetail> getEntries() {
		return entries;
	}
	
	public void setEntries(ArrayList<ItemDetail> entries) {
		this.entries = entries;
	}
	public void setNumber(int number) {
		this.number = number;
	}
}
