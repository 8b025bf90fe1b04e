/*
 * Applies one of five font sizes from AppConfig to a TextView, each in the unit
 * AppConfig.textSizeUnit. The level numbers do not follow size order: level 1 uses the medium
 * size, level 2 the default, level 3 small, level 4 large and level 5 extra large. Every method
 * returns 0.
 */
package com.ralbevex.util;

import android.widget.TextView;

import com.ralbevex.config.AppConfig;

public class TextSizeSetter {
    public static int setSizeLevel1(TextView v) {
        v.setTextSize(AppConfig.textSizeUnit, AppConfig.fontSizeMedium);
        return 0;
    }

    public static int setSizeLevel2(TextView v) {
        v.setTextSize(AppConfig.textSizeUnit, AppConfig.defaultFontSize);
        return 0;
    }

    public static int setSizeLevel3(TextView v) {
        v.setTextSize(AppConfig.textSizeUnit, AppConfig.fontSizeSmall);
        return 0;
    }

    public static int setSizeLevel4(TextView v) {
        v.setTextSize(AppConfig.textSizeUnit, AppConfig.fontSizeLarge);
        return 0;
    }

    public static int setSizeLevel5(TextView v) {
        v.setTextSize(AppConfig.textSizeUnit, AppConfig.fontSizeXLarge);
        return 0;
    }
}
