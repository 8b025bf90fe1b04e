/*
 * Stores string settings in the app-private "NebulaVehiclePrefs" SharedPreferences file, under
 * keys replaced by name-based UUIDs of the key text. init must run with an Android Context before
 * any other call, since prefs is set only there.
 */
package com.prilelor.services.codes;

import android.content.Context;
import android.content.SharedPreferences;

import com.prilelor.base.ServiceBase;

import java.util.UUID;

public class VehiclePrefs extends ServiceBase {

	private SharedPreferences prefs;
	
	enum Key {
		
		PRODUCT_ID, SN, REGION, VEHICLE, DUEDATE, DUEOVER, DEALERCODE;
		
		/**
		 * Same mapping as toKey, so setValue("SN", x) writes the entry that getSn reads.
		 */
		String toUuid() {
			
			return UUID.nameUUIDFromBytes(name().getBytes()).toString();
			
		}
		
	}
	
	@Override
	public void init(Object context) {
		super.init(context);
		prefs = ((Context)context).getSharedPreferences("NebulaVehiclePrefs", Context.MODE_PRIVATE);		
	}
	
	public void setProductId(String productId) {
		
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString(Key.PRODUCT_ID.toUuid(), productId);
		
		// commit writes synchronously, and its boolean result is ignored here.
		editor.commit();
		
	}
	
	public void setValue(String key, String value) {
		
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString(toKey(key), value);
		
		editor.commit();
		
	}
	
	public void setSn(String sn) {
		
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString(Key.SN.toUuid(), sn);
		
		editor.commit();
		
	}
	
	/**
	 * Returns "" for a key that was never set.
	 */
	public String getValue(String key) {
		
		return prefs.getString(toKey(key), "");
		
	}
	
	String toKey(String key) { return UUID.nameUUIDFromBytes(key.getBytes()).toString(); }
	
	public void clear() {
		
		SharedPreferences.Editor editor = prefs.edit();
		
	    editor.clear();
	    
		editor.commit();
		
	}
	
	public String getSn() {
		
	    return prefs.getString(Key.SN.toUuid(), "");
	    
	}
	
}
