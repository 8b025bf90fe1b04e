/*
 * Counts how many times each software package has been recorded, in a JSON file under the app data
 * path, and appends one JSON line per call to a log file. recordUsage reads the count file,
 * retrying on unreadable content, then bumps or adds the package's entry under "Item" and rewrites
 * the file formatted. It then writes the log line, and afterwards keeps the resolved paths in
 * static fields.
 */
package com.ralbevex.update;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.util.DateUtil;
import com.ralbevex.diag.util.FileUtil;
import com.ralbevex.util.JsonFormatter;

import java.io.File;
import java.io.IOException;

public class VehicleUpdateRecorder {
	public static String usedJsonName = "vehicleused.json";
	public static String usedLogName = "vehicleusedlog.json";
	
	public static String updatedJsonName = "vehicleupdated.json";
	public static String updatedLogName = "vehicleupdatedlog.json";
	
	static boolean enabled = true;
	
	static String usedJsonPath;
	private static String usedLogPath;
	private static String fallbackPath;
	private static String cachedUsedPath;
	
	/**
	 * On the first call, the path is returned only if the file exists, but it is cached on that
	 * call either way, so later calls return it without checking whether the file exists.
	 */
	public static String getUsedFilePath(){
		if (cachedUsedPath != null) {
			return cachedUsedPath;
		}
		String filename = AppConfig.autodiagDataPath + AppConfig.vehicleUsedFileName;
		cachedUsedPath = filename;
		File used_json = new File(filename);
		if (used_json.exists()) {
			return cachedUsedPath;
		}
	    return null;
	}
	
	
	public static boolean recordUsage(String softpackageid, String version, String date, String result) {

		String json_name = null;
		String log_name = null;
		
		try {
			
			json_name = AppConfig.autodiagDataPath + AppConfig.vehicleUpdatedFileName;
			log_name = AppConfig.autodiagDataPath + updatedLogName;

			File used_json = new File(json_name);
			JSONObject jsonObj = null; 
			
			if (used_json.exists()) {
				// retry reading until the file holds valid JSON
				int i = 0, retryMax = 3;
				String content = null;
				while (i < retryMax) {
					content = FileUtil.readText(json_name);
					if (content == null || content == "") {
						++i;
						continue;
					}
					if (JsonFormatter.isValidJson(content)) {
						break;
					} else {
						++i;
						continue;
					}
				}
				
				// All three reads came back null, empty or invalid JSON. The file is removed so
				// the next call starts a new count, and the attempt is still logged before
				// returning false.
				if (i == retryMax) {
					used_json.delete();
					
					JSONObject one_update_log_obj = new JSONObject();
					one_update_log_obj.put("name", softpackageid);
					one_update_log_obj.put("version", version);
					one_update_log_obj.put("lang", date);
					one_update_log_obj.put("date", DateUtil.currentDateTime());
					one_update_log_obj.put("result", result);
					FileUtil.writeLog(one_update_log_obj.toString()+"\n", log_name);
					return false;
				}
				
				// Given Item [{name:A,count:2}], recording A makes its count 3. Recording B leaves
				// copyIdx equal to the size, which appends {name:B,count:1}.
				jsonObj = (JSONObject) JSON.parseObject(content);
				JSONArray itemJsonArray=jsonObj.getJSONArray("Item");
				int copyIdx = 0;
				for (copyIdx=0; copyIdx < itemJsonArray.size(); copyIdx++) {
					JSONObject itemJsonObj = (JSONObject) itemJsonArray.getJSONObject(copyIdx);
					if (itemJsonObj.getString("name").equals(softpackageid)) {
						int cnt = itemJsonObj.getInteger("count");
						itemJsonObj.put("count", cnt+1);
						break;
					}
				}
				if (copyIdx == itemJsonArray.size()) {
					JSONObject itemJsonObj = new JSONObject();
					itemJsonObj.put("name", softpackageid);
					itemJsonObj.put("count", 1);
					itemJsonArray.add(itemJsonObj);
				}
			} else {
				// On the first record, the parent folders and the file are created and the count
				// starts at 1.
				used_json.getParentFile().mkdirs();
				used_json.createNewFile();
				jsonObj = new JSONObject();
				JSONArray itemJsonArray = new JSONArray();
				JSONObject itemJsonObj = new JSONObject();
				itemJsonObj.put("name", softpackageid);
				itemJsonObj.put("count", 1);
				itemJsonArray.add(itemJsonObj);
				jsonObj.put("Item", itemJsonArray);
			}			
			String jstr = jsonObj.toString();
			String formatJstr = JsonFormatter.format(jstr);
			FileUtil.writeFile(json_name, formatJstr);
			
			JSONObject log_jsonObj = new JSONObject();
			log_jsonObj.put("name", softpackageid);
			log_jsonObj.put("version", version);
			// The date argument is stored under "lang" and the current time under "date", the same
			// as in the failure log entry above.
			log_jsonObj.put("lang", date);
			log_jsonObj.put("date", DateUtil.currentDateTime());
			log_jsonObj.put("result", result);
			
			FileUtil.writeLog(log_jsonObj.toString()+"\n", log_name);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		usedJsonPath = json_name;
		usedLogPath = log_name;
		return true;
	}
	
}
