/*
 * Checks two file clean-ups of VehicleSoftwareScanner on temporary vehicle folders. One removes
 * older version folders of a brand, and the other removes files of a version folder that do not
 * match the given languages. Both tests point AppConfig.autodiagBackupDir at the temporary root
 * first.
 */
package com.ralbevex.diag.vehicles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ralbevex.config.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

/** Version folders are ordered by (major - 10) * 100 + minor, not by their names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VersionOrderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void deletingOldVersionsKeepsTheNumericallyNewestFolder() throws Exception {
        AppConfig.autodiagBackupDir = tmp.getRoot().getPath();
        File brand = tmp.newFolder("vehicles", "AUDI");
        // By the class formula V11.30 is 130, V12.9 is 209 and V12.10 is 210, while name order
        // would put V12.9 above V12.10.
        for (String v : new String[] {"V11.30", "V12.9", "V12.10"}) {
            File dir = new File(brand, v);
            dir.mkdirs();
            // An ini file inside makes the folder count as a version.
            new File(dir, "EN.ini").createNewFile();
        }
        new File(brand, "V13.00").mkdirs(); // empty folders are not versions

        int result = new VehicleSoftwareScanner().removeOldVersionDirs(RuntimeEnvironment.getApplication(), brand.getPath());

        // The call must report 1, with the older folders V11.30 and V12.9 gone.
        assertEquals(1, result);
        String[] left = brand.list();
        Arrays.sort(left);
        // V13.00 stays because an empty folder is left alone, and V12.10 is the newest real
        // version.
        assertArrayEquals(new String[] {"V12.10", "V13.00"}, left);
    }

    @Test
    public void cleanUpKeepsTheSelectedLanguageFileNamedByTheLanguage() throws Exception {
        AppConfig.autodiagBackupDir = tmp.getRoot().getPath();
        File version = tmp.newFolder("vehicles", "AUDI", "V12.10");
        for (String name : new String[] {"EN.ini", "X_EN.dbd", "X_DE.ini"})
            new File(version, name).createNewFile();

        // Runs on the brand folder above the version, with EN and DE passed as they stand.
        new VehicleSoftwareScanner().cleanUnmatchedFiles(version.getParent(), "EN", "DE");

        String[] left = version.list();
        Arrays.sort(left);
        // Only X_DE.ini goes, and EN.ini, named by the language alone, is kept.
        assertArrayEquals(new String[] {"EN.ini", "X_EN.dbd"}, left);
    }
}
