/*
 * Finds diagnostic software versions for a vehicle make and model on storage and in a version JSON
 * fetched over OSS, picks the newest, and lists, prunes or clears version folders on disk.
 * initialize must run first to supply the Context and OSS client used by the scans, fetches and
 * lists. chooseLatestVersion clears the shared localVersions and netVersions lists, fills
 * netVersions through fetchNetVersions and localVersions through scanStorageVersions and
 * tryAddLocalVersion, then compares their integer version codes. Version folders are usually
 * recognised as non-empty subdirectories whose name contains a V in either case, and their codes
 * come from parseVersionCode applied to the folder name. When AppConfig.autodiagBackupDir is null,
 * the listing and pruning methods that check it return null or -1, while the storage scan reads
 * mounted volumes instead.
 */
package com.ralbevex.diag.vehicles;

import android.content.Context;
import android.os.storage.StorageManager;

import com.alibaba.sdk.android.oss.OSS;
import com.ralbevex.config.AppConfig;
import com.ralbevex.util.StorageHelper;
import com.novacore.network.NetWorkGet;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class VehicleSoftwareScanner {
	/**
	 * Set by initialize; scanStorageVersions and the four list methods that take no Context call
	 * getSystemService on it, so initialize must have run first.
	 */
	private Context context;
	/**
	 * OSS client handed to NetWorkGet.getJsonFileByOSS, together with AppConfig.docCacheDir, by
	 * fetchNetVersions, getRegions and getListByKey.
	 */
	private OSS oss;

	/**
	 * Candidate versions found on storage, each a map with keys VerTpye "SD", VerName, VerCode (an
	 * Integer), Path and LanName; cleared and refilled by each chooseLatestVersion call.
	 */
	private List<Map<String, Object>> localVersions = new ArrayList<Map<String, Object>>();
	/**
	 * Candidate versions from the remote JSON with the same keys, but VerTpye "NET" and VerCode
	 * kept as the JSON String, so readers go through toString and Integer.parseInt.
	 */
	private List<Map<String, Object>> netVersions = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> cachedVersions = new ArrayList<Map<String, Object>>();

	private VehicleInfo selectedInfo = new VehicleInfo();
	/**
	 * Holds the JSON path built by the most recent fetchNetVersions call; each call overwrites it.
	 */
	private String versionJsonPath = null;

	/**
	 * Adds the folder as an SD candidate only when it holds a file whose name contains <lang>.ini.
	 * With no son configuration the folder is added once; otherwise the same map object is added
	 * once per configured item equal to mileage, so a value listed twice gives two references to
	 * one entry and no match adds nothing. Returns -1 when the ini file is missing and 1
	 * otherwise, even if nothing was added.
	 */
	private int tryAddLocalVersion(File localDirectoryPath, String localLangName, int mileage) {
		Map<String, Object> miniMap = new HashMap<String, Object>();
		ArrayList<Integer> localSelectedItems = null;
		localSelectedItems = VehicleBrandUtils.readSonConfInDir(localDirectoryPath.getPath());
		if (hasIniFile(localDirectoryPath,localLangName) == false) {
			return -1;
		}
		if (localSelectedItems == null) {
			miniMap.put("VerTpye", "SD");
			putVersionFields(localDirectoryPath.toString(), miniMap);
			miniMap.put("Path", localDirectoryPath.toString());
			miniMap.put("LanName", localLangName);
			localVersions.add(miniMap);
		} else {
			for (int i = 0; i < localSelectedItems.size(); i++) {
				// The Integer from the list is unboxed against the int mileage, so this compares
				// values, not references.
				if ((localSelectedItems.get(i) == mileage))
				{
					miniMap.put("VerTpye", "SD");
					putVersionFields(localDirectoryPath.toString(), miniMap);
					miniMap.put("Path", localDirectoryPath.toString());
					miniMap.put("LanName", localLangName);
					localVersions.add(miniMap);
				}
			}
		}
		return 1;
	}

	/**
	 * Uses the text after the last slash as VerName and its parseVersionCode value as VerCode; for
	 * "/sd/data/ABC/V12.05" that is "V12.05" and 205. With no slash lastIndexOf gives -1, so the
	 * whole string is used.
	 */
	private void putVersionFields(String localDirectoryPath, Map<String, Object> miniMap) {
		String vername;
		int vercode;
		int start = localDirectoryPath.lastIndexOf("/");
		vername = localDirectoryPath.substring(start + 1);
		vercode = parseVersionCode(vername);
		miniMap.put("VerName", vername);
		miniMap.put("VerCode", vercode);
	}

	/**
	 * Case-insensitive substring test, so for lang "EN" a file named "x_en.INI" matches, and so
	 * does "Yen.ini". A directory that cannot be listed or is empty gives false.
	 */
	private boolean hasIniFile(File localDirectoryPath, String localLangName) {
		String filename;
		Map<String, Object> miniMap = new HashMap<String, Object>();
		boolean ret = false;
		File temp[] = localDirectoryPath.listFiles();
		filename = localLangName + ".ini";
		if (temp == null) {
			return ret;
		}
		if (temp.length == 0) {
			return ret;
		}
		for (int m = 0; m < temp.length; m++) {
			if (temp[m].getName().toUpperCase().indexOf(filename.toUpperCase()) >= 0) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Loads <vehiclesVersionJsonUrlHead><make>/<model>/<model>_<lang lowercased>_version.json through OSS and
	 * adds one NET entry per VerList item. Path is the local folder plus ZipUrl. Any failure is
	 * printed and swallowed, and entries added before it stay.
	 */
	private void fetchNetVersions(String vmake, String vmodel, String vlangName) {
		String pathStr = AppConfig.vehiclesVersionJsonUrlHead;
		
		// Make and model are joined as given; only the language segment is lowercased.
		versionJsonPath = pathStr+  vmake + "/"+ 
					vmodel + "/"+ 
					vmodel + "_" + vlangName.toLowerCase() + "_version.json";
		JSONObject jsonObject = new JSONObject();
		NetWorkGet mNetWorkGet = new NetWorkGet();
		try {

			jsonObject = mNetWorkGet.getJsonFileByOSS(
					oss,AppConfig.docCacheDir,versionJsonPath);
			JSONArray jsonArrayTemp = jsonObject.getJSONArray("VerList");
			for (int i = 0; i < jsonArrayTemp.length(); i++) {
				Map<String, Object> miniMap = new HashMap<String, Object>();
				miniMap.put("VerTpye", "NET");
				miniMap.put("VerName",
						jsonArrayTemp.getJSONObject(i).getString("VerName"));
				// VerCode is kept as the JSON String rather than parsed here; chooseLatestVersion
				// parses it later.
				miniMap.put("VerCode",
						jsonArrayTemp.getJSONObject(i).getString("VerCode"));
				String Path = jsonArrayTemp.getJSONObject(i).getString(
						"ZipUrl");
				// Built from AppConfig.vehiclesVersionJsonUrlHead, the same head as the JSON path,
				// so Path is ZipUrl appended to the make/model folder under that head.
				String localpath = pathStr + vmake+ "/"+vmodel+"/";
				miniMap.put("Path", localpath + Path);
				miniMap.put("LanName", vlangName);
				netVersions.add(miniMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	private void scanStorageVersions(String vmake, String vmodel, String vlangname) {
		String mountPath;
		String mountState = "mounted";
		StorageManager mStorageManager = (StorageManager) context
				.getSystemService(Context.STORAGE_SERVICE);
		String[] mVolumePaths = null;
		// The brand index decides whether the model name is replaced by its canonical form (only
		// for indexes above 1), and it is also passed on as the mileage that son configuration
		// items must equal.
		int brandIndex=VehicleBrandUtils.indexOfBrand(vmodel);
		if(brandIndex>1)
		{
			vmodel=VehicleBrandUtils.canonicalBrand(vmodel);		
		}
	    if(AppConfig.autodiagBackupDir == null)
	    {
			// getVolumePaths and getVolumeState are hidden StorageManager APIs, called via reflection
			try {
				mVolumePaths = (String[]) mStorageManager.getClass()
						.getMethod("getVolumePaths").invoke(mStorageManager);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			// If reflection failed, no volumes are scanned and localVersions stays empty.
			if (mVolumePaths == null)
				return;
			for (int j = 0; j < mVolumePaths.length; j++) {
				try {
					String status = (String) mStorageManager.getClass()
					                .getMethod("getVolumeState", new Class[] { String.class })
									.invoke(mStorageManager, mVolumePaths[j]);
					mountState = status;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					// Null makes the mounted test below fail, so a volume whose state cannot be
					// read is skipped.
					mountState = null;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					mountState = null;
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					mountState = null;
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
					mountState = null;
				}
				if ("mounted".equals(mountState)) {
					String Path = mVolumePaths[j]+ AppConfig.vehicleDataDir+vmodel;
					if (new File(Path).exists()) {
						File vmakelist[] = new File(Path).listFiles();
						// This return ends the whole scan, not just this volume, so later volumes
						// are not examined.
						if (vmakelist == null)
							return;

						for (int m = 0; m < vmakelist.length; m++) {
							if (vmakelist[m].isDirectory() == false)
								continue;
							// Only folders whose name contains V or v count as versions, as in the
							// other version-folder walks here.
							if (vmakelist[m].getName().toUpperCase().indexOf('V') < 0)
								continue;
							File vdirlist[] = vmakelist[m].listFiles();
							if (vdirlist == null)
								continue;
							if (vdirlist.length == 0) {
								continue;
							}
							tryAddLocalVersion(vmakelist[m], vlangname, brandIndex);
						}
					}
				}
			}
			return;
	    }
	    else
	    {
	    	// With a backup directory set, only that root is scanned and mounted volumes are
	    	// ignored.
	    	String Path = AppConfig.autodiagBackupDir+AppConfig.vehicleDataDir
					+vmodel;
	    	if (new File(Path).exists()) {
				File vmakelist[] = new File(Path).listFiles();
				if (vmakelist == null)
					return;

				for (int m = 0; m < vmakelist.length; m++) {
					if (vmakelist[m].isDirectory() == false)
						continue;
					if (vmakelist[m].getName().toUpperCase().indexOf('V') < 0)
						continue;
					File vdirlist[] = vmakelist[m].listFiles();
					if (vdirlist == null)
						continue;
					if (vdirlist.length == 0) {
						continue;
					}
					tryAddLocalVersion(vmakelist[m], vlangname, brandIndex);
				}
			}
			return;
		}
	}

	// "V12.05" -> (12 - 10) * 100 + 5
	private int parseVersionCode(String verNameStr) {
		int ret =0;
		Integer digit1=0;
		Integer digit2=0;
		String strCompare;
		// A leading v or V is stripped first; an empty name throws StringIndexOutOfBoundsException
		// here.
		if((verNameStr.charAt(0)=='v')||(verNameStr.charAt(0)=='V')){
			verNameStr = verNameStr.substring(1);
		}
		StringTokenizer st= new StringTokenizer(verNameStr,".");
		digit1 = Integer.valueOf(st.nextToken());
		// The minor part is everything after the first dot, so "V12.05.1" gives "05.1" and throws
		// NumberFormatException; with no dot indexOf returns -1 and the whole string is reused, so
		// "V12" gives 200 + 12 = 212.
		strCompare = verNameStr.substring(verNameStr.indexOf(".")+1);
		digit2 = Integer.valueOf(strCompare);
		// Majors below 10 go negative, for example "V9.01" gives -100 + 1 = -99; the minor is not
		// capped, so "V12.150" gives 350 and ranks above "V13.05" at 305.
		ret = (digit1-10)*100+digit2;
		return ret;
	}

	/**
	 * Orders version folder paths ascending by the parseVersionCode of their last segment; it is
	 * an inner class because it calls that instance method. A folder name that does not parse
	 * throws out of the sort.
	 */
	public class VersionPathComparator implements java.util.Comparator {
		public int compareVersionPaths(String objA, String objB) {
			int ret = 0;
			String strA;
			String strB;
			int startA = objA.lastIndexOf("/");
			strA = objA.substring(startA + 1);
			int startB = objB.lastIndexOf("/");
			strB = objB.substring(startB + 1);
			int digitA = 0;
			int digitB = 0;
			digitA = parseVersionCode(strA);
			digitB = parseVersionCode(strB);
			// For "a/V12.05" against "b/V13.00" this returns 205 - 300 = -95, so the first sorts
			// earlier.
			ret = digitA - digitB;
			return ret;
		}

		@Override
		public int compare(Object object1, Object object2) {
			String a = (String) object1;
			String b = (String) object2;
			return compareVersionPaths(a, b);
		}

	}
	
	/**
	 * Keeps only the highest-coded version folder directly under versionDirectory and deletes the
	 * others. Returns -1 when autodiagBackupDir is null or the directory is missing, -2 when it is
	 * a file, 0 when it is empty, cannot be listed or holds exactly one version folder, and 1
	 * after deleting; with no qualifying folder it still returns 1 and deletes nothing.
	 */
	public int removeOldVersionDirs(Context ctx, String versionDirectory) {
		List<String> versionPathList = new ArrayList<String>();
		StorageManager mStorageManager = (StorageManager) ctx
				.getSystemService(Context.STORAGE_SERVICE);

		if(AppConfig.autodiagBackupDir == null)
		{
			return -1;
		}
		int index;
		File versionDirectoryPath = new File(versionDirectory);
		if (versionDirectoryPath.exists()) {
			if (versionDirectoryPath.isDirectory() == false) {
				return -2;
			}
			File[] temp = versionDirectoryPath.listFiles();
			if (temp == null)
				return 0;

			if (temp.length == 0) {
				return 0;
			}

			versionPathList.clear();
			for (index = 0; index < temp.length; index++) {
				if (temp[index].isDirectory() == false)
					continue;
				if (temp[index].getName().toUpperCase().indexOf('V') < 0)
					continue;
				File[] temp1 = temp[index].listFiles();
				if (temp1 == null)
					continue;
				if (temp1.length == 0) {
					continue;
				}
				versionPathList.add(temp[index].getPath());
			}
			// Ascending sort then reverse puts the newest first: V11.30, V13.00 and V12.05 become
			// V13.00, V12.05, V11.30, and everything after index 0 is deleted. The sort is stable,
			// so among equal codes the folder listed last by listFiles ends up first and survives.
			Collections.sort(versionPathList, new VersionPathComparator());
			Collections.reverse(versionPathList);
			if (versionPathList.size() == 1) {
				return 0;
			}
			for (index = 1; index < versionPathList.size(); index++) {
				StorageHelper.deleteDirectory(versionPathList.get(index));
			}
			return 1;
		}
		return -1;
	}
	
	/**
	 * For each subdirectory of vehicleIniDirectory, sorts its .ini, .dbd and .dat files into
	 * selected-language, last-language and other lists, then deletes files: when the subdirectory
	 * has a selected-language ini, last-language and other files go; otherwise only the other
	 * files go. Returns 0 when the directory cannot be listed or is empty and 1 otherwise,
	 * including when it does not exist.
	 */
	public int cleanUnmatchedFiles(String vehicleIniDirectory, String selectedLang,String lastselectedLang) {
		ArrayList<File> iniListNew = new ArrayList<File>();
		ArrayList<File> dbdListNew = new ArrayList<File>();
		ArrayList<File> datListNew= new ArrayList<File>();
		ArrayList<File> iniListLast= new ArrayList<File>();
		ArrayList<File> dbdListLast= new ArrayList<File>();
		ArrayList<File> datListLast= new ArrayList<File>();
		ArrayList<File> otherList = new ArrayList<File>();
		String iniFileNameNew;
		String dbdFileNameNew;
		String datFileNameNew;
		String iniFileNameLast;
		String dbdFileNameLast;
		String datFileNameLast;
		String fileExt;
		List<String> versionDirs = new ArrayList<String>();
		// Names are built by plain concatenation and matched below as case-insensitive substrings,
		// so with selectedLang "en" both "x_en.ini" and "x_fren.ini" count as selected-language
		// files.
		iniFileNameNew = selectedLang+".ini";
		dbdFileNameNew = selectedLang+".dbd";
		datFileNameNew = selectedLang+".dat";
		iniFileNameLast = lastselectedLang+".ini";
		dbdFileNameLast = lastselectedLang+".dbd";
		datFileNameLast = lastselectedLang+".dat";
		versionDirs = new ArrayList<String>();

		File dirTest = new File(vehicleIniDirectory);
		if (dirTest.exists()) {
			File[] temp = dirTest.listFiles();
			int i,j;
			if (temp == null)
				return 0;
			if (temp.length == 0) {
				return 0;
			}
			for (i = 0; i < temp.length; i++) {
				iniListNew.clear();
				dbdListNew.clear();
				datListNew.clear();
				iniListLast.clear();
				dbdListLast.clear();
				datListLast.clear();
				otherList.clear();
				// Plain files at this level give null here and are skipped; only subdirectories
				// are processed.
				File temp1[]=temp[i].listFiles();
                if(temp1==null)
                {
                	continue;
                }
                if(temp1.length==0)
                {
                	continue;
                }
				for(j = 0; j<temp1.length;j++)
				{

					File sourceFile=temp1[j];
					fileExt=sourceFile.getName();

					// The extension and last-language tests use indexOf(...) > 0, which needs at
					// least one character before the match, so "X_en.ini" counts but a name
					// starting with the pattern does not; the selected-language tests also accept
					// a match at the start. A name holding several extensions can land in more
					// than one list.
					if(fileExt.toLowerCase().indexOf(".ini".toLowerCase())>0)
					{
						// The selected-language test comes first, so when selectedLang equals
						// lastselectedLang every match goes to the New list and nothing is deleted
						// as last-language.
						if(fileExt.toLowerCase().indexOf(iniFileNameNew.toLowerCase())>=0)
						{
							iniListNew.add(sourceFile);
						}
						else if(fileExt.toLowerCase().indexOf(iniFileNameLast.toLowerCase())>0)
						{
							iniListLast.add(sourceFile);
						}
						else 
						{
							otherList.add(sourceFile);
						}
					}
					if(fileExt.toLowerCase().indexOf(".dbd".toLowerCase())>0)
					{
						if(fileExt.toLowerCase().indexOf(dbdFileNameNew.toLowerCase())>=0)
						{
							dbdListNew.add(sourceFile);
						}
						else if(fileExt.toLowerCase().indexOf(dbdFileNameLast.toLowerCase())>0)
						{
							dbdListLast.add(sourceFile);
						}
						else 
						{
							otherList.add(sourceFile);
						}
					}
					if(fileExt.toLowerCase().indexOf(".dat".toLowerCase())>0)
					{
						if(fileExt.toLowerCase().indexOf(datFileNameNew.toLowerCase())>=0)
						{
							datListNew.add(sourceFile);
						}
						else if(fileExt.toLowerCase().indexOf(datFileNameLast.toLowerCase())>0)
						{
							datListLast.add(sourceFile);
						}
						else
						{
							otherList.add(sourceFile);
						}
					}	
				}

				// The seven lists are cleared for each subdirectory, so each pass acts only on
				// the files gathered from that subdirectory.
				if(iniListNew.size()>0)
				{
					for(int k=0;k<iniListLast.size();k++)
					{
						StorageHelper.deleteFile(iniListLast.get(k).getPath());
					}
					for(int k=0;k<dbdListLast.size();k++)
					{
						StorageHelper.deleteFile(dbdListLast.get(k).getPath());
					}
					for(int k=0;k<datListLast.size();k++)
					{
						StorageHelper.deleteFile(datListLast.get(k).getPath());
					}
					for(int k=0;k<otherList.size();k++)
					{
						StorageHelper.deleteFile(otherList.get(k).getPath());
					}
				}
				else if(iniListNew.size()==0)
				{
					for(int k=0;k<otherList.size();k++)
					{
						StorageHelper.deleteFile(otherList.get(k).getPath());
					}
				}		
			}     
		}
		return 1;
	}

	/**
	 * Returns the newest version for the make and model, preferring local on a tie, or null when
	 * nothing is found or only local versions exist. The result packs VerTpye into model, VerCode
	 * into vin, VerName into serial and Path into engineCode, with label and make taken from
	 * vmodelnamestr and vmake.
	 */
	public VehicleInfo chooseLatestVersion(String vmake, String vmodel,String vmodelnamestr, String vlangname) {
		int localsdmax = 0,netmax = 0, cachemax = 0;
		VehicleInfo ret = new VehicleInfo();

		localVersions.clear();
		netVersions.clear();
		// The remote lookup uses vmodel when given and falls back to vmodelnamestr, while the
		// storage scan below always receives both as passed.
		if(vmodel!=null)
		{
			fetchNetVersions(vmake,vmodel,vlangname);
		}
		else
		{
			fetchNetVersions(vmake,vmodelnamestr,vlangname);
		}
		scanStorageVersions(vmodel, vmodelnamestr,vlangname);

		if ((localVersions.size() == 0) && (netVersions.size() == 0)) {
			return null;
		}
		if ((localVersions.size() == 0) && (netVersions.size() > 0)) {
			Map<String, Object> tempMap = netVersions.get(0);
			// Integer.parseInt on the JSON VerCode string throws NumberFormatException out of this
			// method if the value is not a plain integer.
			netmax = Integer.parseInt(tempMap.get("VerCode").toString());
			for (int i = 0; i < netVersions.size(); i++) {
				Map<String, Object> temp = netVersions.get(i);
				int vercode = Integer.parseInt(temp.get("VerCode").toString());
				// Strict greater-than keeps the first of equal codes, so with codes 205, 300, 300
				// the first 300 entry is chosen.
				if (vercode > netmax) {
					netmax = vercode;
					tempMap = temp;
				}
			}
			ret.setModel(tempMap.get("VerTpye").toString());
			ret.setVin(tempMap.get("VerCode").toString());
			ret.setSerial(tempMap.get("VerName").toString());
			ret.setEngineCode(tempMap.get("Path").toString());
			ret.setLabel(vmodelnamestr);
			ret.setMake(vmake);
			return ret;
		} else if ((localVersions.size() > 0) && (netVersions.size() == 0)) {

			// Local-only results are not returned; with no remote list the method gives null, just
			// as when nothing is found.
			return null;

		} else if ((localVersions.size() > 0) && (netVersions.size() > 0)) {
			Map<String, Object> tempMap = localVersions.get(0);
			localsdmax = Integer.parseInt(tempMap.get("VerCode").toString());
			for (int i = 0; i < localVersions.size(); i++) {
				Map<String, Object> temp = localVersions.get(i);
				int vercode = Integer.parseInt(temp.get("VerCode").toString());
				if (vercode > localsdmax) {
					localsdmax = vercode;
					tempMap = temp;
				}
			}
			Map<String, Object> tempMap2 = netVersions.get(0);
			netmax = Integer.parseInt(tempMap2.get("VerCode").toString());
			for (int i = 0; i < netVersions.size(); i++) {
				Map<String, Object> temp = netVersions.get(i);
				int vercode = Integer.parseInt(temp.get("VerCode").toString());
				if (vercode > netmax) {
					netmax = vercode;
					tempMap2 = temp;
				}
			}
			// Ties go to local: local 300 against net 300 returns the SD entry, while local 205
			// against net 300 returns the NET entry with its remote Path.
			if (localsdmax >= netmax) {

				ret.setModel(tempMap.get("VerTpye").toString());
				ret.setVin(tempMap.get("VerCode").toString());
				ret.setSerial(tempMap.get("VerName").toString());
				ret.setEngineCode(tempMap.get("Path").toString());
				ret.setLabel(vmodelnamestr);
				ret.setMake(vmake);
				return ret;
				
			} else {
				if (localsdmax < netmax) {

					ret.setModel(tempMap2.get("VerTpye").toString());
					ret.setVin(tempMap2.get("VerCode").toString());
					ret.setSerial(tempMap2.get("VerName").toString());
					ret.setEngineCode(tempMap2.get("Path").toString());
					ret.setLabel(vmodelnamestr);
					ret.setMake(vmake);
					return ret;
				}
			}
		} else {
			return ret;
		}
		return ret;
	}

	/**
	 * Must be called before chooseLatestVersion, the context-free list methods and the OSS
	 * fetches, which read these two fields.
	 */
	public void initialize(Context context,OSS oss) {
		this.context = context;
		this.oss = oss;
	}

	/**
	 * Reads the "Rgeion" array of the vehicle list JSON into a fixed array of 10 slots; unused
	 * slots stay null. An eleventh entry throws ArrayIndexOutOfBoundsException, which is caught,
	 * so the first ten are returned; any fetch or parse failure returns all nulls.
	 */
	public String[] getRegions() {
		String items[] = new String[10];
		String pathStr = AppConfig.vehiclesListJsonUrl;
		JSONObject jsonObject = new JSONObject();
		NetWorkGet mNetWorkGet = new NetWorkGet();
		try {
			jsonObject = mNetWorkGet.getJsonFileByOSS(
oss,AppConfig.docCacheDir
,pathStr);
			JSONArray jsonArrayTemp = jsonObject.getJSONArray("Rgeion");
			for (int i = 0; i < jsonArrayTemp.length(); i++) {
				String brand = jsonArrayTemp.get(i).toString();
				items[i] = brand;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return items;
	}

	/**
	 * Works like getRegions for any top-level array key, with 100 slots; a missing key or fetch
	 * failure leaves every slot null, and entries beyond 100 are dropped by the caught index
	 * exception.
	 */
	public String[] getListByKey(String key) {

		String items[] = new String[100];
		String pathStr = AppConfig.vehiclesListJsonUrl;
		JSONObject jsonObject = new JSONObject();
		NetWorkGet mNetWorkGet = new NetWorkGet();
		try {
			jsonObject = mNetWorkGet.getJsonFileByOSS(
					oss,AppConfig.docCacheDir,pathStr);
			JSONArray jsonArrayTemp = jsonObject
					.getJSONArray(key);
			for (int i = 0; i < jsonArrayTemp.length(); i++) {
				String brand = jsonArrayTemp.get(i).toString();
				items[i] = brand;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return items;
	}
	
	/**
	 * Calls StorageHelper.deleteDirectory on every non-empty folder with a V in its name directly
	 * under versionDirectory, without sorting or keeping the newest. Return codes match
	 * removeOldVersionDirs: -1 with no backup directory or a missing path, -2 for a file, 0 when
	 * empty or unlistable, 1 otherwise.
	 */
	public int clearVersionDirs(Context ctx, String versionDirectory) {
		List<String> versionPathList = new ArrayList<String>();
		StorageManager mStorageManager = (StorageManager) ctx
				.getSystemService(Context.STORAGE_SERVICE);
		int index;
		if(AppConfig.autodiagBackupDir == null)
		{
			return -1;
		}
		File versionDirectoryPath = new File(versionDirectory);
		if (versionDirectoryPath.exists()) {
			if (versionDirectoryPath.isDirectory() == false) {
				return -2;
			}
			File[] temp = versionDirectoryPath.listFiles();
			if (temp == null)
				return 0;

			if (temp.length == 0) {
				return 0;
			}

			versionPathList.clear();
			for (index = 0; index < temp.length; index++) {
				if (temp[index].isDirectory() == false)
					continue;
				if (temp[index].getName().toUpperCase().indexOf('V') < 0)
					continue;
				File[] temp1 = temp[index].listFiles();
				if (temp1 == null)
					continue;
				if (temp1.length == 0) {
					continue;
				}
				versionPathList.add(temp[index].getPath());
			}
			for (index = 0; index < versionPathList.size(); index++) {
				StorageHelper.deleteDirectory(versionPathList.get(index));
			}
			return 1;
		}
		return -1;
	}

	/**
	 * Walks brandDirPath/<brand>/<version folder> and returns one entry per non-empty version
	 * folder, with label set to the brand folder name, serial to the version folder name and
	 * engineCode to its path. Returns null when autodiagBackupDir is null or brandDirPath is
	 * missing or unlistable, and an empty list when nothing qualifies.
	 */
	public ArrayList<VehicleInfo> listLocalPackages(String brandDirPath) {
		ArrayList<VehicleInfo> level_1 = new ArrayList<VehicleInfo>();

		List<String> versionPathList = new ArrayList<String>();
		StorageManager mStorageManager = (StorageManager) context
				.getSystemService(Context.STORAGE_SERVICE);
		if(AppConfig.autodiagBackupDir == null)
		{
			return null;
		}
		File brandPath = new File(brandDirPath);
		if (brandPath.exists()) {
			File[] temp = brandPath.listFiles();
			if (temp == null) {
				return null;
			}
			for (int i = 0; i < temp.length; i++) {
				if (temp[i].isDirectory() == false)
					continue;
				File[] temp1 = temp[i].listFiles();
				if (temp1 == null)
					continue;
				if (temp1.length == 0) {
					continue;
				}
				versionPathList.clear();
				for (int k = 0; k < temp1.length; k++) {
					if (temp1[k].isDirectory() == false)
						continue;
					if (temp1[k].getName().toUpperCase().indexOf('V') < 0)
						continue;
					File[] temp2 = temp1[k].listFiles();
					if (temp2 == null)
						continue;
					if (temp2.length == 0) {
						continue;
					}
					versionPathList.add(temp1[k].getPath());
				}
				// This is a plain string sort of full paths, not by version code, so ".../V10.00"
				// comes before ".../V9.00" because "1" sorts below "9".
				Collections.sort(versionPathList);
				for (int m = 0; m < versionPathList.size(); m++) {
					VehicleInfo mInfo = new VehicleInfo();
					mInfo.setLabel(temp[i].getName());
					String mileageStr;
					int mIndex = versionPathList.get(m).lastIndexOf("/");
					mileageStr = versionPathList.get(m).substring(mIndex + 1);
					mInfo.setSerial(mileageStr);
					mInfo.setEngineCode(versionPathList.get(m));
					level_1.add(mInfo);
				}
			}
		} else {
			return null;

		}
		return level_1;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<VehicleInfo> listVersionsWithIds(String brandDirPath) {
		ArrayList<VehicleInfo> level_1 = new ArrayList<VehicleInfo>();

		List<String> versionPathList = new ArrayList<String>();
		StorageManager mStorageManager = (StorageManager) context
				.getSystemService(Context.STORAGE_SERVICE);
		if(AppConfig.autodiagBackupDir == null)
		{
			return null;
		}
		File brandPath = new File(brandDirPath);
		if (brandPath.exists()) {
			File[] temp = brandPath.listFiles();
			if (temp == null) {
				return null;
			}
			for (int i = 0; i < temp.length; i++) {
				if (temp[i].isDirectory() == false)
					continue;
				File[] temp1 = temp[i].listFiles();
				if (temp1 == null)
					continue;
				if (temp1.length == 0) {
					continue;
				}
				versionPathList.clear();
				for (int k = 0; k < temp1.length; k++) {
					if (temp1[k].isDirectory() == false)
						continue;
					if (temp1[k].getName().toUpperCase().indexOf('V') < 0)
						continue;
					File[] temp2 = temp1[k].listFiles();
					if (temp2 == null)
						continue;
					if (temp2.length == 0) {
						continue;
					}
					versionPathList.add(temp1[k].getPath());
				}

				Collections.sort(versionPathList);

				for (int m = 0; m < versionPathList.size(); m++) {
					VehicleInfo mInfo;
					if(VehicleBrandUtils.isPrimaryBrand(temp[i].getName()))
					{
						ArrayList<Integer> selectedItems = new ArrayList<Integer>();
						selectedItems = VehicleBrandUtils.readSonConfInDir(versionPathList.get(m));
						// A null configuration falls back to one plain entry, while an empty list
						// yields no entry at all for this version folder.
						if (selectedItems != null) {
							for(int k=0;k<selectedItems.size();k++)
							{
								String mileageStr;
								int mIndex = versionPathList.get(m).lastIndexOf("/");
								mileageStr = versionPathList.get(m).substring(mIndex + 1);
								mInfo = new VehicleInfo();
								mInfo.setLabel(VehicleBrandUtils.getBrandAt(
										temp[i].getName(), selectedItems.get(k)));
								mInfo.setSerial(mileageStr);
								mInfo.setEngineCode(versionPathList.get(m));
								mInfo.setMileage(selectedItems.get(k));
								mInfo.setPlate(temp[i].getName());	
								level_1.add(mInfo);
							}
						}
						else {
							String mileageStr;
							int mIndex = versionPathList.get(m).lastIndexOf("/");
							mileageStr = versionPathList.get(m).substring(mIndex + 1);
							mInfo = new VehicleInfo();
							mInfo.setLabel(temp[i].getName());
							mInfo.setSerial(mileageStr);
							mInfo.setEngineCode(versionPathList.get(m));
							level_1.add(mInfo);					
						}
					}
					else {
						String mileageStr;
						int mIndex = versionPathList.get(m).lastIndexOf("/");
						mileageStr = versionPathList.get(m).substring(mIndex + 1);
						mInfo = new VehicleInfo();
						mInfo.setLabel(temp[i].getName());
						mInfo.setSerial(mileageStr);
						mInfo.setEngineCode(versionPathList.get(m));
						level_1.add(mInfo);					

					}
				}
			}
		} else {
			return null;

		}
		return level_1;
	}

	/**
	 * Lists, for each brand folder under brandDirPath, every version folder except the
	 * highest-coded one, with year set to the folder's parseVersionCode value; for V11.30, V12.05
	 * and V13.00 it returns V12.05 (205) and V11.30 (130). Null is returned under the same
	 * conditions as listLocalPackages.
	 */
	public ArrayList<VehicleInfo> listOldVersions(String brandDirPath) {
		ArrayList<VehicleInfo> level_1 = new ArrayList<VehicleInfo>();

		List<String> versionPathList = new ArrayList<String>();
		StorageManager mStorageManager = (StorageManager) context
				.getSystemService(Context.STORAGE_SERVICE);
		if(AppConfig.autodiagBackupDir == null)
		{
			return null;
		}

		File brandPath = new File(brandDirPath);
		if (brandPath.exists()) {
			File[] temp = brandPath.listFiles();
			if (temp == null) {
				return null;
			}
			for (int i = 0; i < temp.length; i++) {
				if (temp[i].isDirectory() == false)
					continue;
				File[] temp1 = temp[i].listFiles();
				if (temp1 == null)
					continue;
				if (temp1.length == 0) {
					continue;
				}
				versionPathList.clear();
				for (int k = 0; k < temp1.length; k++) {
					if (temp1[k].isDirectory() == false)
						continue;
					if (temp1[k].getName().toUpperCase().indexOf('V') < 0)
						continue;
					File[] temp2 = temp1[k].listFiles();
					if (temp2 == null)
						continue;
					if (temp2.length == 0) {
						continue;
					}
					versionPathList.add(temp1[k].getPath());
				}
				Collections.sort(versionPathList, new VersionPathComparator());
				Collections.reverse(versionPathList);

				// With one version there is nothing old; with none, the loop below starts past the
				// end and adds nothing.
				if(versionPathList.size() == 1)
				{
					continue;
				}
				for (int m = 1; m < versionPathList.size(); m++) {
					VehicleInfo mInfo = new VehicleInfo();
					mInfo.setLabel(temp[i].getName());
					String mileageStr;
					int mIndex = versionPathList.get(m).lastIndexOf("/");
					mileageStr = versionPathList.get(m).substring(mIndex + 1);
					mInfo.setSerial(mileageStr);
					mInfo.setYear(parseVersionCode(mileageStr));
					mInfo.setEngineCode(versionPathList.get(m));
					level_1.add(mInfo);
				}
			}
		} else {
			return null;
		}
		return level_1;
	}
	
	/**
	 * Deletes libDIAG1.so and libDIAG2.so directly under the given directory when present; the
	 * delete results are ignored and 1 is always returned.
	 */
	public int deleteLegacyLibs(String srcSoFile) {
		String filePath;
		filePath = srcSoFile+"/libDIAG1.so";
		File mFile = new File(filePath);
		if(mFile.exists())
		{
			mFile.delete();
		}
		filePath = srcSoFile+"/libDIAG2.so";
		mFile = new File(filePath);
		if(mFile.exists())
		{
			mFile.delete();
		}
		return 1;
	}

	
	/**
	 * Returns one entry per non-empty subdirectory of versionDirectory, with name set to the
	 * folder name and notice to its path. Unlike the other walks it neither requires a V in the
	 * name nor sorts the result. Returns null when autodiagBackupDir is null or the directory is
	 * missing or unlistable.
	 */
	public ArrayList<VersionInfo> listVersionDirs(String versionDirectory) {
		ArrayList<VersionInfo> mVersionInfos = new ArrayList<VersionInfo>();
		ArrayList<String> versionPathList = new ArrayList<String>();
		StorageManager mStorageManager = (StorageManager) context
				.getSystemService(Context.STORAGE_SERVICE);
		if(AppConfig.autodiagBackupDir == null)
		{
			return null;
		}
		File versionPath = new File(versionDirectory);
		if(versionPath.exists()) {
			File[] temp = versionPath.listFiles();
			if (temp == null)
				return null;
			for(int index = 0;index < temp.length;index++)
			{
				if (temp[index].isDirectory() == false)
					continue;
				File temp1[] = temp[index].listFiles();
				if (temp1 == null)
					continue;
				if (temp1.length == 0) {
					continue;
				}
				VersionInfo mInfo = new VersionInfo();
				mInfo.setName(temp[index].getName());
				mInfo.setNotice(temp[index].getPath());
				mVersionInfos.add(mInfo);
			}
		}
		else
		{
			return null;
		}
	
	    return mVersionInfos;
	}

}
