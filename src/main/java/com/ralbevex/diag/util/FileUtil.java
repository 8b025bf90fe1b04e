/*
 * Static helpers for file sizes, MD5 hashing, parent directories, text reading and writing, XOR
 * encoding, hex dumps and diagnostic logging. Sizes come from two recursive walks: getSize sums
 * available() counts through directoryAvailable and fileAvailable, while directoryLength sums
 * File.length(). The write methods create missing parent directories through createParentDirs,
 * which relies on getParentPath. writeLog is gated by AppConfig flags and picks GBK or UTF-8 from
 * the configured language.
 */
package com.ralbevex.diag.util;

import com.ralbevex.config.AppConfig;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileUtil {

    /**
     * Picks the directory or single-file walk from the path type. Any exception is printed and
     * leaves the result at 0.
     */
    public static double getSize(String path, int sizeType) {
        File file = new File(path);
        double allSize = 0;
        try {
            if (file.isDirectory()) {
                allSize = directoryAvailable(file);
            } else {
                allSize = fileAvailable(file);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return allSize;
    }

    public static String md5Hex(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        // Signum 1 keeps the digest positive. toString(16) drops leading zero digits, so the hex
        // text can be shorter than 32 characters.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return bigInt.toString(16);
    }

    /**
     * Null or empty input is returned as given, and a path with no separator yields "". For
     * example, "a/b/c.txt" gives "a/b".
     */
    public static String getParentPath(String filePath) {
        if (TextUtil.isEmpty(filePath)) {
            return filePath;
        }
        int separatorIndex = filePath.lastIndexOf(File.separator);
        if (separatorIndex == -1) {
            return "";
        }
        return filePath.substring(0, separatorIndex);
    }

    public static boolean writeFile(String filePath, String fileContent) {
        return writeFileAppend(filePath, fileContent, false);
    }

    public static boolean writeFileAppend(String filePath, String fileContent, boolean appendable) {
        // Empty content returns false without touching the file. IOExceptions are rethrown as
        // RuntimeException rather than reported through the return value.
        if (TextUtil.isEmpty(fileContent)) {
            return false;
        }

        FileWriter fileWriter = null;
        try {
            // Creates missing parent directories first so a new nested path can be opened; the
            // boolean result is not checked.
            createParentDirs(filePath);
            fileWriter = new FileWriter(filePath, appendable);
            fileWriter.write(fileContent);
            fileWriter.close();
        } catch (IOException e) {
            throw new RuntimeException("IOException occurred. ", e);
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    throw new RuntimeException("IOException occurred. ", e);
                }
            }
        }
        return true;
    }


    /**
     * Sums File.length() recursively. A directory whose listFiles() returns null counts as 0, and
     * exceptions are printed with the partial sum returned.
     */
    public static long directoryLength(File dir) {
        long size = 0;
        try {
            File lf[] = dir.listFiles();
            if (lf == null) {
                return 0;
            }
            for (int i = 0; i < lf.length; i++) {
                if (lf[i].isDirectory()) {
                    size += directoryLength(lf[i]);
                } else {
                    size += lf[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return size;
    }

    public static boolean createParentDirs(String filePath) {
        String parentDirPath = getParentPath(filePath);
        // A bare file name has no separator, so its parent is "" and this returns false.
        if (TextUtil.isEmpty(parentDirPath)) {
            return false;
        }
        File parentDirectory = new File(parentDirPath);
        // Returns true when the directory already exists or mkdirs succeeds.
        return parentDirectory.exists() && parentDirectory.isDirectory() || parentDirectory.mkdirs();
    }


    /**
     * Uses available() on a fresh stream as the size, and a missing file counts as 0. Open
     * failures propagate to the caller.
     */
    private static long fileAvailable(File file) throws IOException {
        long size = 0;
        if (file.exists()) {
            FileInputStream fis = null;
            fis = new FileInputStream(file);
            try {
                size = fis.available();
            } finally {
                fis.close();
            }
        }
        return size;
    }

    /**
     * Sizes the buffer from available(), fills it with a single read and decodes it as UTF-8. Any
     * failure silently yields "".
     */
    public static String readText(String filePath) {
        if (TextUtil.isEmpty(filePath)) {
            return "";
        }

        String fileContent = "";
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            byte fileContentBytes[] = new byte[fis.available()];
            fis.read(fileContentBytes);
            fileContent = new String(fileContentBytes, "UTF-8");
            fis.close();
        } catch (Exception e) {
            // ignore
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return fileContent;
    }

    /**
     * Mirrors directoryLength but counts through fileAvailable, and its IOExceptions propagate to
     * getSize instead of being caught here.
     */
    private static long directoryAvailable(File f) throws IOException {
        long size = 0;
        File[] flist = f.listFiles();
        if (flist == null) {
            return 0;
        }
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + directoryAvailable(flist[i]);
            } else {
                size = size + fileAvailable(flist[i]);
            }
        }

        return size;
    }

    /*
     * Helpers for XOR-encoding a file, hex-dumping bytes and appending text to a diagnostic log.
     */
    //一个文件 加密 生成一个同名的 .dat文件 把原文件删掉；
    // return -1：路径为空；-2：文件不存在；其它：加密文件大小；
    public static int encodeFile(String strFilePath) {
        // Each byte is XORed with 0x55 into path + ".dat", so running the same XOR again restores
        // it. The source is deleted only if the loop and both closes finish without an exception;
        // otherwise the original stays and the partial count is returned.
        if (strFilePath == null) return -1;
        File file2 = new File(strFilePath + ".dat");
        File file1 = new File(strFilePath);
        int nCount = 0;
        if (!file1.exists()) return -2;
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            fos = new FileOutputStream(file2);
            fis = new FileInputStream(file1);
            int c;
            do {
                c = fis.read();
                if (c != -1) {
                    nCount++;
                    // The byte cast sign-extends, but write() keeps only the low 8 bits, so the
                    // output byte is exactly the input byte XOR 0x55.
                    int ec = (byte) (c & 0xff) ^ 0x55;
                    fos.write(ec);
                }

            } while (c != -1);
            fis.close();
            fos.close();
            file1.delete();
        } catch (Exception e) {
            System.out.println(e.toString());
        } finally {
            closeQuietly(fis);
            closeQuietly(fos);
        }
        return nCount;
    }

    /**
     * Emits the first len bytes, each as a space plus two lowercase hex digits. For example,
     * {0x0A, 0xFF} gives " 0a ff". A null or empty buffer yields null, and len must not exceed
     * buffer.length.
     */
    public static String hexDump(byte[] buffer, int len) {
        String strDump = "";
        int integer;
        String hexString;
        StringBuilder buf = new StringBuilder("");
        if (buffer == null || buffer.length <= 0) {
            return null;
        }
        for (int i = 0; i < len; i++) {
            integer = buffer[i] & 0xff;
            buf.append(" ");
            hexString = Integer.toHexString(integer);
            if (hexString.length() < 2) {
                buf.append(0);
            }
            buf.append(hexString);
        }
        strDump = buf.toString();
        return strDump;
    }

    /**
     * 把一个字符串追加写入文件
     *
     * @param logtxt   要写入的文本
     * @param filename 目标文件路径
     */
    public static void writeLog(String logtxt, String filename) {
        // Each guard returns silently, so nothing is written while diagnostics are off or paused,
        // no backup directory is set, or filename is null.
        if (!AppConfig.diagEnabled)
            return;
        if (AppConfig.recordPaused)    // 录像暂停，不记录diag交互数据
            return;
        if (AppConfig.autodiagBackupDir == null)    // 诊断备份目录为空
            return;
        if (filename == null)
            return;
        OutputStreamWriter writer = null;
        File file = null;
        try {
            file = new File(filename);
            if (!file.exists()) {
                file.createNewFile();
                // CN selects GBK and anything else UTF-8. A new file is written from the start,
                // while an existing file is opened in append mode.
                if (AppConfig.defaultLanguageName == "CN") {
                    writer = new OutputStreamWriter(new FileOutputStream(file), "GBK");
                } else {
                    writer = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
                }
                writer.write((logtxt));
            } else {
                if (AppConfig.defaultLanguageName == "CN") {
                    writer = new OutputStreamWriter(new FileOutputStream(file, true), "GBK");
                } else {
                    writer = new OutputStreamWriter(new FileOutputStream(file, true), "utf-8");
                }
                writer.write((logtxt));
                writer.flush();
            }
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * Swallows close failures so finally blocks can close streams that the try block may already
     * have closed.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }
}
