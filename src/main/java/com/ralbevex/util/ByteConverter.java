package com.ralbevex.util;

import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.util.LocaleUtil;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Turns raw byte buffers into text, either decoded with a charset picked from the configured
 * country or as uppercase hex.
 */
public class ByteConverter {
    private static boolean DEBUG_PRINT = false;

    // Decodes the bytes up to the first zero byte with the charset chosen for the configured country
    public static String decodeByLocale(byte[] bArr) {
        String str = "";
        // A null buffer returns a fixed message instead of throwing, so callers cannot tell it
        // from decoded text with the same content.
        if (bArr == null) {
            return "not find id";
        }
        int i = 0;
        int i2 = 0;
        // The length stops at the first zero byte, so anything after it is dropped, and a buffer
        // with no zero is used whole. For example {0x41, 0x42, 0, 0x43} copies 2 bytes.
        for (int i3 = 0; i3 < bArr.length && bArr[i3] != 0; i3++) {
            i2++;
        }
        byte[] bArr2 = new byte[i2];
        for (; i < i2; i++) {
            bArr2[i] = bArr[i];
        }
        try {
            // An unset or empty country is replaced by the device default and written back to the
            // shared config, so later calls and other readers see it too.
            if (AppConfig.localeScript == null || AppConfig.localeScript.length() <= 0) {
                AppConfig.localeScript = Locale.getDefault().getCountry();
            }

            // Indexes 16 and 17, and any index not listed, fall through to GBK.
            switch (LocaleUtil.countryToIndex(AppConfig.localeScript)) {
                case 1:
                    str = new String(bArr2, "GB2312");
                    break;
                case 2:
                    str = new String(bArr2, "EUC-JP");
                    break;
                case 3:
                    str = new String(bArr2, "ISO-8859-1");
                    break;
                case 4:
                    str = new String(bArr2, "BIG5");
                    break;
                case 5:
                    str = new String(bArr2, "ISO-8859-1");
                    break;
                case 6:
                    str = new String(bArr2, "ISO-8859-1");
                    break;
                case 7:
                    str = new String(bArr2, "ISO-8859-5");
                    break;

                case 8:
                    str = new String(bArr2, "ISO-8859-1");
                    break;
                case 9:
                    str = new String(bArr2, "ISO-8859-1");
                    break;
                case 10:
                    str = new String(bArr2, "ISO-8859-2");
                    break;
                case 11:
                    str = new String(bArr2, "ISO-8859-9");
                    break;
                case 12:
                    str = new String(bArr2, "ISO-8859-1");
                    break;
                case 13:
                    str = new String(bArr2, "ISO-8859-7");
                    break;
                case 14:
                    str = new String(bArr2, "ISO-8859-2");
                    break;
                case 15:
                    str = new String(bArr2, "ISO-8859-6");
                    break;

                case 18:
                    str = new String(bArr2, "ISO-8859-1");
                    break;
                case 19:
                    str = new String(bArr2, "windows-1256");
                    break;
                case 20:
                    str = new String(bArr2, "EUC-KR");
                    break;
                case 21:
                    str = new String(bArr2, "ISO-8859-1");
                    break;
                case 22:
                    str = new String(bArr2, "ISO-8859-1");
                    break;
                case 23:
                    str = new String(bArr2, "ISO-8859-2");
                    break;
                case 24:
                    str = new String(bArr2, "ISO-8859-1");
                    break;
                default:
                    str = new String(bArr2, "GBK");
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            System.out.println("编码方式写错了！");
        }
        return str;
    }

    /**
     * Gives two uppercase hex digits per byte with no separator. For example {0x0A, (byte) 0xFF}
     * gives "0AFF". Masking with 255 stops negative bytes from widening to eight digits. Empty
     * input gives "".
     */
    public static String toHex(byte[] bArr) {
        String str = "";
        for (int i = 0; i < bArr.length; i++) {
            String hexString = Integer.toHexString(bArr[i] & 255);
            if (hexString.length() == 1) {
                hexString = "0" + hexString;
            }
            str = str + hexString.toUpperCase();
        }
        return str;
    }
}
