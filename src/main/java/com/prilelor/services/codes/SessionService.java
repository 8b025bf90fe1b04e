/*
 * Holds the current license user in static state and talks to the license server over HTTP POST.
 * The fetch and set calls first map the UI region to its server name with mapRegionToDiag and turn
 * special-function codes into display names with getSpecialDisplayName. They then build and
 * re-serialize a JSON body, post it, and read the result code from ApiResponse. fetchAuthList
 * fills AppInitializer.vehiclePrefs with authorized vehicles, which isLicenseDue and getDueDate
 * later read back. isRegionEnabled and isModelAuthorized decide access from per-region masks held
 * by AppInitializer.dataService.
 */
package com.prilelor.services.codes;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilelor.AppInitializer;
import com.prilelor.http.ApiResponse;
import com.prilelor.http.HttpClient;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Callers reach the service through getInstance, but the three fields are static, so every caller
 * shares one session state.
 */
final public class SessionService {
  private final static SessionService INSTANCE = new SessionService();
  /**
   * Used only by requestDiagLicense to build the diagnostic-license body.
   */
  private static LicenseRequestBuilder requestBuilder = new LicenseRequestBuilder();
  /**
   * Current session entry. setUser replaces it, and fetchVehicleAuth overwrites it from the server
   * reply; its toJson helpers build most request bodies.
   */
  private static LicenseEntry currentUser = new LicenseEntry();

  public static SessionService getInstance() {
    return INSTANCE;
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  //::::::::::::::::::::::::: get/set current user ::::::::::::::::::::::::::::::::::::::::
  /////////////////////////////////////////////////////////////////////////////////////////
  public void setUser(LicenseEntry user) throws IllegalArgumentException {
    // Only an sn equal to the empty string is rejected, and a null sn passes and is stored. On
    // rejection the previous user stays in place.
    if((user.getSn() != null) && (user.getSn().equals("")))
      throw new IllegalArgumentException("User not logged in or wrong user id.");
    else
      currentUser = user;
  }

  /**
   * Reports no user unless the stored entry has a non-empty vehicle, so a user set without a
   * vehicle still reads as null.
   */
  public LicenseEntry getUser() {
    if(currentUser == null)
      return null;
    else
      return (currentUser.getVehicle() == null || currentUser.getVehicle().isEmpty()) ? null : currentUser;
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  //:::::::::::::::::::::::: store/remove user-license data :::::::::::::::::::::::::::::
  /////////////////////////////////////////////////////////////////////////////////////////
  public void storeAuthorizedVehicles(ArrayList<LicenseEntry> entries) {
    // Old preferences are cleared only when there is a replacement. The get(0) calls below also
    // need at least one entry, which fetchAuthList checks before calling.
    if (entries.size() > 0) {
        AppInitializer.vehiclePrefs.clear();
    }
    // Product id and sn come from the first entry alone and are treated as shared by the whole
    // list.
    AppInitializer.vehiclePrefs.setProductId(entries.get(0).getProductId());
    AppInitializer.vehiclePrefs.setSn(entries.get(0).getSn());
    // Each vehicle becomes one preference whose value is the due-date JSON produced by
    // toDateDueJson.
    for (int i = 0; i < entries.size(); i++) {
        String value = currentUser.toDateDueJson(
        entries.get(i).getDueDate(), entries.get(i).getDue());
        AppInitializer.vehiclePrefs.setValue(entries.get(i).getVehicle(), value);
    }
  }
  /////////////////////////////////////////////////////////////////////////////////////////

  public boolean isRegionEnabled(String region){
      // Reads the five region masks. If any one of them is null, every region, demo included, is
      // reported disabled.
      String asiaProd = AppInitializer.dataService.getAsiaDiag();
      String europeProd = AppInitializer.dataService.getEuroDiag();
      String americaProd = AppInitializer.dataService.getAmerDiag();
      String chinaProd = AppInitializer.dataService.getChinaDiag();
      String specialProd = AppInitializer.dataService.getSpecDiag();

      if (asiaProd == null)
          return false;

      if (europeProd == null)
          return false;

      if (americaProd == null)
          return false;

      if(chinaProd == null)
          return false;

      if(specialProd == null)
          return false;

      // A region is disabled only when its mask equals exactly the all-'0' string compared below.
      // Any other text, including a zero string of a different length, counts as enabled.
      if(region.equals("asia")){
          if(asiaProd.equals("000000000000000000000000000000000"))
            return false;
          else
            return true;
      }
      if(region.equals("europe")){
          if(europeProd.equals("000000000000000000000000000000000"))
            return false;
          else
            return true;
      }
      if(region.equals("america")){
        if(americaProd.equals("00000000000000000"))
          return false;
        else
            return true;
        }
      if(region.equals("china")){
        if(chinaProd.equals("00000000000000000000000000000000000000000000000000000000000000000"))
          return false;
        else
            return true;
        }
      if(region.equals("special")){
        if(specialProd.equals("000000000000000000000000000000000"))
          return false;
        else
            return true;
        }
      // This compares two constants, so demo is enabled whenever all five masks are non-null.
      if(region.equals("demo")){
        if("1".equals("0000000000000000"))
          return false;
        else
	  return true;
        }
      // Region names are matched case-sensitively, and any unknown name ends here as disabled.
      return false;
    }

  // Each character of a region's mask flags the model at the same index of that region's list.
  public boolean isModelAuthorized(String region, String model) {
    // The order of these lists must match the masks' character positions; inserting or reordering
    // a name shifts which mask character it reads.
    final String[] listModelsRegion = {"asia", "europe", "america", "china", "special"};
    final String[] listModelAsia = { "austford", "daewoo", "daihatsu", "holden", "honda", "hyundai", "jpisuzu", "kia", "mahindra", "maruti", "mazda", "mitsubishi", "nissan", "perodua", "proton", "ssangyong", "subaru", "suzuki", "tata", "toyota", "thisuzu", "hondapak", "suzukipak"};
    final String[] listModelEurope = {"alfa", "audi", "benz", "bmw", "citroen", "euroford", "fiat", "jaguar", "lancia", "landrover", "opel", "peugeot", "porsche", "renault", "rover", "saab", "seat", "skoda", "smart", "sprinter", "vauxhall", "volvo", "vw", "maserati", "ferrari", "bentley", "bugatti", "lamborghini", "rollsroyce", "astonmartin", "abarth", "dacia", "ldv"};
    final String[] listModelAmerica = {"chrysler", "gm", "usaford", "obdii"};
    final String[] listModelChina = { "amerasia", "brilliance", "byd", "ccag", "changhe", "chery", "dadi", "dayun", "dffx", "dfsk", "geely", "gonow", "greatwall", "hafei", "hongta", "huatai", "iveco", "jac", "jiabao", "jmc", "joylong", "kinglong", "landwind", "lifan", "polarsun", "sg", "sgmw", "sma", "spark", "tianma", "tjfaw", "wanfeng", "xinchen", "xinkai", "yangzi", "zotye", "zxauto", "jachd", "foton", "baicyx", "mg", "roewe", "maxus", "sceo", "soueast"};
    final String[] listModelSpecial = {"dpf", "epb", "jobd", "keyprogrammer", "oa", "obdii", "oilreset", "sas", "tpr", "tsa", "suzukiimmo", "bms",  "readvin", "fic", "fineobd"};
    final String[] listModelDemo = {"demo"};
    String asiaProd = AppInitializer.dataService.getAsiaDiag();
    String europeProd = AppInitializer.dataService.getEuroDiag();
    String americaProd = AppInitializer.dataService.getAmerDiag();
    String chinaProd = AppInitializer.dataService.getChinaDiag();
    String specialProd = AppInitializer.dataService.getSpecDiag();

    // Unlike isRegionEnabled, an empty mask is rejected as well as a null one, and a missing mask
    // for any region blocks every region.
    if (asiaProd == null || asiaProd.isEmpty()) 
        return false;

    if (europeProd == null || europeProd.isEmpty())
        return false;

    if (americaProd == null || americaProd.isEmpty())
        return false;
    
    if(chinaProd == null || chinaProd.isEmpty())
        return false;

    if(specialProd == null || specialProd.isEmpty())
        return false;

    // Example: region "asia" and model "honda" match index 4, so the result is asiaProd.charAt(4)
    // == '1'. A mask shorter than the matched index makes charAt throw
    // StringIndexOutOfBoundsException instead of returning false.
    if(region.equals(listModelsRegion[0])){
      for(int i = 0; i < listModelAsia.length; i++){
          if(model.equals(listModelAsia[i])){
              if(asiaProd.charAt(i) == '1'){
                return true;
              }
          }
      }
      return false;
    }
    else if(region.equals(listModelsRegion[1])){
      for(int i = 0; i < listModelEurope.length; i++){
          if(model.equals(listModelEurope[i])){
              if(europeProd.charAt(i) == '1'){
                return true;
              }
          }
      }
      return false;
    }
    else if(region.equals(listModelsRegion[2])){
      for(int i = 0; i < listModelAmerica.length; i++){
          if(model.equals(listModelAmerica[i])){
              if(americaProd.charAt(i) == '1'){
                return true;
              }
          }
      }
      return false;
    }
    else if(region.equals(listModelsRegion[3])){
      for(int i = 0; i < listModelChina.length; i++){
          if(model.equals(listModelChina[i])){
              if(chinaProd.charAt(i) == '1'){
                return true;
              }
          }
      }
      return false;
    }
    else if(region.equals(listModelsRegion[4])){
      for(int i = 0; i < listModelSpecial.length; i++){
          if(model.equals(listModelSpecial[i])){
              if(specialProd.charAt(i) == '1'){
                return true;
              }
          }
      }
      return false;
    }
    else if(region.equals("demo")){
      for(int i = 0; i < listModelDemo.length; i++){
          if(model.equals(listModelDemo[i])){
              if("1".charAt(i) == '1'){
               return true;
              }
          }
      }
      return false;
    }
    return false;
  }

  public int fetchVehicleAuth(String region, String vehicle) {
    // The sn comes from the session manager's user, while the body is built by currentUser; the
    // region is mapped and special codes are renamed first.
    String urlServer = AppInitializer.primaryServerUrl + "api/nebula/dev/getvehicleauthredl";
    String sn = AppInitializer.sessionManager.getUser().getSn();
    String newRegion = mapRegionToDiag(region);
    vehicle = getSpecialDisplayName(region, vehicle);
    // Parsing the built text and serializing it again sends it through fastjson, so text that is
    // not a JSON object fails here before anything is posted.
    String jsonRequest = JSON
        .parseObject(currentUser.toJson(sn, newRegion, vehicle)).toJSONString();

    // Stays -1 if the post throws IOException; otherwise it holds the server code, and success
    // returns the redownload value instead.
    int resultError = -1;
    try {
        String jsonResponse = HttpClient.post(urlServer, jsonRequest);
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.parse(jsonResponse);
        resultError = apiResponse.getCode();
        if (resultError == 0) {
          JSONObject respJson = (JSONObject) apiResponse.getData();

          // On code 0 the reply data replaces the current user through setUser, which throws
          // IllegalArgumentException if the returned sn is empty. The redownload value is then
          // read from that new user.
          setUser(currentUser.fromJson(respJson));
          return currentUser.getRedownload();
        }
      } catch (IOException e) {
        e.printStackTrace();
    }

      return resultError;
  }

  public String fetchAuthList(String region) {
        // Stays null on success and on IOException; only a non-zero server code is returned, as
        // decimal text.
        String result = null;
	String urlServer = AppInitializer.primaryServerUrl + "api/nebula/dev/getvehicleauthlist";
	String sn = AppInitializer.sessionManager.getUser().getSn();
	String jsonRequest = JSON
			.parseObject(currentUser.toSnJson(sn)).toJSONString();

	try {
		String jsonResponse = HttpClient.post(urlServer, jsonRequest);
		ApiResponse apiResponse = new ApiResponse();
		apiResponse.parse(jsonResponse);
		int resultError = apiResponse.getCode();
		if (resultError == 0) {
			// On success the reply message carries the version string that is handed to
			// LicenseLoader.mergeEntries.
			String versionCode = apiResponse.getMessage();
                        ArrayList<LicenseEntry> dueList = new ArrayList<>();
                        ArrayList<LicenseEntry> entries = new ArrayList<>();
			JSONArray respJson = (JSONArray) apiResponse.getData();
			// Null or empty data still goes through mergeEntries as an empty list, so the merge
			// decides the outcome even when the server sends no entries.
			if (!(respJson == null || respJson.isEmpty()))
                            entries = currentUser.fromJsonArray(respJson);
                        else
                            entries = dueList;
                        entries = LicenseLoader.mergeEntries(entries, versionCode);
                        // Stored preferences stay untouched when the merge yields nothing, which
                        // also keeps storeAuthorizedVehicles from reading the first element of an
                        // empty list.
                        if(entries != null && !entries.isEmpty())
                            storeAuthorizedVehicles(entries);                        
		} else {
                        result = Integer.toString(resultError);
		}
	} catch (IOException e) {
		e.printStackTrace();
	}
        return result;
  }

  /**
   * Login state is read from the stored preferences, not from currentUser.
   */
  public boolean isNotLoggedIn() {
    //not logged in if the stored sn is null or empty
    String user = AppInitializer.vehiclePrefs.getSn();
    return (user == null || user.isEmpty());
  }
  
  /**
   * Rewrites the caller's profile in place: region and vehicle are replaced by their server forms,
   * and the caller sees the changed values afterwards. A second call leaves them as they are,
   * since "diagasia" matches no region name and a non-"special" region keeps the vehicle
   * unchanged.
   */
  public int fetchVehicleDl(ClientProfile clientProfile) {
	// Returns 0 on success, the server code otherwise, or -1 if the post throws IOException.
	int result = -1;
        String urlServer = AppInitializer.primaryServerUrl + "api/nebula/vehicle/getvehicledl";
        String newRegion = mapRegionToDiag(clientProfile.getRegion());
        String vehicle = getSpecialDisplayName(clientProfile.getRegion(), clientProfile.getVehicle());
        clientProfile.setRegion(newRegion);
        clientProfile.setVehicle(vehicle);
        String jsonRequest = JSON
                .parseObject(clientProfile.toJson(clientProfile)).toJSONString();
        try {
                String jsonResponse = HttpClient.post(urlServer, jsonRequest);
                ApiResponse apiResponse = new ApiResponse();
                apiResponse.parse(jsonResponse);
                result = apiResponse.getCode();
                if(result == 0){
                    return 0;
                }
        } catch (IOException e) {
                e.printStackTrace();
        }
	return result;
  }

  public String mapRegionToDiag(String region)
  {
    final String[] listModelsRegion = {"asia", "europe", "america", "china", "special", "demo"};
    final String[] rightNameListRegions = {"diagasia", "diageuro", "diagamer", "diagchina", "diagspec", "diagdemo"};
    // Only the input is lowercased, so "Europe" maps to "diageuro". Names with no match, including
    // already-mapped ones, come back unchanged.
    for(int i = 0; i < listModelsRegion.length; i++){
	if(region.toLowerCase().equals(listModelsRegion[i])){
		return rightNameListRegions[i];
	}
    }
    return region;
  }

  /**
   * Maps a list position to a model code using the same lists as isModelAuthorized; for example
   * ("europe", 2) gives "benz". Demo or unknown regions give null, matching is case-sensitive, and
   * a position outside the list throws ArrayIndexOutOfBoundsException.
   */
  public String getModelCode(String region, int selectedModel){
    final String[] listModelsRegion = {"asia", "europe", "america", "china", "special"};
    final String[] listModelAsia = {"austford", "daewoo", "daihatsu", "holden", "honda", "hyundai", "jpisuzu", "kia", "mahindra", "maruti", "mazda", "mitsubishi", "nissan", "perodua", "proton", "ssangyong", "subaru", "suzuki", "tata", "toyota", "thisuzu", "hondapak", "suzukipak"};
    final String[] listModelEurope = {"alfa", "audi", "benz", "bmw", "citroen", "euroford", "fiat", "jaguar", "lancia", "landrover", "opel", "peugeot", "porsche", "renault", "rover", "saab", "seat", "skoda", "smart", "sprinter", "vauxhall", "volvo", "vw", "maserati", "ferrari", "bentley", "bugatti", "lamborghini", "rollsroyce", "astonmartin", "abarth", "dacia", "ldv"};
    final String[] listModelAmerica = {"chrysler", "gm", "usaford", "obdii"};
    final String[] listModelChina = {"amerasia", "brilliance", "byd", "ccag", "changhe", "chery", "dadi", "dayun", "dffx", "dfsk", "geely", "gonow", "greatwall", "hafei", "hongta", "huatai", "iveco", "jac", "jiabao", "jmc", "joylong", "kinglong", "landwind", "lifan", "polarsun", "sg", "sgmw", "sma", "spark", "tianma", "tjfaw", "wanfeng", "xinchen", "xinkai", "yangzi", "zotye", "zxauto", "jachd", "foton", "baicyx", "mg", "roewe", "maxus", "sceo", "soueast"};
    final String[] listModelSpecial = {"dpf", "epb", "jobd", "keyprogrammer", "oa", "obdii", "oilreset", "sas", "tpr", "tsa", "suzukiimmo", "bms", "readvin", "fic", "fineobd"};
    if(region.equals(listModelsRegion[0])){
      return listModelAsia[selectedModel];
    }
    else if(region.equals(listModelsRegion[1])){
      return listModelEurope[selectedModel];
    }
    else if(region.equals(listModelsRegion[2])){
      return listModelAmerica[selectedModel];
    }
    else if(region.equals(listModelsRegion[3])){
      return listModelChina[selectedModel];
    }
    else if(region.equals(listModelsRegion[4])){
      return listModelSpecial[selectedModel];
    }
    return null;
  }

  /**
   * Only the special region is translated, by position in the two parallel arrays, so "oa" becomes
   * "Odometer Adjustment". Other regions, and codes not in the list, come back unchanged.
   */
  public String getSpecialDisplayName(String region, String code){
        final String[] listModelsRegion = {"asia", "europe", "america", "china", "special"};
        final String[] listModelCode = {"dpf", "epb", "jobd", "keyprogrammer", "oa", "obdii", "oilreset", "sas", "tpr", "tsa", "suzukiimmo", "bms",  "readvin", "fic", "fineobd"};
        final String[] listModelName = {"DPF", "EPB", "jobd", "keyprogrammer", "Odometer Adjustment", "obdii", "OilReset", "Steering Angle Sensor Adjustment", "TPMS Reset", "Throttle Sensor Relearn", "suzukiimmo", "BMS",  "readvin", "Fuel Injection Coding", "FIN EOBD"};
        final String[] listModelDemo = {"demo"};
        if(region.equals("special")){
          for(int i = 0; i < listModelCode.length; i++){
            if(code.equals(listModelCode[i])){
              return listModelName[i];
            }
          }
        }
        return code;
  }
  
  public String requestDiagLicense(String region, String vehicle, String md5) 
  {
        // Holds the reply data on code 0 and the code as decimal text otherwise. It stays null if
        // the post throws IOException.
        String resultDiag = null;
        String urlServer = AppInitializer.primaryServerUrl + "api/nebula/dev/diaglicense";
        String sn = AppInitializer.sessionManager.getUser().getSn();
        String email = AppInitializer.sessionManager.getUser().getEmail();
        String newRegion = mapRegionToDiag(region);
        vehicle = getSpecialDisplayName(region, vehicle);
        // The shared builder takes the session user's sn and email, the mapped region and display
        // name, and md5 exactly as given.
        String jsonRequest = JSON
            .parseObject(requestBuilder.buildRequestJson(sn, email, newRegion, vehicle, md5)).toJSONString();

        try {
            String jsonResponse = HttpClient.post(urlServer, jsonRequest);
            ApiResponse apiResponse = new ApiResponse();
            apiResponse.parse(jsonResponse);
            int resultError = apiResponse.getCode();
            if (resultError == 0) {
              resultDiag = (String) apiResponse.getData();
            } else {
              resultDiag = Integer.toString(resultError);
            }
          } catch (IOException e) {
            e.printStackTrace();
        }
        return resultDiag;
  }

  public int setVehicleAuth(String region, String vehicle) 
  {
        // Returns 0 on success, the server code otherwise, or -1 on IOException.
        int result = -1;
        String urlServer = AppInitializer.primaryServerUrl + "api/nebula/dev/setvehicleauthredl";
        String sn = AppInitializer.sessionManager.getUser().getSn();
        String newRegion = mapRegionToDiag(region);
        vehicle = getSpecialDisplayName(region, vehicle);
        // The id comes from currentUser, so the request refers to the entry last set by setUser or
        // fetchVehicleAuth.
        long id = currentUser.getId();
        String jsonRequest = JSON
                .parseObject(currentUser.toJsonWithId(sn, newRegion, vehicle, Long.toString(id))).toJSONString();
        try {
          String jsonResponse = HttpClient.post(urlServer, jsonRequest);
          ApiResponse apiResponse = new ApiResponse();
          apiResponse.parse(jsonResponse);
          result = apiResponse.getCode();
          if (result == 0) {
            return result = 0;
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
        return result;
  }

  public boolean isLicenseDue(String region, String vehicle) {
    String user = AppInitializer.vehiclePrefs.getSn();
    String version = mapRegionToDiag(region);
    // Preferences are looked up by display name, so special codes are translated first to find the
    // stored value.
    vehicle = getSpecialDisplayName(region, vehicle);
    String valueToParse = AppInitializer.vehiclePrefs.getValue(vehicle);
            JSONObject json = JSON
            .parseObject(valueToParse);
            // Counts as due unless the stored due field equals the string "false". A Boolean false
            // object does not equal that string, so it reads as due.
            return !(json.get("due").equals("false"));
  }

  public String getDueDate(String region, String vehicle) {
    String user = AppInitializer.vehiclePrefs.getSn();
    String version = mapRegionToDiag(region);
    vehicle = getSpecialDisplayName(region, vehicle);
    String valueToParse = AppInitializer.vehiclePrefs.getValue(vehicle);
            JSONObject json = JSON
            .parseObject(valueToParse);
        // An empty date string means no due date and yields null; otherwise the stored value is
        // cast to String.
        if(json.get("date").equals(""))
        {
          return null;
        }
        else
        {
          return (String) json.get("date");
        }      
  }

}
