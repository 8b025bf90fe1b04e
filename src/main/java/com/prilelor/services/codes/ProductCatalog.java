/*
 * Static lookup tables for region keys, product display names and a supported-product flag; none
 * of the Context parameters is read.
 */
package com.prilelor.services.codes;

import android.content.Context;

public class ProductCatalog {
	
	/**
	 * Returns a new array on each call, so callers may change it; getRegionNames returns the same
	 * five strings.
	 */
	public static String[] getRegions(Context context) {
		return new String[] {"special", 
				             "asia",
				             "europe", 
				             "america",
				             "china"
		};
	}
	
	public static String[] getRegionNames(Context context) {
		return new String[] {"special", 
				             "asia",
				             "europe", 
				             "america",
				             "china"
		};
	}

	public static String[]  getDemoRegions(Context context){
		return new String[] {"demo"};
	}
	
	/**
	 * Unknown ids give null, and a null productId makes the String switch throw
	 * NullPointerException.
	 */
	public static String getProductName(String productId) {
		
		String pname = null;
		
		switch (productId) {
		
        case "410201": pname = "MDX36"; break;
		
		case "210001": pname = "PRO AF-SF"; break;
		
		case "220001": pname = "PRO AF"; break;
		
		case "230001": pname = "PRO SF"; break;
		
		case "110001": pname = "MASTER"; break;
		
		case "410401": pname = "Acme Diag"; break;
			
		case "800001": pname = "PRO8"; break;
		
		case "610101": pname = "GTS100"; break;
		
		case "410301": pname = "MINI100"; break;
		
		case "120101": pname = "MS940"; break;
		
		case "410101": pname = "BUDDY2"; break;
		
		case "510101": pname = "READVIN"; break;
		
		case "420101": pname = "GTS600"; break;
		
		case "680101": pname = "GTS800"; break;
			
		}
		
		return pname;
		
	}

	/**
	 * Returns 1 for seven ids, each of which also has a name in getProductName, and 0 otherwise. A
	 * null id throws, as in getProductName.
	 */
	public static int isSupported(String productId) {
		switch (productId) {
		case "220001":
		case "230001":
		case "210001":
		case "110001":
		case "610101":
		case "420101":
		case "680101":	
			return 1;
		default:
			return 0;
		}
	}
}
