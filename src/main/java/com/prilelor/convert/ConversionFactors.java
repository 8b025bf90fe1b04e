/*
 * Static metric-to-imperial converters, each one multiplication or formula on a double with no
 * input checks. Only toPsi and toInchesH2O round their result, to four decimals, half up.
 */
package com.prilelor.convert;

import java.math.BigDecimal;

public class ConversionFactors {

    public static double toMiles(double kilometers) {
        return kilometers * 0.6214;
    }

    public static double toInchesFromMm(double millimeters) {
        return millimeters * 0.0394;
    }

    public static double toInchesFromCm(double centimeters) {
        return centimeters * 0.3937;
    }

    public static double toPounds(double kilograms) {
        return kilograms * 2.2046;
    }

    public static double toOunces(double grams) {
        return grams * 0.0353;
    }

    public static double toFahrenheit(double celsius) {
        // The operands are doubles, so there is no integer division. For example, 100 becomes
        // 100*9/5+32 = 212.
        return celsius * 9 / 5 + 32;
    }

    public static double toPsi(double kpa) {
        // new BigDecimal(double) takes the product's exact binary value, and setScale then rounds
        // it, so 100 kPa gives 14.5. A NaN or infinite input throws NumberFormatException here.
        return new BigDecimal(kpa * 0.145).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static double toInchesH2O(double pa) {
        return new BigDecimal(pa / 249.082).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static double toLbfIn(double nm) {
        return nm * 8.8507;
    }

    public static double toHorsepower(double kw) {
        return kw * 1.341;
    }

    public static double toFlOz(double ml) {
        return ml * 0.0338;
    }

    public static double toUkGallons(double liters) {
        return liters * 0.22;
    }

    public static double toUsGallons(double liters) {
        return liters * 0.2642;
    }
}
