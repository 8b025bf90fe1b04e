/*
 * Drives sessionManager.checkStatus through the states the server can report, with accounts
 * created through UserManagerTest.register. With no SN record the status is 0, for a user the
 * server does not know it is 1101, and with the server stopped it is 8002. Once an SN record is
 * put on the server the status is 1 and the record is stored locally. That stored record, turned
 * into a RegisterRecord and set as the session user, then drives storageService's region and model
 * checks.
 */
package com.prilelor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.prilelor.AppInitializer;
import com.prilelor.services.registration.RegisterRecord;
import com.prilelor.services.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnManagerTest extends StandInTestBase {

    /**
     * Registers and logs in. login must return 0 so that checkStatus has a signed-in user to
     * check.
     */
    private void signIn(String email) throws Exception {
        UserManagerTest.register(email, "pw");
        assertEquals(0, AppInitializer.userService.login(email, "pw", "com.jalbenor.buddy2", "1.0", "uuid", "127.0.0.1"));
    }

    @Test
    public void noSnRecordLeadsToProductRegistration() throws Exception {
        signIn("carl@mail.example");
        assertEquals(0, AppInitializer.sessionManager.checkStatus());
    }

    @Test
    public void unknownAccountIsRefused() {
        // This user is only set locally through updateUser and is never registered, so the server
        // has no such account.
        User user = new User();
        user.setId("7");
        user.setEmail("nobody@mail.example");
        user.setPassword("x");
        AppInitializer.userService.updateUser(user);
        assertEquals(1101, AppInitializer.sessionManager.checkStatus());
    }

    @Test
    public void lostConnection() throws Exception {
        signIn("dora@mail.example");
        // The server is stopped inside the test, and stopServer in the base stops it again after
        // the test.
        server.stop();
        assertEquals(8002, AppInitializer.sessionManager.checkStatus());
    }

    @Test
    public void masksOfTheStoredSnRecord() throws Exception {
        signIn("eve@mail.example");
        JSONObject sn = new JSONObject();
        sn.put("productid", "410101");
        sn.put("sn", "BD1234567890");
        sn.put("dealercode", "D1");
        sn.put("email", "eve@mail.example");
        sn.put("registerdate", "2024-01-01");
        sn.put("duedate", "2099-01-01");
        // Each mask string holds one flag character per position. Of these masks, only diagasia
        // and diagspec contain a 1.
        sn.put("diagasia", "00001000000000000000000");
        sn.put("diageuro", "000000000000000000000000000000000");
        sn.put("diagamer", "00000000000000000");
        sn.put("diagchina", "00000000000000000000000000000000000000000000000000000000000000000");
        sn.put("diagspec", "000000010000000");
        sn.put("diaglang", "EN");
        sn.put("updated", "2024-01-01 00:00:00");
        server.putSn(sn);

        // After checkStatus returns 1, the record can be read from dataProvider by its serial.
        assertEquals(1, AppInitializer.sessionManager.checkStatus());
        JSONObject stored = AppInitializer.dataProvider.getRecord("BD1234567890");
        AppInitializer.sessionManager.setUser(new RegisterRecord().fromJson(stored));

        // Expected results of the masks: asia is enabled and america is not, honda and the special
        // sas are authorized, and kia is not.
        assertTrue(AppInitializer.storageService.isRegionEnabled("asia"));
        assertFalse(AppInitializer.storageService.isRegionEnabled("america"));
        assertTrue(AppInitializer.storageService.isModelAuthorized("asia", "honda"));
        assertFalse(AppInitializer.storageService.isModelAuthorized("asia", "kia"));
        assertTrue(AppInitializer.storageService.isModelAuthorized("special", "sas"));
    }
}
