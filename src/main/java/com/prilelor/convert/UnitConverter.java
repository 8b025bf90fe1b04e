/*
 * Turns a metric amount given as text plus a unit name into an imperial amount. Each method holds
 * one switch, and each case picks a ConversionFactors call, a target unit label and a code from 1
 * to 18. convert and convertUs look the conversion up by unit name and return a ConversionResult.
 * formatByCode and formatUsByCode take the code instead and return only the value string. The UK
 * and US variants differ only for codes 16 and 17, litres and litres per hour. No state is kept
 * between calls, because every method builds a fresh result object.
 */
package com.prilelor.convert;

public class UnitConverter {

    // Converts a metric value to imperial units (litres to UK gallons); code 0 means the unit is not supported.
    public static ConversionResult convert(String value,String unit){

        // The code starts at 0, so a unit that matches no case comes back with code 0 and with
        // value and unit null. In that case the value is never parsed, so a non-numeric value with
        // an unknown unit does not throw.
        ConversionResult cr = new ConversionResult();
        cr.setCode(0);
        // Keys are matched after lowercasing and removing ASCII spaces only. For example, "Km / H"
        // becomes "km/h", but tabs or other whitespace stay and miss every case. A null unit
        // throws NullPointerException here.
        String newUnit = unit.toLowerCase().replace(" ","");
        switch (newUnit){
            case "km":
                // Parsing happens only inside the matched case. A non-numeric value throws
                // NumberFormatException and no result is returned. A null value throws
                // NullPointerException. Leading and trailing whitespace in the value is accepted.
                double km = Double.parseDouble(value);
                cr.setUnit("mile");
                cr.setValue(String.valueOf(ConversionFactors.toMiles(km)));
                cr.setCode(1);
                break;
            // A per-hour rate scales by the same factor as the distance, so toMiles is reused and
            // only the label changes.
            case "km/h":
                double km_h = Double.parseDouble(value);
                cr.setUnit("mph");
                cr.setValue(String.valueOf(ConversionFactors.toMiles(km_h)));
                cr.setCode(2);
                break;
            case "mm":
                double mm = Double.parseDouble(value);
                cr.setUnit("inch");
                cr.setValue(String.valueOf(ConversionFactors.toInchesFromMm(mm)));
                cr.setCode(3);
                break;
            case "cm":
                double cm = Double.parseDouble(value);
                cr.setUnit("inch");
                cr.setValue(String.valueOf(ConversionFactors.toInchesFromCm(cm)));
                cr.setCode(4);
                break;
            // Mass rates reuse toPounds, as "kg" does below, so 10 kg/h and 10 kg give the same
            // number with different labels.
            case "kg/h":
                double kg_h = Double.parseDouble(value);
                cr.setUnit("lb/h");
                cr.setValue(String.valueOf(ConversionFactors.toPounds(kg_h)));
                cr.setCode(5);
                break;

            case "kg":
                double kg = Double.parseDouble(value);
                cr.setUnit("lb");
                cr.setValue(String.valueOf(ConversionFactors.toPounds(kg)));
                cr.setCode(6);
                break;

            // Grams convert by multiplying by 0.0353, so "500" gives about 17.65 oz.
            case "g":
                double g = Double.parseDouble(value);
                cr.setUnit("oz");
                cr.setValue(String.valueOf(ConversionFactors.toOunces(g)));
                cr.setCode(7);
                break;
            case "g/s":
                double g_s = Double.parseDouble(value);
                cr.setUnit("oz/s");
                cr.setValue(String.valueOf(ConversionFactors.toOunces(g_s)));
                cr.setCode(8);
                break;
            case "\u2103":
                double temp = Double.parseDouble(value);
                cr.setUnit("\u00b0F");
                cr.setValue(String.valueOf(ConversionFactors.toFahrenheit(temp)));
                cr.setCode(9);
                break;
            case "degreec":
                double temp1 = Double.parseDouble(value);
                cr.setUnit("\u00b0F");
                cr.setValue(String.valueOf(ConversionFactors.toFahrenheit(temp1)));
                cr.setCode(10);
                break;
            case "degc":
                double temp2 = Double.parseDouble(value);
                cr.setUnit("\u00b0F");
                cr.setValue(String.valueOf(ConversionFactors.toFahrenheit(temp2)));
                cr.setCode(11);
                break;
            // Pressure is the one group that rounds. toPsi cuts the result to four decimals, so
            // "100" yields "14.5" rather than a long binary tail. A value of "NaN" or "Infinity"
            // parses, then throws in toPsi.
            case "kpa":
                double kpa = Double.parseDouble(value);
                cr.setUnit("psi");
                cr.setValue(String.valueOf(ConversionFactors.toPsi(kpa)));
                cr.setCode(12);
                break;
            case "nm":
                double nm = Double.parseDouble(value);
                cr.setUnit("lbf\u00b7in");
                cr.setValue(String.valueOf(ConversionFactors.toLbfIn(nm)));
                cr.setCode(13);
                break;
            case "kw":
                double kw = Double.parseDouble(value);
                cr.setUnit("hp");
                cr.setValue(String.valueOf(ConversionFactors.toHorsepower(kw)));
                cr.setCode(14);
                break;
            case "ml":
                double ml = Double.parseDouble(value);
                cr.setUnit("Fl.Oz");
                cr.setValue(String.valueOf(ConversionFactors.toFlOz(ml)));
                cr.setCode(15);
                break;
            // "L" lowercases to "l" and lands here. With this method, litres always go to UK
            // gallons, so "10" gives about 2.2 UKgal.
            case "l":
                double l = Double.parseDouble(value);
                cr.setUnit("UKgal");
                cr.setValue(String.valueOf(ConversionFactors.toUkGallons(l)));
                cr.setCode(16);
                break;
            case "l/h":
                double l_h = Double.parseDouble(value);
                cr.setUnit("UKgal/h");
                cr.setValue(String.valueOf(ConversionFactors.toUkGallons(l_h)));
                cr.setCode(17);
                break;
            // Pascals are divided by 249.082 instead of multiplied and then rounded to four
            // decimals. For example, "249.082" gives "1.0".
            case "pa":
                double pa = Double.parseDouble(value);
                cr.setUnit("inH2O");
                cr.setValue(String.valueOf(ConversionFactors.toInchesH2O(pa)));
                cr.setCode(18);
                break;
        }
        // The result is returned even when no case matched. Callers must check getCode() for 0
        // before relying on value or unit, which are then null.
        return cr;
    }

    // Converts a value using a code previously returned by convert; unknown codes give null.
    public static String formatByCode(String value,int code){
        // No code is preset. A code outside 1 to 18, including 0 from an unsupported unit, leaves
        // value null, and the value string is not parsed.
        ConversionResult cr = new ConversionResult();
        // Case numbers mirror the codes convert assigns, so each case repeats the matching
        // unit-name case there. A changed factor or label must be changed in all four switches, or
        // results by name and by code will disagree.
        switch (code){
            case 1:
                // As in convert, a non-numeric value throws NumberFormatException only once a case
                // has matched.
                double km = Double.parseDouble(value);
                cr.setUnit("mile");
                cr.setValue(String.valueOf(ConversionFactors.toMiles(km)));
                cr.setCode(1);
                break;
            case 2:
                double km_h = Double.parseDouble(value);
                cr.setUnit("mph");
                cr.setValue(String.valueOf(ConversionFactors.toMiles(km_h)));
                cr.setCode(2);
                break;
            case 3:
                double mm = Double.parseDouble(value);
                cr.setUnit("inch");
                cr.setValue(String.valueOf(ConversionFactors.toInchesFromMm(mm)));
                cr.setCode(3);
                break;
            case 4:
                double cm = Double.parseDouble(value);
                cr.setUnit("inch");
                cr.setValue(String.valueOf(ConversionFactors.toInchesFromCm(cm)));
                cr.setCode(4);
                break;
            case 5:
                double kg_h = Double.parseDouble(value);
                cr.setUnit("lb/h");
                cr.setValue(String.valueOf(ConversionFactors.toPounds(kg_h)));
                cr.setCode(5);
                break;

            case 6:
                double kg = Double.parseDouble(value);
                cr.setUnit("lb");
                cr.setValue(String.valueOf(ConversionFactors.toPounds(kg)));
                cr.setCode(6);
                break;

            case 7:
                double g = Double.parseDouble(value);
                cr.setUnit("oz");
                cr.setValue(String.valueOf(ConversionFactors.toOunces(g)));
                cr.setCode(7);
                break;
            case 8:
                double g_s = Double.parseDouble(value);
                cr.setUnit("oz/s");
                cr.setValue(String.valueOf(ConversionFactors.toOunces(g_s)));
                cr.setCode(8);
                break;
            // Codes 9, 10 and 11 all apply the same Celsius formula. The code only recorded which
            // spelling convert saw.
            case 9:
                double temp = Double.parseDouble(value);
                cr.setUnit("\u00b0F");
                cr.setValue(String.valueOf(ConversionFactors.toFahrenheit(temp)));
                cr.setCode(9);
                break;
            case 10:
                double temp1 = Double.parseDouble(value);
                cr.setUnit("\u00b0F");
                cr.setValue(String.valueOf(ConversionFactors.toFahrenheit(temp1)));
                cr.setCode(10);
                break;
            case 11:
                double temp2 = Double.parseDouble(value);
                cr.setUnit("\u00b0F");
                cr.setValue(String.valueOf(ConversionFactors.toFahrenheit(temp2)));
                cr.setCode(11);
                break;
            // Code 12 shares toPsi's four-decimal rounding, so a value first converted by name and
            // later by code gives the same string.
            case 12:
                double kpa = Double.parseDouble(value);
                cr.setUnit("psi");
                cr.setValue(String.valueOf(ConversionFactors.toPsi(kpa)));
                cr.setCode(12);
                break;
            case 13:
                double nm = Double.parseDouble(value);
                cr.setUnit("lbf\u00b7in");
                cr.setValue(String.valueOf(ConversionFactors.toLbfIn(nm)));
                cr.setCode(13);
                break;
            case 14:
                double kw = Double.parseDouble(value);
                cr.setUnit("hp");
                cr.setValue(String.valueOf(ConversionFactors.toHorsepower(kw)));
                cr.setCode(14);
                break;
            case 15:
                double ml = Double.parseDouble(value);
                cr.setUnit("Fl.Oz");
                cr.setValue(String.valueOf(ConversionFactors.toFlOz(ml)));
                cr.setCode(15);
                break;
            // Codes do not record the gallon system, so code 16 always means UK gallons here, even
            // if it came from convertUs. Pair this method with convert.
            case 16:
                double l = Double.parseDouble(value);
                cr.setUnit("UKgal");
                cr.setValue(String.valueOf(ConversionFactors.toUkGallons(l)));
                cr.setCode(16);
                break;
            case 17:
                double l_h = Double.parseDouble(value);
                cr.setUnit("UKgal/h");
                cr.setValue(String.valueOf(ConversionFactors.toUkGallons(l_h)));
                cr.setCode(17);
                break;
            case 18:
                double pa = Double.parseDouble(value);
                cr.setUnit("inH2O");
                cr.setValue(String.valueOf(ConversionFactors.toInchesH2O(pa)));
                cr.setCode(18);
                break;
        }
        // The unit label and code set on cr are not returned. Only the value string leaves the
        // method, and it is null when no case matched.
        return cr.getValue();

    }

    // Same as convert, but litres are converted to US gallons.
    public static ConversionResult convertUs(String value,String unit){

        // Same default code 0 and same key normalization as convert, so both methods assign
        // identical codes for every unit.
        ConversionResult cr = new ConversionResult();
        cr.setCode(0);
        String newUnit = unit.toLowerCase().replace(" ","");
        switch (newUnit){
            case "km":
                double km = Double.parseDouble(value);
                cr.setUnit("mile");
                cr.setValue(String.valueOf(ConversionFactors.toMiles(km)));
                cr.setCode(1);
                break;
            case "km/h":
                double km_h = Double.parseDouble(value);
                cr.setUnit("mph");
                cr.setValue(String.valueOf(ConversionFactors.toMiles(km_h)));
                cr.setCode(2);
                break;
            case "mm":
                double mm = Double.parseDouble(value);
                cr.setUnit("inch");
                cr.setValue(String.valueOf(ConversionFactors.toInchesFromMm(mm)));
                cr.setCode(3);
                break;
            case "cm":
                double cm = Double.parseDouble(value);
                cr.setUnit("inch");
                cr.setValue(String.valueOf(ConversionFactors.toInchesFromCm(cm)));
                cr.setCode(4);
                break;
            case "kg/h":
                double kg_h = Double.parseDouble(value);
                cr.setUnit("lb/h");
                cr.setValue(String.valueOf(ConversionFactors.toPounds(kg_h)));
                cr.setCode(5);
                break;

            case "kg":
                double kg = Double.parseDouble(value);
                cr.setUnit("lb");
                cr.setValue(String.valueOf(ConversionFactors.toPounds(kg)));
                cr.setCode(6);
                break;

            case "g":
                double g = Double.parseDouble(value);
                cr.setUnit("oz");
                cr.setValue(String.valueOf(ConversionFactors.toOunces(g)));
                cr.setCode(7);
                break;
            case "g/s":
                double g_s = Double.parseDouble(value);
                cr.setUnit("oz/s");
                cr.setValue(String.valueOf(ConversionFactors.toOunces(g_s)));
                cr.setCode(8);
                break;
            case "\u2103":
                double temp = Double.parseDouble(value);
                cr.setUnit("\u00b0F");
                cr.setValue(String.valueOf(ConversionFactors.toFahrenheit(temp)));
                cr.setCode(9);
                break;
            case "degreec":
                double temp1 = Double.parseDouble(value);
                cr.setUnit("\u00b0F");
                cr.setValue(String.valueOf(ConversionFactors.toFahrenheit(temp1)));
                cr.setCode(10);
                break;
            case "degc":
                double temp2 = Double.parseDouble(value);
                cr.setUnit("\u00b0F");
                cr.setValue(String.valueOf(ConversionFactors.toFahrenheit(temp2)));
                cr.setCode(11);
                break;
            case "kpa":
                double kpa = Double.parseDouble(value);
                cr.setUnit("psi");
                cr.setValue(String.valueOf(ConversionFactors.toPsi(kpa)));
                cr.setCode(12);
                break;
            case "nm":
                double nm = Double.parseDouble(value);
                cr.setUnit("lbf\u00b7in");
                cr.setValue(String.valueOf(ConversionFactors.toLbfIn(nm)));
                cr.setCode(13);
                break;
            case "kw":
                double kw = Double.parseDouble(value);
                cr.setUnit("hp");
                cr.setValue(String.valueOf(ConversionFactors.toHorsepower(kw)));
                cr.setCode(14);
                break;
            case "ml":
                double ml = Double.parseDouble(value);
                cr.setUnit("Fl.Oz");
                cr.setValue(String.valueOf(ConversionFactors.toFlOz(ml)));
                cr.setCode(15);
                break;
            // Litres use the US factor 0.2642 instead of 0.22. For example, "10" gives about 2.642
            // USgal, where convert gives about 2.2 UKgal under the same code 16.
            case "l":
                double l = Double.parseDouble(value);
                cr.setUnit("USgal");
                cr.setValue(String.valueOf(ConversionFactors.toUsGallons(l)));
                cr.setCode(16);
                break;
            // Code 17 is also shared with convert, but here the rate is in US gallons per hour.
            case "l/h":
                double l_h = Double.parseDouble(value);
                cr.setUnit("USgal/h");
                cr.setValue(String.valueOf(ConversionFactors.toUsGallons(l_h)));
                cr.setCode(17);
                break;
            case "pa":
                double pa = Double.parseDouble(value);
                cr.setUnit("inH2O");
                cr.setValue(String.valueOf(ConversionFactors.toInchesH2O(pa)));
                cr.setCode(18);
                break;
        }
        // As with convert, code 0 marks an unsupported unit, and value and unit are then null.
        return cr;
    }

    // Same as formatByCode, but litres are converted to US gallons.
    public static String formatUsByCode(String value,int code){
        // Mirrors formatByCode case by case, except that codes 16 and 17 use US gallons.
        ConversionResult cr = new ConversionResult();
        switch (code){
            case 1:
                double km = Double.parseDouble(value);
                cr.setUnit("mile");
                cr.setValue(String.valueOf(ConversionFactors.toMiles(km)));
                cr.setCode(1);
                break;
            case 2:
                double km_h = Double.parseDouble(value);
                cr.setUnit("mph");
                cr.setValue(String.valueOf(ConversionFactors.toMiles(km_h)));
                cr.setCode(2);
                break;
            case 3:
                double mm = Double.parseDouble(value);
                cr.setUnit("inch");
                cr.setValue(String.valueOf(ConversionFactors.toInchesFromMm(mm)));
                cr.setCode(3);
                break;
            case 4:
                double cm = Double.parseDouble(value);
                cr.setUnit("inch");
                cr.setValue(String.valueOf(ConversionFactors.toInchesFromCm(cm)));
                cr.setCode(4);
                break;
            case 5:
                double kg_h = Double.parseDouble(value);
                cr.setUnit("lb/h");
                cr.setValue(String.valueOf(ConversionFactors.toPounds(kg_h)));
                cr.setCode(5);
                break;

            case 6:
                double kg = Double.parseDouble(value);
                cr.setUnit("lb");
                cr.setValue(String.valueOf(ConversionFactors.toPounds(kg)));
                cr.setCode(6);
                break;

            case 7:
                double g = Double.parseDouble(value);
                cr.setUnit("oz");
                cr.setValue(String.valueOf(ConversionFactors.toOunces(g)));
                cr.setCode(7);
                break;
            case 8:
                double g_s = Double.parseDouble(value);
                cr.setUnit("oz/s");
                cr.setValue(String.valueOf(ConversionFactors.toOunces(g_s)));
                cr.setCode(8);
                break;
            case 9:
                double temp = Double.parseDouble(value);
                cr.setUnit("\u00b0F");
                cr.setValue(String.valueOf(ConversionFactors.toFahrenheit(temp)));
                cr.setCode(9);
                break;
            case 10:
                double temp1 = Double.parseDouble(value);
                cr.setUnit("\u00b0F");
                cr.setValue(String.valueOf(ConversionFactors.toFahrenheit(temp1)));
                cr.setCode(10);
                break;
            case 11:
                double temp2 = Double.parseDouble(value);
                cr.setUnit("\u00b0F");
                cr.setValue(String.valueOf(ConversionFactors.toFahrenheit(temp2)));
                cr.setCode(11);
                break;
            case 12:
                double kpa = Double.parseDouble(value);
                cr.setUnit("psi");
                cr.setValue(String.valueOf(ConversionFactors.toPsi(kpa)));
                cr.setCode(12);
                break;
            case 13:
                double nm = Double.parseDouble(value);
                cr.setUnit("lbf\u00b7in");
                cr.setValue(String.valueOf(ConversionFactors.toLbfIn(nm)));
                cr.setCode(13);
                break;
            case 14:
                double kw = Double.parseDouble(value);
                cr.setUnit("hp");
                cr.setValue(String.valueOf(ConversionFactors.toHorsepower(kw)));
                cr.setCode(14);
                break;
            case 15:
                double ml = Double.parseDouble(value);
                cr.setUnit("Fl.Oz");
                cr.setValue(String.valueOf(ConversionFactors.toFlOz(ml)));
                cr.setCode(15);
                break;
            // A code 16 obtained from convert still yields US gallons here. Pair this method with
            // convertUs so the number matches the label the caller already has.
            case 16:
                double l = Double.parseDouble(value);
                cr.setUnit("USgal");
                cr.setValue(String.valueOf(ConversionFactors.toUsGallons(l)));
                cr.setCode(16);
                break;
            case 17:
                double l_h = Double.parseDouble(value);
                cr.setUnit("USgal/h");
                cr.setValue(String.valueOf(ConversionFactors.toUsGallons(l_h)));
                cr.setCode(17);
                break;
            // Code 18 uses the same division and four-decimal rounding as the "pa" case in both
            // lookup-by-name methods.
            case 18:
                double pa = Double.parseDouble(value);
                cr.setUnit("inH2O");
                cr.setValue(String.valueOf(ConversionFactors.toInchesH2O(pa)));
                cr.setCode(18);
                break;
        }
        // Only the value string is returned, and it is null for any code outside 1 to 18.
        return cr.getValue();

    }
}
