/*
 * Exercises LicenseDownloadThread on top of StandInTestBase, whose inherited app, folder and
 * server supply a context, a working folder and a server that records requests. Before each test a
 * user and a registration record are signed in and the thread is built for one vehicle. One test
 * checks a refused licence, the other the download report sent on run.
 */
package com.ralbevex.diag.vehicles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSONObject;
import com.prilelor.AppInitializer;
import com.prilelor.services.StandInTestBase;
import com.prilelor.services.registration.RegisterRecord;
import com.prilelor.services.user.User;
import com.ralbevex.config.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LicenseRequestTest extends StandInTestBase {

    private LicenseDownloadThread thread;

    @Before
    public void signedIn() {
        User user = new User();
        user.setId("7");
        user.setEmail("gil@mail.example");
        // The user and the registration record share one email, which the download report must
        // carry.
        AppInitializer.userService.updateUser(user);
        RegisterRecord record = new RegisterRecord();
        record.setSn("BD1234567890");
        record.setEmail("gil@mail.example");
        record.setUpdated("2024-01-01 00:00:00");
        AppInitializer.sessionManager.setUser(record);
        AppConfig.pidCurrentValue = "127.0.0.1";
        VehicleInfo vehicle = new VehicleInfo();
        vehicle.setMake("asia");
        vehicle.setLabel("honda");
        vehicle.setSerial("V10.00");
        vehicle.setRegion("HON01");
        // Built before each test from the vehicle above, under the inherited working folder.
        thread = new LicenseDownloadThread(app, folder + "/HONDA", null, vehicle, 0);
    }

    @Test
    public void refusedLicenceWritesNoLicenceFile() throws Exception {
        // The three files hold only their own names as content.
        for (String name : new String[]{"libDIAG.so", "cfg_hon01.ini", "HONDA_HON01.DBD"})
            Files.write(new File(folder, name).toPath(), name.getBytes());
        // The server refuses, and verifyLicense reports -1007.
        assertEquals(-1007, thread.verifyLicense(folder + "/", "asia", "honda", null, "HON01"));
        // After a refusal no licence file may be left behind.
        assertFalse(new File(folder, "licnese_HON01.dat").exists());
    }

    @Test
    public void downloadReportNamesSnAndAccount() {
        // Cancelled before run, the thread still sends the download report.
        thread.cancel();
        thread.run();
        // First recorded body posted to vehicle/getvehicledl.
        JSONObject body = server.received("vehicle/getvehicledl").get(0);
        assertEquals("BD1234567890", body.getString("terminalSn"));
        assertEquals("gil@mail.example", body.getString("userEmail"));
    }
}
