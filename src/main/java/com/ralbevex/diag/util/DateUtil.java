/*
 * Formats the current time in several text layouts and turns compact timestamps into a dashed
 * layout, building a new SimpleDateFormat on every call so no formatter is shared.
 * refreshCrashDate reads a hex-encoded eight-byte record from a file under the configured backup
 * directory and decodes two integer bounds from it. It then checks today's yyyyMMdd value against
 * those bounds. When today lies inside them, it re-encodes today into the first four bytes and
 * keeps the last four.
 */
package com.ralbevex.diag.util;

import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.entity.ByteCodec;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    public static String currentDateTime() {
        SimpleDateFormat sjf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        return sjf.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Parses input in yyyyMMddHHmmss form and re-emits it with dashes and colons. When parsing
     * fails it prints the stack trace and returns null.
     */
    public static String toDashedDateTime(String datetime) {
        SimpleDateFormat sjf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        SimpleDateFormat sjf2 = new SimpleDateFormat("yyyyMMddHHmmss");

        try {
            Date date = sjf2.parse(datetime);
            return sjf.format(date);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        return null;
    }

    public static String currentCompactTimestamp() {
        SimpleDateFormat sjf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sjf.format(new Date(System.currentTimeMillis()));
    }

    public static String currentTimeOfDay() {
        SimpleDateFormat sjf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        // The dashed layout puts the time after an 11-character "yyyy-MM-dd-" prefix, so
        // substring(11) leaves only HH:mm:ss.
        return sjf.format(new Date(System.currentTimeMillis())).substring(11);
    }

    public static String currentDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static boolean refreshCrashDate() {
        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR);
        // Calendar months are zero-based, so adding 1 gives 1 to 12.
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DAY_OF_MONTH);
        cal.get(Calendar.MINUTE);
        cal.get(Calendar.HOUR);
        cal.get(Calendar.SECOND);
        cal.get(Calendar.DAY_OF_WEEK);

        // The configured directory and crashDir are joined with no separator added, so the values
        // must carry their own slashes.
        String fileDir = (AppConfig.autodiagBackupDir != null) ? AppConfig.autodiagBackupDir + AppConfig.crashDir : "/sdcard/ralbevex/crash/";

        String crashDateFilePath = fileDir + "crash-date.dat";
        File crashDateFile = new File(crashDateFilePath);
        // A missing file yields false and is not created.
        if (!crashDateFile.exists()) {
            return false;
        }

        // Each file byte is stored as one char, and only the first 16 hex characters are decoded
        // below.
        char[] bufCrashDate = new char[20];
        byte[] bufCrashDateBin = new byte[20];
        byte[] key = new byte[20];
        key[0] = (byte) 0x08;
        key[1] = (byte) 0x55;
        key[2] = (byte) 0x04;
        key[3] = (byte) 0x9b;

        //1. 读入扩展数据
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(crashDateFile);
            int i = 0;
            while (true) {
                int s = fis.read();
                if (s != -1) {
                    bufCrashDate[i++] = (char) (s & 0xff);
                } else {
                    break;
                }
            }

            fis.close();
        } catch (Exception e) {
            System.out.println(e.toString());
        }


        /* 2. 解密 */
        for (int i = 0; i < 8; i++) {
            // Each pair of hex characters becomes one byte with the high nibble first, so 16
            // characters give 8 bytes.
            bufCrashDateBin[i] = (byte) ((ByteCodec.hexCharToByte(bufCrashDate[i * 2]) << 4) | ByteCodec.hexCharToByte(bufCrashDate[i * 2 + 1]));
        }

        // Bytes 0 to 3 are combined big-endian, divided by key[0] and offset by 168. For example,
        // bytes 00 00 01 00 give 256, then 256 / 8 = 32, then 32 + 168 = 200.
        int fromDate = ((int) bufCrashDateBin[0] & 0xff) * 256 * 256 * 256;
        fromDate += ((int) bufCrashDateBin[1] & 0xff) * 256 * 256;
        fromDate += ((int) bufCrashDateBin[2] & 0xff) * 256;
        fromDate += ((int) bufCrashDateBin[3] & 0xff);
        fromDate /= key[0];
        fromDate += 168;
        int endDate = ((int) bufCrashDateBin[4] & 0xff) * 256 * 256 * 256 + ((int) bufCrashDateBin[5] & 0xff) * 256 * 256 + ((int) bufCrashDateBin[6] & 0xff) * 256 + ((int) bufCrashDateBin[7] & 0xff);
        endDate /= key[0];
        endDate += 888;
        // Packs today as year*10000 + month*100 + day, so integer comparison against the decoded
        // bounds follows calendar order.
        int crashDate = y * 10000 + m * 100 + d;

        // Any of these three rejections returns false and leaves the file unchanged.
        if (endDate < fromDate) {
            return false;
        }

        if (crashDate < fromDate) {
            return false;
        }

        if (crashDate > endDate) {
            return false;
        }

        /* 3. 更新时间 */
        crashDate -= 168;
        // With the subtraction above, this inverts the decode step. The product is an exact
        // multiple of key[0], so the next decode divides back to today's integer.
        crashDate *= key[0];
        byte tmpByteArray[] = new byte[8];
        // The bytes are written big-endian to match the order in which the decode step reads them.
        tmpByteArray[3] = (byte) (crashDate & 0xff);
        tmpByteArray[2] = (byte) ((crashDate >> 8) & 0xff);
        tmpByteArray[1] = (byte) ((crashDate >> 16) & 0xff);
        tmpByteArray[0] = (byte) (crashDate >> 24);

        // The second bound is copied byte for byte, so the upper limit of the range never changes.
        tmpByteArray[4] = bufCrashDateBin[4];
        tmpByteArray[5] = bufCrashDateBin[5];
        tmpByteArray[6] = bufCrashDateBin[6];
        tmpByteArray[7] = bufCrashDateBin[7];

        String tmpstr = ByteCodec.bytesToHex(tmpByteArray);

        try {
            // Overwrites the whole file with 16 hex characters. A write failure is printed, but
            // true is still returned.
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(crashDateFile), "utf-8");
            writer.write(tmpstr);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }
}
