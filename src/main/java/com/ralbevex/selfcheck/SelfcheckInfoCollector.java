/*
 * Gathers system, app version, Wi-Fi, Bluetooth, user, settings, product and storage status as
 * short comma-joined strings, and lists the backup directory's contents as SelfcheckItem rows.
 * Each add helper appends exactly one string to values, even when its data is missing (then a
 * placeholder such as NULL or null). That keeps the value at index k paired with the k-th title.
 * buildReport writes those pairs as lines ending in ';\n' and finishes with the refreshed public
 * IP. setContext must be called before buildReport, getTitles or getValues, because they read
 * resource strings through context.
 */
package com.ralbevex.selfcheck;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.storage.StorageManager;
import android.widget.Toast;

import com.ralbevex.util.StorageHelper;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.util.FileUtil;
import com.ralbevex.network.NetworkUtils;
import com.ralbevex.settings2.SettingsStore;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;
import com.prilelor.services.registration.RegisterRecord;
import com.prilelor.services.codes.ProductCatalog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Builds the self-check rows. titles and values are parallel lists that getTitles and getValues
 * only ever append to, so each instance should feed that path once to keep the rows matched.
 * buildReport empties both before it fills them.
 */
public class SelfcheckInfoCollector {
	/**
	 * Parallel lists: index k of titles labels index k of values.
	 */
	private ArrayList<String> titles = new ArrayList<String>();
	private ArrayList<String> values = new ArrayList<String>();
    private Context context = null;

    /**
     * Adds one row for each entry directly inside source, files and directories alike. The path is
     * used as both name and path, and the size comes from FileUtil.directoryLength in megabytes. A
     * missing or unlistable source adds nothing.
     */
    private void addFileEntries(File source, ArrayList<SelfcheckItem> itemList){
        if(source.exists()){
            File[] files = source.listFiles();

            if(files == null){
                return;
            }

            for(int k=0; k<files.length; k++){
                File childFolder = files[k];
                if(childFolder.isDirectory()){
                }

                SelfcheckItem item = new SelfcheckItem();
                item.setName(childFolder.getPath());
                item.setPath(childFolder.getPath());

                double size = (double) FileUtil.directoryLength(childFolder);
                // Converts bytes to megabytes of 1024*1024 and keeps two decimals: 3,145,728 bytes
                // gives 3.0, shown as "3.00 M".
                size = size/(1024*1024);
                item.setSize(String.format("%.2f", size) + " M");
                itemList.add(item);
            }
        }
    }

	private void addAppVersion(Context context){
        String value = null;

        try {
        	value = context.getString(R.string.app_name) + "," + AppConfig.buddyPackageName + ","
        			+ context.getPackageManager().getPackageInfo(AppConfig.buddyPackageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A missing package still appends null, so values stays aligned with the app-version
        // title.
        values.add(value);
    }

	private void addDeviceModel(){
        // Reads as model,SDK level,release,ABI, for example X1,30,11,arm64-v8a.
        String value = Build.MODEL + "," + Build.VERSION.SDK_INT + "," + Build.VERSION.RELEASE + "," + Build.CPU_ABI;
        values.add(value);
    }

	private void addWifiStatus(Context context){
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String value = null;
        if(wifiManager.isWifiEnabled() == true){
            value = "ON" + ",";
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // getSSID wraps UTF-8 names in double quotes, so a quoted lab becomes ON,lab.
            value += wifiInfo.getSSID().replaceAll("\"", "");
        }else {
            value = "OFF";
        }
        values.add(value);
    }

    private void addUserInfo(){
        String userInfo = "";
        

        // Both tests compare the same interned empty literal, so this row reads NULL,NULL.
        userInfo = "" == "" ? "NULL" : "";
        userInfo += ",";
        userInfo += "" == "" ? "NULL" : "";

        values.add(userInfo);
    }

    private void addBluetoothInfo(Context context){
        BluetoothAdapter bluetoothAdapter = null;
        String btInfo;
        // A RuntimeException here is reported with a toast; the adapter stays null, so the row
        // becomes NULL.
        try{
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }catch(RuntimeException e){
            e.printStackTrace();
            Toast.makeText(context, context.getResources().getString(R.string.bt_no_permission),Toast.LENGTH_LONG).show();
        }

        if(bluetoothAdapter == null){
        	values.add("NULL");
        	return;
        }

        if(bluetoothAdapter.isEnabled()){
        	btInfo = "ON";
        }else{
        	btInfo = "OFF";
        }

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        String str = null;

        // Lists only bonded devices whose names contain LM16, BD, AD or KD, each followed by a
        // comma. With Bluetooth on, paired KD200 and Headset give ON;KD200, and paired devices
        // with no match give ON;NULL. With no bonded devices at all, the row shows the none_paired
        // text.
        if(pairedDevices.size() > 0){
            for(BluetoothDevice device : pairedDevices){
                if(device.getName() == null){
                    continue;
                }
                if(device.getName().contains("LM16") || device.getName().contains("BD")
                		|| device.getName().contains("AD") || device.getName().contains("KD")){
                    str = (str == null ? "" : str) + device.getName() + ",";
                }
            }
        }else{
            str = context.getResources().getText(R.string.none_paired).toString();
        }

        btInfo += ";";
        btInfo += str != null ? str : "NULL";
        values.add(btInfo);
    }

	private void addProductInfo(){
        String pInfo;

        if (AppConfig.autodiagBackupDir == null){
        	values.add("NULL");
        	return;
        }

        String used;
        RegisterRecord device = null;
        String productName = null;
        String sn = null;

        // The first field tells where product data came from: 0 means no logged-in user and no
        // stored serial, 1 a stored serial without a user, 2 a logged-in user. fs and um stay
        // null, so the row ends in ,null,null, as in 2,<product>,<sn>,null,null.
        if(AppInitializer.sessionManager.getUser() == null){
        	device = AppInitializer.dataService.loadSn();
        	if(device.getSn() == null || device.getSn().isEmpty()){
        		used = "0";
        	}else{
        		used = "1";
            	productName = ProductCatalog.getProductName(device.getProductId());
            	sn = device.getSn();
        	}
        }else{
        	used = "2";
            productName = ProductCatalog.getProductName(AppInitializer.sessionManager.getUser().getProductId());
            sn = AppInitializer.sessionManager.getUser().getSn();
        }

        String fs = null;
        String um = null;

        pInfo = used + "," + productName + "," + sn + "," + fs + "," + um;
        values.add(pInfo);
    }

	private void addSettingsInfo(Context context){
        // Settings 1, 2 and 3 are cast to String and joined with commas in that order.
        String option1 = (String) SettingsStore.getSettingValue(context, 1);
        option1 = (option1 == "") ? "NULL" : option1;
        String option2 = (String) SettingsStore.getSettingValue(context, 2);
        option2 = (option2 == "") ? "NULL" : option2;
        String option3 = (String) SettingsStore.getSettingValue(context, 3);
        option3 = (option3 == "") ? "NULL" : option3;
        String settingsInfo = option1 + "," + option2 + "," + option3;
        values.add(settingsInfo);
    }

    private void addSdPath(){
        if(AppConfig.autodiagBackupDir == null){
            values.add("NULL");
            return;
        }

        String sdCardPath = AppConfig.autodiagBackupDir;
        // The row reads path,free MB, for example /sdcard/backup,2048.
        long freeSpace = StorageHelper.getFreeSpaceMb(sdCardPath);

        sdCardPath = sdCardPath + ",";
        sdCardPath = sdCardPath + Long.toString(freeSpace);

        values.add(sdCardPath);
    }

    public String buildReport(){
    	int k = 0;
    	String report = "";
    	// Clearing first lets buildReport run repeatedly. Each title must be added right before
    	// its add call so that positions line up.
    	titles.clear();
    	values.clear();
    	titles.add(context.getString(R.string.selfcheck_system));
        addDeviceModel();
        titles.add(context.getString(R.string.selfcheck_appver));
        addAppVersion(context);
        titles.add(context.getString(R.string.selfcheck_wifi));
    	addWifiStatus(context);
        titles.add(context.getString(R.string.selfcheck_bt));
        addBluetoothInfo(context);
        titles.add(context.getString(R.string.selfcheck_userinfor));
        addUserInfo();
        titles.add(context.getString(R.string.selfcheck_settingsinfor));
        addSettingsInfo(context);
        titles.add(context.getString(R.string.selfcheck_productinfor));
        addProductInfo();
        titles.add(context.getString(R.string.selfcheck_sdpath));
        addSdPath();
        
    	// Title and value are joined with no separator, one line for each pair, each line ending
    	// in ';\n'.
    	for(k = 0; k < titles.size(); k++){
			report += titles.get(k);
			report += values.get(k) + ";\n";
		}

        // Appended last, after the eight title lines.
        String deviceId = NetworkUtils.refreshPublicIp();
        report += deviceId + ";\n";

    	return report;
    }
    
    public void setContext(Context context){
		this.context = context;
		return;
	}
    
    public ArrayList<String> getTitles(){
        titles.add(context.getString(R.string.selfcheck_system));        
        titles.add(context.getString(R.string.selfcheck_appver));        
        titles.add(context.getString(R.string.selfcheck_wifi));        
        titles.add(context.getString(R.string.selfcheck_bt));        
        titles.add(context.getString(R.string.selfcheck_userinfor));        
        titles.add(context.getString(R.string.selfcheck_settingsinfor));        
        titles.add(context.getString(R.string.selfcheck_productinfor));        
        titles.add(context.getString(R.string.selfcheck_sdpath));
        
    	return titles;
    }
    
    /**
     * Returns null when there is no backup directory or it cannot be listed. Otherwise the sorted
     * top-level entries come first, and the entries of the two root subdirectories follow in
     * listing order.
     */
    public ArrayList<SelfcheckItem> listStorageFiles(Context context){
        ArrayList<SelfcheckItem> list = new ArrayList<SelfcheckItem>();
        ArrayList<String> currentPathList;
        currentPathList = new ArrayList<String>();

        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if(AppConfig.autodiagBackupDir == null){
            return null;
        }

        String sdPath = AppConfig.autodiagBackupDir;

        if(sdPath != null){
            File dirSD = new File(sdPath);
            File[] dirFile = dirSD.listFiles();

            if(dirFile == null){
                return null;
            }
            
			// Arrays.asList wraps dirFile without copying, so sorting filess also reorders
			// dirFile.
			List<File> filess = Arrays.asList(dirFile);  
			// Directories first, then by name
			Collections.sort(filess, new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2) {
					return compareFiles((File) o1, (File) o2);
				}
				private int compareFiles(File o1, File o2) {
					// Directories sort before files. Two of the same kind compare by name with
					// case-sensitive String.compareTo, so directory b precedes file a.txt, and B
					// precedes a.
					if (o1.isDirectory() && o2.isFile()) {
						return -1;
					} else if (o1.isFile() && o2.isDirectory()) {
						return 1;
					}
					return o1.getName().compareTo(o2.getName());
				}
			});
            
            for(int j = 0;j < filess.size();j++){
                SelfcheckItem item = new SelfcheckItem();
                item.setName(filess.get(j).getPath());
                item.setPath(filess.get(j).getPath());
                double size = (double) FileUtil.directoryLength(filess.get(j));
                size = size/(1024*1024);
                item.setSize(String.format("%.2f", size) + " M");
                list.add(item);
            }
        }

        addFileEntries(new File(AppConfig.autodiagBackupDir + AppConfig.jalbenorRootDir), list);
        addFileEntries(new File(AppConfig.autodiagBackupDir + AppConfig.buddyRootDir), list);
        return list;

    }
    
    public ArrayList<String> getValues(){
		addDeviceModel();
        addAppVersion(context);
        addWifiStatus(context);
        addBluetoothInfo(context);
        addUserInfo();
        addSettingsInfo(context);
        addProductInfo();
        addSdPath();

    	return values;
    }
}
