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
        SharedPreferences localeUtil = context.getSharedPreferences("JalbenorSettingsInfo", Context.MODE_PRIVATE);
        switch (key) {
            case 1://地区名
                return localeUtil.getString("LocaleName", "");
            case 2://语言类型名
                return localeUtil.getString("LanguageType", "");
            case 3://语言名
                return localeUtil.getString("TxtLanName", "");
            case 4://字体尺寸
                return localeUtil.getString("FontSize", "");
            case 5://单位
                return localeUtil.getString("Unit", "");
            case 6://数据流自动删除
                return localeUtil.getString("DSAuotdelete", "");
            case 7://数据流录制最大时间
                return localeUtil.getString("DSRecordMaxTime", "");
            case 8://语言（语言类型）
                return localeUtil.getString("LanguageName", "");
            case 9://服务器（地区）
                    return localeUtil.getInt("ServerRegion", 0);
            case 10://服务器
                return localeUtil.getInt("ServerIndex", 0);
            case 11://语言（语言类型）
                return localeUtil.getInt("LanguageIndex", 0);
            case 12://品牌LOGO
                return localeUtil.getInt("VehicleLogo", 0);
            case 13://诊断记录
                return localeUtil.getString("DiagRecord", "");
        }
        return null;
    }

    /**
     * value must match the key's stored type: String for keys 1 to 8 and 13, Integer for keys 9 to
     * 12. A wrong type throws ClassCastException, and null for an int key throws
     * NullPointerException on unboxing. A null String removes that entry. An unknown key still
     * commits, writing nothing.
     */
    public static void putSettingValue(Context context, int key, Object value) {//key=选择不同的设置key
        SharedPreferences.Editor localeEditor = context.getSharedPreferences("JalbenorSettingsInfo", Context.MODE_PRIVATE).edit();
        switch (key) {
            case 1://地区名
                String LocaleName = (String) value;
                localeEditor.putString("LocaleName", LocaleName);
                break;
            case 2://语言类型名
                String LanguageTypeName = (String) value;
                localeEditor.putString("LanguageType", LanguageTypeName);
                break;
            case 3://语言名
                String TxtLanName = (String) value;
                localeEditor.putString("TxtLanName", TxtLanName);
                break;
            case 4://字体尺寸
                String FontSize = (String) value;
                localeEditor.putString("FontSize", FontSize);
                break;
            case 5://单位
                String Unit = (String) value;
                localeEditor.putString("Unit", Unit);
                break;
            case 6://数据流自动删除
                String DSAuotdelete = (String) value;
                localeEditor.putString("DSAuotdelete", DSAuotdelete);
                break;
            case 7://数据流录制最大时间
                String DSRecordMaxTime = (String) value;
                localeEditor.putString("DSRecordMaxTime", DSRecordMaxTime);
                break;
            case 8://语言（语言类型）
                String LanguageName = (String) value;
                localeEditor.putString("LanguageName", LanguageName);
                break;
            case 9://服务（地区）
                int ServerRegion = (int) value;
                localeEditor.putInt("ServerRegion", ServerRegion);
                break;
            case 10://服务器
                int ServerIndex = (int) value;
                localeEditor.putInt("ServerIndex", ServerIndex);
                break;
            case 11://语言（语言类型）
                int LanguageIndex = (int) value;
                localeEditor.putInt("LanguageIndex", LanguageIndex);
                break;
            case 12://品牌LOGO
                int VehicleLogo = (int) value;
                localeEditor.putInt("VehicleLogo", VehicleLogo);
                break;
            case 13://诊断记录
                String DiagRecord = (String) value;
                localeEditor.putString("DiagRecord", DiagRecord);
                break;
            default:

                break;
        }
        localeEditor.commit(); //提交设置
    }


    /**
     * PrinterTool Data
     */

    public static String getPrinterType(Context context) {
        // Each printer getter returns "" when its field was never saved.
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
     * All three fields go into one commit, so they are written together. A null argument removes
     * that entry, and the matching getter then returns "".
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
        // Seeds the printer file with a WiFi type and empty SSID, MAC and BSSID, but only when the
        // check below passes; otherwise nothing is written.
        SharedPreferences printerTool = context.getSharedPreferences("PrinterFile", Context.MODE_PRIVATE);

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
        // On first run, detected by an empty LocaleName, this fills in all defaults. On later runs
        // it only adds entries that may be absent.
        SharedPreferences localeUtil = context.getSharedPreferences("JalbenorSettingsInfo", Context.MODE_PRIVATE);

        SharedPreferences.Editor settingsEditor;
        if (localeUtil.getString("LocaleName", "") == null || localeUtil.getString("LocaleName", "").isEmpty()) {
            settingsEditor = localeUtil.edit();

            // Called before the reads below, which take their values from
            // LocaleUtil.currentLocaleTag() and AppConfig.defaultLanguageName.
            LocaleUtil.initLocaleState();

            // These puts are not committed inside this branch. The single commit at the end writes
            // them together with DiagRecord.
            settingsEditor.putString("LocaleName", LocaleUtil.currentLocaleTag());
            settingsEditor.putString("LanguageType", "Auto");
            settingsEditor.putString("LanguageName", "Auto");
            settingsEditor.putString("TxtLanName", AppConfig.defaultLanguageName);
            settingsEditor.putString("FontSize", "Standard");
            settingsEditor.putString("Unit", "Metric System");
            settingsEditor.putString("DSAuotdelete", "True");
            settingsEditor.putString("DSRecordMaxTime", "30");
            settingsEditor.putInt("ServerRegion", 0);
            settingsEditor.putInt("ServerIndex", 0);
            settingsEditor.putInt("LanguageIndex", 0);
            settingsEditor.putInt("VehicleLogo", 0);
        } else {//正常操作
            // getInt returns 0 both when the key is absent and when it holds 0, so this rewrite
            // never changes the value read. It only makes the key present in the file. Each of
            // these blocks commits on its own.
            if (localeUtil.getInt("ServerRegion", 0) == 0) {
               settingsEditor = localeUtil.edit();
                settingsEditor.putInt("ServerRegion", 0);
                settingsEditor.commit(); //提交设置
            }
            if (localeUtil.getInt("ServerIndex", 0) == 0) {
                settingsEditor = localeUtil.edit();
                settingsEditor.putInt("ServerIndex", 0);
                settingsEditor.commit(); //提交设置
            }

            if (localeUtil.getInt("LanguageIndex", 0) == 0) {
                settingsEditor = localeUtil.edit();
                settingsEditor.putInt("LanguageIndex", 0);
                settingsEditor.commit(); //提交设置
            }

            if (localeUtil.getInt("VehicleLogo", 0) == 0) {
                settingsEditor = localeUtil.edit();
                settingsEditor.putInt("VehicleLogo", 0);
                settingsEditor.commit(); //提交设置
            }
            // When DiagRecord reads back as anything other than "", the method returns here.
            // Otherwise it falls through to the shared tail below.
            if (!localeUtil.getString("DiagRecord", "").isEmpty()) return;
            settingsEditor = localeUtil.edit();
        }
        // Both branches end here. On first run, this one commit writes every default above; in the
        // else branch, it adds only DiagRecord.
        settingsEditor.putString("DiagRecord", "True");
        settingsEditor.commit(); //提交设置
    }

    public static void initLocaleStrings(Context context, String[] localeArrayKey, String[] localeArrayText) {
        // Writes the locale table once, when "auto" has no value, and later changes to the passed
        // arrays are not applied. localeArrayKey must be at least as long as localeArrayText, or
        // the loop throws ArrayIndexOutOfBoundsException; extra keys are ignored.
        SharedPreferences localeUtil = context.getSharedPreferences("JalbenorLocaleInfo", Context.MODE_PRIVATE);

        if (localeUtil.getString("auto", "") == null || localeUtil.getString("auto", "").isEmpty()) {
            SharedPreferences.Editor LocaleEditor = localeUtil.edit();

            LocaleUtil.initLocaleState();
            for (int i = 0; i < localeArrayText.length; i++) {
                LocaleEditor.putString(localeArrayKey[i], localeArrayText[i]);
            }
            LocaleEditor.commit(); //提交设置
        }
    }

    /**
     * Keys 1 to 14 select the language code named beside each case. Absent entries return "", and
     * other keys return null.
     */
    public static Object getLocaleValue(Context context, int key) {//key=选择不同的语言
        SharedPreferences localeUtil = context.getSharedPreferences("JalbenorLocaleInfo", Context.MODE_PRIVATE);
        switch (key) {
            case 1://auto
                return localeUtil.getString("auto", "");
            case 2://zh
                return localeUtil.getString("zh", "");
            case 3://en
                return localeUtil.getString("en", "");
            case 4://nl
                return localeUtil.getString("nl", "");
            case 5://fr
                return localeUtil.getString("fr", "");
            case 6://de
                return localeUtil.getString("de", "");
            case 7://ja
                return localeUtil.getString("ja", "");
            case 8://it
                return localeUtil.getString("it", "");
            case 9://pl
                return localeUtil.getString("pl", "");
            case 10://pt
                return localeUtil.getString("pt", "");
            case 11://ru
                return localeUtil.getString("ru", "");
            case 12://es
                return localeUtil.getString("es", "");
            case 13://bg
                return localeUtil.getString("bg", "");
            case 14://fi
                return localeUtil.getString("fi", "");

            default:
                return null;
        }
    }

    /**
     * value must be a String for keys 1 to 14, and a null value removes the entry. An unknown key
     * still commits an empty edit.
     */
    public static void putLocaleValue(Context context, int key, Object value) {//key=选择不同的语言
        SharedPreferences.Editor LocaleEditor = context.getSharedPreferences("JalbenorLocaleInfo", Context.MODE_PRIVATE).edit();
        switch (key) {
            case 1://auto
                String auto = (String) value;
                LocaleEditor.putString("auto", auto);
                break;
            case 2://zh
                String zh = (String) value;
                LocaleEditor.putString("zh", zh);
                break;
            case 3://en
                String en = (String) value;
                LocaleEditor.putString("en", en);
                break;
            case 4://nl
                String nl = (String) value;
                LocaleEditor.putString("nl", nl);
                break;
            case 5://fr
                String fr = (String) value;
                LocaleEditor.putString("fr", fr);
                break;
            case 6://de
                String de = (String) value;
                LocaleEditor.putString("de", de);
                break;
            case 7://ja
                String ja = (String) value;
                LocaleEditor.putString("ja", ja);
                break;
            case 8://it
                String it = (String) value;
                LocaleEditor.putString("it", it);
                break;
            case 9://pl
                String pl = (String) value;
                LocaleEditor.putString("pl", pl);
                break;
            case 10://pt
                String pt = (String) value;
                LocaleEditor.putString("pt", pt);
                break;
            case 11://ru
                String ru = (String) value;
                LocaleEditor.putString("ru", ru);
                break;
            case 12://es
                String es = (String) value;
                LocaleEditor.putString("es", es);
                break;
            case 13://bg
                String bg = (String) value;
                LocaleEditor.putString("bg", bg);
                break;
            case 14://fi
                String fi = (String) value;
                LocaleEditor.putString("fi", fi);
                break;
            default:

                break;
        }
        LocaleEditor.commit(); //提交设置
    }

}
