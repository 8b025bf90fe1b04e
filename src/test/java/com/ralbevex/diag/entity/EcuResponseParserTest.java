/*
 * Checks EcuResponseParser and DbdDatUtil against a database built inside the test. entry and dbd
 * assemble a DBD file byte by byte. layVehicle writes that file with the native library into a
 * temporary version folder, loads the library and opens the database with action 26. Each test
 * then feeds hand-made response packets to a parse method and reads the texts it resolved, so all
 * tests share the one database opened through static state.
 */
package com.ralbevex.diag.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.activity.ActivityState;
import com.ralbevex.diag.cache.DbdDatUtil;
import com.ralbevex.diag.ndk.SearchIDJni;
import com.ralbevex.diag.util.NativeLibLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Texts come from a .dbd written here, read through the stand-in engine (target/native/libDIAG.so)
public class EcuResponseParserTest {

    /**
     * A class rule, so the folder lives across all tests and matches the once-per-class setup.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    // One entry "<table>_EN.DAT" with records {id, bytes}, identity table, no key
    private static byte[] entry(Object... records) {
        // Records alternate id and text, so n is half their count.
        int n = records.length / 2;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Big-endian by ByteBuffer default: a two-byte record count, then ten bytes per record
        // (int id, int offset, short length).
        ByteBuffer index = ByteBuffer.allocate(2 + 10 * n);
        index.putShort((short) n);
        // Offsets count from just after the record count: 10n index bytes, 256 table bytes and two
        // zero bytes, so with two records the first text starts at 278.
        int base = 10 * n + 258;
        for (int i = 0; i < n; i++) {
            // Each text is stored with a terminating zero that its length includes, so Hello gives
            // 6.
            byte[] text = ((String) records[2 * i + 1] + "\0").getBytes(StandardCharsets.US_ASCII);
            index.putInt((Integer) records[2 * i]).putInt(base + body.size()).putShort((short) text.length);
            body.write(text, 0, text.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(index.array(), 0, index.capacity());
        // The identity table maps every byte value to itself.
        for (int b = 0; b < 256; b++) out.write(b);
        out.write(0);
        out.write(0);
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    private static byte[] dbd(String[] names, byte[][] entries) {
        // Little-endian, unlike the entries; the 4096-byte buffer caps the size of the whole file.
        ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        b.put("DBD".getBytes(StandardCharsets.US_ASCII));
        // Byte 15 holds the table count, written absolutely so the position does not move.
        b.put(15, (byte) names.length);
        // Data follows a 32-byte header and 64 directory bytes per table, so with four tables it
        // starts at 288.
        int offset = 32 + 64 * names.length;
        for (int i = 0; i < names.length; i++) {
            b.position(32 + 64 * i);
            // Each directory slot holds a length-prefixed ASCII name, then at byte 56 of the slot
            // the data offset and size.
            b.put((byte) names[i].length()).put(names[i].getBytes(StandardCharsets.US_ASCII));
            b.position(32 + 64 * i + 56);
            b.putInt(offset).putInt(entries[i].length);
            b.position(offset);
            b.put(entries[i]);
            offset += entries[i].length;
        }
        // After the loop, offset is the end of the data; it is written as the total size at byte
        // 11, and the file is cut to that size.
        b.putInt(11, offset);
        byte[] file = new byte[offset];
        System.arraycopy(b.array(), 0, file, 0, offset);
        return file;
    }

    @BeforeClass
    public static void layVehicle() throws Exception {
        File work = tmp.newFolder("V1.00");
        Files.copy(new File("target/native/libDIAG.so").toPath(), new File(work, "libDIAG.so").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.write(new File(work, "T_EN.DBD").toPath(), dbd(
                new String[]{"TEXT_EN.DAT", "TCODE_EN.DAT", "TCODES_EN.DAT", "DSTREAM_EN.DAT"},
                new byte[][]{entry(7, "Hello", 8, "World"), entry(0x0300, "P0300\0Misfire"), entry(1, "Current"),
                        entry(0x0100, "RPM\0rpm")}));
        AppConfig.cpuAbiFamily = 1;
        AppConfig.appLibDir = tmp.getRoot() + "/lib/";
        AppConfig.autodiagCacheDir = tmp.getRoot() + "/cache/";
        // loadLibraries must report one library taken from the work folder.
        assertEquals(1, new NativeLibLoader().loadLibraries(AppConfig.autodiagCacheDir, work.getPath()));
        ActivityState.searchIdJni = new SearchIDJni();
        ActivityState.searchIdJni.setDiagWorkDir(work.getPath(), "v1.00");
        AppConfig.diagWorkDir = work.getPath() + "/";
        // This string stands in the result for any id missing from its table, as the unknown
        // trouble code and stream item show.
        AppConfig.noFindText = "no text";
        // action 26: open DBD
        EcuResponseParser.openDatabase("\0\0\1\32T_EN.DBD\0".getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void textsAreFoundByTableShortNameAndId() {
        assertEquals("T_EN.DBD", ActivityState.searchIdJni.dbdName);
        assertEquals(4, DbdDatUtil.currentDbd.entryCount);
        assertEquals("TCODES", DbdDatUtil.currentDbd.entries.get(2).shortName);
        // trim also strips the terminating zero, since that char is below space.
        assertEquals("World", new String(DbdDatUtil.getText(8, "TEXT"), StandardCharsets.US_ASCII).trim());
        // Table short names drop the _EN.DAT suffix, and the lookup ignores case.
        assertEquals("Current", new String(DbdDatUtil.getText(1, "tcodes"), StandardCharsets.US_ASCII).trim());
        // An id absent from its table yields null.
        assertNull(DbdDatUtil.getText(9, "TEXT"));
    }

    @Test
    public void troubleCodesTakeCodeAndTextFromTheTableAndStatusFromTcodes() {
        byte[] p = {0, 22, 1, 2, 0x00, 2, 0, 0, 0x03, 0x00, 0, 0, 0, 1, 0, 0, 0x12, 0x34, -1, -1, -1, -1};
        EntryList list = new EntryList();
        EcuResponseParser.parseTroubleCodes(p, list);
        DataRecord known = list.getEntries().get(0), unknown = list.getEntries().get(1);
        // Code and text come from TCODE id 0x0300, and the status Current comes from TCODES id 1.
        assertEquals("P0300 Misfire Current", known.getName() + " " + known.getUnit() + " " + known.getValue());
        // An id missing from TCODE shows its hex digits as name and the no-text string as unit,
        // with an empty status.
        assertEquals("1234 no text ", unknown.getName() + " " + unknown.getUnit() + " " + unknown.getValue());
    }

    @Test
    public void aStreamItemMissingFromTheTableLeavesTheNextUnitWithItsItem() {
        // item 99 is not in DSTREAM, item 0x100 is "RPM" in rpm
        byte[] p = {0, 26, 1, 9, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 99, '1', 0, 0, 0, 1, 0, '8', '0', '0', 0};
        ArrayList<String> titles = new ArrayList<String>(), values = new ArrayList<String>(), units = new ArrayList<String>();
        EcuResponseParser.parseDataStreamStrings(p, titles, values, units);
        // The missing item gets the no-text title and an empty unit, and RPM still pairs with rpm.
        assertEquals("[no text, RPM] [1, 800] [, rpm]", titles + " " + values + " " + units);
    }

    @Test
    public void messageBoxTakesItsTypeFromByte4AndNoButtonBoxIsType5() {
        ModelOption message = new ModelOption(), noButton = new ModelOption();
        EcuResponseParser.parseTextPairShort(new byte[]{0, 14, 1, 6, 3, 0, 0, 0, 0, 7, 0, 0, 0, 8}, message);
        EcuResponseParser.parseTextPair(new byte[]{0, 12, 1, 5, 0, 0, 0, 7, 0, 0, 0, 8}, noButton);
        assertEquals(3, message.getSize());
        // Ids 7 and 8 resolve through TEXT to Hello and World in both box kinds.
        assertEquals("World: Hello", message.getName() + ": " + message.getDescription());
        assertEquals(5, noButton.getSize());
        assertEquals("World: Hello", noButton.getName() + ": " + noButton.getDescription());
    }
}
