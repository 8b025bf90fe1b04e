/*
 * Measures a file, or the total of all files under a directory, and converts the byte count into
 * B, KB, MB or GB rounded to two decimals.
 */
package com.prilelor.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 获取文件大小
 */
public class FileSizeUtil {
	/**
	 * 保留两位小数
	 * @param type 1:B, 2:K, 3:M, 4:G
	 */
	private static double formatSize(long size,int type){
		// Fixed US symbols keep the decimal point a dot, so Double.valueOf can parse the formatted
		// text in any locale; 1536 bytes with type 2 gives 1.5, formatted 1.50, returned as 1.5.
		DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
		double ret = 0;
		switch (type) {
		case 1:
			ret = size;
			break;
		case 2:
			ret = Double.valueOf(size) / 1024;
			break;
		case 3:
			ret = Double.valueOf(size) / (1024 * 1024);
			break;
		case 4:
			ret = Double.valueOf(size) / (1024 * 1024 * 1024);
			break;
		default:
			// Any type outside 1 to 4 yields 0.0.
			return 0.0;
		}
		return Double.valueOf(df.format(ret));
	}
	/**
	 * @param type 1:B, 2:K, 3:M, 4:G
	 */
	public static double getFileSize(String filePath,int type){
		long blockSize =0;
        File f=new File(filePath);
        // Any exception while measuring leaves blockSize at 0, so a failure comes back as size 0
        // in the chosen unit.
        try {
                if(f.isDirectory()){
                    blockSize = getDirectoryLength(f);
                }else{
                    blockSize = getFileLength(f);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("获取文件大小","获取失败!");
            }
		return formatSize(blockSize, type);
	}

	/**
	 * 获取单个文件的大小
	 * @param file 文件
	 * @return 文件长度
	 */
	private static long getFileLength(File file) throws IOException {
		long ret = 0;
		if (file.exists()) {
			// Opening a stream first makes an existing file that cannot be opened throw, which
			// getFileSize catches.
			FileInputStream in = new FileInputStream(file);
			try {
				ret = file.length();
			} finally {
				in.close();
			}
		} else { //文件不存在
			Log.e("获取文件大小","文件不存在!");
		}
		return ret;
	}

	/**
	 * 遍历目录下所有文件，获取大小。
	 * @param file 文件夹
	 * @return 文件长度
	 */
	private static long getDirectoryLength(File file) throws IOException {
		long dirSize=0;
		File files[]=file.listFiles();
		for(int i=0;i<files.length;i++){
			if(files[i].isDirectory()){
				dirSize += FileSizeUtil.getDirectoryLength(files[i]);
			}else{
				dirSize += FileSizeUtil.getFileLength(files[i]);
			}
		}
		return   dirSize;
	}
}
