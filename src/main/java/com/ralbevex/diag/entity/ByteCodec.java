/*
 * Converts between raw bytes and text for diagnostic data. decodeString turns a zero-terminated
 * byte buffer into a String, using a charset chosen from the configured country. bitSetToBytes
 * packs a BitSet into bytes with the highest bit first. bytesToHex prints bytes as uppercase hex
 * pairs, and hexCharToByte maps one hex digit back to its value. The methods are static and
 * independent; only decodeString touches shared state, filling AppConfig.localeScript from the
 * device locale when it is empty.
 */
package com.ralbevex.diag.entity;

import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.util.LocaleUtil;

import java.io.UnsupportedEncodingException;
import java.util.BitSet;
import java.util.Locale;

public class ByteCodec {
    private static boolean charsetReady;

    public static byte hexCharToByte(char char_) {
        // Looks the character up in the uppercase digit string, so 'B' gives 11, while a lowercase
        // letter or any other character gives -1.
        return (byte) "0123456789ABCDEF".indexOf(char_);
    }

    /**
     * byte[]转换为String
     * <p>
     * 遇到0结束，按当前国家代码选择字符集
     */
    public static String decodeString(byte[] data) {
        String strRE = "";
        if (null == data) {
            // A null buffer yields this fixed text, not an empty string.
            return "not find id";
        }
        int i = 0;
        int char_ = 0;
        // Counts the bytes before the first zero, or the whole array if there is none; e.g. {0x41,
        // 0x42, 0x00, 0x43} gives char_ = 2, so only "AB" is decoded.
        while (i < data.length && data[i] != 0)
            if (data[i++] != 0) char_++;
        byte[] data_=new byte[char_];
        for(int g=0;g<char_;g++)
        {
            data_[g]=data[g];
        }
        try {
            // An unset script is replaced by the default locale's country and written back to
            // AppConfig, so later calls reuse it.
            if (AppConfig.localeScript == null || AppConfig.localeScript.length() <= 0) {
                AppConfig.localeScript = Locale.getDefault().getCountry();
            }
            // Indexes 16, 17 and any value not listed fall through to the GBK default.
            switch (LocaleUtil.countryToIndex(AppConfig.localeScript)) {
                case 1:
                    strRE = new String(data_, "GB2312");
                    break;
                case 2:
                    strRE = new String(data_, "EUC-JP");
                    break;
                case 3:
                    strRE = new String(data_, "ISO-8859-1");
                    break;
                case 4:
                    strRE = new String(data_, "BIG5");
                    break;

                case 5:
                    strRE = new String(data_, "ISO-8859-1");
                    break;
                case 6:
                    strRE = new String(data_, "ISO-8859-1");
                    break;
                case 7:
                    strRE = new String(data_, "ISO-8859-5");
                    break;
                case 8:
                    strRE = new String(data_, "ISO-8859-1");
                    break;
                case 9:
                    strRE = new String(data_, "ISO-8859-1");
                    break;
                case 10:
                    strRE = new String(data_, "ISO-8859-2");
                    break;
                case 11:
                    strRE = new String(data_, "ISO-8859-9");
                    break;
                case 12:
                    strRE = new String(data_, "ISO-8859-1");
                    break;
                case 13:
                    strRE = new String(data_, "ISO-8859-7");
                    break;
                case 14:
                    strRE = new String(data_, "ISO-8859-2");
                    break;
                case 15:
                    strRE = new String(data_, "ISO-8859-6");
                    break;
                case 18:
                    strRE = new String(data_, "ISO-8859-1");
                    break;
                case 19:
                    strRE = new String(data_, "windows-1256");
                    break;
                case 20:
                    strRE = new String(data_, "EUC-KR");
                    break;
                case 21:
                    strRE = new String(data_, "ISO-8859-1");
                    break;
                case 22:
                    strRE = new String(data_, "ISO-8859-1");
                    break;
                case 23:
                    strRE = new String(data_, "ISO-8859-2");
                    break;
                case 24:
                    strRE = new String(data_, "ISO-8859-1");
                    break;
                default:
                    strRE = new String(data_, "GBK");
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            // On an unknown charset name the error is printed and strRE is still "", so the caller
            // gets an empty string.
            e.printStackTrace();
            System.out.println("编码方式写错了！");
        }
        return strRE;
    }

    /**
     * BitSet转换为byte[]，每字节高位在前
     */
    public static byte[] bitSetToBytes(BitSet bitset) {
        // Bit i goes to byte i / 8 at position 7 - i % 8, so setting bits 0 and 9 gives 0x80 then
        // 0x40; BitSet.size() is a multiple of 64, so the division is exact.
        byte[] aim = new byte[bitset.size() / 8];
        for (int i = 0; i < bitset.size(); i++) {
            aim[i / 8] |= (bitset.get(i) ? 1 << (8 - i % 8 - 1) : 0);
        }
        return aim;
    }

    public static String bytesToHex(byte[] bytes) {
        String value = "";
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a negative byte into 0..255 before formatting, and single
            // digits get a leading zero, so {0x0A, (byte) 0xF3} becomes "0AF3" and an empty array
            // gives "".
            int index = bytes[i] & 0xFF;
            String str = Integer.toHexString(index);
            if (str.length() == 1) {
                str = '0' + str;
            }
            value += str.toUpperCase();
        }
        return value;
    }
}
