/*
 * Sends device data to the primary server through one shared instance. Each call turns a
 * TabletInfo or UpdateInfo into JSON and posts it with HttpClient to an endpoint path appended to
 * AppInitializer.primaryServerUrl. It reports true only when the parsed ApiResponse code is 0.
 */
package com.prilelor.services.cache;

import com.alibaba.fastjson.JSON;

import com.prilelor.AppInitializer;
import com.prilelor.http.ApiResponse;
import com.prilelor.http.HttpClient;

public final class ApiService 
{
	/**
   * Static instance of this class
   */
  private final static ApiService instance = new ApiService();

  /**
   * Static method to get instance of this class
   */
  public static ApiService getInstance() {
    return instance;
  }
  
  private static TabletInfo tabletInfo = new TabletInfo();
  public boolean addTablet(TabletInfo ti)
  {	 
	  boolean result = false;
	  String url = AppInitializer.primaryServerUrl + "api/nebula/tablet/addtablet";
	  String json = null;
	  // The hand-built JSON is parsed and written out again by fastjson before sending; a parse
	  // failure is not caught here, since the catch below takes only IOException.
	  json = JSON.parseObject(ti.toJson(ti)).toJSONString();	    
	  try {
		  String s = HttpClient.post(url, json);
		  ApiResponse response = new ApiResponse();
		  response.parse(s);
		  if (response.getCode() == 0) {
			  result = true;
		    }
	  } catch (java.io.IOException ex) {
		  ex.printStackTrace();
	  }
	  
	  // False covers both a non-zero response code and an IOException from the post.
	  return result;
  }
  
  public boolean updateApp(UpdateInfo ui)
  { 
	  boolean result = false;
	  String url = AppInitializer.primaryServerUrl + "api/nebula/app/update";
	  String json = null;
	  json = JSON.parseObject(ui.toJson(ui)).toJSONString();
	  try {
		  String s = HttpClient.post(url, json);
		  ApiResponse response = new ApiResponse();
		  response.parse(s);
		  if (response.getCode() == 0) {
			  result = true;
		    }
	  } catch (java.io.IOException ex) {
		  ex.printStackTrace();
	  }
	  
	  return result;
  }

}
