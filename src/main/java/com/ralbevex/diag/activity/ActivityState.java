/*
 * Holds process-wide static state for the diagnostic screens: the native interface objects, busy
 * and enabled flags, a shared 512-byte buffer, and the previous, current and next screen ids. The
 * list adapters in this package call setCurrentActivity after each data refresh, so code that
 * reads currentActivity sees which screen last updated.
 */
package com.ralbevex.diag.activity;

import com.ralbevex.diag.ndk.SearchIDJni;
import com.ralbevex.diag.ndk.StdJni;

public class ActivityState {
	/**
	 * Each constant carries a numeric code, and toString returns only that code. Constants that
	 * share a code (MenuListActivity and MenuShowActivity with 1, DataStreamRefreshActivity and
	 * DiagboxCheckActivity with 400) therefore give the same string, so compare the constants
	 * themselves, not their text.
	 */
	public static enum ActivityId{
		NoActivity (0),
		MenuListActivity (1),
		MenuShowActivity (1),
		MenuShowRefreshActivity (100),
		DTCShowActivity (2),
		DataStreamSelectActivity (3),
		DataStreamSelectChartsActivity (30),
		DataStreamShowActivity (4),
		DataStreamRefreshActivity (400),
		ShowNoButtonBoxActivity (5),
		ShowMessageBoxActivity (6),
		InputBoxActivity (7),
		ActiveTestShowActivity(9),
		ActiveTestRefreshActivity(900),
		FileExplorerActivity(35),
		VWDataStreamShowActivity (19),
		VWDataStreamRefreshActivity (1900),
		UpdateDownloadActivity(200),
		UpdateApkActivity(201),
		UpdateConnectorActivity(202),
		ResetConnectorActivity(203),
		DownloadVehiclesVersionActivity(204),
		ReadConnectorInforActivity(205),
		SpecBoxShowActivity(36),
		SpecBoxRefreshActivity(360),
		SpecBoxShowActivityT1(361),
		SpecBoxRefreshActivityT1(362),
		DiagboxCheckActivity(400),
		ShowDiagRecordActivity(500);
		
		private int code = 0; 
		
		ActivityId(int i){
			code = i;
		}
		
		public String toString(){
			return String.valueOf(code);
		}
	}
	
	public static StdJni stdJni;
	public static SearchIDJni searchIdJni;
	
	public static boolean active = true;
	public static ActivityId previousActivity = ActivityId.NoActivity;
	public static ActivityId currentActivity = ActivityId.NoActivity;
	public static ActivityId nextActivity = ActivityId.NoActivity;
	public static Boolean enabled = false;
	public static byte[] buffer = new byte[512];
	public static String lastMessage = "";
	public static boolean busy = false;
	public static Thread worker;
	
	/**
	 * Moves the old current id into previousActivity before storing the new one, so two calls with
	 * the same id leave both fields equal.
	 */
	public static void setCurrentActivity(ActivityId id){
		previousActivity = currentActivity;
		currentActivity = id;
	}
	
	public static void setNextActivity(ActivityId id){
		nextActivity = id;
	}
}
