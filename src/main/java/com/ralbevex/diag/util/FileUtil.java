package com.ralbevex.diag.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileUtil {

    /**
     * Sums available() over a file or over a whole directory tree; returns 0 on any failure.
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
        // Signum 1 keeps the digest positive; leading zero digits are dropped, so the text can be
        // shorter than 32 characters.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return bigInt.toString(16);
    }

    /**
     * Null or empty input comes back unchanged; a path with no separator gives "".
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
        // Empty content returns false without creating or truncating the file.
        if (TextUtil.isEmpty(fileContent)) {
            return false;
        }

        FileWriter fileWriter = null;
        try {
            // Its result is ignored; a bare file name has no parent and is written in the working
            // directory.
            createParentDirs(filePath);
            fileWriter = new FileWriter(filePath, appendable);
            fileWriter.write(fileContent);
            fileWriter.close();
        } catch (IOException e) {
            // I/O failures surface as unchecked exceptions, not as false.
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


    public static long directoryLength(File dir) {
        long size = 0;
        try {
            File lf[] = dir.listFiles();
            // listFiles gives null for non-directories or unreadable ones; they count as 0.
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
        if (TextUtil.isEmpty(parentDirPath)) {
            return false;
        }
        File parentDirectory = new File(parentDirPath);
        return parentDirectory.exists() && parentDirectory.isDirectory() || parentDirectory.mkdirs();
    }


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

    public static String readText(String filePath) {
        if (TextUtil.isEmpty(filePath)) {
            // Returns "" both for an empty path and for any read or decode failure.
            return "";
        }

        String fileContent = "";
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            // Buffer size and read both rely on available() for the whole file in one call.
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
}
