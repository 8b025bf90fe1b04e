/*
 * Wraps the platform WifiManager to switch Wi-Fi on, scan, add a WPA-PSK network and connect to
 * it. scanWifi fills the fields that getScanResults, getConfiguredNetworks and connectNetwork
 * read, so it must succeed before them, and connectNetwork searches only the list saved by the
 * last scan.
 */
package com.ralbevex.network;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class WifiConnector {
	
	 private WifiManager wifiManager;    
	 private WifiInfo wifiInfo;
	   //扫描出的网络连接列表
	 private List<ScanResult> scanResult;
	   //网络连接列表
	 private List<WifiConfiguration> wifiConfigurations;
	 
	 public WifiConnector(Context context) {
	    this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    this.wifiInfo = this.wifiManager.getConnectionInfo();
	   }
	 
	 /**
	  * Adds a config for the first scan entry whose SSID equals targetssid and returns its network
	  * id, or -1 if no entry matches or every add fails; a failed add tries the next entry with
	  * that SSID. Values are quoted as WifiConfiguration expects for text.
	  */
	 public int   addNetworkConfig(List<ScanResult> wifiList,String targetssid,String targetpass) {
		 int nNetworkId = -1;
		 for(int i=0; i<wifiList.size(); i++){
				ScanResult  scanResult= wifiList.get(i);
				if(scanResult.SSID.equals(targetssid)){
					Log.i("AddWifiConfig","equals");
					WifiConfiguration config=new WifiConfiguration();    
					config.SSID = "\"" + scanResult.SSID + "\"";
					config.preSharedKey = "\"" + targetpass + "\"";  //识别WPA加密    
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					config.hiddenSSID = false;    
					config.status = WifiConfiguration.Status.ENABLED;
					nNetworkId=wifiManager.addNetwork(config);
					if (nNetworkId != -1) {
						break;
					}
				}
			}
			return  nNetworkId;
		}
	 
	 public void disconnectNetwork(int netId) {
		wifiManager.disableNetwork(netId);
		wifiManager.disconnect();
	} 

	 public boolean isWifiEnabled() {
		return wifiManager.isWifiEnabled();
	}
	 //打开Wifi
	 public boolean enableWifi() {
		 // Polls every 100 ms while ENABLING, stopping after about 300 polls, but returns false
		 // once more than 50 polls were needed; e.g. 3 s gives 30 polls and true after an extra 1
		 // s pause.
		 if(!this.wifiManager.isWifiEnabled()){
			 this.wifiManager.setWifiEnabled(true);
			 int nCnt = 0;
			 while(wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLING){
				 try{
				  Thread.sleep(100);
				  nCnt++;
				 }catch(InterruptedException ie){
				  continue;
				 }
				 if(nCnt>300)
				 {
					 break;
				 }
			 }
			 if(nCnt>50)
			 {
				 return false;
			 }
			 try{
			 Thread.sleep(1000);
			 }catch(InterruptedException ie){
				 ie.printStackTrace();
			 }
			 return true;
		 }
		 else
		 {
			 return true;
		 }
	 }
	   //连接指定网络
	 public boolean connectNetwork(int networkId) {
	    	WifiConfiguration localWifiConfiguration;
	    	for(int i = 0; i < this.wifiConfigurations.size(); i++) {
	    		localWifiConfiguration = this.wifiConfigurations.get(i);
	    		if (localWifiConfiguration.networkId == networkId) {
	    			// Passing true also disables the other configured networks so the device joins
	    			// this one.
	    			if (!this.wifiManager.enableNetwork(networkId, true)) {
	    				Log.i("ConnectWifi", String.valueOf(localWifiConfiguration.status));
	    				return false;
	    			}
	    			return true;
	    		}
	    	}
	    	return false;
	    }
	 public List<WifiConfiguration> getConfiguredNetworks() {
		 return this.wifiConfigurations;
	 }
   //扫描热点
	 public boolean scanWifi(){
		if(this.wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {	
			// startScan only begins a scan, so getScanResults may return results from an earlier
			// scan.
			this.wifiManager.startScan();
			this.scanResult = this.wifiManager.getScanResults();
			if (this.scanResult == null) {
				return false;
			}
			else {
				this.wifiConfigurations = wifiManager.getConfiguredNetworks();
				if( this.wifiConfigurations  == null){
					return false;
				}
			}
		}
		else {
			return false;
		}
			return true;
	  }
	  //返回扫描出的热点
	 public List<ScanResult> getScanResults() {
		   return this.scanResult;
	  }
	  //获取网络连接SSID
	 public String getCurrentSsid() {
		   // Returns the SSID as the platform gives it, usually quoted, unlike the stripped value
		   // getWifiStatus compares.
		   return wifiManager.getConnectionInfo().getSSID();
	  }
	  //获取网络连接ID
	 public int getCurrentNetworkId() {
		   return wifiManager.getConnectionInfo().getNetworkId();
	  }
}
