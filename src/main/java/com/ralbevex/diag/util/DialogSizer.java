/*
 * Resizes the activity's own window relative to the display: 80% of the width on tall screens, 60%
 * when width is not smaller than height, and always 80% of the height.
 */
package com.ralbevex.diag.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class DialogSizer {

    public static void resizeDialog(Activity activity) {
        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        Window dialogWindow = activity.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // For example, a 1080×1920 display gives width 864, while 1920×1080 gives width 1152 and
        // height 864.
        lp.width = screenWidth < screenHeight ? (int) (screenWidth * 0.8) : (int) (screenWidth * 0.6);
        lp.height = (int) (screenHeight * 0.8);
        dialogWindow.setAttributes(lp);
    }
}
