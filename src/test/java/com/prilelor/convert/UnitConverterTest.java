/*
 * Checks UnitConverter's metric-to-imperial conversion. convert returns a ConversionResult with a
 * target unit, a formatted value string and a numeric code, and that code can be handed back to
 * formatByCode (or formatUsByCode after convertUs) to format an input the same way. An unknown
 * unit gives code 0 and a null value, while a known unit with a non-numeric value throws
 * NumberFormatException.
 */
package com.prilelor.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UnitConverterTest {

    @Test
    public void metricValueBecomesImperialWithACodeThatFormatsTheSame() {
        // The unit is written with spaces and mixed case and still maps to mph, so 100 becomes
        // 62.14.
        ConversionResult r = UnitConverter.convert("100", "Km / h");
        assertEquals("mph", r.getUnit());
        assertEquals(62.14, Double.parseDouble(r.getValue()), 1e-9);
        assertEquals(2, r.getCode());
        // Feeding code 2 back with the same input must reproduce the exact string that convert
        // produced.
        assertEquals(r.getValue(), UnitConverter.formatByCode("100", r.getCode()));
    }

    @Test
    public void temperatureAndRoundedPressure() {
        // The single Celsius sign character is accepted as well as "degC": 100 becomes 212.
        assertEquals(212.0, Double.parseDouble(UnitConverter.convert("100", "\u2103").getValue()), 1e-9);
        assertEquals("\u00b0F", UnitConverter.convert("-40", "degC").getUnit());
        // Pressure is compared as exact strings, so the rounding is pinned: 100 kPa gives "14.5"
        // and 1000 Pa gives "4.0147".
        assertEquals("14.5", UnitConverter.convert("100", "kPa").getValue());
        assertEquals("4.0147", UnitConverter.convert("1000", "Pa").getValue());
    }

    @Test
    public void torqueBecomesPoundForceInches() {
        ConversionResult r = UnitConverter.convert("10", "Nm");
        assertEquals("lbf\u00b7in", r.getUnit());
        assertEquals(88.507, Double.parseDouble(r.getValue()), 1e-9);
    }

    @Test
    public void litresAreUkGallonsInConvertAndUsGallonsInConvertUs() {
        // convert turns litres into UK gallons (10 L gives 2.2), while convertUs gives code 16 and
        // US gallons (10 L gives 2.642).
        assertEquals("UKgal", UnitConverter.convert("10", "L").getUnit());
        assertEquals(2.2, Double.parseDouble(UnitConverter.convert("10", "L").getValue()), 1e-9);
        ConversionResult us = UnitConverter.convertUs("10", "L");
        assertEquals(16, us.getCode());
        assertEquals(2.642, Double.parseDouble(UnitConverter.formatUsByCode("10", us.getCode())), 1e-9);
    }

    @Test
    public void unknownUnitKeepsCodeZeroEvenForNonNumbers() {
        // An unknown unit never reaches number parsing, so "abc" does not throw here.
        ConversionResult r = UnitConverter.convert("abc", "rpm");
        assertEquals(0, r.getCode());
        assertNull(r.getValue());
    }

    @Test(expected = NumberFormatException.class)
    public void knownUnitWithNonNumericValueThrows() {
        UnitConverter.convert("abc", "km");
    }
}
