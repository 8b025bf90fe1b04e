/*
 * Turns byte data into text. decodeByLocale decodes a zero-terminated byte buffer with a charset
 * picked from AppConfig.localeScript, and toHex renders bytes as uppercase hexadecimal. When
 * AppConfig.localeScript is null or empty, decodeByLocale fills it from the default locale's
 * country, so the first call writes that shared setting and later calls reuse it.
 * LocaleUtil.countryToIndex maps the country to an index, and a switch picks one charset per
 * index.
 */
package com.ralbevex.util;

import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.util.LocaleUtil;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class ByteConverter {
    private static boolean DEBUG_PRINT = false;

    // Decodes the bytes up to the first zero byte with the charset chosen for the configured country
    public static String decodeByLocale(byte[] bytes) {
        String decoded = "";
        // A null buffer returns a fixed marker string instead of decoding.
        if (bytes == null) {
            return "not find id";
        }
        int i = 0;
        int length = 0;
        // Counts bytes up to the first zero or the end of the array. For {0x41, 0x42, 0, 0x43} the
        // length is 2, so only the first two bytes are decoded, and an array starting with zero
        // decodes to an empty string.
        for (int j = 0; j < bytes.length && bytes[j] != 0; j++) {
            length++;
        }
        byte[] text = new byte[length];
        for (; i < length; i++) {
            text[i] = bytes[i];
        }
        try {
            // Only a missing or empty setting is replaced, so a country set elsewhere takes
            // priority over the device default.
            if (AppConfig.localeScript == null || AppConfig.localeScript.length() <= 0) {
                AppConfig.localeScript = Locale.getDefault().getCountry();
            }

            // Indices 16 and 17, and any value not listed, fall to the default case, which decodes
            // as GBK.
            switch (LocaleUtil.countryToIndex(AppConfig.localeScript)) {
                case 1:
                    decoded = new String(text, "GB2312");
                    break;
                case 2:
                    decoded = new String(text, "EUC-JP");
                    break;
                case 3:
                    decoded = new String(text, "ISO-8859-1");
                    break;
                case 4:
                    decoded = new String(text, "BIG5");
                    break;
                case 5:
                    decoded = new String(text, "ISO-8859-1");
                    break;
                case 6:
                    decoded = new String(text, "ISO-8859-1");
                    break;
                case 7:
                    decoded = new String(text, "ISO-8859-5");
                    break;

                case 8:
                    decoded = new String(text, "ISO-8859-1");
                    break;
                case 9:
                    decoded = new String(text, "ISO-8859-1");
                    break;
                case 10:
                    decoded = new String(text, "ISO-8859-2");
                    break;
                case 11:
                    decoded = new String(text, "ISO-8859-9");
                    break;
                case 12:
                    decoded = new String(text, "ISO-8859-1");
                    break;
                case 13:
                    decoded = new String(text, "ISO-8859-7");
                    break;
                case 14:
                    decoded = new String(text, "ISO-8859-2");
                    break;
                case 15:
                    decoded = new String(text, "ISO-8859-6");
                    break;

                case 18:
                    decoded = new String(text, "ISO-8859-1");
                    break;
                case 19:
                    decoded = new String(text, "windows-1256");
                    break;
                case 20:
                    decoded = new String(text, "EUC-KR");
                    break;
                case 21:
                    decoded = new String(text, "ISO-8859-1");
                    break;
                case 22:
                    decoded = new String(text, "ISO-8859-1");
                    break;
                case 23:
                    decoded = new String(text, "ISO-8859-2");
                    break;
                case 24:
                    decoded = new String(text, "ISO-8859-1");
                    break;
                default:
                    decoded = new String(text, "GBK");
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            // If the runtime lacks the chosen charset, the exception is only printed and the
            // method returns the empty string it started with.
            e.printStackTrace();
            System.out.println("编码方式写错了！");
        }
        return decoded;
    }

    /**
     * Masking each byte with 255 gives 0 to 255, so negative bytes print as two digits: (byte) -1
     * gives "FF", 10 gives "0A" after padding, and an empty array gives an empty string.
     */
    public static String toHex(byte[] bytes) {
        String hex = "";
        for (int i = 0; i < bytes.length; i++) {
            String hexString = Integer.toHexString(bytes[i] & 255);
            if (hexString.length() == 1) {
                hexString = "0" + hexString;
            }
            hex = hex + hexString.toUpperCase();
        }
        return hex;
    }
}
