/*
 * Gives each service test a new temporary folder and a StandInServer started on port 0. It writes
 * the server's URL and the SMTP host and port into the app's settings, then starts the app
 * services, which read those settings. Subclasses use server, folder and app, and can override
 * smtpPort. The server is stopped after every test.
 */
package com.prilelor.services;

import android.app.Application;
import android.content.Context;

import com.prilelor.AppInitializer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

/**
 * Starts the stand-in server, points the app's settings at it and starts the services as the app does.
 */
public abstract class StandInTestBase {
    protected StandInServer server;
    protected File folder;
    protected Application app;

    @Before
    public void startServices() throws Exception {
        folder = Files.createTempDirectory("standin").toFile();
        server = new StandInServer(0, folder);
        app = RuntimeEnvironment.getApplication();
        // commit writes at once, so the settings are in place before initApp reads them.
        app.getSharedPreferences("JalbenorSettingsInfo", Context.MODE_PRIVATE).edit()
                .putString("ServerUrl", "http://127.0.0.1:" + server.getPort() + "/webapi/")
                .putString("SmtpHost", "127.0.0.1").putString("SmtpPort", String.valueOf(smtpPort())).commit();
        // Resetting the flag makes initApp run again in every test, so each test picks up its own
        // server port.
        AppInitializer.initialized = false;
        AppInitializer.initApp(app, "buddy2", "key", "V1.0");
        // Clears any user left from an earlier test in the same process.
        AppInitializer.sessionManager.clearUser();
        AppInitializer.userService.logout();
    }

    /**
     * Default SMTP port. MailServiceTest overrides it with Host's port.
     */
    protected int smtpPort() {
        return 25;
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
