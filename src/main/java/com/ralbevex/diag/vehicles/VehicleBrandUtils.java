/*
 * Groups diagnostic brand names into families whose first entry is the family head, and stores
 * per-vehicle son.conf files that hold one-byte codes. The name helpers form a round trip:
 * canonicalBrand gives a name's head, indexOfBrand gives its 1-based place in that family, and
 * getBrandAt(head, place) gives the lower-case name back, e.g. "Audi" → "vw", 5 → "audi".
 * readSonConf, readSonConfInDir, saveSonConf and registerCode share one file format: raw bytes,
 * one per code, with no header. isSupported checks a brand and model against version numbers built
 * by parseVersion.
 */
package com.ralbevex.diag.vehicles;

import com.ralbevex.config.AppConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * 車種ブランドの共通処理のクラス
 */
public class VehicleBrandUtils {
	/** ブランドキーリスト */
	private static String[] brandKeys = new String[] { "vw", "fiat", "oilreset", "bmw", "jpisuzu", "renault", "maxus", "landrover", 
		"honda", "suzuki" };
	/** VW系 ブランド車種一覧 */
	private static String[] vwFamily = new String[] { "vw", "lamborghini", "bentley", "bugatti", "audi", "skoda", "seat" };
	/** FIAT系 ブランド車種一覧 */
	private static String[] fiatFamily = new String[] { "fiat", "lancia", "alfa", "abarth" };
	/** リセット車種 一覧 */
	private static String[] oilResetTypes = new String[] { "oilreset", "bms", "dpf", "fic", "sas", "epb", "tpr", "keyprogrammer", "tsa" };
	/** BMW系 ブランド車種一覧 */
	private static String[] bmwFamily = new String[] { "bmw", "rollsroyce" };
	/** いすゞ系 ブランド車種一覧 */
	private static String[] isuzuFamily = new String[] { "jpisuzu", "thisuzu" };
	/** ルノー系 ブランド車種一覧 */
	private static String[] renaultFamily = new String[] { "renault", "dacia" };
	/** マクサス系 ブランド車種一覧 */
	private static String[] maxusFamily = new String[] { "maxus", "ldv" };
	/** ランドローバー系 ブランド車種一覧 */
	private static String[] landroverFamily = new String[] { "landrover", "jaguar" };
	/** ホンダ系 ブランド車種一覧 */
	private static String[] hondaFamily = new String[] { "honda", "hondapak" , };
	/** スズキ系 ブランド車種一覧 */
	private static String[] suzukiFamily = new String[] { "suzuki", "suzukipak" };
	
	/**
	 * 指定ディレクトリのson.confにコード一覧を書き込む
	 * 
	 * @param [in] filePath	: ディレクトリのパス
	 * @param [in] sonIconfs	: コード一覧
	 * @return ディレクトリがない場合は-1、それ以外は1
	 */
	public static int saveSonConf(String filePath, ArrayList<Integer> sonIconfs){
		// A missing directory is the only case reported with -1; the file itself is created below
		// if absent.
		if(!new File(filePath).exists()){
			return -1;
		}
		File sonconf;
		// Joins the directory and file name with exactly one slash, whether or not the caller's
		// path already ends in one.
		if(filePath.endsWith("/")){
			sonconf = new File(filePath + "son.conf");
		}else{
			sonconf = new File(filePath + "/son.conf");
		}
		try{
			// An existing file is emptied first because the stream below opens in append mode;
			// without this step the new codes would follow the old ones.
			if(sonconf.exists()){
				FileWriter filesWriter = new FileWriter(sonconf);
				filesWriter.write("");
				filesWriter.close();
			}else{
				sonconf.createNewFile();
			}
			DataOutputStream outData = new DataOutputStream(new FileOutputStream(sonconf, true));
			for(int i = 0; i < sonIconfs.size(); i++) {
				// writeByte keeps only the low 8 bits, so 200 is stored as 0xC8 and 300 as 0x2C
				// (300 - 256 = 44).
				outData.writeByte((int)sonIconfs.get(i));						
			}	
			outData.close();
		}catch (Exception e){
			// Any I/O failure is only printed; the method still returns 1, so callers cannot tell
			// a partial write from success.
			e.printStackTrace();
		}
		
		return 1;		
	}
	
	/**
	 * 指定されたインデックスのブランド名を取得する
	 * 
	 * @param [in] brand	: 車種名
	 * @param [in] index	: 選択したインデックス（1始まり）
	 * @return 指定位置のブランド名
	 */
	public static String getBrandAt(String brand, int index) {
		// Each branch indexes its family with index - 1, so index 1 gives the head, and 0 or a
		// value past the family size throws ArrayIndexOutOfBoundsException. Only head names are
		// matched, case-insensitively; any other brand, such as "audi", returns null.
		if (brand.toLowerCase().equals("vw"))
			return vwFamily[index - 1];
		else if (brand.toLowerCase().equals("fiat"))
			return fiatFamily[index - 1];
		else if (brand.toLowerCase().equals("oilreset"))
			return oilResetTypes[index - 1];
		else if (brand.toLowerCase().equals("bmw"))
			return bmwFamily[index - 1];
		else if (brand.toLowerCase().equals("jpisuzu"))
			return isuzuFamily[index - 1];
		else if (brand.toLowerCase().equals("renault"))
			return renaultFamily[index - 1];
		else if (brand.toLowerCase().equals("maxus"))
			return maxusFamily[index - 1];
		else if (brand.toLowerCase().equals("landrover"))
			return landroverFamily[index - 1];
		else if (brand.toLowerCase().equals("honda"))
			return hondaFamily[index - 1];
		else if (brand.toLowerCase().equals("suzuki"))
			return suzukiFamily[index - 1];
		else
			return null;
	}
	
	/**
	 * 指定車種のson.confを読み込む
	 * 
	 * @param [in] brand	: 車種名
	 * @param [in] model	: モデル
	 * @return コードのリスト、ファイルがない場合はnull
	 */	
	public static ArrayList<Integer> readSonConf(String brand, String model){
		// The path is a plain concatenation of the two AppConfig directory strings, brand and
		// model, so those settings must supply their own trailing separators.
		String sonConfFile = AppConfig.autodiagBackupDir + AppConfig.vehicleDataDir + brand + "/" + model + "/son.conf";
		ArrayList<Integer> sonIconfs = new ArrayList<Integer>();
		try{
			if(new File(sonConfFile).exists()) {
				DataInputStream inData = new DataInputStream(new FileInputStream(new File(sonConfFile)));
				// Reads until available() reports no bytes left; readByte sign-extends, so a
				// stored 0xC8 comes back as -56, not 200.
				while(inData.available() > 0) {
					sonIconfs.add((int)inData.readByte());	
				}					
		        inData.close();	
			}
			else {
				// null means there is no file, while an existing empty file gives an empty list; a
				// read error is printed and the bytes read so far are returned.
				return null;	
			}			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return sonIconfs;
	}
	
	/**
	 * 指定ディレクトリのson.confを読み込む
	 * 
	 * @param [in] filePath	: ディレクトリのパス
	 * @return コードのリスト、ファイルがない場合はnull
	 */
	public static ArrayList<Integer> readSonConfInDir(String filePath){
		ArrayList<Integer> sonIconfs = new ArrayList<Integer>();
		String sonConfFile = "";
		// Uses the same separator rule as saveSonConf, so both methods address the same son.conf
		// for a given directory.
		if(filePath.endsWith("/")){
			sonConfFile = filePath + "son.conf";
		}else{
			sonConfFile = filePath + "/son.conf";
		}
		try{
			if(new File(sonConfFile).exists()) {
				DataInputStream inData = new DataInputStream(new FileInputStream(new File(sonConfFile)));
				// Values come back signed as in readSonConf, so codes above 127 appear as negative
				// numbers.
				while(inData.available() > 0) {
					sonIconfs.add((int)inData.readByte());	
				}					
		        inData.close();	
			}
			else {
				return null;	
			}			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return sonIconfs;
	}
	
	/**
	 * ブランドの配列にブランドがあるか否かを判定する
	 * 
	 * @param [in] brand	: 車種名
	 * @return true ブランドがある場合
	 * @return false ブランドがない場合
	 */
	public static boolean isPrimaryBrand(String brand){
		// brandKeys holds the head of each family, so this is true only for heads such as "VW" and
		// false for members such as "audi".
		for (int i = 0; i < brandKeys.length; i++) {
			if (brand.toLowerCase().equals(brandKeys[i]))
				return true;
		}
		return false;
	}
	
	/**
	 * 指定する車種がバージョンで対応しているか否かを判定する
	 * 
	 * @param [in] brand	: 車種名
	 * @param [in] model	: モデル
	 * @param [in] version	: 版本
	 * @return true 対応している場合
	 * @return false 対応していない場合
	 */
	public static boolean isSupported(String brand, String model, int version){
		// parseVersion turns "V15.00" into (15 - 10) * 100 + 0 = 500; in the same way V21.00 is
		// 1100, V23.00 is 1300 and V25.00 is 1500, so version must be on that scale.
		int daVersion = parseVersion("V15.00");		
		// Each of the five named brands needs one specific model and its own minimum; a named
		// brand with any other model returns false without trying the default rules below.
		if(brand.toLowerCase().equals("keyprogrammer")){
			int reqVersion = parseVersion("V23.00");
			if(model.toLowerCase().equals("oilreset") && version >= reqVersion)
				return true;
		}
		else if(brand.toLowerCase().equals("tsa")){
			int reqVersion = parseVersion("V25.00");
			if(model.toLowerCase().equals("oilreset") && version >= reqVersion)
				return true;
		}
		else if(brand.toLowerCase().equals("thisuzu")){
			int reqVersion = parseVersion("V23.00");
			if(model.toLowerCase().equals("jpisuzu") && version >= reqVersion)
				return true;
		}
		else if(brand.toLowerCase().equals("dacia")){
			int reqVersion = parseVersion("V21.00");
			if(model.toLowerCase().equals("renault") && version >= reqVersion)
				return true;
		}
		else if(brand.toLowerCase().equals("jaguar")){
			int reqVersion = parseVersion("V21.00");
			if(model.toLowerCase().equals("landrover") && version >= reqVersion)
				return true;
		}
		else {
			// Any other brand passes only with model vw, fiat, oilreset or bmw at version 500 or
			// higher; e.g. brand "audi", model "vw", version 499 gives false.
			if(model.toLowerCase().equals("vw") && version >= daVersion)
				return true;
			if(model.toLowerCase().equals("fiat") && version >= daVersion)
				return true;
			if(model.toLowerCase().equals("oilreset") && version >= daVersion)
				return true;
			if(model.toLowerCase().equals("bmw") && version >= daVersion)
				return true;			
		}

		return false;
	}
	
	/**
	 * 指定コードがson.confになければ追記する
	 * 
	 * @param [in] brand	: 車種名
	 * @param [in] model	: モデル
	 * @param [in] code		: 登録するコード
	 * @return 1
	 */
	public static int registerCode(String brand, String model, int code) {
		String sonConfFile = AppConfig.autodiagBackupDir + AppConfig.vehicleDataDir + brand + "/" + model + "/son.conf";
		ArrayList<Integer> sonConfs = new ArrayList<Integer>();
		// readSonConf builds the same path from brand and model, so the lookup and the append
		// below work on one file.
		sonConfs = readSonConf(brand, model);
		//find code
		if(sonConfs != null) {
			for(int i = 0; i < sonConfs.size(); i++) {
				// Both sides are masked to their low byte so that the signed values from
				// readSonConf can match the code, e.g. stored -56 & 0xFF = 200 matches code 200 or
				// 456.
				if((sonConfs.get(i) & 0xFF) == (code & 0xFF)) //find the same code
					return 1;
			}	
		}
		//not found
		File sonconf = new File(sonConfFile);
		try {
			// createNewFile does not create the brand/model directory; if that directory is
			// missing, the IOException is printed and nothing is written.
			if(!sonconf.exists()) {
				sonconf.createNewFile();			
			}
			DataOutputStream outData = new DataOutputStream(new FileOutputStream(new File(sonConfFile), true));
			// Appends exactly one byte, the low 8 bits of code; the check above means a code
			// already present is not added again.
			outData.writeByte(code);
			outData.close();
		} catch (Exception e){
			e.printStackTrace();
		}
		
		// 1 is returned whether the code was found, appended, or the write failed.
		return 1;
	}
	/**
	 * ブランドが系列の派生ブランドか否かを判定する
	 * 
	 * @param [in] brand	: 車種名
	 * @return true 派生ブランドの場合
	 * @return false 派生ブランドでない場合
	 */
	public static boolean isKnownBrandAlias(String brand) {
		// Each loop starts at 1 and skips the family head, so "audi" or "dacia" give true, while
		// "vw" or unknown names give false.
		for (int i = 1; i < vwFamily.length; i++) {
			if (brand.toLowerCase().equals(vwFamily[i]))
				return true;
		}
		for (int i = 1; i < fiatFamily.length; i++) {
			if (brand.toLowerCase().equals(fiatFamily[i]))
				return true;
		}
		for (int i = 1; i < oilResetTypes.length; i++) {
			if (brand.toLowerCase().equals(oilResetTypes[i]))
				return true;
		}
		for (int i = 1; i < bmwFamily.length; i++) {
			if (brand.toLowerCase().equals(bmwFamily[i]))
				return true;
		}
		for (int i = 1; i < isuzuFamily.length; i++) {
			if (brand.toLowerCase().equals(isuzuFamily[i]))
				return true;
		}
		for (int i = 1; i < renaultFamily.length; i++) {
			if (brand.toLowerCase().equals(renaultFamily[i]))
				return true;
		}
		for (int i = 1; i < maxusFamily.length; i++) {
			if (brand.toLowerCase().equals(maxusFamily[i]))
				return true;
		}
		for (int i = 1; i < landroverFamily.length; i++) {
			if (brand.toLowerCase().equals(landroverFamily[i]))
				return true;
		}
		for (int i = 1; i < hondaFamily.length; i++) {
			if (brand.toLowerCase().equals(hondaFamily[i]))
				return true;
		}
		for (int i = 1; i < suzukiFamily.length; i++) {
			if (brand.toLowerCase().equals(suzukiFamily[i]))
				return true;
		}
		
		return false;
	}
	
	/**
	 * ブランドが系列の派生ブランドか否かを判定する
	 * 
	 * @param [in] brand	: 車種名
	 * @return true 派生ブランドの場合
	 * @return false 派生ブランドでない場合
	 */
	public static boolean isKnownSecondaryAlias(String brand) {
		// Checks the same lists from the same start index as isKnownBrandAlias, so both methods
		// give the same answer for every input.
		for (int i = 1; i < vwFamily.length; i++) {
			if (brand.toLowerCase().equals(vwFamily[i]))
				return true;
		}
		for (int i = 1; i < fiatFamily.length; i++) {
			if (brand.toLowerCase().equals(fiatFamily[i]))
				return true;
		}
		for (int i = 1; i < oilResetTypes.length; i++) {
			if (brand.toLowerCase().equals(oilResetTypes[i]))
				return true;
		}
		for (int i = 1; i < bmwFamily.length; i++) {
			if (brand.toLowerCase().equals(bmwFamily[i]))
				return true;
		}
		for (int i = 1; i < isuzuFamily.length; i++) {
			if (brand.toLowerCase().equals(isuzuFamily[i]))
				return true;
		}
		for (int i = 1; i < renaultFamily.length; i++) {
			if (brand.toLowerCase().equals(renaultFamily[i]))
				return true;
		}
		for (int i = 1; i < maxusFamily.length; i++) {
			if (brand.toLowerCase().equals(maxusFamily[i]))
				return true;
		}
		for (int i = 1; i < landroverFamily.length; i++) {
			if (brand.toLowerCase().equals(landroverFamily[i]))
				return true;
		}
		for (int i = 1; i < hondaFamily.length; i++) {
			if (brand.toLowerCase().equals(hondaFamily[i]))
				return true;
		}
		for (int i = 1; i < suzukiFamily.length; i++) {
			if (brand.toLowerCase().equals(suzukiFamily[i]))
				return true;
		}
		
		return false;
	}
	
	/**
	 * 指定するブランドの系列内の位置を取得する
	 * 
	 * @param [in] brand	: 車種名
	 * @return 系列内の位置（1始まり）、見つからない場合は1
	 */
	public static int indexOfBrand(String brand) {
		// Families are scanned in a fixed order and the first match wins; no name appears in two
		// families, so the order does not change the result.
		for (int i = 0; i < vwFamily.length; i++) {
			if (brand.toLowerCase().equals(vwFamily[i]))
				return i + 1;
		}
		for (int i = 0; i < fiatFamily.length; i++) {
			if (brand.toLowerCase().equals(fiatFamily[i]))
				return i + 1;
		}
		for (int i = 0; i < oilResetTypes.length; i++) {
			if (brand.toLowerCase().equals(oilResetTypes[i]))
				return i + 1;
		}
		for (int i = 0; i < bmwFamily.length; i++) {
			if (brand.toLowerCase().equals(bmwFamily[i]))
				return i + 1;
		}
		for (int i = 0; i < isuzuFamily.length; i++) {
			if (brand.toLowerCase().equals(isuzuFamily[i]))
				return i + 1;
		}
		for (int i = 0; i < renaultFamily.length; i++) {
			if (brand.toLowerCase().equals(renaultFamily[i]))
				return i + 1;
		}
		for (int i = 0; i < maxusFamily.length; i++) {
			if (brand.toLowerCase().equals(maxusFamily[i]))
				return i + 1;
		}
		for (int i = 0; i < landroverFamily.length; i++) {
			if (brand.toLowerCase().equals(landroverFamily[i]))
				return i + 1;
		}
		for (int i = 0; i < hondaFamily.length; i++) {
			if (brand.toLowerCase().equals(hondaFamily[i]))
				return i + 1;
		}
		for (int i = 0; i < suzukiFamily.length; i++) {
			if (brand.toLowerCase().equals(suzukiFamily[i]))
				return i + 1;
		}
		
		// An unknown brand gets 1, the same value a head gets, so a result of 1 alone does not
		// show that the brand was found.
		return 1;
	}
	
	/**
	 * 系列の代表ブランド名を取得する
	 * 
	 * @param [in] brand	: 車種名
	 * @return 代表ブランド名、見つからない場合は引数のまま
	 */
	public static String canonicalBrand(String brand) {
		// Matching is case-insensitive and the head returned is always lower case, e.g. "Bentley"
		// gives "vw".
		for (int i = 0; i < vwFamily.length; i++) {
			if (brand.toLowerCase().equals(vwFamily[i]))
				return vwFamily[0];
		}
		for (int i = 0; i < fiatFamily.length; i++) {
			if (brand.toLowerCase().equals(fiatFamily[i]))
				return fiatFamily[0];
		}
		for (int i = 0; i < oilResetTypes.length; i++) {
			if (brand.toLowerCase().equals(oilResetTypes[i]))
				return oilResetTypes[0];
		}
		for (int i = 0; i < bmwFamily.length; i++) {
			if (brand.toLowerCase().equals(bmwFamily[i]))
				return bmwFamily[0];
		}
		for (int i = 0; i < isuzuFamily.length; i++) {
			if (brand.toLowerCase().equals(isuzuFamily[i]))
				return isuzuFamily[0];
		}
		for (int i = 0; i < renaultFamily.length; i++) {
			if (brand.toLowerCase().equals(renaultFamily[i]))
				return renaultFamily[0];
		}
		for (int i = 0; i < maxusFamily.length; i++) {
			if (brand.toLowerCase().equals(maxusFamily[i]))
				return maxusFamily[0];
		}
		for (int i = 0; i < landroverFamily.length; i++) {
			if (brand.toLowerCase().equals(landroverFamily[i]))
				return landroverFamily[0];
		}
		for (int i = 0; i < hondaFamily.length; i++) {
			if (brand.toLowerCase().equals(hondaFamily[i]))
				return hondaFamily[0];
		}
		for (int i = 0; i < suzukiFamily.length; i++) {
			if (brand.toLowerCase().equals(suzukiFamily[i]))
				return suzukiFamily[0];
		}
		
		// An unknown brand is returned exactly as passed, without lowercasing, so later lookups
		// must still lowercase it.
		return brand;
	}	

	/**
	 * 版本の文字から数字に変換する
	 * 
	 * @param [in] version	: 版本文
	 * @return 数字の版本情報
	 */
	private static int parseVersion(String version){
		Integer major = 0;
		Integer minor = 0;
		
		// The first character is read before any other check, so an empty string throws
		// StringIndexOutOfBoundsException; a leading v or V is dropped.
		final char sdi = version.charAt(0);
		if (sdi == 'v' || sdi == 'V')
			version = version.substring(1);
		StringTokenizer sdiVerToken = new StringTokenizer(version, ".");
		major = Integer.valueOf(sdiVerToken.nextToken());
		// The minor part is everything after the first dot, read as a number, so "V15.5" gives 5
		// and "V15.50" gives 50, i.e. 505 and 550 in total.
		minor = Integer.valueOf(version.substring(version.indexOf(".") + 1));
		
		// Major 10 maps to 0, so V15.00 gives 500 and V9.00 gives -100.
		return (major - 10) * 100 + minor;
	}
}
