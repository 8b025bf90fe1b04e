/*
 * Builds the list of diagnostic software versions for one vehicle by merging versions found in
 * local backup folders with versions listed in a remote JSON file read through the application's
 * OSS client. onCreate reads the intent extras, sets the title, shows a progress dialog and calls
 * startVersionCheck, which fills sdVersionList and netVersionList on a worker thread, tries a
 * second language code when the first finds nothing, merges the two with buildDisplayList and
 * posts a code to messageHandler. The handler runs on the main thread: it dismisses the progress
 * dialog and then either binds the list or shows an alert that leaves the screen. Tapping a local
 * entry fills the shared selectedVersion and several AppConfig fields and asks for confirmation
 * before opening the check screen. Tapping a remote entry checks free space and then opens the
 * download screen.
 */
package com.ralbevex.diag.vehicles;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ralbevex.base.BaseListActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.activity.DiagboxCheckActivity;
import com.ralbevex.diag.util.ExitDialogs;
import com.ralbevex.diag.util.IniConfig;
import com.ralbevex.diag.util.LocaleUtil;
import com.ralbevex.network.NetworkUtils;
import com.ralbevex.util.StorageHelper;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;
import com.prilelor.error.ServerError;
import com.novacore.network.NetWorkGet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowVehiclesVersionListActivity extends BaseListActivity {

    private final String logTag = ShowVehiclesVersionListActivity.class.getSimpleName();

    private Bundle intentExtras;

    /**
     * Each entry is a map with the keys VerTpye ("SD" or "NET"), VerName, VerCode, Path and
     * LanName, and buildDisplayList adds VerNotice. VerCode is an Integer for local entries and a
     * String for remote ones, so readers call toString and then parseInt.
     */
    private List<Map<String, Object>> sdVersionList = new ArrayList();
    private List<Map<String, Object>> netVersionList = new ArrayList();
    /**
     * Bound to the list adapter and rebuilt by buildDisplayList. It holds the same map objects as
     * the two source lists, not copies, so writing VerNotice here changes the source entries too.
     */
    private List<Map<String, Object>> displayVersionList = new ArrayList();

    private ListView listView = null;

    private String vehicleName = null;
    private String extraText = null;

    private boolean isDemo = AppConfig.logCompressed;
    private String versionJsonUrl = null;
    private String region = null;

    private AlertDialog.Builder alertBuilder = null;
    private String message = null;
    private String title = null;
    private ProgressDialog progressDialog = null;
    /**
     * Codes the worker thread posts to messageHandler, which picks the alert text (or binds the
     * list) from them.
     */
    private final int msgWaiting = 1;
    private final int msgConfirm = 2;
    private final int msgRetry = 3;
    private final int msgError = 4;
    private VehicleSoftwareScanner softwareScanner;
    private String serverBaseUrl = AppConfig.vehiclesVersionJsonUrlHead;
    /**
     * A single instance created in onCreate. Each list tap resets and refills it, and it is then
     * passed as a Serializable extra to the next screen.
     */
    private VehicleInfo selectedVersion = null;
    /**
     * Brand index from VehicleBrandUtils, left at 0 for an unknown alias. It selects the content
     * key read by readVersionDescription and turns on the offline isSupported check when it is
     * above 1.
     */
    private int verLevel = 0;
    /**
     * Canonical brand name. When it is non-null it replaces vehicleName in the JSON URL and in the
     * local folder path, and it stays null for an unknown alias.
     */
    private String vehicleSeries = null;
    private String displayTitle = null;
    private AlertDialog currentDialog;
    private Button screenshotButton;
    private Button backButton;
    private DawApp app;
    /**
     * Starts as true, and the OK button of the confirmation dialog opens the check screen only
     * while it is true.
     */
    private Boolean confirmFlag = true;

    /**
     * Turns a version folder name into a comparable number as (major - 10) * 100 + minor. For
     * "V12.05", the leading V is dropped, major is 12 and minor is "05" = 5, giving 205. With no
     * dot, indexOf returns -1 and minor is the whole string, so "V13" gives 300 + 13 = 313. A
     * second dot ("12.05.1") or non-digits make Integer.valueOf throw NumberFormatException, which
     * scanSdCardVersions catches.
     */
    private int parseVersionCode(String versionName) {
        Integer majorVersion = 0;
        Integer minorVersion = 0;
        if (versionName.charAt(0)=='V' || versionName.charAt(0)=='v')
            versionName = versionName.substring(1);
        StringTokenizer tokenizer = new StringTokenizer(versionName, ".");
        majorVersion = Integer.valueOf(tokenizer.nextToken());
        minorVersion = Integer.valueOf(versionName.substring(versionName.indexOf(".") + 1));
        return (majorVersion - 10) * 100 + minorVersion;
    }

    /**
     * Fills region, vehicleName, verLevel and vehicleSeries from the extras, lower-casing both
     * names. The start and restart actions are handled the same way, and ExitDiagFunc sets
     * nothing. When the name is not a known brand alias, verLevel stays 0 and vehicleSeries stays
     * null, so the later URLs and paths use vehicleName.
     */
    private void readIntentExtras() {
        intentExtras = getIntent().getExtras();
        if (intentExtras == null) {
            return;
        }
        String action = intentExtras.getString("Action");
        if (action.equals("ExitDiagFunc")) {
        } else if (action.equals("StartShowVehiclesVersion")) {
            region = intentExtras.getString("Region").toLowerCase();
            vehicleName = intentExtras.getString("VehicleName").toLowerCase();

            if (!VehicleBrandUtils.isKnownBrandAlias(vehicleName)) {
                return;
            }
            verLevel = VehicleBrandUtils.indexOfBrand(vehicleName);
            vehicleSeries = VehicleBrandUtils.canonicalBrand(vehicleName);
        } else if (action.equals("RestartShowVehiclesVersion")) {
            region = intentExtras.getString("Region").toLowerCase();
            vehicleName = intentExtras.getString("VehicleName").toLowerCase();
            if (!VehicleBrandUtils.isKnownBrandAlias(vehicleName)) {
                return;
            }
            verLevel = VehicleBrandUtils.indexOfBrand(vehicleName);
            vehicleSeries = VehicleBrandUtils.canonicalBrand(vehicleName);
        }
    }

    /**
     * Mark 1 shows a buttonless waiting box and ignores the message and title arguments. Mark 2 is
     * the confirmation shown after tapping a local version. Any other mark shows nothing.
     */
    private void showVersionDialog(int mark, String message, String title) {
        alertBuilder = new AlertDialog.Builder(this);
        switch (mark) {
            case 1:
                alertBuilder.setIcon(R.drawable.icon);
                alertBuilder.setTitle(getString(R.string.waitting_title));
                alertBuilder.setMessage(getString(R.string.waitting_Text));
                alertBuilder.create().show();
                break;
            case 2:
                alertBuilder.setIcon(R.drawable.icon);
                alertBuilder.setTitle(title);
                alertBuilder.setMessage(message);
                // OK hands the selectedVersion filled by the list tap to openDiagCheck, which
                // leaves this screen. Cancel only closes the box, so the user stays on the list.
                alertBuilder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (confirmFlag) {
                            openDiagCheck(selectedVersion);
                        }
                    }
                });
                alertBuilder.setNegativeButton(getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog confirmDialog = alertBuilder.create();
                confirmDialog.show();
                confirmDialog.setCanceledOnTouchOutside(false);
                break;
        }
    }

    /**
     * Adds at most one entry for a version folder. The folder qualifies when any of its children's
     * names contains "<language>.ini" in any case; with language "en", a file "cfg_en.ini" matches
     * because "CFG_EN.INI" contains "EN.INI". The loop stops at the first match.
     */
    private void scanSdCardVersions(File sourceDir, String language) {
        Map<String, Object> map = new HashMap();
        File[] child = sourceDir.listFiles();
        String fileName = language + ".ini";
        if(child == null) {
            return;
        }
        if (child.length == 0) {
            return;
        }
        for (int n = 0; n < child.length; n++) {
            if (child[n].getName().toUpperCase().indexOf(fileName.toUpperCase()) >= 0) {
                map.put("VerTpye", "SD");
                // The folder name becomes VerName; a folder whose name does not parse with
                // parseVersionCode is skipped.
                try {
                    addSdVersionEntry(sourceDir.toString(), map);
                } catch (NumberFormatException e) {
                    return;
                }
                // Path is the folder itself without a trailing slash, and the list tap adds the
                // "/".
                map.put("Path", sourceDir.toString());
                map.put("LanName", language);
                sdVersionList.add(map);
                break;
            }
        }
    }

    /**
     * Looks only at the direct subfolders of the vehicle data path. A subfolder is scanned only if
     * its name contains a V in either case and it has at least one entry. A missing path or a null
     * autodiagBackupDir adds nothing. The order of sdVersionList follows listFiles, which does not
     * sort.
     */
    private void scanSdDirectory(String language, String path) {
        File[] child;
        if (AppConfig.autodiagBackupDir == null || !new File(path).exists()) {
        } else {
            child = new File(path).listFiles();
            if(child == null) {
                return;
            }
            for (int n = 0; n < child.length; n++) {
                if (!child[n].isDirectory()) continue;
                if (child[n].getName().toUpperCase().indexOf("V") < 0) continue;
                File[] backupDir = child[n].listFiles();
                if (backupDir == null) continue;
                if (backupDir.length == 0)
                    continue;
                scanSdCardVersions(child[n], language);
            }
        }
    }

    /**
     * Creates the OSS client on first use, then fetches the version JSON; fileName carries the
     * full URL built by the caller. Each VerList element becomes a NET entry whose Path is
     * serverBaseUrl + region + "/" + vehicleName + "/" + ZipUrl, and the vehicleName used there is
     * this parameter (series or name), not the field. Any exception is printed and ends the loop,
     * so entries already added stay in netVersionList.
     */
    private void loadNetVersions(String language, String vehicleName, String path, String fileName) {
        if(app.ossClient == null){
            app.initOss();
        }
        JSONObject file = new JSONObject();
        NetWorkGet netWorkGet = new NetWorkGet();
        try {
            file = netWorkGet.getJsonFileByOSS(app.ossClient,path,fileName);
           JSONArray jsonArray = file.getJSONArray("VerList");
            for(int i = 0; i < jsonArray.length(); i++){
                Map<String, Object> netVer = new HashMap();
                netVer.put("VerTpye", "NET");
                netVer.put("VerName", jsonArray.getJSONObject(i).getString("VerName"));
                netVer.put("VerCode", jsonArray.getJSONObject(i).getString("VerCode"));
                String ZipUrl = jsonArray.getJSONObject(i).getString("ZipUrl");
                netVer.put("Path", serverBaseUrl+region+"/"+vehicleName+"/"+ZipUrl);
                netVer.put("LanName", language);
                netVersionList.add(netVer);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The name is the last path segment, so ".../V12.05" gives VerName "V12.05" and VerCode 205.
     * The code is parsed before anything is written, so a NumberFormatException leaves the map
     * untouched.
     */
    private void addSdVersionEntry(String path, Map<String, Object> map) {
        int verCode;
        String name = path.substring(path.lastIndexOf("/") + 1);
        verCode = parseVersionCode(name);
        map.put("VerName", name);
        map.put("VerCode", verCode);
    }

    /**
     * Called from messageHandler on the main thread once displayVersionList is complete. The
     * position is used directly as an index into displayVersionList, which the adapter was given.
     */
    private void setupVersionList() {
        listView = getListView();
        VersionListAdapter adapter = new VersionListAdapter(this, displayVersionList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both branches fill selectedVersion the same way: Model is "SD" or "NET", Make is
                // region, Label is vehicleName, Plate is vehicleSeries, Mileage is verLevel,
                // Serial is VerName and Region is LanName. A local entry stores its folder in
                // EngineCode, and a remote entry stores its download URL in Color.
                if (displayVersionList.get(position).get("VerTpye").equals("SD")) {
                    // These global AppConfig fields are set before the dialog is shown, so they
                    // already hold this entry even if the user then cancels.
                    AppConfig.diagVehiclePath = (displayVersionList.get(position).get("Path")) + "/";
                    AppConfig.diagVehicleName = vehicleName;
                    AppConfig.diagVehicleVersion = displayVersionList.get(position).get("VerName").toString();
                    AppConfig.languageCodeOverride = displayVersionList.get(position).get("LanName").toString();
                    selectedVersion.reset();
                    selectedVersion.setModel("SD");
                    selectedVersion.setMake(region);
                    selectedVersion.setLabel(vehicleName);
                    selectedVersion.setPlate(vehicleSeries);
                    selectedVersion.setMileage(verLevel);
                    selectedVersion.setSerial(displayVersionList.get(position).get("VerName").toString());
                    selectedVersion.setEngineCode(displayVersionList.get(position).get("Path") + "/");
                    selectedVersion.setRegion(displayVersionList.get(position).get("LanName").toString());
                    title = AppConfig.diagVehicleName + " " + AppConfig.diagVehicleVersion;
                    message = getString(R.string.show_diagversion_text) + " ";
                    // The path already ends in "/", so the file read is, for example,
                    // ".../V12.05/cfg_en.ini".
                    message += readVersionDescription(AppConfig.diagVehiclePath, AppConfig.languageCodeOverride);
                    showVersionDialog(2, message, title);
                } else {
                    // check space
                    AppConfig.freeSpaceMb = StorageHelper.getFreeSpaceMb(AppConfig.autodiagBackupDir);
                    // A network version is downloaded only with at least 10 MB free in
                    // autodiagBackupDir. The free-space figure is kept in
                    // AppConfig.freeSpaceMb, which the warning dialog formats into its
                    // message.
                    if (AppConfig.freeSpaceMb < 10L) {
                        showSpaceWarning();
                    } else {
                        selectedVersion.reset();
                        selectedVersion.setModel("NET");
                        selectedVersion.setMake(region);
                        selectedVersion.setLabel(vehicleName);
                        selectedVersion.setPlate(vehicleSeries);
                        selectedVersion.setMileage(verLevel);
                        selectedVersion.setSerial(displayVersionList.get(position).get("VerName").toString());
                        selectedVersion.setRegion(displayVersionList.get(position).get("LanName").toString());
                        selectedVersion.setColor(displayVersionList.get(position).get("Path").toString());
                        openDownload(selectedVersion);
                    }
                }
            }
        });
    }

    /**
     * Has a single OK button that dismisses currentDialog and then leaves through
     * returnToVehicles. Every alert raised from messageHandler therefore ends this screen.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ExitDialogs.ignore(ShowVehiclesVersionListActivity.this, "\u4f60\u9009\u62e9\u4e86\u786e\u5b9a");
                currentDialog.dismiss();
                returnToVehicles(2);
            }
        });
        currentDialog = builder.show();
        currentDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Reads the VER_INFO section of cfg_<language>.ini in the version folder. The key is "content"
     * when verLevel is 0 or 1, and "content" + verLevel above that, so verLevel 3 reads
     * "content3". An unreadable file returns "", and the dialog then shows only its prefix text.
     */
    private String readVersionDescription(String versionPath, String languageCode) {
        String path = versionPath + "cfg_" + languageCode + ".ini";
        IniConfig file = null;
        try {
            file = new IniConfig(path);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        if (verLevel <= 1) {
            return file.getValue("VER_INFO", "content");
        } else {
            return file.getValue("VER_INFO", "content" + Integer.toString(verLevel));
        }
    }

    /**
     * Clears and refills displayVersionList. With only remote versions, it takes the first three
     * in server order, each marked with the new-version notice. With only local versions, it takes
     * all of them with an empty notice. With both, it takes those of the first three remote
     * entries whose code is above the highest local code, followed by all local ones.
     */
    private void buildDisplayList() {
        displayVersionList.clear();

        if (sdVersionList.size() == 0 && netVersionList.size() == 0) {
            title = getString(R.string.showver_notice_title);
            message = getString(R.string.showver_software_notdevelop);
            showAlert(title, message);
            return;
        }

        if (sdVersionList.size() == 0 && netVersionList.size() > 0) {
            if (netVersionList.size() > 3) {
                for (int i = 0; i < 3; i++) {
                    Map<String, Object> map = netVersionList.get(i);
                    map.put("VerNotice", getString(R.string.showver_newver_notice));
                    displayVersionList.add(map);
                }
            } else {
                for (int i = 0; i < netVersionList.size(); i++) {
                    Map<String, Object> map = netVersionList.get(i);
                    map.put("VerNotice", getString(R.string.showver_newver_notice));
                    displayVersionList.add(map);
                }
            }
        } else if (sdVersionList.size() > 0 && netVersionList.size() == 0) {
            for (int i = 0; i < sdVersionList.size(); i++) {
                Map<String, Object> map = sdVersionList.get(i);
                map.put("VerNotice", "");
                displayVersionList.add(map);
            }
        } else {
            // VerCode is an Integer on local entries and a String on remote ones, and toString
            // plus parseInt reads both. For example, local codes 205 and 210 with remote codes
            // 212, 210 and 198 show 212 with the notice and then both local entries; 210 is not
            // shown because it is not strictly greater.
            int sdMaxVerCode = Integer.parseInt(sdVersionList.get(0).get("VerCode").toString());
            for (int i = 0; i < sdVersionList.size(); i++) {
                Map<String, Object> map = sdVersionList.get(i);
                if (Integer.parseInt(map.get("VerCode").toString()) > sdMaxVerCode) {
                    sdMaxVerCode = Integer.parseInt(map.get("VerCode").toString());
                }
            }
            if (netVersionList.size() > 3) {
                for (int i = 0; i < 3; i++) {
                    Map<String, Object> map = netVersionList.get(i);
                    if (Integer.parseInt(map.get("VerCode").toString()) > sdMaxVerCode) {
                        map.put("VerNotice", getString(R.string.showver_newver_notice));
                        displayVersionList.add(map);
                    }
                }
            } else {
                for (int i = 0; i < netVersionList.size(); i++) {
                    Map<String, Object> map = netVersionList.get(i);
                    if (Integer.parseInt(map.get("VerCode").toString()) > sdMaxVerCode) {
                        map.put("VerNotice", getString(R.string.showver_newver_notice));
                        displayVersionList.add(map);
                    }
                }
            }
            for (int i = 0; i < sdVersionList.size(); i++) {
                Map<String, Object> map = sdVersionList.get(i);
                map.put("VerNotice", "");
                displayVersionList.add(map);
            }
        }
    }

    /**
     * The OK button only closes the box, and the box cannot be dismissed with Back or an outside
     * touch. The message formats AppConfig.freeSpaceMb, which the list tap sets just before
     * calling this.
     */
    private void showSpaceWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(getString(R.string.download_vehiclesver_title));
        builder.setMessage(String.format(getString(R.string.sdcard_availablesize_caution), AppConfig.freeSpaceMb));
        builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.show();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
    }

    /**
     * Must run before startVersionCheck, which calls progressDialog.show() and needs this field to
     * be set.
     */
    private void showWaitingDialog() {
        String proTitle = getString(R.string.waitting_title);
        String proText = getString(R.string.waitting_Text);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(proTitle);
        progressDialog.setMessage(proText);
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Built during field initialisation on the main thread, so the no-argument Handler binds to
     * the main looper and handleMessage may touch views. The progress dialog is dismissed for
     * every code, including unknown ones.
     */
    @SuppressLint({"HandlerLeak"})
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // msgConfirm binds the list and returns without an alert. msgWaiting asks the user to
            // turn on the network, msgRetry asks them to retry, and msgError shows the ServerError
            // text for arg1. All three then reach showAlert, which leaves the screen. Unknown
            // codes are ignored.
            switch (msg.what) {
                case msgWaiting:
                    title = getString(R.string.showver_notice_title);
                    message = getString(R.string.showver_opennet_confirm);
                    break;
                case msgConfirm:
                    setupVersionList();
                    return;
                case msgRetry:
                    title = getString(R.string.showver_notice_title);
                    message = getString(R.string.showver_opennet_retry);
                    break;
                case msgError:
                    title = getString(R.string.showver_notice_title);
                    message = ServerError.getMessage(ShowVehiclesVersionListActivity.this, msg.arg1);
                    break;
                default:
                    return;
            }
            showAlert(title, message);
        }
    };

    /**
     * Does the lookups on a new thread and reports back only through messageHandler with one of
     * the msg codes. The source lists are appended to and not cleared here, so a second-language
     * pass adds to what the first pass found, which is nothing at that point.
     */
    private void startVersionCheck() {
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg;
                // A positive result from prepareOss leads to the online branch, and anything else
                // to the offline one. In both branches a model that isModelAuthorized rejects gets
                // msgError with arg1 1007.
                if(NetworkUtils.prepareOss(app,ShowVehiclesVersionListActivity.this) > 0){
                    if (AppInitializer.storageService.isModelAuthorized(region, vehicleName)) {
                        /***网络可用，查找网络和SD卡车型版本****/
                        if (vehicleSeries != null) {
                            // With region "eu", series "xyz" and language name "EN", the file is
                            // serverBaseUrl + "eu/xyz/xyz_en_version.json". The local folder
                            // scanned is autodiagBackupDir + vehicleDataDir + series.
                            versionJsonUrl = serverBaseUrl + region + "/" + vehicleSeries + "/" + vehicleSeries + "_" + AppConfig.defaultLanguageName.toLowerCase() + "_" + "version.json";
                            loadNetVersions(AppConfig.defaultLanguageName, vehicleSeries, AppConfig.docCacheDir, versionJsonUrl);
                            scanSdDirectory(AppConfig.defaultLanguageName, AppConfig.autodiagBackupDir+AppConfig.vehicleDataDir+vehicleSeries);
                        } else {
                            versionJsonUrl = serverBaseUrl + region + "/" + vehicleName + "/" + vehicleName + "_" + AppConfig.defaultLanguageName.toLowerCase() + "_" + "version.json";
                            loadNetVersions(AppConfig.defaultLanguageName, vehicleName, AppConfig.docCacheDir, versionJsonUrl);
                            scanSdDirectory(AppConfig.defaultLanguageName, AppConfig.autodiagBackupDir+AppConfig.vehicleDataDir+vehicleName);
                        }

                        // When nothing is found under defaultLanguageName, both sides of the
                        // countryPkCode test repeat the same lookup under defaultLanguageCode. If
                        // that also finds nothing, msgRetry is posted and no list is built.
                        if (sdVersionList.size() == 0 && netVersionList.size() == 0) {
                            if (AppConfig.defaultLanguageName.toUpperCase().equals(AppConfig.countryPkCode)) {
                                if (vehicleSeries != null) {
                                    versionJsonUrl = serverBaseUrl + region + "/" + vehicleSeries + "/" + vehicleSeries + "_" + AppConfig.defaultLanguageCode.toLowerCase() + "_" + "version.json";
                                    loadNetVersions(AppConfig.defaultLanguageCode, vehicleSeries, AppConfig.docCacheDir, versionJsonUrl);
                                    scanSdDirectory(AppConfig.defaultLanguageCode, AppConfig.autodiagBackupDir+AppConfig.vehicleDataDir+vehicleSeries);
                                } else {
                                    versionJsonUrl = serverBaseUrl + region + "/" + vehicleName + "/" + vehicleName + "_" + AppConfig.defaultLanguageCode.toLowerCase() + "_" + "version.json";
                                    loadNetVersions(AppConfig.defaultLanguageCode, vehicleName, AppConfig.docCacheDir, versionJsonUrl);
                                    scanSdDirectory(AppConfig.defaultLanguageCode, AppConfig.autodiagBackupDir+AppConfig.vehicleDataDir+vehicleName);
                                }
                                if (sdVersionList.size() == 0 && netVersionList.size() == 0) {
                                    msg = new Message();
                                    msg = messageHandler.obtainMessage(msgRetry);
                                    messageHandler.sendMessage(msg);
                                    return;
                                }
                            } else {
                                if (vehicleSeries != null) {
                                    versionJsonUrl = serverBaseUrl + region + "/" + vehicleSeries + "/" + vehicleSeries + "_" + AppConfig.defaultLanguageCode.toLowerCase() + "_" + "version.json";
                                    loadNetVersions(AppConfig.defaultLanguageCode, vehicleSeries, AppConfig.docCacheDir, versionJsonUrl);
                                    scanSdDirectory(AppConfig.defaultLanguageCode, AppConfig.autodiagBackupDir+AppConfig.vehicleDataDir+vehicleSeries);
                                } else {
                                    versionJsonUrl = serverBaseUrl + region + "/" + vehicleName + "/" + vehicleName + "_" + AppConfig.defaultLanguageCode.toLowerCase() + "_" + "version.json";
                                    loadNetVersions(AppConfig.defaultLanguageCode, vehicleName, AppConfig.docCacheDir, versionJsonUrl);
                                    scanSdDirectory(AppConfig.defaultLanguageCode, AppConfig.autodiagBackupDir+AppConfig.vehicleDataDir+vehicleName);
                                }
                                if (sdVersionList.size() == 0 && netVersionList.size() == 0) {
                                    msg = new Message();
                                    msg = messageHandler.obtainMessage(msgRetry);
                                    messageHandler.sendMessage(msg);
                                    return;
                                }
                            }
                        }
                        buildDisplayList();

                        msg = new Message();
                        msg = messageHandler.obtainMessage(msgConfirm);
                        messageHandler.sendMessage(msg);
                    }
                    else {
                        msg = new Message();
                        msg = messageHandler.obtainMessage(msgError);
                        msg.arg1 = 1007;
                        messageHandler.sendMessage(msg);
                    }
                } else {
                    /***网络无法连接，刷新SD卡内车型版本***/
                    if (AppInitializer.storageService.isModelAuthorized(region, vehicleName)) {
                        if (vehicleSeries != null)
                            scanSdDirectory(AppConfig.defaultLanguageName, AppConfig.autodiagBackupDir+AppConfig.vehicleDataDir+vehicleSeries);
                        else
                            scanSdDirectory(AppConfig.defaultLanguageName, AppConfig.autodiagBackupDir+AppConfig.vehicleDataDir+vehicleName);

                        if (sdVersionList.size() == 0) {
                            if (AppConfig.defaultLanguageName.toUpperCase().equals(AppConfig.countryPkCode)) {
                                if (vehicleSeries != null)
                                    scanSdDirectory(AppConfig.defaultLanguageCode, AppConfig.autodiagBackupDir+AppConfig.vehicleDataDir+vehicleSeries);
                                else
                                    scanSdDirectory(AppConfig.defaultLanguageCode, AppConfig.autodiagBackupDir+AppConfig.vehicleDataDir+vehicleName);
                                if (sdVersionList.size() == 0) {
                                    msg = new Message();
                                    msg = messageHandler.obtainMessage(msgWaiting);
                                    messageHandler.sendMessage(msg);
                                    return;
                                }
                            }
                            else {
                                if (vehicleSeries != null) {
                                    versionJsonUrl = serverBaseUrl + region + "/" + vehicleSeries + "/" + vehicleSeries + "_" + AppConfig.defaultLanguageCode.toLowerCase() + "_" + "version.json";
                                    loadNetVersions(AppConfig.defaultLanguageCode, vehicleSeries, AppConfig.docCacheDir, versionJsonUrl);
                                    scanSdDirectory(AppConfig.defaultLanguageCode, AppConfig.autodiagBackupDir+AppConfig.vehicleDataDir+vehicleSeries);
                                } else {
                                    versionJsonUrl = serverBaseUrl + region + "/" + vehicleName + "/" + vehicleName + "_" + AppConfig.defaultLanguageCode.toLowerCase() + "_" + "version.json";
                                    loadNetVersions(AppConfig.defaultLanguageCode, vehicleName, AppConfig.docCacheDir, versionJsonUrl);
                                    scanSdDirectory(AppConfig.defaultLanguageCode, AppConfig.autodiagBackupDir+AppConfig.vehicleDataDir+vehicleName);
                                }
                                if (sdVersionList.size() == 0 && netVersionList.size() == 0) {
                                    msg = new Message();
                                    msg = messageHandler.obtainMessage(msgWaiting);
                                    messageHandler.sendMessage(msg);
                                    return;
                                }
                            }
                            buildDisplayList();
                        }
                        else if(verLevel > 1) {
                            int maxVerCode = findMaxVerCode();
                            if (vehicleSeries != null) {
                                if (!VehicleBrandUtils.isSupported(
                                        vehicleName, vehicleSeries, maxVerCode)) {
                                    msg = new Message();
                                    msg = messageHandler.obtainMessage(msgWaiting);
                                    messageHandler.sendMessage(msg);
                                    return;
                                }
                                buildDisplayList();
                            }
                        }
                        else {
                            buildDisplayList();
                        }

                        msg = new Message();
                        msg = messageHandler.obtainMessage(msgConfirm);
                        messageHandler.sendMessage(msg);
                    }
                    else {
                        msg = new Message();
                        msg = messageHandler.obtainMessage(msgError);
                        msg.arg1 = 1007;
                        messageHandler.sendMessage(msg);
                    }
                }
            }
        }).start();
    }

    /**
     * Needs a non-empty sdVersionList because it starts from get(0), and the offline branch calls
     * it only after checking that. For codes 205 and 210 it returns 210.
     */
    private int findMaxVerCode() {
        // 取出最大版本号
        int sdMaxVerCode = Integer.parseInt(sdVersionList.get(0).get("VerCode").toString());
        for (int i = 0; i < sdVersionList.size(); i++) {
            Map<String, Object> map = sdVersionList.get(i);
            if (Integer.parseInt(map.get("VerCode").toString()) > sdMaxVerCode) {
                sdMaxVerCode = Integer.parseInt(map.get("VerCode").toString());
            }
        }
        return sdMaxVerCode;
    }

    /**
     * Opens the vehicle pager with the ReturnToShowVehicles action and finishes this activity, so
     * Back from the pager does not come back here.
     */
    public void returnToVehicles(int mark) {
        Intent intent = new Intent(this, ShowVehiclesLogoPagerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "ReturnToShowVehicles");
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Passes the chosen version under SelectedVerItem with the StartCheckDiagFunc action and
     * finishes this screen.
     */
    public void openDiagCheck(VehicleInfo version) {
        Intent intent = new Intent(this, DiagboxCheckActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "StartCheckDiagFunc");
        bundle.putSerializable("SelectedVerItem", version);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Along with the chosen version, passes VerItemInSD, the number of local versions found for
     * this vehicle.
     */
    public void openDownload(VehicleInfo version) {
        Intent intent = new Intent(this, DownloadVehiclesVersionActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Action", "StartDownloadVehiclesVersion");
        bundle.putSerializable("SelectedVerItem", version);
        bundle.putInt("VerItemInSD", sdVersionList.size());
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * The steps run in a fixed order. app must be set before any OSS use, and readIntentExtras
     * must run before the title because the title reads region and vehicleName. selectedVersion
     * must exist before any tap, and the progress dialog must exist before startVersionCheck shows
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = (DawApp) getApplication();
        LocaleUtil.refreshAutoLocale();
        setContentView(R.layout.diag_vehicleslist);
        screenshotButton = (Button) findViewById(R.id.menu_bt_screenshot);
        backButton = (Button) findViewById(R.id.menu_bt_back);
        screenshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToVehicles(1);
            }
        });
        readIntentExtras();
        // The "demo" vehicle shows "region->name". In the three-column grid layout, the due date
        // from storageService is appended. Otherwise the title gets a "DEMO: " prefix while
        // AppConfig.recordPaused is set.
        if (vehicleName.toLowerCase().toString().equals("demo")) {
            setTitle(" " + region.toUpperCase() +"->"+ VehicleNames.getVehicleName(this, vehicleName));
        }
        else {
            if (AppConfig.vehicleGridColumns == 3) {
                extraText = " " + region.toUpperCase() +"->"+ VehicleNames.getVehicleName(this, vehicleName);
                displayTitle = AppInitializer.storageService.getDueDate(region, vehicleName);
                extraText += " " + displayTitle;
                setTitle(extraText);
            }
            else
                setTitle((AppConfig.recordPaused ? "DEMO: " : " ") + region.toUpperCase() +"->"+ VehicleNames.getVehicleName(this, vehicleName));
        }

        selectedVersion = new VehicleInfo();
        showWaitingDialog();
        softwareScanner = new VehicleSoftwareScanner();
        softwareScanner.initialize(this, app.ossClient);
        startVersionCheck();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back leaves the same way as the on-screen back button. Menu is consumed so that it does
     * nothing, and other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按下键盘上返回按钮
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToVehicles(3);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
