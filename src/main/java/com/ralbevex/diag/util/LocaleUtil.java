/*
 * Keeps the app's locale state in static AppConfig fields, builds the stored language-preference
 * list, and maps language or country codes to indices and charset names. initLocaleState fills the
 * state once, and setLocale refills it whenever it gets a different Locale instance.
 * refreshAutoLocale calls setLocale while the display name is "AUTO". In that state localeScript
 * holds the country, localeCountry the language, and localeLanguage the "ll_CC" form.
 * currentCharset reads those fields through countryToIndex to pick an encoding name. The lookup
 * methods scan Locale.getAvailableLocales() in a linear pass and match on "language_COUNTRY"
 * strings.
 */
package com.ralbevex.diag.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.ralbevex.config.AppConfig;
import com.ralbevex.settings2.SettingsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LocaleUtil {
  /**
   * Delegates to languageToCountry, so "zh" gives "CN" and unmatched codes give "EN".
   */
  public static String toCountryCode(String s) {
    return languageToCountry(s);
  }  
  
  public static String countryOf(Locale x) {
    return x.getCountry();
  }
  
  /**
   * Returns the first available locale whose "ll_CC" code equals the argument exactly
   * (case-sensitive), or null when none matches. For example, "de_DE" can match, but "de_de" never
   * can, because the country part is upper-cased.
   */
  public static Locale findLocale ( Context context, String locale ) {
    List<Locale> resList = new ArrayList<Locale> ();
    Locale cl = null;
    List<Locale> locales = Arrays.asList(Locale.getAvailableLocales());    
    try{
      Configuration config = context.getResources().getConfiguration();
      DisplayMetrics dm = context.getResources().getDisplayMetrics();      
      for (Locale loc : locales) {
        if (loc == null ) 
          continue;
        
        // scan all supported language 
        String language = loc.getLanguage();
        String country = loc.getCountry();
        
        // Locale("pt","BR") becomes "pt_BR". A locale with no country becomes, for example, "en_".
        String lc_code = language.toLowerCase()+"_"+country.toUpperCase();              
        if(language.endsWith("zh"))
        {
          lc_code = language.toLowerCase()+"_"+country.toUpperCase();
        }
    
        // find the exactly code
        if(locale.equals(lc_code))              
        {
          cl = loc;            
          break;
        }
      } 
    } catch(Exception e){
      e.printStackTrace();
    }
    
    return cl;  
  }
  
  // init the language states        
  public static void initLocaleState() {
    // Only the first call sets anything. After that, changes go through setLocale.
    if ( AppConfig.currentLocale == null ) {
      AppConfig.currentLocale = Locale.getDefault();
      // The country goes into localeScript and the language into localeCountry. A default of zh_CN
      // gives localeScript "CN", localeCountry "zh", defaultLanguageName "CN" and localeLanguage
      // "zh_CN".
      AppConfig.localeScript = countryOf(AppConfig.currentLocale);
      AppConfig.localeCountry = languageOf(AppConfig.currentLocale);
      AppConfig.defaultLanguageName = toCountryCode(AppConfig.localeCountry);
      
      // A name equal to AppConfig.countryPlCode is swapped for AppConfig.countryPkCode. Both
      // values are defined in AppConfig.
      if ( AppConfig.defaultLanguageName.toUpperCase().equals(AppConfig.countryPlCode) )
        AppConfig.defaultLanguageName = AppConfig.countryPkCode;
      
      AppConfig.localeLanguage = AppConfig.localeCountry.toLowerCase()+"_"+AppConfig.localeScript.toUpperCase();
    }    
  }
  
  public static void initLanguagePrefs(Context context) {
    // Skips the rebuild when key 14 already holds a value, so the list is built only until that
    // slot has been filled.
    if (!"".equals(SettingsStore.getLocaleValue(context, 14)) &&
        SettingsStore.getLocaleValue(context, 14) != null)
      return;
    
    // The two arrays run in parallel: the name at index i goes with the code at index i. "auto" is
    // paired with the device's own tag.
    String[] preference_code = {currentLocaleTag(), "zh_CN", "en_US", "nl_NL", "fr_FR", "de_DE","ja_JP", "it_IT", "pl_PL", "pt_PT", "ru_RU", "es_ES", "bg_BG", "fi_FI"};
    String[] preference_name = {"auto","zh","en","nl","fr","de","ja","it", "pl", "pt", "ru", "es", "bg", "fi"};
    
    // Works on index i+1, so index 0 (the device tag) is never checked. Every other code is kept
    // if that exact locale exists. Otherwise it becomes the first available locale with the same
    // two-letter language, so "pt_PT" could become "pt_BR", or "" when no locale matches.
    for(int i = 0; i < preference_code.length - 1; i++) {
      if (hasLocale(preference_code[i+1]))
        continue;
      
      Locale locale = findLocaleByLanguage(preference_code[i+1].substring(0, 2));
      if (locale == null)
        preference_code[i+1] = "";
      else
        preference_code[i+1] = locale.getLanguage().toLowerCase()+"_"+locale.getCountry().toUpperCase(); 
    }
    
    SettingsStore.initLocaleStrings(context, preference_name, preference_code);
    
    if ( SettingsStore.getLocaleValue(context, 14) != "")
      SettingsStore.getLocaleValue(context, 14);
    // Key 14 receives the last code (the Finnish entry). If that entry ended up as "", the check
    // at the top lets the list be rebuilt on the next call.
    SettingsStore.putLocaleValue(context, 14, preference_code[13]);
  }
  
  public static void applyLocale ( Context context, Locale locale ) {
    try {
      Configuration config = context.getResources().getConfiguration();
      DisplayMetrics dm = context.getResources().getDisplayMetrics();      
      // Changes the locale of the resources reached through context, which affects later string
      // lookups made through them. Any exception is printed and swallowed.
      config.locale = locale;                            
      context.getResources().updateConfiguration(config, dm);    
    } catch(Exception e){
      e.printStackTrace();
    }
  } 
  
  /**
   * Matching ignores case and accepts country codes, some language codes and English names. For
   * example, "br" gives 6 and "Dutch" gives 12. PL and PK both give 10, 16 and 17 are never
   * returned, and unknown input gives 0. currentCharset uses these numbers.
   */
  public static int countryToIndex(String country) {
    int code = 0;
    if (country.equalsIgnoreCase("CN"))
      code = 1;
    else if (country.equalsIgnoreCase("JP"))
      code = 2;
    else if (country.equalsIgnoreCase("DE"))
      code = 3;
    else if (country.equalsIgnoreCase("HK") || country.equalsIgnoreCase("TW"))
      code = 4;
    else if (country.equalsIgnoreCase("FR"))
      code = 5;
    else if (country.equalsIgnoreCase("PT") || country.equalsIgnoreCase("BR"))
      code = 6;
    else if (country.equalsIgnoreCase("RU"))
      code = 7;
    else if (country.equalsIgnoreCase("IT"))
      code = 8;
    else if (country.equalsIgnoreCase("ES"))
      code = 9;
    else if (country.equalsIgnoreCase("PL"))
      code = 10;
    else if (country.equalsIgnoreCase("PK"))
      code = 10;
    else if (country.equalsIgnoreCase("TR") || country.equalsIgnoreCase("TURKEY") || country.equalsIgnoreCase("TURKISH"))
      code = 11;
    else if (country.equalsIgnoreCase("NL") || country.equalsIgnoreCase("DUTCH"))
      code = 12;
    else if (country.equalsIgnoreCase("GR") || country.equalsIgnoreCase("EL") || country.equalsIgnoreCase("GREECE"))
      code = 13;
    else if (country.equalsIgnoreCase("HU") || country.equalsIgnoreCase("HUNGARIAN"))
      code = 14;
    else if (country.equalsIgnoreCase("AR") || country.equalsIgnoreCase("EG") || country.equalsIgnoreCase("ARABIC"))
      code = 15;
    else if (country.equalsIgnoreCase("DA") || country.equalsIgnoreCase("DK") || country.equalsIgnoreCase("DANISH"))
      code = 18;
    else if (country.equalsIgnoreCase("FA") || country.equalsIgnoreCase("IR") || country.equalsIgnoreCase("PERSIAN"))
      code = 19;
    else if (country.equalsIgnoreCase("KO") || country.equalsIgnoreCase("KR") || country.equalsIgnoreCase("KOREAN"))
      code = 20;
    else if (country.equalsIgnoreCase("FI") || country.equalsIgnoreCase("FINNISH"))
      code = 21;
    else if (country.equalsIgnoreCase("SV") || country.equalsIgnoreCase("SWEDISH"))
      code = 22;
    else if (country.equalsIgnoreCase("CS") || country.equalsIgnoreCase("CZ") || country.equalsIgnoreCase("CZECH"))
      code = 23;
    else if (country.equalsIgnoreCase("US"))
      code = 24;
    return code;
  }
  
  public static String languageOf(Locale x) {
    return x.getLanguage();
  }
  
  /**
   * Acts only in AUTO mode. The comparison is by object identity, so an equal Locale held in a
   * different instance still causes setLocale to run.
   */
  public static void refreshAutoLocale()
  {
    Locale locale = Locale.getDefault();
    if (AppConfig.languageDisplayName.toUpperCase().equals("AUTO"))
    {      
      if ( AppConfig.currentLocale!=locale || AppConfig.defaultLanguageName==null )
      {
        setLocale(locale); 
      }
    }         
  }
  
  /**
   * Maps the device language through languageToCountry, so "ja" gives "JP".
   */
  public static String currentCountryCode() {
    return toCountryCode(Locale.getDefault().getLanguage());
  }
  
  /**
   * Takes either a language or a country code, and the first matching branch wins: "zh" gives
   * "CN", "tw" gives "HK" and "br" gives "PT". Unmatched input, including "en", gives "EN". A null
   * argument throws at toUpperCase.
   */
  public static String languageToCountry(String language) {
    String s = language.toUpperCase();
    String result = "";
    
    if (s.equalsIgnoreCase("ZH"))
      result = "CN";
    else if (s.equalsIgnoreCase("JA"))
      result = "JP";
    else if (s.equalsIgnoreCase("CN"))
      result = "CN";
    else if (s.equalsIgnoreCase("JP"))
      result = "JP";
    else if (s.equalsIgnoreCase("DE"))
      result = "DE";
    else if (s.equalsIgnoreCase("HK") || s.equalsIgnoreCase("TW"))
      result = "HK";
    else if (s.equalsIgnoreCase("FR"))
      result = "FR";
    else if (s.equalsIgnoreCase("PT") || s.equalsIgnoreCase("BR"))
      result = "PT";
    else if (s.equalsIgnoreCase("RU"))
      result = "RU";
    else if (s.equalsIgnoreCase("IT"))
      result = "IT";
    else if (s.equalsIgnoreCase("ES"))
      result = "ES";
    else if (s.equalsIgnoreCase("PL"))
      result = "PL";
    else if (s.equalsIgnoreCase("PK"))
      result = "PK";
    else if (s.equalsIgnoreCase("TR"))
      result = "TR";
    else if (s.equalsIgnoreCase("NL"))
      result = "NL";
    else if (s.equalsIgnoreCase("GR"))
      result = "GR";
    else if (s.equalsIgnoreCase("HU"))
      result = "HU";
    else if (s.equalsIgnoreCase("AR") || s.equalsIgnoreCase("EG"))
      result = "AR";
    else if (s.equalsIgnoreCase("DA") || s.equalsIgnoreCase("DK"))
      result = "DA";
    else if (s.equalsIgnoreCase("FA") || s.equalsIgnoreCase("IR"))
      result = "FA";
    else if (s.equalsIgnoreCase("KO") || s.equalsIgnoreCase("KR"))
      result = "KO";
    else if (s.equalsIgnoreCase("FI"))
      result = "FI";
    else if (s.equalsIgnoreCase("SV"))
      result = "SV";
    else if (s.equalsIgnoreCase("CS") || s.equalsIgnoreCase("CZ"))
      result = "CS";
    else
      result = "EN";
    return result;
  }
  
  /**
   * Fills the same fields as initLocaleState, but runs whenever x is a different instance from the
   * stored one, not just the first time.
   */
  public static void setLocale(Locale x)
  {
    if ( AppConfig.currentLocale != x ) {
      AppConfig.currentLocale = x;
      AppConfig.localeScript = countryOf(AppConfig.currentLocale);
      AppConfig.localeCountry = languageOf(AppConfig.currentLocale);
      AppConfig.defaultLanguageName = toCountryCode(AppConfig.localeCountry);
      
      if ( AppConfig.defaultLanguageName.toUpperCase().equals(AppConfig.countryPlCode) )
        AppConfig.defaultLanguageName = AppConfig.countryPkCode;
      
      AppConfig.localeLanguage = AppConfig.localeCountry.toLowerCase()+"_"+AppConfig.localeScript.toUpperCase();
    }
  }
  
  /**
   * Fills the locale fields from the default locale when they are empty. It then maps the country
   * through countryToIndex to a charset name, and the switch always replaces the "gb2312" starting
   * value. For example, "TW" gives 4 and "BIG5", while "US" gives 24 and falls to the default
   * "GBK", as does an unknown country (0).
   */
  public static String currentCharset() {
    String charset = "gb2312";
    int code = 0;
    
    if ( AppConfig.localeScript==null || AppConfig.localeScript.length() <= 0 ) {
      AppConfig.localeScript = Locale.getDefault().getCountry();
      AppConfig.localeCountry = Locale.getDefault().getLanguage();
    }
    
    if (AppConfig.localeScript == null)
      code = countryToIndex(AppConfig.localeCountry);
    else
      code = countryToIndex(AppConfig.localeScript);
    
    switch (code)
    {
    case 1:
      charset = "GB2312";
      break;
    case 2:
      charset = "EUC-JP";
      break;
    case 3:
    case 5:
    case 6:
    case 8:
    case 9:
      charset = "ISO-8859-1";
      break;
    case 7:
      charset = "ISO-8859-5";
      break;
    case 4:
      charset = "BIG5";
      break;
    case 11:
      charset = "ISO-8859-9";
      break;
    case 10:
    case 14:
      charset = "ISO-8859-2";
      break;
    case 12:
      charset = "ISO-8859-1";
      break;
    case 13:
      charset = "ISO-8859-7";
      break;
    case 15:
      charset = "ISO-8859-6";
      break;
    case 18:
    case 21:
    case 22:
      charset = "ISO-8859-1";
      break;
    case 19:
      charset = "windows-1256";
      break;
    case 23:
      charset = "ISO-8859-2";
      break;
    case 20:
      charset = "EUC-KR";
      break;  
    default:
      charset = "GBK";
      break;
    }
    return charset;
  }
  
  /**
   * Returns the first available locale whose language equals the lower-cased argument, so the
   * order of getAvailableLocales() decides which country comes back. Returns null when nothing
   * matches.
   */
  public static Locale findLocaleByLanguage ( String language ) {
    
    Locale cl = null;
    String lang = language.toLowerCase();
    List<Locale> resList = new ArrayList<Locale> ();
    List<Locale> locales = Arrays.asList(Locale.getAvailableLocales());       
    for (Locale loc : locales) {
      if (loc == null ) 
        continue;
    
      if ( lang.equals( loc.getLanguage().toLowerCase() ) ) {
        cl = loc;
        break;
      }
    } 

    return cl;  
  }
  
  // find locale code
  public static String currentLocaleTag() {
    Locale locale = Locale.getDefault();
    
    String language = locale.getLanguage();
    String country = locale.getCountry();
    return language.toLowerCase()+"_"+country.toUpperCase();
  }
  
  // check if has the specific locale
  public static boolean hasLocale ( String locale ) {
    boolean result = false;
    List<Locale> resList = new ArrayList<Locale> ();
    List<Locale> locales = Arrays.asList(Locale.getAvailableLocales());       
    for (Locale loc : locales) {
      if (loc == null ) 
        continue;
      
      // scan all supported language 
      String language = loc.getLanguage();
      String country = loc.getCountry();
      
      String lc_code = language.toLowerCase()+"_"+country.toUpperCase();              
      if ( locale.equals ( lc_code ) ) {
        result = true;
        break;      
      }
    } 
    
    return result;  
  }
  
  // language index
  public static int languageIndex ( String language ) {
    int index = -1;
    if ( language.toUpperCase().equals("CN") )
      index = 1;
    else if ( language.toUpperCase().equals("NL") )
      index = 2;
    else if ( language.toUpperCase().equals("EN") )
      index = 3;
    else if ( language.toUpperCase().equals("FR") )
      index = 4;
    else if ( language.toUpperCase().equals("DE") )
      index = 5;
    else if ( language.toUpperCase().equals("JP") )
      index = 6;
    else if ( language.toUpperCase().equals("IT") )
      index = 7;
    else if ( language.toUpperCase().equals("PL") )
      index = 8;
    else if ( language.toUpperCase().equals("PK") )
      index = 8;
    else if ( language.toUpperCase().equals("PT") )
      index = 9;
    else if ( language.toUpperCase().equals("RU") )
      index = 10;
    else if ( language.toUpperCase().equals("ES") )
      index = 11;
    else if ( language.toUpperCase().equals("BG") )
      index = 12;
    else if ( language.toUpperCase().equals("FI") )
      index = 13;

    return index;
  }
}
