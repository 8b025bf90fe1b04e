/*
 * Reads and writes user settings, printer details and per-language strings through Android
 * SharedPreferences, chosen either by small integer keys or by fixed entry names. Each
 * integer-keyed get and put pair maps a key number to one preference name and value type, so
 * callers must use the same number and a matching type on both sides. The init methods seed
 * defaults only when a marker entry ("LocaleName", the printer "Type" or "auto") is missing or
 * empty, so calling them again after setup leaves stored choices alone. initSettingsDefaults and
 * initLocaleStrings call LocaleUtil.initLocaleState before writing their defaults.
 */
package com.ralbevex.settings2;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.util.LocaleUtil;

/**
 * Thin wrappers over three SharedPreferences files: "JalbenorSettingsInfo", "PrinterFile" and
 * "JalbenorLocaleInfo". Every write uses commit(), which writes
 * synchronously on the calling thread, and its boolean result is dropped.
 */
public class SettingsStore {
    /**
     * Local Settings Data
     */
    public static Object getSettingValue(Context context, int key) { //key=选择不同的设置key
        // Returns a String for keys 1 to 8 and 13 and a boxed Integer for keys 9 to 12, so callers
        // must cast to match. An absent string entry yields "", an absent int entry yields 0, and
        // any other key number falls through to null. For example, key 10 on a fresh file returns
        // Integer 0. If an entry was stored with the other type, SharedPreferences throws
        // ClassCastException on read.
        SharedPreferences settingsPrefs = context.getSharedPreferences("JalbenorSettingsInfo", Context.MODE_PRIVATE);
        switch (key) {
            case 1://地区名
                return settingsPrefs.getString("LocaleName", "");
            case 2://语言类型名
                return settingsPrefs.getString("LanguageType", "");
            case 3://语言名
                return settingsPrefs.getString("TxtLanName", "");
            case 4://字体尺寸
                return settingsPrefs.getString("FontSize", "");
            case 5://单位
                return settingsPrefs.getString("Unit", "");
            case 6://数据流自动删除
                return settingsPrefs.getString("DSAuotdelete", "");
            case 7://数据流录制最大时间
                return settingsPrefs.getString("DSRecordMaxTime", "");
            case 8://语言（语言类型）
                return settingsPrefs.getString("LanguageName", "");
            case 9://服务器（地区）
                    return settingsPrefs.getInt("ServerRegion", 0);
            case 10://服务器
                return settingsPrefs.getInt("ServerIndex", 0);
            case 11://语言（语言类型）
                return settingsPrefs.getInt("LanguageIndex", 0);
            case 12://品牌LOGO
                return settingsPrefs.getInt("VehicleLogo", 0);
            case 13://诊断记录
                return settingsPrefs.getString("DiagRecord", "");
        }
        return null;
    }

    /**
     * The value must match the key's type. Keys 1 to 8 and 13 cast it to String, while keys 9 to
     * 12 cast it to Integer and unbox it, so a wrong type throws ClassCastException and a null for
     * an int key throws NullPointerException. A null for a string key removes that entry, because
     * SharedPreferences treats a null putString as remove.
     */
    public static void putSettingValue(Context context, int key, Object value) {//key=选择不同的设置key
        SharedPreferences.Editor settingsEditor = context.getSharedPreferences("JalbenorSettingsInfo", Context.MODE_PRIVATE).edit();
        switch (key) {
            case 1://地区名
                settingsEditor.putString("LocaleName", (String) value);
                break;
            case 2://语言类型名
                settingsEditor.putString("LanguageType", (String) value);
                break;
            case 3://语言名
                settingsEditor.putString("TxtLanName", (String) value);
                break;
            case 4://字体尺寸
                settingsEditor.putString("FontSize", (String) value);
                break;
            case 5://单位
                settingsEditor.putString("Unit", (String) value);
                break;
            case 6://数据流自动删除
                settingsEditor.putString("DSAuotdelete", (String) value);
                break;
            case 7://数据流录制最大时间
                settingsEditor.putString("DSRecordMaxTime", (String) value);
                break;
            case 8://语言（语言类型）
                settingsEditor.putString("LanguageName", (String) value);
                break;
            case 9://服务（地区）
                settingsEditor.putInt("ServerRegion", (int) value);
                break;
            case 10://服务器
                settingsEditor.putInt("ServerIndex", (int) value);
                break;
            case 11://语言（语言类型）
                settingsEditor.putInt("LanguageIndex", (int) value);
                break;
            case 12://品牌LOGO
                settingsEditor.putInt("VehicleLogo", (int) value);
                break;
            case 13://诊断记录
                settingsEditor.putString("DiagRecord", (String) value);
                break;
            // An unknown key leaves the editor empty, so the commit below changes nothing.
            default:

                break;
        }
        settingsEditor.commit(); //提交设置
    }


    /**
     * PrinterTool Data
     */

    public static String getPrinterType(Context context) {
        // Each printer getter returns "" when nothing is stored under its name.
        SharedPreferences printerTool = context.getSharedPreferences("PrinterFile", Context.MODE_PRIVATE);
        return printerTool.getString("Type", "");
    }

    public static String getPrinterSsid(Context context) {
        SharedPreferences printerTool = context.getSharedPreferences("PrinterFile", Context.MODE_PRIVATE);
        return printerTool.getString("SSID", "");
    }

    public static String getPrinterMacAddress(Context context) {
        SharedPreferences printerTool = context.getSharedPreferences("PrinterFile", Context.MODE_PRIVATE);
        return printerTool.getString("MacAddress", "");
    }

    /**
     * Writes all three entries in one commit so they are stored together. A null argument removes
     * that entry instead of storing it, and "BSSID" is left as it was.
     */
    public static void savePrinterInfo(Context context, String printerType, String printerSsid, String printerMacAddress) {
        SharedPreferences.Editor printerEditor = context.getSharedPreferences("PrinterFile", Context.MODE_PRIVATE).edit();

        printerEditor.putString("Type", printerType);
        printerEditor.putString("SSID", printerSsid);
        printerEditor.putString("MacAddress", printerMacAddress);

        printerEditor.commit();

    }

    //PrinterTool Initialized Update
    public static void initPrinterDefaults(Context context) {
        SharedPreferences printerTool = context.getSharedPreferences("PrinterFile", Context.MODE_PRIVATE);

        // The null default tells an absent "Type" apart from a stored empty string. Defaults are
        // written only when the entry is missing, so a saved empty type survives, but a type
        // removed by saving null is seeded again with "WiFi" on the next call.
        if (printerTool.getString("Type", null) == null) {
            SharedPreferences.Editor printerEditor = printerTool.edit();

            printerEditor.putString("Type", "WiFi");
            printerEditor.putString("SSID", "");
            printerEditor.putString("MacAddress", "");
            printerEditor.putString("BSSID", "");

            printerEditor.commit(); //提交本地持久化设置
        }
    }

    //Settings Intialized Update
    public static void initSettingsDefaults(Context context) {
        // Both paths end at the "DiagRecord" write below. When "LocaleName" is absent or empty,
        // one editor collects twelve defaults plus "DiagRecord" and commits them together.
        // Otherwise each int setting that reads 0 is rewritten as 0 in its own commit, and
        // "DiagRecord" is set only if it is empty.
        SharedPreferences settingsPrefs = context.getSharedPreferences("JalbenorSettingsInfo", Context.MODE_PRIVATE);

        SharedPreferences.Editor settingsEditor;
        if (settingsPrefs.getString("LocaleName", "") == null || settingsPrefs.getString("LocaleName", "").isEmpty()) {
            settingsEditor = settingsPrefs.edit();

            // initLocaleState runs before currentLocaleTag and AppConfig.defaultLanguageName are
            // read, so the stored locale tag and "TxtLanName" reflect whatever state it leaves. If
            // defaultLanguageName is still null, putString removes "TxtLanName" instead of storing
            // text.
            LocaleUtil.initLocaleState();

            settingsEditor.putString("LocaleName", LocaleUtil.currentLocaleTag());
            settingsEditor.putString("LanguageType", "Auto");
            settingsEditor.putString("LanguageName", "Auto");
            settingsEditor.putString("TxtLanName", AppConfig.defaultLanguageName);
            settingsEditor.putString("FontSize", "Standard");
            settingsEditor.putString("Unit", "Metric System");
            // Defaults are stored as strings, including the boolean "True" and the number "30", so
            // getSettingValue returns them as String and callers must parse them.
            settingsEditor.putString("DSAuotdelete", "True");
            settingsEditor.putString("DSRecordMaxTime", "30");
            settingsEditor.putInt("ServerRegion", 0);
            settingsEditor.putInt("ServerIndex", 0);
            settingsEditor.putInt("LanguageIndex", 0);
            settingsEditor.putInt("VehicleLogo", 0);
        } else {//正常操作
            // Reading 0 covers both an absent entry and a stored 0, and writing 0 keeps the value
            // while making sure the entry exists. A stored non-zero choice, such as ServerIndex 3,
            // is not touched.
            if (settingsPrefs.getInt("ServerRegion", 0) == 0) {
               settingsEditor = settingsPrefs.edit();
                settingsEditor.putInt("ServerRegion", 0);
                settingsEditor.commit(); //提交设置
            }
            if (settingsPrefs.getInt("ServerIndex", 0) == 0) {
                settingsEditor = settingsPrefs.edit();
                settingsEditor.putInt("ServerIndex", 0);
                settingsEditor.commit(); //提交设置
            }

            if (settingsPrefs.getInt("LanguageIndex", 0) == 0) {
                settingsEditor = settingsPrefs.edit();
                settingsEditor.putInt("LanguageIndex", 0);
                settingsEditor.commit(); //提交设置
            }

            if (settingsPrefs.getInt("VehicleLogo", 0) == 0) {
                settingsEditor = settingsPrefs.edit();
                settingsEditor.putInt("VehicleLogo", 0);
                settingsEditor.commit(); //提交设置
            }
            // For example, a file with "LocaleName" set but no "DiagRecord" reads "" here, opens a
            // new editor and gets "True" below. A file that already holds any non-empty record
            // value returns with that value unchanged.
            if (!settingsPrefs.getString("DiagRecord", "").isEmpty()) return;
            settingsEditor = settingsPrefs.edit();
        }
        settingsEditor.putString("DiagRecord", "True");
        settingsEditor.commit(); //提交设置
    }

    public static void initLocaleStrings(Context context, String[] localeArrayKey, String[] localeArrayText) {
        SharedPreferences localePrefs = context.getSharedPreferences("JalbenorLocaleInfo", Context.MODE_PRIVATE);

        // "auto" acts as the marker, so strings are written only when it is absent or empty. If
        // the arrays supply no non-empty text under "auto", this block runs again on every call.
        if (localePrefs.getString("auto", "") == null || localePrefs.getString("auto", "").isEmpty()) {
            SharedPreferences.Editor localeEditor = localePrefs.edit();

            LocaleUtil.initLocaleState();
            // The loop is bounded by localeArrayText, so localeArrayKey must be at least as long
            // or indexing it throws ArrayIndexOutOfBoundsException. A repeated key keeps the later
            // text: keys {"en","en"} with texts {"A","B"} store "B".
            for (int i = 0; i < localeArrayText.length; i++) {
                localeEditor.putString(localeArrayKey[i], localeArrayText[i]);
            }
            localeEditor.commit(); //提交设置
        }
    }

    public static Object getLocaleValue(Context context, int key) {//key=选择不同的语言
        // Key numbers 1 to 14 map in order to "auto", "zh", "en", "nl", "fr", "de", "ja", "it",
        // "pl", "pt", "ru", "es", "bg" and "fi". Each returns "" when unset, any other number
        // returns null, and putLocaleValue uses the same numbering.
        SharedPreferences localePrefs = context.getSharedPreferences("JalbenorLocaleInfo", Context.MODE_PRIVATE);
        switch (key) {
            case 1://auto
                return localePrefs.getString("auto", "");
            case 2://zh
                return localePrefs.getString("zh", "");
            case 3://en
                return localePrefs.getString("en", "");
            case 4://nl
                return localePrefs.getString("nl", "");
            case 5://fr
                return localePrefs.getString("fr", "");
            case 6://de
                return localePrefs.getString("de", "");
            case 7://ja
                return localePrefs.getString("ja", "");
            case 8://it
                return localePrefs.getString("it", "");
            case 9://pl
                return localePrefs.getString("pl", "");
            case 10://pt
                return localePrefs.getString("pt", "");
            case 11://ru
                return localePrefs.getString("ru", "");
            case 12://es
                return localePrefs.getString("es", "");
            case 13://bg
                return localePrefs.getString("bg", "");
            case 14://fi
                return localePrefs.getString("fi", "");

            default:
                return null;
        }
    }

    public static void putLocaleValue(Context context, int key, Object value) {//key=选择不同的语言
        // Every listed key casts the value to String, so a non-String value throws
        // ClassCastException, and an unknown key commits an empty edit.
        SharedPreferences.Editor localeEditor = context.getSharedPreferences("JalbenorLocaleInfo", Context.MODE_PRIVATE).edit();
        switch (key) {
            case 1://auto
                localeEditor.putString("auto", (String) value);
                break;
            case 2://zh
                localeEditor.putString("zh", (String) value);
                break;
            case 3://en
                localeEditor.putString("en", (String) value);
                break;
            case 4://nl
                localeEditor.putString("nl", (String) value);
                break;
            case 5://fr
                localeEditor.putString("fr", (String) value);
                break;
            case 6://de
                localeEditor.putString("de", (String) value);
                break;
            case 7://ja
                localeEditor.putString("ja", (String) value);
                break;
            case 8://it
                localeEditor.putString("it", (String) value);
                break;
            case 9://pl
                localeEditor.putString("pl", (String) value);
                break;
            case 10://pt
                localeEditor.putString("pt", (String) value);
                break;
            case 11://ru
                localeEditor.putString("ru", (String) value);
                break;
            case 12://es
                localeEditor.putString("es", (String) value);
                break;
            case 13://bg
                localeEditor.putString("bg", (String) value);
                break;
            case 14://fi
                localeEditor.putString("fi", (String) value);
                break;
            default:

                break;
        }
        localeEditor.commit(); //提交设置
    }

}
