/*
 * Turns the logged-in user's per-region authorisation strings into LicenseEntry records and merges
 * them with entries obtained elsewhere, matching on vehicle display names. All data comes from the
 * global sessionManager and storageService held by AppInitializer, so those must be set up before
 * either method runs.
 */
package com.prilelor.services.codes;

import com.prilelor.AppInitializer;

import java.util.ArrayList;

public class LicenseLoader {

	/**
	 * Returns null when no user is logged in, and an empty list when none of the region strings
	 * holds a '1'. Entries come out region by region in the order asia, europe, america, china,
	 * special, and in index order within each region.
	 */
	public static ArrayList<LicenseEntry> loadEntries(String latestDueDate) {
		
		ArrayList<LicenseEntry> records = new ArrayList<LicenseEntry>();
		
		if (AppInitializer.sessionManager.getUser() == null) return null;
		
		// Plain string comparison: the flag is "true" when the user's due date sorts before
		// latestDueDate, which matches date order only if both strings share one fixed-width
		// format. The same flag goes on every entry.
		String due = AppInitializer.sessionManager.getUser().getDueDate().compareTo(latestDueDate) < 0? "true" : "false";
		
		// 每个区域是一串标志位，'1' 表示对应序号的车型已授权
		String asia = AppInitializer.sessionManager.getUser().getDiagAsia();
		if (asia != null) {
		  // For a flag string "0110", indices 1 and 2 each produce one entry, whose vehicle name
		  // is looked up from the model code at that index.
		  for (int i=0; i<asia.length(); i++) {
		    if (asia.charAt(i) != '1') continue;
			LicenseEntry record = new LicenseEntry();
			// The user id is read back through String.valueOf, so an absent id becomes the text
			// "null" and parseLong throws NumberFormatException.
			record.setId(Long.parseLong(String.valueOf(AppInitializer.sessionManager.getUser().getValue("id"))));
			record.setProductId(AppInitializer.sessionManager.getUser().getProductId());
			String k1 = AppInitializer.storageService.getModelCode("asia", i);
			record.setVehicle(AppInitializer.storageService.getSpecialDisplayName("asia", k1));
			record.setDueDate(AppInitializer.sessionManager.getUser().getDueDate());
			record.setDue(due);
			records.add(record);
		  }
		}
		
		String europe = AppInitializer.sessionManager.getUser().getDiagEuro();
		if (europe != null) {
		  for (int i=0; i<europe.length(); i++) {
		    if (europe.charAt(i) != '1') continue;
			LicenseEntry record = new LicenseEntry();
			record.setId(Long.parseLong(String.valueOf(AppInitializer.sessionManager.getUser().getValue("id"))));
			record.setProductId(AppInitializer.sessionManager.getUser().getProductId());
			String k1 = AppInitializer.storageService.getModelCode("europe", i);
			record.setVehicle(AppInitializer.storageService.getSpecialDisplayName("europe", k1));
			record.setDueDate(AppInitializer.sessionManager.getUser().getDueDate());
			record.setDue(due);
			records.add(record);			
		  }
		}
		
		String america = AppInitializer.sessionManager.getUser().getDiagAmer();
		if (america != null) {
		  for (int i=0; i<america.length(); i++) {
		    if (america.charAt(i) != '1') continue;
			LicenseEntry record = new LicenseEntry();
			record.setId(Long.parseLong(String.valueOf(AppInitializer.sessionManager.getUser().getValue("id"))));
			record.setProductId(AppInitializer.sessionManager.getUser().getProductId());
			String k1 = AppInitializer.storageService.getModelCode("america", i);
			record.setVehicle(AppInitializer.storageService.getSpecialDisplayName("america", k1));
			record.setDueDate(AppInitializer.sessionManager.getUser().getDueDate());
			record.setDue(due);
			records.add(record);			
		  }
		}
		
		String china = AppInitializer.sessionManager.getUser().getDiagChina();
		if (china != null) {
		  for (int i=0; i<china.length(); i++) {
		    if (china.charAt(i) != '1') continue;
			LicenseEntry record = new LicenseEntry();
			record.setId(Long.parseLong(String.valueOf(AppInitializer.sessionManager.getUser().getValue("id"))));
			record.setProductId(AppInitializer.sessionManager.getUser().getProductId());
			String k1 = AppInitializer.storageService.getModelCode("china", i);
			record.setVehicle(AppInitializer.storageService.getSpecialDisplayName("china", k1));
			record.setDueDate(AppInitializer.sessionManager.getUser().getDueDate());
			record.setDue(due);
			records.add(record);			
		  }
		}
		
		String special = AppInitializer.sessionManager.getUser().getDiagSpec();
		if (special != null) {
		  for (int i=0; i<special.length(); i++) {
		    if (special.charAt(i) != '1') continue;
			LicenseEntry record = new LicenseEntry();
			record.setId(Long.parseLong(String.valueOf(AppInitializer.sessionManager.getUser().getValue("id"))));
			record.setProductId(AppInitializer.sessionManager.getUser().getProductId());
			String k1 = AppInitializer.storageService.getModelCode("special", i);
			record.setVehicle(AppInitializer.storageService.getSpecialDisplayName("special", k1));
			record.setDueDate(AppInitializer.sessionManager.getUser().getDueDate());
			record.setDue(due);
			records.add(record);
		  }
		}
		
		return records;
		
	}
	
	/**
	 * If either side is null or empty, the other list is returned as-is: the same object, not a
	 * copy. Otherwise the outer loop walks the longer list, or downEntries when the sizes are
	 * equal, and looks for the first entry in the other list with an equal vehicle.
	 */
	public static ArrayList<LicenseEntry> mergeEntries(ArrayList<LicenseEntry> downEntries, String latestDueDate) {
		
		ArrayList<LicenseEntry> merges = new ArrayList<LicenseEntry>();
		
		ArrayList<LicenseEntry> myEntries = loadEntries(latestDueDate);
		
		if (myEntries == null) return downEntries;
		
		if (myEntries.size() == 0) return downEntries;
		
		if (downEntries == null) return myEntries;
		
		if (downEntries.size() == 0) return myEntries;
		
		if (myEntries.size() > downEntries.size()) {
			
			for (int x = 0; x < myEntries.size(); x++) {
				
	            int y;
	            
				for (y = 0; y < downEntries.size(); y++)
                    if (downEntries.get(y).getVehicle().equals(myEntries.get(x).getVehicle())) {
                    	
                    	// A match adds exactly one of the two entries, chosen by this comparison,
                    	// and stops the inner search.
                    	merges.add(downEntries.get(y).getDueDate().compareTo(myEntries.get(x).getVehicle()) < 0 ? downEntries.get(y) : myEntries.get(x));
                    	
                    	break;
                    	
                    }

				// The inner loop ran to the end without a match, so the outer entry is kept on its
				// own. Entries of the shorter list that match nothing are never added. For
				// example, mine A, B, C against downloaded B, D gives A, one of the B pair, and C,
				// with D dropped.
				if (y == downEntries.size())	merges.add(myEntries.get(x));
				
			}
		
		}
		else {
			
			for (int y = 0; y < downEntries.size(); y++) {
				
	            int x;
	            
				for (x = 0; x < myEntries.size(); x++)
                    if (myEntries.get(x).getVehicle().equals(downEntries.get(y).getVehicle())) {
                    	
                    	merges.add(myEntries.get(x).getDueDate().compareTo(downEntries.get(y).getVehicle()) < 0 ? myEntries.get(x) : downEntries.get(y));
                    	
                    	break;
                    	
                    }

				// Same rule, mirrored for the case where the downloaded list is at least as long.
				if (x == myEntries.size())	merges.add(downEntries.get(y));
				
			}
			
		}
			
		return merges;
		
	}

}
