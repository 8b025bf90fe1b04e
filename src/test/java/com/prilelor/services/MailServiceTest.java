package com.prilelor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prilelor.AppInitializer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MailServiceTest extends StandInTestBase {
    private ClassLoader loader;
    private Class<?> greenMailClass;
    private Object greenMail;

    // GreenMail runs in a class loader of its own: javax.mail keeps one default session per loader,
    // and the app's mailer holds the one of this loader
    @Override
    protected int smtpPort() {
        try (ServerSocket s = new ServerSocket(0)) {
            List<URL> urls = new ArrayList<URL>();
            String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            for (String p : cp.split(File.pathSeparator)) urls.add(new File(p).toURI().toURL());
            loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
            Class<?> setup = loader.loadClass("com.icegreen.greenmail.util.ServerSetup");
            Class<?> config = loader.loadClass("com.icegreen.greenmail.configuration.GreenMailConfiguration");
            greenMailClass = loader.loadClass("com.icegreen.greenmail.util.GreenMail");
            greenMail = greenMailClass.getConstructor(setup)
                    .newInstance(setup.getConstructor(int.class, String.class, String.class).newInstance(s.getLocalPort(), "127.0.0.1", "smtp"));
            greenMailClass.getMethod("withConfiguration", config).invoke(greenMail,
                    config.getMethod("withDisabledAuthentication").invoke(config.getMethod("aConfig").invoke(null)));
            int port = s.getLocalPort();
            s.close();
            greenMailClass.getMethod("start").invoke(greenMail);
            return port;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void stopMail() throws Exception {
        greenMailClass.getMethod("stop").invoke(greenMail);
    }

    @Test
    public void mailArrives() throws Exception {
        AppInitializer.reportService.sendMail("Feedback", "The screen stays dark.", "feedback@mail.example");
        assertTrue((Boolean) greenMailClass.getMethod("waitForIncomingEmail", long.class, int.class).invoke(greenMail, 10000L, 1));
        Object mail = ((Object[]) greenMailClass.getMethod("getReceivedMessages").invoke(greenMail))[0];
        assertEquals("Feedback", mail.getClass().getMethod("getSubject").invoke(mail));
        Object body = loader.loadClass("com.icegreen.greenmail.util.GreenMailUtil")
                .getMethod("getBody", loader.loadClass("javax.mail.Part")).invoke(null, mail);
        assertTrue(((String) body).contains("The screen stays dark."));
    }
}
