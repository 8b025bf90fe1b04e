/*
 * Plain serializable record of one license, parsed from fastjson objects and rendered into small
 * JSON texts built by string concatenation. fromJson and fromJsonArray ignore the receiver's
 * fields and return new instances, so any instance can serve as the parser.
 */
package com.prilelor.services.codes;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

public class LicenseEntry implements Serializable {

	private long id = 0;
	private String productId;
	private String sn;
	private String vehicle;
	private String dueDate;
	private String due;
	private int redownload;
	
	public final String KEY_ID = "id";
	public final String KEY_PRODUCT_ID = "productid";
	public final String KEY_SN = "sn";
	public final String KEY_REGION = "region";
	public final String KEY_VEHICLE = "vehicle";
	public final String KEY_DUE_DATE = "duedate";
	public final String KEY_DUE = "due";
	public final String KEY_REDOWNLOAD = "redownload";
	public final String KEY_UPDATED = "updated";
		
	public long getId() {
		return id;
	}
	
	/**
	 * Every key except region and updated must be present: get returns null for an absent key, and
	 * toString then throws NullPointerException. id and redownload must parse as numbers, or
	 * NumberFormatException is thrown.
	 */
	public LicenseEntry fromJson(JSONObject json) {
		
		LicenseEntry record = new LicenseEntry();
		
		record.setId(Long.parseLong(json.get(KEY_ID).toString()));
		record.setProductId(json.get(KEY_PRODUCT_ID).toString());
		record.setSn(json.get(KEY_SN).toString());
		record.setVehicle(json.get(KEY_VEHICLE).toString());
		record.setDueDate(json.get(KEY_DUE_DATE).toString());
		record.setDue(json.get(KEY_DUE).toString());
		record.setRedownload(Integer.parseInt(json.get(KEY_REDOWNLOAD).toString()));
		
		return record;
		
	}
	

	/**
	 * For dueDate D and due true it returns {"date":"D","due":"true"}. Values are quoted as-is, so
	 * null becomes "null" in quotes.
	 */
	public String toDateDueJson(String dueDate, String due) {

		 String t_dueDate = "\"" + dueDate + "\"";
		 
		 String t_due = "\"" + due + "\"";
		 
		 
		 String json = "{\"date\":" + t_dueDate + "," + "\"due\":" + t_due + "}";
		 
		 return json;
	}
	
	/**
	 * Builds a multi-line object with sn, region and vehicle. toJsonWithId adds id as a quoted
	 * string, and toSnJson sends sn alone.
	 */
	public String toJson(String aSn, String aRegion, String aVehicle) {

		 String t_terminalSn = "\"" + aSn + "\"";
		 
		 String t_region = "\"" + aRegion + "\"";
		 
		 String t_vehicle = "\"" + aVehicle + "\"";
		 
		 
		 String json = "{\n" + "\"sn\":" + t_terminalSn + ",\n"
				 + "\"region\":" + t_region + ",\n" 
				 + "\"vehicle\":" + t_vehicle + "\n" 
				 + "}";
		 
		 return json;
	}
    
    public String toJsonWithId(String aSn, String aRegion, String aVehicle, String id) {

		String t_terminalSn = "\"" + aSn + "\"";
	
		String t_region = "\"" + aRegion + "\"";
	
		String t_vehicle = "\"" + aVehicle + "\"";
	
		String t_id = "\"" + id + "\"";
		
		String json = "{\n" + "\"sn\":" + t_terminalSn + ",\n"
					+ "\"region\":" + t_region + ",\n"
	                + "\"vehicle\":" + t_vehicle + ",\n" 
                    + "\"id\":" + t_id + "\n" 
	                + "}";

		return json;
	}
	
	/**
	 * Keeps array order. One element that fromJson cannot parse aborts the whole call with its
	 * exception, so no partial list is returned.
	 */
	public ArrayList<LicenseEntry> fromJsonArray(JSONArray array) {
		
		ArrayList<LicenseEntry> items = new ArrayList<LicenseEntry>();
		
		for (int i=0; i<array.size(); i++) {
			
			JSONObject jobj = array.getJSONObject(i);
			
			LicenseEntry item = fromJson(jobj);
			
			items.add(item);
			
		}
				
		return items;
		
	}

	public void setRedownload(int redownload) {
		this.redownload = redownload;
	}

	public void setId(long id) {
		this.id = id;
	}	

	public void setProductId(String productId) {
		this.productId = productId;
	}
	public String getProductId() {
		return productId;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}
	public String getSn() {
		return sn;
	}

	public void setVehicle(String vehicle) {
		this.vehicle = vehicle;
	}
	public String getVehicle() {
		return vehicle;
	}

	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}

	public String getDueDate() {
		return dueDate;
	}

	public void setDue(String due) {
		this.due = due;
	}

	public String getDue() {
		return due;
	}

	public String toSnJson(String aSn) {
		String t_terminalSn = "\"" + aSn + "\"";
		String json = "{\n" + "\"sn\":" + t_terminalSn + "\n" + "}";
		return json;
	}
	
	public int getRedownload() {
		return redownload;
	}
	
}
