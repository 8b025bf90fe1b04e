/*
 * Checks UsbPacketCodec.sendAndReceive through a BluetoothChatService override that records the
 * written frame and returns a canned reply, so both the framing of the request and the checking of
 * the reply run without a device.
 */
package com.ralbevex.diag.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralbevex.bluetooth.BluetoothChatService;
import com.ralbevex.config.AppConfig;

import java.util.Arrays;

import org.junit.Test;

public class UsbPacketCodecTest {

    /**
     * Frame captured by the last exchange.
     */
    private byte[] sent;

    private int exchange(final byte[] reply, byte[] request, byte[] recv) {
        // State 3 and the overriding service are static AppConfig values, set afresh for each
        // exchange.
        AppConfig.bluetoothState = 3;
        AppConfig.chatService = new BluetoothChatService() {
            @Override
            public int WriteAndReadData(byte[] out, int len, byte[] in, int inLen, int wait) {
                sent = Arrays.copyOf(out, len);
                // Copies the canned reply into the caller's buffer and reports its full length.
                System.arraycopy(reply, 0, in, 0, reply.length);
                return reply.length;
            }
        };
        return UsbPacketCodec.sendAndReceive(request, request.length, recv, recv.length, 1000);
    }

    @Test
    public void requestIsFramedAndReplyPayloadReturned() {
        byte[] recv = new byte[16];
        int n = exchange(new byte[]{0x55, (byte) 0xAA, 0, 9, -1, (byte) 0xF6, 0x43, 1, 3, 0, 0x41},
                new byte[]{(byte) 0x80, 4, 1}, recv);
        // In the expected frame the last byte 0x85 is 0x80 XOR 0x04 XOR 0x01, and 0x08 with 0xF7,
        // like 0x00 with 0xFF, are bitwise complements.
        assertArrayEquals(new byte[]{0x55, (byte) 0xAA, 0, 8, -1, (byte) 0xF7, (byte) 0x80, 4, 1, (byte) 0x85}, sent);
        // Only the four bytes between the six-byte head and the final byte come back.
        assertEquals(4, n);
        assertArrayEquals(new byte[]{0x43, 1, 3, 0}, Arrays.copyOf(recv, 4));
    }

    @Test
    public void replyWithWrongChecksumGivesNothing() {
        // 0x43 XOR 0x01 XOR 0x03 XOR 0x00 is 0x41, not 0x40, so the reply is dropped and 0
        // returned.
        assertEquals(0, exchange(new byte[]{0x55, (byte) 0xAA, 0, 9, -1, (byte) 0xF6, 0x43, 1, 3, 0, 0x40},
                new byte[]{3}, new byte[16]));
    }
}
