package com.ralbevex.util;

import android.app.Activity;
import android.content.Context;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.util.FileUtil;
import com.ralbevex.diag.util.IniConfig;
import com.ralbevex.zip.FileUnzipper;
import com.novacore.logcollector.LogCollector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * Picks the storage volume that holds the app data and copies bundled assets onto it.
 */
public class StorageHelper {
    /**
     * Sized to every reported volume but filled from index 0 only up to the count of mounted ones.
     */
    private static String[] mountedVolumes;

    /**
     * Returns 1 when a root is already set or a mounted volume already has the vehicles dir.
     * Returns 0 after unpacking the bundled archive onto a chosen volume. Returns -1 when nothing
     * is mounted or unpacking fails on every volume.
     */
    public static int selectStorageVolume(Activity activity) {
        if (AppConfig.autodiagBackupDir != null) {
            return 1;
        }
        StorageManager storageManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        String[] strArr = null;
        String[] strArr2 = null;
        try {
            Class<?>[] clsArr = new Class[0];
            Object[] objArr = new Object[0];
            // getVolumePaths and getVolumeState are hidden StorageManager methods, so they are
            // reached by reflection.
            strArr2 = (String[]) storageManager.getClass().getMethod("getVolumePaths", clsArr).invoke(storageManager, objArr);
            mountedVolumes = new String[strArr2.length];
            strArr = strArr2;
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e2) {
            e2.printStackTrace();
        } catch (InvocationTargetException e3) {
            e3.printStackTrace();
        } catch (NoSuchMethodException e4) {
            e4.printStackTrace();
        }
        if (strArr == null) {
            return -1;
        }
        int mountCount = 0;
        for (int i = 0; i < strArr.length; i++) {
            String state;
            Log.i("iii", strArr[i]);
            try {
                state = (String) storageManager.getClass().getMethod("getVolumeState", String.class).invoke(storageManager, strArr[i]);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                state = null;
            } catch (IllegalAccessException e2) {
                e2.printStackTrace();
                state = null;
            } catch (InvocationTargetException e3) {
                e3.printStackTrace();
                state = null;
            } catch (NoSuchMethodException e4) {
                e4.printStackTrace();
                state = null;
            }
            // The first mounted volume that already contains the vehicles dir becomes the root and
            // ends the search without any copying.
            if ("mounted".equals(state)) {
                String str = strArr[i] + AppConfig.vehiclesDir;
                int i2 = mountCount + 1;
                mountedVolumes[mountCount] = strArr[i];
                if (new File(str).exists()) {
                    AppConfig.autodiagBackupDir = strArr[i];
                    return 1;
                }
                mountCount = i2;
            }
        }
        int result = -1;
        if (mountCount > 0) {
            // Prefer the first external volume, else fall back to the last mounted one
            int i3 = 0;
            while (i3 < mountCount) {
                // The match is case-insensitive and may occur anywhere in the path.
                if (mountedVolumes[i3].toUpperCase().contains("EX")) {
                    if (chooseVolume(activity, mountedVolumes[i3]) < 0) {
                        return -1;
                    }
                    break;
                }
                i3++;
            }
            // i3 equal to mountCount means no path matched, so the last mounted volume is used.
            if (i3 == mountCount && chooseVolume(activity, mountedVolumes[mountCount - 1]) < 0) {
                return -1;
            }
            result = 0;
        }
        return result;
    }

    /**
     * Copies the bundled binaries when the installed version.ini is missing or has size 0. It also
     * copies when the bundled version is newer, or equal with a different build date. Returns 0
     * only when the installed version is not shaped "Vxx.", otherwise 1.
     */
    public static int updateBinaries(Context context) {
        String str = AppConfig.autodiagBackupDir + AppConfig.downloadBinDir;
        String str2 = AppConfig.downloadDir;
        String str3 = str + "version.ini";
        File file = new File(str3);
        if (!file.exists() || FileUtil.getSize(str3, 1) == 0.0d) {
            copyAssetsRecursive(context, AppConfig.downloadDir, str);
            return 1;
        }
        IniConfig iniConfig = null;
        try {
            iniConfig = new IniConfig(str3);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("checkAndCopyDownloadBinFassets", "error : ", e);
            return 0;
        }
        // SWVersion has the form "Vxx.yy", read as xxyy
        byte[] bytes = iniConfig.getValue("Version", "SWVersion").getBytes();
        // 86 is 'V' and 46 is '.'; any other shape skips the copy.
        if ((bytes[0] & 0xff) != 86 || (bytes[3] & 0xff) != 46) {
            return 0;
        }
        // Only the first six characters are read. For example "V12.34" gives (1*10+2)*100 + 3*10 +
        // 4 = 1234.
        int parseInt = (((((bytes[1] & 0xff) - 48) * 10) + ((bytes[2] & 0xff) - 48)) * 100) + (((bytes[4] & 0xff) - 48) * 10) + ((bytes[5] & 0xff) - 48);
        int readAssetVersion = readAssetVersion(context, str2 + "/version.ini");
        // An older bundled version keeps the installed files. An equal version keeps them only if
        // the build dates match with spaces ignored.
        if (readAssetVersion <= parseInt) {
            if (readAssetVersion != parseInt) {
                return 1;
            }
            if (iniConfig.getValue("Version", "BuildDate").replace(" ", "").equals(readAssetBuildDate(context, str2 + "/version.ini").replace(" ", ""))) {
                return 1;
            }
        }
        copyAssetsRecursive(context, AppConfig.downloadDir, str);
        return 1;
    }

    /**
     * Takes the text after the first '=' on the first line containing SWVersion and encodes it as
     * updateBinaries does. Because the value is not trimmed, a space after '=' fails the 'V' check
     * and gives 0.
     */
    public static int readAssetVersion(Context context, String str) {
        String str2 = null;
        BufferedReader bufferedReader2 = null;
        InputStream inputStream = null;
        try {
            InputStream open = context.getAssets().open(str);
            inputStream = open;
            bufferedReader2 = new BufferedReader(new InputStreamReader(open));
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            while (true) {
                String readLine = bufferedReader2.readLine();
                if (readLine == null) {
                    break;
                } else if (readLine.contains("SWVersion")) {
                    str2 = readLine.substring(readLine.indexOf("=") + 1);
                    break;
                }
            }
            bufferedReader2.close();
            inputStream.close();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        byte[] bytes = str2.getBytes();
        if ((bytes[0] & 0xff) != 86 || (bytes[3] & 0xff) != 46) {
            return 0;
        }
        return (((((bytes[1] & 0xff) - 48) * 10) + ((bytes[2] & 0xff) - 48)) * 100) + (((bytes[4] & 0xff) - 48) * 10) + ((bytes[5] & 0xff) - 48);
    }

    /**
     * Copies an asset to str2/str3, unzips it into str2 plus jalbenorRootDir, then deletes the copied
     * archive. Returns 1 on success or -1 after logging an IOException.
     */
    public static int copyAndUnzipAsset(Context context, String str, String str2, String str3) {
        String str4 = str2 + "/" + str3;
        try {
            InputStream open = context.getAssets().open(str);
            FileOutputStream fileOutputStream = new FileOutputStream(new File(str4));
            byte[] bArr = new byte[1024];
            while (true) {
                int read = open.read(bArr);
                if (read == -1) {
                    fileOutputStream.flush();
                    open.close();
                    fileOutputStream.close();
                    File file = new File(str4);
                    FileUnzipper.unzip(file, str2 + AppConfig.jalbenorRootDir);
                    file.delete();
                    return 1;
                }
                fileOutputStream.write(bArr, 0, read);
            }
        } catch (IOException e) {
            LogCollector.saveFalseLogFile("copyFileFromAssetsAndUpzip error:" + e);
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns available space in whole mebibytes, rounded down. The long casts keep large volumes
     * from overflowing int. For example 4096-byte blocks × 262144 = 1073741824 bytes gives 1024.
     */
    public static long getFreeSpaceMb(String str) {
        StatFs statFs = new StatFs(str);
        return (((long) statFs.getBlockSize()) * ((long) statFs.getAvailableBlocks())) / 1024 / 1024;
    }

    /**
     * An asset path with an empty listing is treated as a file and copied. Otherwise a directory
     * is made and each child is copied in turn. Child destinations are built by plain
     * concatenation, so destPath needs a trailing separator. Exceptions are swallowed, which can
     * leave a partial copy.
     */
    public static void copyAssetsRecursive(Context context, String assetPath, String destPath) {
        try {
            String[] assets = context.getAssets().list(assetPath);
            if (assets.length <= 0) {
                InputStream open = context.getAssets().open(assetPath);
                FileOutputStream fileOutputStream = new FileOutputStream(new File(destPath));
                byte[] bArr = new byte[1024];
                while (true) {
                    int read = open.read(bArr);
                    if (read == -1) {
                        break;
                    }
                    fileOutputStream.write(bArr, 0, read);
                }
                fileOutputStream.flush();
                open.close();
                fileOutputStream.close();
                return;
            }
            new File(destPath).mkdirs();
            for (String str : assets) {
                copyAssetsRecursive(context, assetPath + "/" + str, destPath + str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lookup as readAssetVersion but for BuildDate. Returns null when no line has the key.
     */
    public static String readAssetBuildDate(Context context, String str) {
        BufferedReader bufferedReader2 = null;
        String str2 = null;
        InputStream inputStream = null;
        try {
            InputStream open = context.getAssets().open(str);
            inputStream = open;
            bufferedReader2 = new BufferedReader(new InputStreamReader(open));
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            while (true) {
                String readLine = bufferedReader2.readLine();
                if (readLine == null) {
                    break;
                } else if (readLine.contains("BuildDate")) {
                    str2 = readLine.substring(readLine.indexOf("=") + 1);
                    break;
                }
            }
            bufferedReader2.close();
            inputStream.close();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return str2;
    }

    /**
     * Files are removed before their directory, since File.delete does not remove a directory that
     * still has entries. A plain file path is left alone.
     */
    public static void deleteDirectory(String filePath) {
        File deletedFile = new File(filePath);
        if (deletedFile.exists() && deletedFile.isDirectory() && deletedFile.listFiles() != null && deletedFile.listFiles().length != 0) {
            File[] subFileArray = deletedFile.listFiles();
            for (File subFile : subFileArray) {
                if (subFile.isFile()) {
                    subFile.delete();
                } else if (subFile.isDirectory()) {
                    deleteDirectory(subFile.getPath());
                }
            }
            deletedFile.delete();
        }
    }

    // Unpacks the bundled archive to the given volume, else to the first volume that accepts it
    private static int chooseVolume(Context context, String externalVolume) {
        // On success the given volume becomes the root.
        if (copyAndUnzipAsset(context, AppConfig.buddyZipPath, externalVolume, AppConfig.buddyZipName) < 0) {
            String[] strArr = mountedVolumes;
            int i = 0;
            int i2;
            // The fallback tries every slot of mountedVolumes, the given volume included, and the
            // first success becomes the root.
            for (i2 = 0; i2 < strArr.length; i2++) {
                if (copyAndUnzipAsset(context, AppConfig.buddyZipPath, strArr[i2], AppConfig.buddyZipName) > 0) {
                    AppConfig.autodiagBackupDir = strArr[i2];
                    break;
                }
            }
            // No volume accepted the archive, so each candidate is logged and -1 is returned.
            if (i2 == strArr.length) {
                while (i < strArr.length) {
                    LogCollector.saveFalseLogFile("newThreadCopyFilesFassets error:" + strArr[i]);
                    i++;
                }
                return -1;
            }
        } else {
            AppConfig.autodiagBackupDir = externalVolume;
        }
        return 1;
    }

    /**
     * Only regular files are deleted; directories and missing paths are ignored.
     */
    public static void deleteFile(String str) {
        File file = new File(str);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Lists one level deep: file names directly under str, and "dir/name" for entries inside each
     * subdirectory. Deeper levels are not walked. Returns null when str cannot be listed.
     */
    public static ArrayList<String> listFilePaths(String str) {
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        File[] listFiles = new File(str).listFiles();
        if (listFiles == null) {
            return null;
        }
        for (int i = 0; i < listFiles.length; i++) {
            File file = listFiles[i];
            if (file.isDirectory()) {
                File[] listFiles2 = file.listFiles();
                if (listFiles2 != null) {
                    for (int i2 = 0; i2 < listFiles2.length; i2++) {
                        arrayList2.add(listFiles2[i2].getPath());
                        arrayList.add(file.getName() + "/" + listFiles2[i2].getName());
                    }
                }
            } else {
                arrayList2.add(file.getPath());
                arrayList.add(file.getName());
            }
        }
        return arrayList;
    }

    /**
     * Returns 1 for an existing file or directory, else 0.
     */
    public static int fileExists(String str) {
        if (new File(str).exists()) {
            return 1;
        }
        return 0;
    }
}
