/*
 * Copies native diagnostic libraries into place and loads every matching .so file under a
 * directory with System.load. loadLibraries(libDir) copies libDCLAYER.so, libDPLAYER.so and
 * libSEARCHID.so from AppConfig.appLibDir into AppConfig.autodiagCacheDir, then scans libDir
 * recursively and loads each file it finds. The two-argument form first copies the library picked
 * by AppConfig.cpuAbiFamily into the module directory. collectSoFiles does the recursive scans for
 * both loading and copying, and copyFile does the byte copy, logging failures through
 * LogCollector.
 */
package com.ralbevex.diag.util;

import com.ralbevex.config.AppConfig;
import com.novacore.logcollector.LogCollector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * 动态库拷贝与加载
 */
public class NativeLibLoader {
    private String rootDir = "";
    private String dataDir = "";
    private String cacheDir = "";
    private String backupDir = "";

    /**
     * Scratch list shared by copyDiagLibs and copyLibsByIndex; each clears it before its scan.
     */
    private ArrayList<File> copiedFiles = new ArrayList<File>();
    /**
     * Holds the .so files found by the latest scan of libDir in loadLibraries.
     */
    private ArrayList<File> soFiles = new ArrayList<File>();

    public NativeLibLoader() {
    }

    // 先把诊断库拷贝到缓存目录，再加载libDir下的所有动态库
    public int loadLibraries(String libDir) {
        // A missing libDir returns -1 with nothing copied or loaded; every other path returns 1.
        if (new File(libDir).exists() == false) return -1;
        soFiles.clear();

        collectSoFiles(libDir, soFiles);
        copyDiagLibs(AppConfig.autodiagCacheDir, AppConfig.appLibDir);

        // Scanning again after the copy picks up any files the copy wrote under libDir before
        // loading.
        soFiles.clear();
        collectSoFiles(libDir, soFiles);

        for (int i = 0; i < soFiles.size(); i++) {
            // System.load needs an absolute path, so each file's own absolute path is used.
            // Load order follows listFiles order, which is unspecified.
            System.load(soFiles.get(i).getAbsolutePath());
        }
        return 1;
    }

    public int loadLibraries(String strModulePath, String diagVersion) {
        // strModulePath is the copy destination and diagVersion the source directory; the inner
        // load result is discarded.
        if (copyLibsByIndex(strModulePath, diagVersion) > 0) {
            loadLibraries(strModulePath);
            return 1;
        } else
            return -1;
    }

    /**
     * Appends to the caller's list without clearing it and recurses into subdirectories; a missing
     * directory prints a message, and an unlistable one is skipped. The name test is a substring
     * match, so both libfoo.so and libfoo.so.1 are added.
     */
    public void collectSoFiles(String path, ArrayList<File> listFiles) {
        File dir = new File(path);
        if (!dir.exists()) {
            System.out.println("查找目录文件夹不存在");
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {   // 判断是文件还是文件夹
                collectSoFiles(path + "/" + files[i].getName() + "/", listFiles);
            } else {
                String fileName = files[i].getName();
                // Matches "lib" and ".so" in the file name only, not in the directory part.
                if (fileName.contains("lib") && fileName.contains(".so")) // 判断文件类型
                    listFiles.add(files[i]);
            }
        }
    }

    /**
     * 扫描源目录sourceDir下的动态库，将其中的libDCLAYER.so、libDPLAYER.so、libSEARCHID.so拷贝到destDir下
     *
     * @param destDir   目标目录
     * @param sourceDir 源目录
     * @return 源目录不存在返回-1，否则返回1
     */
    public int copyDiagLibs(String destDir, String sourceDir) {
        // The destination is created before the source check, so it exists even when -1 is
        // returned.
        File destFile = new File(destDir);
        File sourceFile = new File(sourceDir);
        if (destFile.exists() == false)
            destFile.mkdirs();
        if (sourceFile.exists() == false)
            return -1;
        copiedFiles.clear();
        collectSoFiles(sourceDir, copiedFiles);

        for (int i = 0; i < copiedFiles.size(); i++) {
            String strCopiedFileName = copiedFiles.get(i).toString();
            String so_name = strCopiedFileName.substring(strCopiedFileName.lastIndexOf('/') + 1);
            // destDir is joined to the name with no separator, so it must end with '/': "/cache/"
            // gives "/cache/libDCLAYER.so". copyFile's result is ignored, so the method returns 1
            // even when a copy fails.
            if (so_name.equals("libDCLAYER.so"))
                copyFile(destDir + copiedFiles.get(i).getName(), copiedFiles.get(i).toString());
            else if (so_name.equals("libDPLAYER.so"))
                copyFile(destDir + copiedFiles.get(i).getName(), copiedFiles.get(i).toString());
            else if (so_name.equals("libSEARCHID.so"))
            {
                copyFile(destDir + copiedFiles.get(i).getName(), copiedFiles.get(i).toString());
            }
        }
        return 1;
    }

    public int copyLibsByIndex(String destDir, String sourceDir) {
        File destFile = new File(destDir);
        File sourceFile = new File(sourceDir);
        if (destFile.exists() == false)
            destFile.mkdirs();
        if (sourceFile.exists() == false)
            return -1;
        copiedFiles.clear();
        collectSoFiles(sourceDir, copiedFiles);
        for (int i = 0; i < copiedFiles.size(); i++) {
            String strCopiedFileName = copiedFiles.get(i).toString();
            String so_name = strCopiedFileName.substring(strCopiedFileName.lastIndexOf('/') + 1);

            // cpuAbiFamily 1, 2 or 3 selects diagLibName, diagLibName1 or diagLibName2. Any other
            // value copies nothing but still returns 1.
            if (AppConfig.cpuAbiFamily == 1) {//此处限定只拷贝对应的库
                if (so_name.equals(AppConfig.diagLibName))
                    copyFile(destDir + copiedFiles.get(i).getName(), copiedFiles.get(i).toString());
            } else if (AppConfig.cpuAbiFamily == 2) {
                if (so_name.equals(AppConfig.diagLibName1))

                    copyFile(destDir + copiedFiles.get(i).getName(), copiedFiles.get(i).toString());
            } else if (AppConfig.cpuAbiFamily == 3) {
                if (so_name.equals(AppConfig.diagLibName2))
                    copyFile(destDir + copiedFiles.get(i).getName(), copiedFiles.get(i).toString());
            }
        }
        return 1;
    }

    /**
     * Takes the destination first, then the source. Streams through a 1024-byte buffer until read
     * returns -1 and returns 1; any exception is logged with both paths and yields -1, leaving
     * whatever was already written at the destination.
     */
    public int copyFile(String fileDest, String fileRes)  // 拷贝源文件到目标路径下
    {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(fileRes);
            fos = new FileOutputStream(fileDest);

            int n = 0;
            byte[] buffer = new byte[1024];
            while ((n = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, n);
            }

            fis.close();
            fos.close();
        } catch (Exception e) {
            String erro_s = "CopySdcardFile error:" + fileDest + ";" + fileRes;
            LogCollector.saveFalseLogFile(erro_s);
            e.printStackTrace();
            return -1;
        } finally {
            // Closing again in finally releases the streams when the copy fails midway; close
            // errors are ignored.
            try { if (fis != null) fis.close(); } catch (Exception e) { }
            try { if (fos != null) fos.close(); } catch (Exception e) { }
        }
        return 1;
    }

}
