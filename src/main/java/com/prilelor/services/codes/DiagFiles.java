/*
 * Computes an MD5 digest over three files in one directory: libDIAG.so, cfg_<code in lower
 * case>.ini and a .DBD file picked by findDbdFile. The digest is returned as upper-case hex, raw
 * bytes or a length-prefixed array, and each variant returns null when any of the three files is
 * absent. The directory string is joined to file names directly, so it must end with a path
 * separator. writeFile and readFile move byte records between hex strings and files, and readFile
 * expects the length-first layout that computeLengthPrefixedDigest builds.
 */
package com.prilelor.services.codes;

import com.prilelor.hash.FileDigest;
import com.prilelor.util.FileUtil;
import com.prilelor.util.HexUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public final class DiagFiles {

	private static final DiagFiles INSTANCE = new DiagFiles();
	
	public static DiagFiles getInstance() {
		return INSTANCE;
	}
	
	public String computeChecksum(String dir, 
			String aprl_name, String aprl_code) {
		
		 
		 String lib_name = "libDIAG.so";
		 String lib_path = dir + lib_name;

		 String cfg_name = "cfg_" + aprl_code.toLowerCase() + ".ini";
		 String cfg_path = dir + cfg_name;
		 
		 String dbd_path = findDbdFile(dir, aprl_name, aprl_code);
		
		 File file_libDIAG = new File( lib_path);
		 if( !file_libDIAG.exists() )
			 return null;
		 
		 File file_cfg = new File( cfg_path );
		 if( !file_cfg.exists() )
			 return null;
		 
		 // When findDbdFile found nothing, dbd_path is null and this constructor throws
		 // NullPointerException instead of the method returning null.
		 File file_dbd = new File( dbd_path );
		 if( !file_dbd.exists() )
		     return null;
		 
		 MessageDigest align_digest = null;
		 try {
			 align_digest = MessageDigest.getInstance("MD5");
		 } catch (NoSuchAlgorithmException e) {
			 e.printStackTrace();
		 }
		 
		 // The three files feed one digest in this order, so swapping these calls changes every
		 // checksum computed from the same files.
		 FileDigest.update( align_digest, file_libDIAG );
		 FileDigest.update( align_digest, file_cfg );
		 FileDigest.update( align_digest, file_dbd );
		 
		 // MD5 gives 16 bytes, so the result is 32 hex characters, upper-cased so callers get
		 // upper case whatever case HexUtil.toHex produces.
		 String align_binary_check = HexUtil.toHex( align_digest.digest() );
		 return align_binary_check.toUpperCase();
	}

	/**
	 * Writes the bytes that HexUtil.fromHex yields for transferString to filePath. A
	 * FileNotFoundException is printed and the method returns normally, so callers get no failure
	 * signal.
	 */
	public void writeFile( String filePath, String transferString )
	{
		File source = new File( filePath );
		byte[] fileHeadBytes = HexUtil.fromHex( transferString );
		try {
			FileUtil.writeBytes(filePath, fileHeadBytes);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a record whose first byte is the payload length n and returns n+1 bytes, with that
	 * length kept at index 0. Bytes in computeLengthPrefixedDigest's layout come back as all 17
	 * bytes, with 16 first. Returns null when the path does not exist.
	 */
	public byte[] readFile( String transferString )
	{
		File source = new File( transferString );
		if( !source.exists() )
			return null;
		
		DataInputStream in = null;
		try {
			in = new DataInputStream( new FileInputStream( source ) );
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		// The length is a signed byte, so only first bytes from 0 to 127 describe a payload; a
		// value from 0x80 upward reads as negative.
		byte fileLength = 0;
		try {
			fileLength = in.readByte();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		byte[] mBuffer = new byte[fileLength+1];
		mBuffer[0] = fileLength;
		for( byte i=0; i < fileLength; i++ )
		{
			// If the file ends early, readByte throws and the loop stops. The remaining slots stay
			// 0, while index 0 still holds the declared length.
			try {
				mBuffer[i+1] = in.readByte();
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
	
		HexUtil.toHex( mBuffer );
		return mBuffer;
	}

	/**
	 * Same digest as computeChecksum, but returned as raw bytes behind a one-byte length, which is
	 * the layout readFile reads back.
	 */
	public byte[] computeLengthPrefixedDigest(String aprl_base_path, String aprl_name, String aprl_code){
		String lib_path = aprl_base_path + "libDIAG.so";
		String cfg_path = aprl_base_path + "cfg_" + aprl_code.toLowerCase() + ".ini";
		String dbd_path = findDbdFile(aprl_base_path, aprl_name, aprl_code);

		File file_libDIAG = new File( lib_path);
		if( !file_libDIAG.exists() )
			return null;

		File file_cfg = new File( cfg_path );
		if( !file_cfg.exists() )
			return null;

		File file_dbd = new File( dbd_path );
		if( !file_dbd.exists() )
			return null;

		MessageDigest align_digest = null;
		try {
			align_digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		FileDigest.update( align_digest, file_libDIAG );
		FileDigest.update( align_digest, file_cfg );
		FileDigest.update( align_digest, file_dbd );

		byte[] align_binary_check = align_digest.digest();
		HexUtil.toHex( align_binary_check );

		// 下面是MD5 + 长度，一共16+1=17个字节
		byte[] mBuffer = new byte[1+align_binary_check.length];
		byte alignBinarySize = (byte)(align_binary_check.length);
		mBuffer[0] = alignBinarySize;

		// Copies the 16 digest bytes into slots 1 to 16, after the length byte.
		int i = 0;
		while( i < alignBinarySize )
		{
			mBuffer[i+1] = align_binary_check[i];
			i++;
		}

		return mBuffer;
	}
	/**
	 * 根据aprl_base_path中的文件列表生成数据
	 */
	public byte[] computeDigest(String aprl_base_path, String aprl_name, String aprl_code){
		// Same inputs and order as computeChecksum, so hex-encoding this result and upper-casing
		// it gives that method's string.
		String lib_path = aprl_base_path + "libDIAG.so";
		String cfg_path = aprl_base_path + "cfg_" + aprl_code.toLowerCase() + ".ini";
		String dbd_path = findDbdFile(aprl_base_path, aprl_name, aprl_code);

		File file_libDIAG = new File( lib_path);
		if( !file_libDIAG.exists() )
			return null;

		File file_cfg = new File( cfg_path );
		if( !file_cfg.exists() )
			return null;

		File file_dbd = new File( dbd_path );
		if( !file_dbd.exists() )
			return null;

		MessageDigest align_digest = null;
		try {
			align_digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		FileDigest.update( align_digest, file_libDIAG );
		FileDigest.update( align_digest, file_cfg );
		FileDigest.update( align_digest, file_dbd );

		byte[] align_binary_check = align_digest.digest();
		HexUtil.toHex( align_binary_check );

		return align_binary_check;
	}

	/*
		文件名比较不区分大小写
	 */
	public String findDbdFile(String aprl_base_path, String aprl_name, String aprl_code){
		// Picks the DBD file in two passes. An exact case-insensitive match on NAME_CODE.DBD wins;
		// for name "bmw" and code "e46" that is BMW_E46.DBD.
		String dbd_name_upper = aprl_name.toUpperCase() + "_" + aprl_code.toUpperCase() + ".DBD";
		String dbd_name_last = "_" + aprl_code.toUpperCase() + ".DBD";

		List<String> list_path = new ArrayList<String>();
		List<String> list_name = new ArrayList<String>();

		File file_aprlBasePath = new File(aprl_base_path);

		// listFiles returns null when the path is not a readable directory, and the loops below
		// then throw NullPointerException, so the base path must name an existing directory.
		File[] file_list = file_aprlBasePath.listFiles();

		for( int i=0; i < file_list.length; i++ )
		{
			File file_temp = file_list[ i ];
			if( !file_temp.isDirectory() && file_temp.getName().toUpperCase().equals(dbd_name_upper) )
			{
				return file_temp.getPath();
			}
		}

		//如果找不到，找文件名包含"_代码.DBD"的文件
		for( int i=0; i < file_list.length; i++ )
		{
			File file_temp = file_list[ i ];

			// The fallback test uses contains, so names such as X_E46.DBD, _E46.DBD or
			// X_E46.DBD.OLD all qualify.
			if( !file_temp.isDirectory() && file_temp.getName().toUpperCase().contains(dbd_name_last) )
			{
				list_path.add( file_temp.getPath() );
				list_name.add( file_temp.getName() );
			}
		}
		//如果还找不到
		if( list_path.isEmpty() || list_path.size() == 0 ){
			return null;
		}
		//找到了，做第二次过滤以_开头命名的文件
		for (int i = 0; i < list_name.size(); i++) {
			// Candidates are tried in listFiles order, which is unspecified, and the first whose
			// name does not start with an underscore wins. If every candidate does start with one,
			// for example when only _E46.DBD exists, the result is null.
			if( !list_name.get(i).startsWith("_") ){
				return list_path.get(i);
			}
		}
		return null;
	}

}
