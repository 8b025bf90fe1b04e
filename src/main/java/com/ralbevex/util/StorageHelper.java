/*
 * Picks a storage volume for the app's data and keeps files there in step with bundled assets.
 * selectStorageVolume lists volumes through StorageManager reflection, records the mounted ones in
 * the static mountedVolumes, and stores the chosen root in AppConfig.autodiagBackupDir.
 * chooseVolume unpacks the bundled archive onto a volume through copyAndUnzipAsset. updateBinaries
 * builds its paths from AppConfig.autodiagBackupDir, so that value must be set first; it compares
 * the installed version.ini with the asset copy through readAssetVersion and readAssetBuildDate,
 * and copies again with copyAssetsRecursive when needed. The other methods are file helpers: free
 * space, recursive delete, a one-level listing and existence checks.
 */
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

public class StorageHelper {
    /**
     * The array is sized to all volume paths, but only mounted volumes are stored, packed from
     * index 0 upward.
     */
    private static String[] mountedVolumes;

    /**
     * Returns 1 when a volume is already set or one already holds AppConfig.vehiclesDir, 0 after
     * unpacking the bundled archive to a chosen volume, and -1 when volumes cannot be listed, none
     * is mounted, or unpacking fails.
     */
    public static int selectStorageVolume(Activity activity) {
        // Once AppConfig.autodiagBackupDir is set, the scan and the unpacking are skipped.
        if (AppConfig.autodiagBackupDir != null) {
            return 1;
        }
        StorageManager storageManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        String[] volumePaths = null;
        try {
            Class<?>[] clsArr = new Class[0];
            Object[] objArr = new Object[0];
            // getVolumePaths is called by reflection; any reflective failure leaves volumePaths
            // null, and the method then returns -1.
            volumePaths = (String[]) storageManager.getClass().getMethod("getVolumePaths", clsArr).invoke(storageManager, objArr);
            mountedVolumes = new String[volumePaths.length];
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e2) {
            e2.printStackTrace();
        } catch (InvocationTargetException e3) {
            e3.printStackTrace();
        } catch (NoSuchMethodException e4) {
            e4.printStackTrace();
        }
        if (volumePaths == null) {
            return -1;
        }
        int mountCount = 0;
        for (int i = 0; i < volumePaths.length; i++) {
            String state;
            Log.i("iii", volumePaths[i]);
            try {
                // A volume whose state cannot be read gets null and is skipped like an unmounted
                // one.
                state = (String) storageManager.getClass().getMethod("getVolumeState", String.class).invoke(storageManager, volumePaths[i]);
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
            if ("mounted".equals(state)) {
                String vehiclesPath = volumePaths[i] + AppConfig.vehiclesDir;
                int nextCount = mountCount + 1;
                mountedVolumes[mountCount] = volumePaths[i];
                // A mounted volume that already holds the vehicles directory wins at once, with
                // nothing unpacked.
                if (new File(vehiclesPath).exists()) {
                    AppConfig.autodiagBackupDir = volumePaths[i];
                    return 1;
                }
                mountCount = nextCount;
            }
        }
        int result = -1;
        if (mountCount > 0) {
            // Prefer the first external volume, else fall back to the last mounted one
            int volumeIndex = 0;
            while (volumeIndex < mountCount) {
                // The match is a case-insensitive substring test, so any path containing "ex" in
                // any case counts as external.
                if (mountedVolumes[volumeIndex].toUpperCase().contains("EX")) {
                    if (chooseVolume(activity, mountedVolumes[volumeIndex]) < 0) {
                        return -1;
                    }
                    break;
                }
                volumeIndex++;
            }
            // volumeIndex equal to mountCount means no path matched, so the last mounted volume is
            // used.
            if (volumeIndex == mountCount && chooseVolume(activity, mountedVolumes[mountCount - 1]) < 0) {
                return -1;
            }
            // 0 means the archive was unpacked, not found already in place.
            result = 0;
        }
        return result;
    }

    /**
     * Copies the bundled binaries when the installed version.ini is missing or has size 0. It also
     * copies when the bundled version is newer, or equal with a different build date. Returns 0
     * only when the installed version.ini can't be read, has no SWVersion or is not shaped "Vxx.",
     * otherwise 1.
     */
    public static int updateBinaries(Context context) {
        // The installed copy lives under autodiagBackupDir plus downloadBinDir; the bundled copy
        // lives in the downloadDir asset folder.
        String binDir = AppConfig.autodiagBackupDir + AppConfig.downloadBinDir;
        String assetDir = AppConfig.downloadDir;
        String versionIniPath = binDir + "version.ini";
        File file = new File(versionIniPath);
        if (!file.exists() || FileUtil.getSize(versionIniPath, 1) == 0.0d) {
            copyAssetsRecursive(context, AppConfig.downloadDir, binDir);
            return 1;
        }
        IniConfig iniConfig = null;
        try {
            iniConfig = new IniConfig(versionIniPath);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("checkAndCopyDownloadBinFassets", "error : ", e);
            return 0;
        }
        // SWVersion has the form "Vxx.yy", read as xxyy; a file without it has no valid version
        String swVersion = iniConfig.getValue("Version", "SWVersion");
        if (swVersion == null) {
            return 0;
        }
        byte[] bytes = swVersion.getBytes();
        // 86 and 46 are the character codes of 'V' and '.', so bytes 0 and 3 must hold those
        // characters.
        if ((bytes[0] & 0xff) != 86 || (bytes[3] & 0xff) != 46) {
            return 0;
        }
        // Each digit is its character code minus 48, the code of '0'. For example, "V12.34" gives
        // ((1 * 10 + 2) * 100) + (3 * 10) + 4 = 1234.
        int installedVersion = (((((bytes[1] & 0xff) - 48) * 10) + ((bytes[2] & 0xff) - 48)) * 100) + (((bytes[4] & 0xff) - 48) * 10) + ((bytes[5] & 0xff) - 48);
        int bundledVersion = readAssetVersion(context, assetDir + "/version.ini");
        // With 1234 installed, a bundled 1233 returns 1 without copying, while a bundled 1235
        // skips this block and reaches the copy.
        if (bundledVersion <= installedVersion) {
            if (bundledVersion != installedVersion) {
                return 1;
            }
            // Spaces are removed from both dates first, so dates that differ only in spacing count
            // as equal.
            if (iniConfig.getValue("Version", "BuildDate").replace(" ", "").equals(readAssetBuildDate(context, assetDir + "/version.ini").replace(" ", ""))) {
                return 1;
            }
        }
        copyAssetsRecursive(context, AppConfig.downloadDir, binDir);
        return 1;
    }

    /**
     * Finds the first line containing SWVersion, then parses the text after its first '=' with the
     * same Vxx.yy rule as updateBinaries. A value of the wrong shape gives 0, which updateBinaries
     * treats as no newer than any installed version.
     */
    public static int readAssetVersion(Context context, String assetPath) {
        String versionText = null;
        BufferedReader reader = null;
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(assetPath);
            reader = new BufferedReader(new InputStreamReader(inputStream));
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            while (true) {
                String readLine = reader.readLine();
                if (readLine == null) {
                    break;
                } else if (readLine.contains("SWVersion")) {
                    // The value must start right after '=' to pass the 'V' check at byte 0.
                    versionText = readLine.substring(readLine.indexOf("=") + 1);
                    break;
                }
            }
            reader.close();
            inputStream.close();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        byte[] bytes = versionText.getBytes();
        if ((bytes[0] & 0xff) != 86 || (bytes[3] & 0xff) != 46) {
            return 0;
        }
        return (((((bytes[1] & 0xff) - 48) * 10) + ((bytes[2] & 0xff) - 48)) * 100) + (((bytes[4] & 0xff) - 48) * 10) + ((bytes[5] & 0xff) - 48);
    }

    /**
     * Copies an asset to volume/zipName, unzips it into volume plus jalbenorRootDir, then deletes
     * the copied archive. Returns 1 on success or -1 after logging an IOException.
     */
    public static int copyAndUnzipAsset(Context context, String assetName, String volume, String zipName) {
        String zipPath = volume + "/" + zipName;
        try {
            InputStream in = context.getAssets().open(assetName);
            FileOutputStream fileOutputStream = new FileOutputStream(new File(zipPath));
            // Copies in 1 KB chunks; each write uses count, so a short final read writes only the
            // bytes actually read.
            byte[] buffer = new byte[1024];
            while (true) {
                int count = in.read(buffer);
                if (count == -1) {
                    fileOutputStream.flush();
                    in.close();
                    fileOutputStream.close();
                    File file = new File(zipPath);
                    // The unzip runs only after both streams are flushed and closed, so the
                    // archive on disk is complete.
                    FileUnzipper.unzip(file, volume + AppConfig.jalbenorRootDir);
                    file.delete();
                    return 1;
                }
                fileOutputStream.write(buffer, 0, count);
            }
        } catch (IOException e) {
            LogCollector.saveFalseLogFile("copyFileFromAssetsAndUpzip error:" + e);
            e.printStackTrace();
            return -1;
        }
    }

    public static long getFreeSpaceMb(String path) {
        StatFs statFs = new StatFs(path);
        // Both values are widened to long before multiplying, so large volumes do not overflow
        // int. For example, 4096-byte blocks with 1000 available give 4096000 / 1048576, which
        // truncates to 3 MB.
        return (((long) statFs.getBlockSize()) * ((long) statFs.getAvailableBlocks())) / 1024 / 1024;
    }

    /**
     * An asset path with an empty listing is treated as a file and copied. Otherwise a directory
     * is made and each child is copied in turn. Child destinations are built by plain
     * concatenation, so destPath needs a trailing separator; each child's path gets one too, which
     * File drops for a file. Exceptions are swallowed, which can leave a partial copy.
     */
    public static void copyAssetsRecursive(Context context, String assetPath, String destPath) {
        try {
            String[] assets = context.getAssets().list(assetPath);
            if (assets.length <= 0) {
                InputStream in = context.getAssets().open(assetPath);
                FileOutputStream fileOutputStream = new FileOutputStream(new File(destPath));
                byte[] buffer = new byte[1024];
                while (true) {
                    int count = in.read(buffer);
                    if (count == -1) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, count);
                }
                fileOutputStream.flush();
                in.close();
                fileOutputStream.close();
                return;
            }
            new File(destPath).mkdirs();
            for (String str : assets) {
                copyAssetsRecursive(context, assetPath + "/" + str, destPath + str + "/");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the raw text after '=' on the first line containing BuildDate, or null if no such
     * line exists; updateBinaries strips its spaces before comparing.
     */
    public static String readAssetBuildDate(Context context, String assetPath) {
        BufferedReader reader = null;
        String buildDate = null;
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(assetPath);
            reader = new BufferedReader(new InputStreamReader(inputStream));
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            while (true) {
                String readLine = reader.readLine();
                if (readLine == null) {
                    break;
                } else if (readLine.contains("BuildDate")) {
                    buildDate = readLine.substring(readLine.indexOf("=") + 1);
                    break;
                }
            }
            reader.close();
            inputStream.close();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return buildDate;
    }

    /**
     * Children are deleted depth-first before the directory itself, since File.delete fails on a
     * non-empty directory. A missing path or a plain file is left alone, and failed deletes are
     * ignored.
     */
    public static void deleteDirectory(String filePath) {
        File deletedFile = new File(filePath);
        if (deletedFile.exists() && deletedFile.isDirectory() && deletedFile.listFiles() != null) {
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
        // On success the given volume becomes AppConfig.autodiagBackupDir. On failure each entry
        // of mountedVolumes is tried in order, including the one that just failed, and the first
        // to accept the archive becomes the directory.
        if (copyAndUnzipAsset(context, AppConfig.buddyZipPath, externalVolume, AppConfig.buddyZipName) < 0) {
            int logIndex = 0;
            int volumeIndex;
            for (volumeIndex = 0; volumeIndex < mountedVolumes.length; volumeIndex++) {
                if (copyAndUnzipAsset(context, AppConfig.buddyZipPath, mountedVolumes[volumeIndex], AppConfig.buddyZipName) > 0) {
                    AppConfig.autodiagBackupDir = mountedVolumes[volumeIndex];
                    break;
                }
            }
            // Reaching the array length means no volume accepted the archive; every volume is
            // logged before -1 is returned.
            if (volumeIndex == mountedVolumes.length) {
                while (logIndex < mountedVolumes.length) {
                    LogCollector.saveFalseLogFile("newThreadCopyFilesFassets error:" + mountedVolumes[logIndex]);
                    logIndex++;
                }
                return -1;
            }
        } else {
            AppConfig.autodiagBackupDir = externalVolume;
        }
        return 1;
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        // A missing path or a directory is left untouched.
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Lists one level deep: file names directly under dirPath, and "dir/name" for entries inside
     * each subdirectory. Deeper levels are not walked. Returns null when dirPath cannot be listed.
     */
    public static ArrayList<String> listFilePaths(String dirPath) {
        ArrayList names = new ArrayList();
        File[] listFiles = new File(dirPath).listFiles();
        if (listFiles == null) {
            return null;
        }
        for (int i = 0; i < listFiles.length; i++) {
            File file = listFiles[i];
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                // A subdirectory that cannot be listed adds nothing to the result.
                if (children != null) {
                    for (int j = 0; j < children.length; j++) {
                        names.add(file.getName() + "/" + children[j].getName());
                    }
                }
            } else {
                names.add(file.getName());
            }
        }
        return names;
    }

    /**
     * Returns 1 or 0 rather than a boolean; a directory counts as existing.
     */
    public static int fileExists(String path) {
        if (new File(path).exists()) {
            return 1;
        }
        return 0;
    }
}
