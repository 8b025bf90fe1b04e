package com.jalbenor.buddy2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import standin.vci.VciHost;

/**
 * The host's part for tests and the start command: the stand-in server (web API, object store,
 * public-IP look-up), GreenMail for SMTP, the app's settings pointing at them, and the stand-in VCI.
 */
public class Host {
    public static StandInServer server;
    public static File objects;
    private static Class<?> greenMailClass;
    private static Object greenMail;
    private static ClassLoader mailLoader;
    private static int smtpPort;

    /** Starts the stand-ins on loopback and writes the settings that point the app at them. */
    public static void start(Application app, Path root) throws Exception {
        objects = new File(System.getProperty("objects", "target/objects")).getAbsoluteFile();
        // the object store's own content (the app's remote configuration) unless the folder has some
        if (!objects.exists()) copyTree(new File("stubs/objects"), objects);
        server = new StandInServer(Integer.getInteger("port", 0), objects);
        String base = "http://127.0.0.1:" + server.getPort() + "/";
        int smtp = smtpPort();
        app.getSharedPreferences("JalbenorSettingsInfo", Context.MODE_PRIVATE).edit()
                .putString("ServerUrl", base + "webapi/")
                .putString("OssEndpoint", base)
                .putString("PublicIpUrl", base + "cityjson?ie=utf-8")
                .putString("NetDateUrl", base)
                .putString("SmtpHost", "127.0.0.1")
                .putString("SmtpPort", String.valueOf(smtp)).commit();
        System.out.println("== stand-in server " + base + " (objects in " + objects + "), SMTP 127.0.0.1:" + smtp
                + ", storage root " + root);
        mountStorage(app);
        // the storage card: 4 GB, half of it free
        org.robolectric.shadows.ShadowStatFs.registerStats(root.toFile(), 1 << 20, 1 << 19, 1 << 19);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        String vci = System.getProperty("vci");
        if (vci != null) {
            VciHost.pairClassic(vci);
            System.out.println("== stand-in VCI paired as " + vci);
        }
    }

    /** The device's primary storage volume, mounted at the external storage directory. */
    public static void mountStorage(Context context) {
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
                Environment.getExternalStorageDirectory(), "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).build());
    }

    /** Puts a Wi-Fi network in range of the host's scans. */
    public static void wifiInRange(Context context, String ssid) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = new ArrayList<>();
        if (wifi.getScanResults() != null) results.addAll(wifi.getScanResults());
        ScanResult network = new ScanResult();
        network.SSID = ssid;
        network.BSSID = "02:00:00:00:00:" + (10 + results.size());
        network.capabilities = "[WPA2-PSK-CCMP][ESS]";
        results.add(network);
        shadowOf(wifi).setScanResults(results);
    }

    /** Installs another app, with a launcher activity, in the host's package manager. */
    public static void install(Context context, String packageName, int versionCode) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        org.robolectric.shadows.ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /** Starts the activity that {@code from} started last, as the host would. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses the dialog's positive button and lets the main looper run what it posted. */
    public static void ok(android.app.AlertDialog dialog) {
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Worker threads post to the main looper: lets them run and idles it until done holds (10 s at most). */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void copyTree(File from, File to) throws java.io.IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) copyTree(f, new File(to, f.getName()));
        } else {
            java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void stop() throws Exception {
        if (server != null) server.stop();
        server = null;
    }

    /** The mails GreenMail received, as "subject: body", oldest first. */
    public static List<String> mails() throws Exception {
        List<String> out = new ArrayList<>();
        Class<?> util = mailLoader.loadClass("com.icegreen.greenmail.util.GreenMailUtil");
        for (Object m : (Object[]) greenMailClass.getMethod("getReceivedMessages").invoke(greenMail)) {
            out.add(m.getClass().getMethod("getSubject").invoke(m) + ": "
                    + util.getMethod("getBody", mailLoader.loadClass("javax.mail.Part")).invoke(null, m));
        }
        return out;
    }

    /**
     * The SMTP port of GreenMail, started once for all tests: the app's mailer keeps the first default
     * javax.mail session, with its host and port, for the life of the process. GreenMail runs in a class
     * loader of its own, so that it does not share that session.
     */
    public static synchronized int smtpPort() throws Exception {
        if (greenMail != null) return smtpPort;
        try (ServerSocket s = new ServerSocket(0)) {
            smtpPort = s.getLocalPort();
        }
        int port = smtpPort;
        List<URL> urls = new ArrayList<>();
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        for (String p : cp.split(File.pathSeparator)) urls.add(new File(p).toURI().toURL());
        mailLoader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        Class<?> setup = mailLoader.loadClass("com.icegreen.greenmail.util.ServerSetup");
        Class<?> config = mailLoader.loadClass("com.icegreen.greenmail.configuration.GreenMailConfiguration");
        greenMailClass = mailLoader.loadClass("com.icegreen.greenmail.util.GreenMail");
        greenMail = greenMailClass.getConstructor(setup)
                .newInstance(setup.getConstructor(int.class, String.class, String.class).newInstance(port, "127.0.0.1", "smtp"));
        greenMailClass.getMethod("withConfiguration", config).invoke(greenMail,
                config.getMethod("withDisabledAuthentication").invoke(config.getMethod("aConfig").invoke(null)));
        greenMailClass.getMethod("start").invoke(greenMail);
        return port;
    }
}
