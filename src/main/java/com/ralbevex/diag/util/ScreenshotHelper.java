/*
 * Renders the window's decor view into an ARGB_8888 bitmap of the same size and writes it to a PNG
 * file. takeScreenshot is an instance wrapper that discards the returned path.
 */
package com.ralbevex.diag.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralbevex.config.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves what the screen shows as a PNG under autodiagBackupDir + imagesDir, named by date and time.
 */
public class ScreenshotHelper {

    public void takeScreenshot(Activity activity) {
        capture(activity);
    }

    /**
     * Returns the saved file's path, or null when nothing could be saved.
     */
    public static String capture(Activity activity) {
        View view = activity.getWindow().getDecorView();
        // A view that has not been laid out has zero size, and createBitmap would throw on it, so
        // null is returned instead.
        if (view.getWidth() <= 0 || view.getHeight() <= 0)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        File dir = new File(AppConfig.autodiagBackupDir + AppConfig.imagesDir);
        // If the folder cannot be created, opening the stream fails and the catch returns null.
        dir.mkdirs();
        // The name includes milliseconds, so two captures within the same second get different
        // files.
        String name = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + ".png";
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The bitmap is recycled whether or not the write succeeded.
            bitmap.recycle();
        }
        return file.getPath();
    }
}
