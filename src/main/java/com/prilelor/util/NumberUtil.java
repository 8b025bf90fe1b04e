package com.prilelor.util;

public class NumberUtil 
{
	/*
	 * Kiem tra xem string co phai la so nguyen hay khong
	 */
	public static boolean isInteger(String s)
	{
		try
		{
			// Text outside int range, such as "3000000000", also returns false.
			Integer.parseInt(s);
		}
		catch(NumberFormatException nfe)
		{
			return false;
		}
		return true;
	}
	
	/*
	 * Kiem tra xem string co phai la so thap phan hay khong
	 */
	public static boolean isDecimal(String s)
	{
		try
		{
			Double.parseDouble(s);
			// A dot is required, so "1e5" parses but is not counted as decimal.
			if(s.contains("."))
				return true;
		}
		catch(NumberFormatException nfe)
		{
			return false;
		}
		return false;
	}
	
	/*
	 * Kiem tra xem string co phai la so hay khong (nguyen hoac thuc)
	 */
	public static boolean isNumeric(String s)
	{
		return isInteger(s) || isDecimal(s);		
	}
}
