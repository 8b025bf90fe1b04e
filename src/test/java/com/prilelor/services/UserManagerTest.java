/*
 * Creates accounts on StandInServer with userService.register and logs in with login, which
 * returns a status code. A correct password gives 0, sets the current user and saves it in
 * userPrefs. A wrong password gives 3000 and leaves no user. SnManagerTest reuses register to
 * create its accounts.
 */
package com.prilelor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prilelor.AppInitializer;
import com.prilelor.api.callback.ResultCallback;
import com.prilelor.services.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest extends StandInTestBase {

    static void register(String email, String password) throws InterruptedException {
        User user = new User();
        user.setEmail(email);
        user.setPassword(password);
        user.setName("Tester");
        // register reports through a callback, so a latch waits up to 10 seconds. Only onSuccess
        // counts down, so a failed registration makes the assert fail after the timeout.
        final CountDownLatch done = new CountDownLatch(1);
        AppInitializer.userService.register(user, new ResultCallback<User>() {
            @Override
            public void onSuccess(User result) {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void loginStoresTheUser() throws Exception {
        register("ann@mail.example", "secret1");
        // The package, version, uuid and address arguments are fixed values.
        int code = AppInitializer.userService.login("ann@mail.example", "secret1", "com.jalbenor.buddy2", "1.0", "uuid", "127.0.0.1");
        assertEquals(0, code);
        assertEquals("ann@mail.example", AppInitializer.userService.getUser().getEmail());
        // The name was only sent at registration, so finding it in the saved user shows that login
        // stores the account's full data.
        assertEquals("Tester", AppInitializer.userPrefs.loadUser().getName());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        register("bob@mail.example", "secret2");
        int code = AppInitializer.userService.login("bob@mail.example", "wrong", "com.jalbenor.buddy2", "1.0", "uuid", "127.0.0.1");
        assertEquals(3000, code);
        assertNull(AppInitializer.userService.getUser());
    }
}
