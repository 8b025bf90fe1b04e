/*
 * Parses a DBD container's header through the native search library and returns decoded text from
 * the entries it lists. open fetches the header bytes, and parseHeader turns them into a DbdFile
 * holding one DbdEntry per record; both are cached in the static currentDbd and currentEntry.
 * getText needs a prior open: it picks the entry by short name, loads that entry's key table once,
 * asks the library where the text lies, reads those bytes from the DBD file and decodes them in
 * place. All state is static, so only one DBD and one entry are current at a time.
 */
package com.ralbevex.diag.cache;

import android.util.Log;

import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.activity.ActivityState;
import com.prilelor.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOError;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class DbdDatUtil {
    /**
     * Cache of the currently opened diagnostic component file (DBD)
     */
    public static DbdFile currentDbd = null;

    /**
     * Cache of the currently opened entry (DAT)
     */
    public static DbdEntry currentEntry = null;
    /**
     * Copied once when the class is initialised, so later changes to ActivityState.active do not
     * reach it.
     */
    private static boolean DEBUG = ActivityState.active;
    private static final String TAG = "DbdDatUtil";


    /**
     * Returns 1 both when dbd is already the open path, in which case nothing is reloaded, and
     * after a fresh open. Switching to another path clears the cached file and entry and closes
     * the old one in the native library before reopening, reusing the DbdFile object; a new
     * DbdFile is made only when none exists or its path is null.
     */
    public static int open(String dbd) {
        int ret;
        if (currentDbd != null && currentDbd.path != null) {
            if (currentDbd.getPath().equals(dbd)) {
                return 1;
            } else {
                currentDbd.reset();

                if (null != currentEntry) {
                    currentEntry.reset();
                }

                ActivityState.searchIdJni.dbdClose();
            }
        } else {
            /** 实例化一个DbdFile对象并且初始化 */
            currentDbd = new DbdFile();
            if (null != currentEntry) {
                currentEntry.reset();
            }
        }
        byte[] buf = ActivityState.searchIdJni.dbdOpenNew(dbd);
        ret = 1;
        // 文件头信息
        parseHeader(buf, currentDbd);

        // fullPath joins the work directory and dbd with no separator between them, and loadText
        // later reads the text bytes from this path.
        currentDbd.fullPath = AppConfig.diagWorkDir + dbd;
        currentDbd.path = dbd;

        return ret;
    }

    /**
     * @param buf
     * @param currentDbdFile
     *          文件头信息解析
     */
    private static void parseHeader(byte[] buf, DbdFile currentDbdFile) {
        // Header layout: a 3-byte signature at 0, a 4-byte little-endian file size at 11, a
        // one-byte entry count at 15 (so at most 255 entries), and entry records from 32.
        int cursor = 0;

        byte[] bSignature = new byte[3];
        for (int i = 0; i < bSignature.length; i++)
            bSignature[i] = buf[0 + i];
        currentDbdFile.signature = new String(bSignature);

        cursor = 11;
        // Little-endian: bytes 10 27 00 00 (hex) give 0x10 + 0x27 * 256 = 10000.
        currentDbdFile.fileSize = (buf[cursor] & 0xff) + (buf[cursor + 1] & 0xff) * 256 + (buf[cursor + 2] & 0xff) * 65536
                        + (buf[cursor + 3] & 0xff) * 16777216;

        cursor = 15;
        currentDbdFile.entryCount = buf[cursor] & 0xff;
        // 初始化数据集合
        currentDbdFile.entries = new ArrayList<DbdEntry>();

        // 接下来是数据项
        cursor = 32;
        // Each record takes 64 bytes: a length byte, a 55-byte name slot, then a 4-byte
        // little-endian offset and a 4-byte little-endian size. nameLength only decides how much
        // of the slot becomes the name; the jump past the slot is always 55.
        for (int i = 0; i < currentDbdFile.entryCount; i++) {
            DbdEntry entry = new DbdEntry();
            int nameLength = buf[cursor] & 0xff;
            entry.setNameLength(nameLength);
            ++cursor;

            byte[] bName = new byte[nameLength];
            for (int j = 0; j < bName.length; j++) {
                bName[j] = buf[cursor + j];
            }
            String name = new String(bName);
            entry.setName(name);
            // For .DAT names the short name drops everything from the last underscore, so
            // ABC_01.DAT becomes ABC; with an underscore at index 0, or with no .DAT extension,
            // the whole name is kept.
            if (isDatFile(name)) {
                if (name.lastIndexOf("_") > 0) {
                    name = name.substring(0, name.lastIndexOf("_"));
                }
            }
            entry.setShortName(name);

            cursor += 55;

            long offset = (buf[cursor] & 0xff) + (buf[cursor + 1] & 0xff) * 256 + (buf[cursor + 2] & 0xff) * 65536
                    + (buf[cursor + 3] & 0xff) * 16777216;
            entry.setOffset(offset);

            cursor += 4;

            long size = (buf[cursor] & 0xff) + (buf[cursor + 1] & 0xff) * 256 + (buf[cursor + 2] & 0xff) * 65536
                    + (buf[cursor + 3] & 0xff) * 16777216;
            entry.setSize(size);

            cursor += 4;

            // 添加到集合中
            currentDbdFile.entries.add(entry);

        }
    }

    /**
     * @param idText
     * @param idName
     * @return
     * 获取文件中的Text
     */
    public static byte[] getText(int idText, String idName) {
        byte[] result = null;

        if (null == currentDbd) {
            if (DEBUG) {
                Logger.log(TAG, "[getText]currentDbdFile==null");
            }
            return result;
        }

        if (0 == currentDbd.entryCount) {
            return result;
        }

        // 如果当前打开的数据项信息已经加载过，并且名称一致，不再次加载数据
        int index = 0;
        // When currentEntry has a nonzero size and the same short name (ignoring case), it is
        // reused. Otherwise the entries are searched in order and the first case-insensitive match
        // is taken. If nothing matches, index reaches entryCount and null is returned, with
        // currentEntry left unchanged.
        if ((null == currentEntry)
                || (0 == currentEntry.size)) {

            for (; index < currentDbd.entryCount; index++) {
                if (idName.toUpperCase().equals(currentDbd.entries.get(index).shortName.toUpperCase())) {
                    currentEntry = currentDbd.entries.get(index);
                    break;
                }
            }
            if (currentDbd.entryCount == index) {
                return result;
            }

        } else if (!idName.toUpperCase().equals(currentEntry.shortName.toUpperCase())) {
            // 如果当前entry的名字与需要查找的Name不一致，找出需要打开的文件
            for (; index < currentDbd.entryCount; index++) {
                if (idName.toUpperCase().equals(currentDbd.entries.get(index).shortName.toUpperCase())) {
                    currentEntry = currentDbd.entries.get(index);
                    break;
                }
            }
            if (currentDbd.entryCount == index) {
                return result;
            }
        }

        // 如果当前entry的keytable为空
        if (null == currentEntry.keyTable) {
            // 查询当前文件的keyTable
            byte[] bytes = ActivityState.searchIdJni.datOpenNew(currentEntry.name);
            // 填充KeyTable数据
            parseKeyTable(bytes, currentEntry);
        }

        // The key table is fetched and parsed only on an entry's first use and then kept until
        // reset. loadText returns null when the library has no text for idText or when the file
        // read fails.
        byte[] buf = loadText(currentDbd.fullPath, currentEntry, idText);

        result = buf;
        return result;
    }

    /**
     * Reads and decrypts the text with the given id from the entry's data
     *
     * @param path
     * @param entry
     * @param idText
     * @return
     */
    private static byte[] loadText(String path, DbdEntry entry, int idText) {
        byte[] result = null;

        File file = new File(path);

        // 搜索dat文件信息
        byte[] bytes = ActivityState.searchIdJni.getTextFromLibByID(idText, entry.getName());
        if (null == bytes) {
            return result;
        }

        // The library reply holds a 2-byte big-endian length, of which len minus 2 bytes are read,
        // then a 4-byte big-endian offset counted from two bytes past the entry's offset. Example:
        // 00 0A 00 00 01 00 gives len 8 and reads from entry offset + 2 + 256.
        int idx = 0;
        idx += 2;
        int len = (bytes[idx - 2] & 0xff) * 256 + (bytes[idx - 1] & 0xff);

        len -= 2;
        int nOffset = (int) (entry.getOffset() + 2);
        nOffset += (bytes[idx] & 0xff) * 16777216 + (bytes[idx + 1] & 0xff) * 65536 + (bytes[idx + 2] & 0xff) * 256 + (bytes[idx + 3] & 0xff);

        result = new byte[len];
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                fis.available();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Log.e("获取文件大小", "文件不存在!");
        }
        // readFileRange reports a read failure as IOError, which is turned into a null result
        // here. Decoding happens only after a successful read.
        try {
            readFileRange(path, result, nOffset, len);
        } catch (IOError e) {
            return null;
        }
        decrypt(entry, result, len);

        return result;
    }

    /**
     * With key bytes present, byte i is XORed with keyBytes[i % keyLength] and then replaced by
     * its keyTable entry; byte 4 with a 3-byte key uses keyBytes[1]. Without key bytes, only the
     * table lookup is applied. The & 0xFF turns sign-extended values into indexes from 0 to 255.
     */
    private static void decrypt(DbdEntry entry, byte[] buf, int length) {
        if ((null != entry.keyBytes)
                && (entry.keyLength > 0)) {
            for (int i = 0; i < length; i++) {
                int nChar = buf[i];
                int inChar = entry.keyBytes[i % entry.keyLength];
                nChar = nChar ^ inChar;
                buf[i] = entry.keyTable[nChar & 0xFF];
            }
        } else {
            for (int j = 0; j < length; j++) {
                buf[j] = entry.keyTable[buf[j] & 0xFF];
            }
        }
    }

    /**
     * Reads length bytes at position seek of the file into result
     *
     * @param fileName
     * @param result
     * @param seek
     * @param length
     */
    private static void readFileRange(String fileName, byte[] result,
                                                          int seek, int length) {
        File file = new File(fileName);
        RandomAccessFile raf = null;
        try {
            // Opens the file read-only, seeks to seek and reads up to length bytes into the start
            // of result. An IOException is rethrown as IOError, and the file is closed either way.
            raf = new RandomAccessFile(file, "r");
            raf.seek(seek);
            raf.read(result, 0, length);

        } catch (IOException e) {
            e.printStackTrace();
            throw new IOError(e);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Fills the entry's 256-byte key table, key length and key bytes
     *
     * @param buf
     * @param entry
     */
    private static void parseKeyTable(byte[] buf, DbdEntry entry) {
        // Layout: a 256-byte substitution table, then a 2-byte little-endian key length, then that
        // many key bytes. Bytes 10 00 after the table give 16 key bytes. A key length of 0 makes
        // decrypt use the table alone.
        entry.keyTable = new byte[256];

        int idx = 0;
        for (int i = 0; i < entry.keyTable.length; i++) {
            entry.keyTable[i] = buf[idx + i];
        }
        idx += entry.keyTable.length;
        entry.keyLength = (buf[idx] & 0xff) + (buf[idx + 1] & 0xff) * 256;
        idx += 2;
        entry.keyBytes = new byte[entry.keyLength];
        for (int i = 0; i < entry.keyBytes.length; i++) {
            entry.keyBytes[i] = buf[idx + i];
        }
    }

    /**
     * @param fileName
     * @return 判断文件扩展名是否为DAT
     */
    private static boolean isDatFile(String fileName) {
        int nIndex = fileName.lastIndexOf(".");
        if ((nIndex > 0) && (fileName.substring(nIndex + 1).toUpperCase().equals("DAT"))) {
            return true;
        }
        return false;
    }
}
