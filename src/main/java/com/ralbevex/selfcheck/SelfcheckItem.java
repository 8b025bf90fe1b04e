/*
 * Holds one storage row: a display name, a full path and a size text such as "3.00 M". It is
 * Serializable, so instances can go into Intent or Bundle extras.
 */
package com.ralbevex.selfcheck;

import java.io.Serializable;

public class SelfcheckItem implements Serializable{
	private String name;
    private String completePath;
    private String size;  
    private int selected = 0; 
    
	public String getName() {
		return name;
	}
	public void setName(String st) {
		this.name = st;
	}
	
    public String getPath() {
		return completePath;
	}
	public void setPath(String st) {
		this.completePath = st;
	}
	
	public String getSize() {
		return size;
	}
	public void setSize(String st) {
		this.size = st;
	}
}
