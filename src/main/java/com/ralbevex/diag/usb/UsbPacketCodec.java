/*
 * Frames requests and checks replies for a packet link reached through AppConfig.chatService. A
 * frame is 0x55 0xAA, a 2-byte big-endian length, the complements of those two bytes, the payload,
 * and one XOR checksum over every byte after the sync pair. receivePacket parses a buffer filled
 * by one read call; sendAndReceive builds a frame, writes it and parses the reply the same way.
 * Both return the payload length on success and 0 on any failure, so a valid empty payload also
 * yields 0.
 */
package com.ralbevex.diag.usb;

import com.ralbevex.config.AppConfig;

public class UsbPacketCodec {

    public static int receivePacket(byte[] buffer, int length, int timeout) {
        // Holds one byte beyond length, but only length bytes are requested from the read call.
        byte[] rawBuffer = new byte[(length + 1)];
        int syncByte = 0;
        int pos = 0;
        // Skip bytes until the 0x55 0xAA sync sequence has been seen
        int readLength = AppConfig.chatService.ReadDataWaitTime(rawBuffer, length, timeout);
        // Scans in pairs: a 0x55 (85) byte consumes the next byte as the sync candidate, and the
        // loop ends once that byte is 0xAA (170); any other byte resets the candidate. In 00 55 AA
        // 00 08, pos stops at 3, on the high length byte. The loop does not run at all when the
        // read returned no bytes.
        while (syncByte != 170 && pos + 1 < rawBuffer.length && readLength > 0) {
            int head = rawBuffer[pos] & 0xFF;
            pos++;
            if (head == 85) {
                syncByte = rawBuffer[pos] & 0xFF;
                pos++;
            } else {
                syncByte = 0;
            }
        }
        // Reports a packet error unless the sync pair was found and the four length bytes fit in
        // the buffer.
        if (syncByte != 170 || pos + 4 > rawBuffer.length) {
            logError("USB_ReceiveData:iState:", -12);
            return 0;
        }
        int lengthHigh = rawBuffer[pos++] & 0xFF;
        int lengthLow = rawBuffer[pos++] & 0xFF;
        int frameLength = (lengthHigh * 256) + lengthLow;
        // Starts the XOR with both length bytes, matching the sender, which XORs the length bytes,
        // their complements and the payload.
        int checksum = lengthLow ^ (0 ^ lengthHigh);
        int value = rawBuffer[pos++] & 0xFF;
        int state = -12;
        int dataLength = 0;
        // The inverted length bytes must match the length
        if ((frameLength >> 8) == ((~value) & 0xFF)) {
            checksum ^= value;
            value = rawBuffer[pos++] & 0xFF;
            if ((frameLength & 0xFF) == ((~value) & 0xFF)) {
                checksum ^= value;
                // The length counts its own 2 bytes, the 2 complement bytes and the checksum, so
                // the payload is 5 bytes shorter: frameLength 8 means 3 payload bytes. The bounds
                // check keeps the checksum byte at pos + dataLength inside rawBuffer.
                dataLength = ((frameLength - 2) - 2) - 1;
                if (dataLength >= 0 && pos + dataLength < rawBuffer.length) {
                    // When buffer is shorter than the payload, only its first buffer.length bytes
                    // are copied, yet every payload byte still enters the checksum and the full
                    // dataLength is returned.
                    if (buffer.length < dataLength) {
                        for (int n = 0; n < buffer.length; n++) {
                            buffer[n] = rawBuffer[pos];
                            checksum ^= (buffer[n] & 0xff);
                            pos++;
                        }
                        for (int n = buffer.length; n < dataLength; n++) {
                            checksum ^= (rawBuffer[pos] & 0xff);
                            pos++;
                        }
                    } else {
                        for (int n = 0; n < dataLength; n++) {
                            buffer[n] = rawBuffer[pos];
                            checksum ^= (buffer[n] & 0xff);
                            pos++;
                        }
                    }
                    // The byte after the payload must equal the running XOR; a mismatch gives the
                    // checksum error.
                    if ((rawBuffer[pos] & 0xff) != (checksum & 0xFF)) {
                        state = -13;
                    } else {
                        state = 0;
                    }
                }
            }
        }
        if (state != 0) {
            logError("USB_ReceiveData:iState:", state);
        }
        return state != 0 ? 0 : dataLength;
    }

    /**
     * Returns 0 without sending when bluetoothState is 0 or 4, or when either array is null.
     */
    public static int sendAndReceive(byte[] sendData, int sendLen, byte[] recvData, int recvLen, int timeout) {
        byte[] framedPacket = new byte[sendLen + 32];
        if (AppConfig.bluetoothState == 0) {
            return 0;
        } else if (AppConfig.bluetoothState == 4) {
            return 0;
        } else if (sendData == null) {
            return 0;
        } else if (recvData == null) {
            return 0;
        } else {
            int packetLen;
            // Example: sendLen 3 gives totalLen 8 and the 10 written bytes 55 AA 00 08 FF F7,
            // three payload bytes, then the checksum. A totalLen above 65535 does not fit in two
            // bytes, so packetLen stays 0 and that length is passed to the write.
            int totalLen = sendLen + 2 + 2 + 1;
            if (totalLen > '\uffff') {
                packetLen = 0;
            } else {
                framedPacket[0] = 85;
                framedPacket[1] = -86;
                framedPacket[2] = (byte) (totalLen >> 8);
                byte checksum = (byte) (0 ^ framedPacket[2]);
                framedPacket[3] = (byte) (totalLen & 255);
                checksum = (byte) (checksum ^ framedPacket[3]);
                framedPacket[4] = (byte) ~((totalLen >> 8) & 255);
                checksum = (byte) (checksum ^ framedPacket[4]);
                framedPacket[5] = (byte) ~(totalLen & 255);
                checksum = (byte) (checksum ^ framedPacket[5]);

                for (int i = 0; i < sendLen; ++i) {
                    byte sendByte = sendData[i];
                    checksum = (byte) (checksum ^ sendByte);
                    framedPacket[i + 6] = sendByte;
                }

                packetLen = sendLen + 6;
                framedPacket[packetLen] = checksum;
                packetLen++;
                // Trailing zero, not part of the written length
                framedPacket[packetLen] = 0;
            }

            // Leaves room for recvLen payload bytes, the 7 framing bytes (sync pair, four length
            // bytes and checksum), and two more.
            int bufferLen = recvLen + 9;
            byte[] rawBuffer = new byte[bufferLen];
            int syncByte = 0;
            int pos = 0;

            // A single call writes packetLen bytes and fills rawBuffer with the reply. The reply
            // is then parsed exactly as in receivePacket.
            int readLength = AppConfig.chatService.WriteAndReadData(framedPacket, packetLen, rawBuffer, bufferLen, timeout);
            while (syncByte != 170 && pos + 1 < rawBuffer.length && readLength > 0) {
                int head = rawBuffer[pos] & 255;
                pos++;
                if (head == 85) {
                    syncByte = rawBuffer[pos] & 255;
                    pos++;
                } else {
                    syncByte = 0;
                }
            }

            if (syncByte != 170 || pos + 4 > rawBuffer.length) {
                logError("USB_ReceiveData:iState:", -12);
                return 0;
            }

            int lengthHigh = rawBuffer[pos++] & 255;
            int lengthLow = rawBuffer[pos++] & 255;
            int frameLength = lengthHigh * 256 + lengthLow;
            int checksum = lengthLow ^ (0 ^ lengthHigh);
            int value = rawBuffer[pos++] & 255;
            int state = -12;
            int dataLength = 0;
            if ((frameLength >> 8) == (~value & 255)) {
                checksum ^= value;
                value = rawBuffer[pos++] & 255;
                if ((frameLength & 255) == (~value & 255)) {
                    checksum ^= value;
                    dataLength = frameLength - 2 - 2 - 1;
                    if (dataLength >= 0 && pos + dataLength < rawBuffer.length) {
                        // As in receivePacket, an undersized recvData gets only its first bytes,
                        // while the checksum and the returned length cover the whole payload.
                        if (recvData.length < dataLength) {
                            for (int n = 0; n < recvData.length; ++n) {
                                recvData[n] = rawBuffer[pos];
                                checksum ^= recvData[n] & 255;
                                ++pos;
                            }
                            for (int n = recvData.length; n < dataLength; ++n) {
                                checksum ^= rawBuffer[pos] & 255;
                                ++pos;
                            }
                        } else {
                            for (int n = 0; n < dataLength; ++n) {
                                recvData[n] = rawBuffer[pos];
                                checksum ^= recvData[n] & 255;
                                ++pos;
                            }
                        }

                        if ((rawBuffer[pos] & 255) != (checksum & 255)) {
                            state = -13;
                        } else {
                            state = 0;
                        }
                    }
                }
            }

            if (state != 0) {
                logError("USB_ReceiveData:iState:", state);
            }

            return state != 0 ? 0 : dataLength;
        }
    }

    /**
     * Builds the error text for an error code
     */
    public static void logError(String msg, int iError) {
        // Codes -10 to -16 append their names to the local msg, and any other code leaves it
        // unchanged; nothing is returned.
        switch (iError) {
            case -12:
                msg += "EC_DATA_PACKET_ERROR";
                break;
            case -13:
                msg += "EC_DATA_CHECKSUM_ERROR";
                break;
            case -11:
                msg += "EC_DATA_ERROR";
                break;
            case -10:
                msg += "EC_SEND_DATA_LENGTH";
                break;
            case -16:
                msg += "EC_HANDSHAKE_FAILURE";
                break;
            case -14:
                msg += "EC_TIMEOVER";
                break;
            case -15:
                msg += "EC_OVER_FLOW";
                break;
            default:
                break;
        }
    }
}
