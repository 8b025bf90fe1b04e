/*
 * Deletes files and directory trees, and writes a byte array to a file.
 */
package com.prilelor.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil 
{
	/**
	 * Deletes each file in the directory and recurses into each subdirectory before removing the
	 * directory itself, since a directory must be empty to be deleted; returns 1 in every case.
	 */
	public static int deleteRecursively(String path)
	{
		File dir = new File(path);
		if(!dir.exists())
		{
			return 1;
		}
		if(dir.isFile())
		{
			dir.delete();
			return 1;
		}
		File[] files = dir.listFiles();
		if(files == null)
		{
			return 1;
		}
		for(File file : files)
		{
			if(file.isFile())
			{
				file.delete();
			}
			else if(file.isDirectory())
			{				
				deleteRecursively(file.getPath());
			}
		}
		dir.delete();
		return 1;
	}
	
	public static void writeBytes(String path, byte[] bytes) throws FileNotFoundException
	{
		// Overwrites any existing file; a path that cannot be opened throws FileNotFoundException
		// to the caller, while write errors are only printed.
		FileOutputStream fos = new FileOutputStream(path);
		DataOutputStream out = new DataOutputStream(fos);
		try{
			for(int i = 0; i < bytes.length; i++)
			{
				out.write(bytes[i]);
			}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		
		try{
			fos.close();
			out.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
}
