/*
 * Checks that HexUtil turns bytes into lower-case hex with two digits per byte, keeping leading
 * zeros, and that fromHex gives back the same bytes.
 */
package com.prilelor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexUtilTest {

    @Test
    public void bytesRoundTripThroughLowerCaseHexWithLeadingZeros() {
        // 0x00 and 0x0f test zero padding, and 0x80 and 0xff test negative byte values.
        byte[] key = {0x00, 0x0f, (byte) 0x80, (byte) 0xff, 0x41};
        String hex = HexUtil.toHex(key);
        assertEquals("000f80ff41", hex);
        assertArrayEquals(key, HexUtil.fromHex(hex));
    }
}
