/*
 * A single Robolectric test that drives the app as a scripted host. It prepares the storage root,
 * starts the Host services, launches the app's launcher activity and runs each non-empty line of
 * the steps file that does not start with #. The host keeps its own stack of Frames in place of
 * the system's task: follow launches what the activities start, retires the ones that finish,
 * passes results down and resumes the frame below. After the launch and after each step, show
 * prints the top screen and saves a numbered screenshot. An app exit, or an empty stack, ends the
 * run as ExitGuard.Exit; any other runtime exception ends it as a crash.
 */
package com.jalbenor.buddy2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: does the host's part and no more. It starts the stand-ins (web API,
 * object store, SMTP), points the app's settings at them, lays the storage root, pairs the stand-in
 * VCI, launches the manifest's launcher and plays the steps of a file (-Dsteps=FILE), printing the
 * screen and saving a screenshot under target/screens/ after each step.
 * Options: -Dsteps=FILE, -Dsdcard=DIR (default target/sdcard), -Dinput=DIR (copied into the root),
 * -Dvci=NAME (pairs the stand-in VCI), -Dport=N and -Dobjects=DIR (the stand-in server).
 * Steps, one a line: tap TEXT-OR-ID, item N [LIST-ID], type ID-OR-* TEXT (* the first field), back, button TEXT, wait MS,
 * open CLASS [KEY=VALUE...] (a screen by intent, with String extras),
 * sn JSON (this try's own SN record, put into the stand-in's SN store), wifi SSID (a network in
 * range), install PACKAGE VERSION-CODE (another app, in the host's package manager).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * One activity on the host's stack: its controller, the intent that started it, and the
     * request code, which is -1 when no result is owed.
     */
    static class Frame {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Intent intent;
        int requestCode;
    }

    /**
     * A step that could not find its target; play prints it and the run goes on.
     */
    static class StepError extends RuntimeException {
        StepError(String message) {
            super(message);
        }
    }

    /**
     * Bottom first; the last frame is the screen on top.
     */
    private final List<Frame> stack = new ArrayList<>();
    private Application app;
    /**
     * Number of the next screenshot, giving 00.png, 01.png and so on.
     */
    private int shot;
    /**
     * Toast count at the last show, so that only a toast shown since then is printed.
     */
    private int toasts;
    /**
     * The SSID printed last. It starts as UNKNOWN_SSID, so nothing is printed until the connected
     * SSID differs from it.
     */
    private String wifi = android.net.wifi.WifiManager.UNKNOWN_SSID;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The storage root defaults to target/sdcard. It becomes the external storage directory
        // before Host.start, which mounts that directory and gives it its size.
        Path root = Paths.get(System.getProperty("sdcard", "target/sdcard")).toAbsolutePath();
        Files.createDirectories(root);
        ShadowEnvironment.setExternalStorageDirectory(root);
        // Input files are copied in before the app starts, so the app sees them at launch.
        if (System.getProperty("input") != null) Host.copyTree(new File(System.getProperty("input")), root.toFile());
        Host.start(app, root);
        // The guard is installed only after Host.start and removed in the finally block, so a
        // System.exit from the app surfaces here as ExitGuard.Exit.
        ExitGuard.install();
        try {
            // Request code -1: the launcher owes no result to anything below it.
            launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
            show("start");
            String steps = System.getProperty("steps");
            if (steps != null) {
                for (String line : Files.readAllLines(Paths.get(steps))) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    play(line);
                    show(line);
                }
            }
        } catch (ExitGuard.Exit e) {
            // The exit status and the first app frame of the throw show where the app quit.
            System.out.println("== the app exited (System.exit(" + e.status + ")) in " + appFrame(e));
        } catch (RuntimeException e) {
            System.out.println("== the app crashed: " + e);
            e.printStackTrace(System.out);
        } finally {
            // Printed on every ending, a crash included, before the guard is removed and the
            // server stopped.
            System.out.println("== mails received: " + Host.mails());
            ExitGuard.remove();
            Host.stop();
        }
    }

    private static String appFrame(Throwable e) {
        for (StackTraceElement f : e.getStackTrace()) {
            // The ExitGuard frame is skipped because its class lies inside the matched packages
            // and would otherwise be reported as the place of the exit.
            if (f.getClassName().matches("com\\.(ralbevex|jalbenor|prilelor|torvirel)\\..*")
                    && !f.getClassName().equals(ExitGuard.class.getName())) return f.toString();
        }
        return "the host (no activity left)";
    }

    private void play(String line) throws Exception {
        // Splits into at most three words: the command, the first argument, and the rest left
        // unsplit. arg is everything after the command, so "button Sign in" gives arg "Sign in",
        // and "type * a b" gives id "*" and text "a b".
        String[] w = line.split("\\s+", 3);
        String arg = w.length > 1 ? line.substring(w[0].length()).trim() : "";
        try {
            switch (w[0]) {
                case "tap": tap(arg); break;
                // A malformed number throws NumberFormatException, which is not a StepError; it
                // ends the run through the RuntimeException branch in run.
                case "item": item(Integer.parseInt(w[1]), w.length > 2 ? w[2] : null); break;
                case "type": type(w[1], w.length > 2 ? w[2] : ""); break;
                case "back": back(); break;
                case "button": button(arg); break;
                // The wait, sn, wifi and install steps return without the 300 ms settle below. The
                // other steps, unknown ones included, settle after running.
                case "wait": settle(Long.parseLong(arg)); return;
                case "sn": Host.server.putSn(com.alibaba.fastjson.JSON.parseObject(arg)); return;
                case "open": open(arg.split("\\s+")); break;
                case "wifi": Host.wifiInRange(app, arg); return;
                case "install": Host.install(app, w[1], Integer.parseInt(w[2])); return;
                default: System.out.println("?? unknown step: " + line);
            }
        } catch (StepError e) {
            System.out.println("!! step failed: " + line + ": " + e.getMessage());
        }
        // Also reached after a StepError, so the app's posted work still runs.
        settle(300);
    }

    // ---- steps

    private View root() {
        // Steps target the top screen's dialog when one shows, and otherwise the top activity.
        Dialog d = dialog();
        if (d != null) return d.getWindow().getDecorView();
        return top().activity.getWindow().getDecorView();
    }

    private void tap(String what) {
        View v = find(root(), what);
        if (v == null) throw new StepError("no view '" + what + "'");
        // Walks from the found view up through its parents. A row inside an AdapterView becomes an
        // item click at its position; otherwise the first clickable view on the way gets the
        // click, so tapping a label inside a button presses the button.
        for (View c = v; c != null; ) {
            ViewParent p = c.getParent();
            if (p instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p;
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                return;
            }
            if (c.isClickable() || c.hasOnClickListeners()) {
                c.performClick();
                return;
            }
            c = p instanceof View ? (View) p : null;
        }
        // No clickable ancestor was found, so the found view itself is clicked.
        v.performClick();
    }

    private void item(int n, String id) {
        View in = id == null ? root() : find(root(), id);
        // With a list id the search starts at that view. Either way, the first visible AdapterView
        // found depth-first is the one used.
        AdapterView<?> list = in == null ? null : first(in, AdapterView.class);
        if (list == null) throw new StepError("no list");
        // n is an adapter position, but only laid-out rows are children: with first visible
        // position 3, item 5 is child 2.
        View child = list.getChildAt(n - list.getFirstVisiblePosition());
        list.performItemClick(child, n, list.getItemIdAtPosition(n));
    }

    /** Opens a screen by intent, as a run does for the ones nothing in the app starts. */
    private void open(String[] w) {
        // Extras come as KEY=VALUE words split at the first "=", so a value may itself contain
        // "="; every extra is a String.
        Intent intent = new Intent().setClassName(app, w[0]);
        for (int i = 1; i < w.length; i++) {
            String[] kv = w[i].split("=", 2);
            intent.putExtra(kv[0], kv[1]);
        }
        // Request code -1, as for the launcher: the frame below gets no result when this screen
        // finishes.
        launch(intent, -1);
    }

    private void type(String id, String text) {
        // "*" takes the first visible EditText. Any other id is looked up like a tap target and
        // has to turn out to be a TextView.
        View v = id.equals("*") ? first(root(), android.widget.EditText.class) : find(root(), id);
        if (!(v instanceof TextView)) throw new StepError("no field '" + id + "'");
        ((TextView) v).setText(text);
    }

    private void back() {
        Dialog d = dialog();
        // A full press, a down event then an up event, sent to the dialog when one shows.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (d != null) d.dispatchKeyEvent(key);
            else top().activity.dispatchKeyEvent(key);
        }
    }

    private void button(String text) {
        Dialog d = dialog();
        if (d instanceof AlertDialog) {
            // Only visible buttons are considered, checked in the order positive, negative,
            // neutral, and matched by label ignoring case.
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button b = ((AlertDialog) d).getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE && text.equalsIgnoreCase(b.getText().toString())) {
                    b.performClick();
                    return;
                }
            }
        }
        // No dialog button matched, so the label is tapped like any view; this also covers buttons
        // on the screen itself.
        tap(text);
    }

    // ---- the host: activities, looper, screen

    private void launch(Intent intent, int requestCode) {
        ComponentName cn = intent.getComponent();
        // An implicit intent is resolved through the package manager. One that resolves to
        // nothing, or to another package, is printed and not followed.
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri == null || !ri.activityInfo.packageName.equals(app.getPackageName())) {
                System.out.println("== the app fired " + intent + " (handled by the system, not followed)");
                return;
            }
            cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        if (!cn.getPackageName().equals(app.getPackageName())) {
            System.out.println("== the app opened " + cn.getPackageName() + " (another app, not followed)");
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
            Frame f = new Frame();
            f.intent = intent;
            f.requestCode = requestCode;
            f.controller = Robolectric.buildActivity(cls, intent);
            // The frame joins the stack before setup, so if setup throws, the frame stays there
            // with a null activity, which follow skips.
            stack.add(f);
            f.controller.setup();
            f.activity = f.controller.get();
        } catch (ClassNotFoundException e) {
            System.out.println("== no activity " + cn.getClassName());
        }
    }

    private Frame top() {
        return stack.get(stack.size() - 1);
    }

    private void settle(long ms) throws InterruptedException {
        // Runs at least one round. Each round advances the main looper's clock by 20 ms and sleeps
        // 20 ms of real time, so delayed messages fire about when they would on a device and
        // worker threads get time to post; settle(300) makes about 15 rounds.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); // the app's clock keeps pace
            follow();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // A last idle runs whatever is due now, then follow acts on anything that started or
        // finished.
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    private void follow() {
        // Repeats until a pass changes nothing, since launching or finishing one screen can start
        // or finish another.
        for (boolean more = true; more; ) {
            more = false;
            for (Frame f : new ArrayList<>(stack)) {
                // Takes what each frame's activity started, with its request code; a frame with no
                // activity is skipped.
                ShadowActivity.IntentForResult next = f.activity == null ? null
                        : shadowOf(f.activity).getNextStartedActivityForResult();
                if (next != null) {
                    launch(next.intent, next.requestCode);
                    more = true;
                }
            }
            // In a pass that launched something, i starts at -1 and the finishing scan is skipped,
            // so new screens are set up before any finished one is retired.
            for (int i = more ? -1 : stack.size() - 1; i >= 0; i--) {
                Frame f = stack.get(i);
                if (f.activity != null && f.activity.isFinishing()) {
                    stack.remove(i);
                    int code = shadowOf(f.activity).getResultCode();
                    Intent data = shadowOf(f.activity).getResultIntent();
                    try {
                        f.controller.pause().stop().destroy();
                    } catch (RuntimeException ignored) {
                        // an activity finished before it resumed
                    }
                    // A result goes to the frame just below, and only when this screen was started
                    // for a result.
                    if (f.requestCode >= 0 && i > 0) {
                        shadowOf(stack.get(i - 1).activity).receiveResult(f.intent, code, data);
                    }
                    // i == size means the removed frame was the top one, so the frame below
                    // becomes visible and is restarted and resumed.
                    if (i > 0 && i == stack.size()) stack.get(i - 1).controller.restart().resume();
                    more = true;
                }
            }
            // No screen is left, which is treated as the app exiting with status 0.
            if (stack.isEmpty()) throw new ExitGuard.Exit(0);
        }
    }

    private Dialog dialog() {
        // Checks newest first. The latest shown dialog that still shows and belongs to the top
        // activity, or to no activity at all, is the one steps address.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.content.Context c = ((android.content.ContextWrapper) shown.get(i).getContext()).getBaseContext(); // only the top screen's dialogs show
            if (shown.get(i).isShowing() && !(c instanceof Activity && c != top().activity)) return shown.get(i);
        }
        return null;
    }

    private void show(String step) throws Exception {
        Frame f = top();
        System.out.println("== step: " + step);
        System.out.println("   screen: " + f.activity.getClass().getName());
        List<String> texts = new ArrayList<>();
        texts(f.activity.getWindow().getDecorView(), texts);
        System.out.println("   texts: " + texts);
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && ShadowToast.shownToastCount() != toasts) System.out.println("   toast: " + toast);
        toasts = ShadowToast.shownToastCount();
        // A change of the connected SSID, such as HostWifi sets on a join, is printed once.
        String ssid = ((android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
        if (!ssid.equals(wifi)) System.out.println("   wifi: joined " + ssid);
        wifi = ssid;
        Dialog d = dialog();
        if (d != null) {
            List<String> dt = new ArrayList<>();
            texts(d.getWindow().getDecorView(), dt);
            System.out.println("   dialog: " + dt);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        View v = f.activity.getWindow().getDecorView();
        // At least 1x1, since a screen not yet laid out has zero size and a bitmap cannot be
        // empty.
        int w = Math.max(v.getWidth(), 1), h = Math.max(v.getHeight(), 1);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        v.draw(c);
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            // The dialog is drawn centred over a half-transparent black layer. With a 480 px
            // screen and a 400 px dialog, it starts 40 px from the left; a dialog larger than the
            // screen starts at 0.
            c.drawColor(0x80000000);
            c.save();
            c.translate(Math.max(0, (w - dv.getWidth()) / 2f), Math.max(0, (h - dv.getHeight()) / 2f));
            dv.draw(c);
            c.restore();
        }
        File out = new File(dir, String.format("%02d.png", shot++));
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("   screenshot: " + out.getPath());
    }

    // ---- view helpers

    private View find(View v, String what) {
        // The id name is checked before visibility, so a hidden view can be found by its id. Text
        // only matches on visible views, and the children of hidden groups are not searched.
        if (v.getId() != View.NO_ID) {
            try {
                if (what.equals(v.getResources().getResourceEntryName(v.getId()))) return v;
            } catch (RuntimeException ignored) {
                // an id without a name
            }
        }
        if (v.getVisibility() != View.VISIBLE) return null;
        // Text matches ignore case and surrounding spaces. The search is depth-first and returns
        // the first match in child order.
        if (v instanceof TextView && what.equalsIgnoreCase(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = find(g.getChildAt(i), what);
                if (r != null) return r;
            }
        }
        return null;
    }

    private <T> T first(View v, Class<T> type) {
        // Unlike find, the children of a hidden group are still searched; only the match itself
        // has to be visible.
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T r = first(g.getChildAt(i), type);
                if (r != null) return r;
            }
        }
        return null;
    }

    private void texts(View v, List<String> out) {
        // A hidden view hides its whole subtree. Texts are trimmed, empty ones are dropped, and
        // the rest are kept in depth-first order.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (!t.isEmpty()) out.add(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }
}
