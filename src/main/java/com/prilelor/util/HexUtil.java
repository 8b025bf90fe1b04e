/*
 * Converts bytes to lowercase hex text and back, two digits per byte.
 */
package com.prilelor.util;

public class HexUtil
{
	public static String toHex(byte[] bs) 
	{
		int len = bs.length;
		StringBuffer retval = new StringBuffer(len * 2);
		for (int i = 0; i < len; i++) 
		{
			int bvalue = bs[i];
			// Maps a signed byte onto 0 to 255, so -1 becomes 255, written ff; values below 16 get
			// a leading 0, so 10 becomes 0a.
			while (bvalue < 0) 
			{
				bvalue += 256;
			}
			if (bvalue < 16) 
			{
				retval.append("0");
			}
			retval.append(Integer.toString(bvalue, 16));
		}		
		return retval.toString();
	}
	
	public static byte[] fromHex(String s)
	{
		byte[] bx = s.getBytes();
		int len = bx.length;
		byte[] result = new byte[len / 2];
				
		// Expects an even number of hex digits, each pair read as one byte; ff gives -1 after the
		// cast.
		for(int i = 0; i < len; i += 2)
		{
			String str = new String(bx, i, 2);
			result[i / 2] = (byte)Integer.parseInt(str, 16);
		}
		return result;
	}
}
