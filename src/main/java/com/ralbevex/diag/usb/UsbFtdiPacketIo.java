package com.ralbevex.diag.usb;

import com.ralbevex.ftdijavad2xx.FtdiDeviceActivity;

/**
 * Handles USB packet read and write operations via FTDI driver
 */
public class UsbFtdiPacketIo {
    /**
     * Reads a single byte from the FTDI port, trying up to three times
     */
    public static int waitForAck(byte[] buf) {
        for (int retry = 0; retry < 3; retry++) {
            if (FtdiDeviceActivity.ftdiPort.read(buf, 1) == 1) {
                return 0;
            }
        }
        return -14;
    }

    /**
     * Sends a framed packet via FTDI
     * Packet format: 0x55 0xAA | len high | len low | ~len high | ~len low | data ... | xor checksum
     */
    public static int sendPacket(byte[] sendData, int sendLen) {
        byte[] framedPacket = new byte[sendLen + 8];
        int status;

        int totalLen = sendLen + 2 + 2 + 1;
        if (totalLen > 65535) {
            // Packet size exceeds maximum allowed length
            return -10;
        } else {
            // Build the protocol header
            framedPacket[0] = 0x55;
            framedPacket[1] = (byte) 0xAA;

            // XOR checksum accumulates over the length bytes as they are written
            framedPacket[2] = (byte) (totalLen >> 8); // high byte of length
            byte sum = (byte) (0 ^ framedPacket[2]);

            framedPacket[3] = (byte) (totalLen & 0xFF); // low byte of length
            byte xorCheck = (byte) (sum ^ framedPacket[3]);

            framedPacket[4] = (byte) ~((totalLen >> 8) & 0xFF);
            sum = (byte) (xorCheck ^ framedPacket[4]);

            framedPacket[5] = (byte) ~(totalLen & 0xFF);
            xorCheck = (byte) (sum ^ framedPacket[5]);

            // Copy the user data
            for (int i = 0; i < sendLen; ++i) {
                byte sendByte = sendData[i];
                xorCheck = (byte) (xorCheck ^ sendByte);
                framedPacket[i + 6] = sendByte;
            }

            int index = sendLen + 6;
            framedPacket[index++] = xorCheck; // final XOR checksum
            framedPacket[index] = 0x00;       // trailing zero, not part of the written length

            // Write the complete packet to the FTDI port
            int written = FtdiDeviceActivity.ftdiPort.write(framedPacket, index);
            if (written != index) {
                // Transmission timeout
                status = -14;
            } else {
                status = 0;
            }
        }

        return status;
    }

    /**
     * Receives a framed packet
     */
    public static int receivePacket(byte[] buf, int size, int timeout) {
        byte[] packetBuf = new byte[size + 1];
        int syncByte = 0;
        int status = -14;

        // Wait for the 0x55 0xAA sync sequence
        while (syncByte != 0xAA) {
            status = FtdiDeviceActivity.ftdiPort.read(packetBuf, 1, timeout);
            if (status <= 0) {
                status = -14;
                break;
            }

            // Check for 0x55 first byte
            if ((packetBuf[0] & 0xFF) != 0x55) {
                syncByte = 0;
                continue;
            }

            status = waitForAck(packetBuf);
            if (status != 0) {
                break;
            }

            syncByte = packetBuf[0] & 0xFF;
        }

        int expectedCount = 0;
        if (status == 0) {
            status = waitForAck(packetBuf);
            if (status == 0) {
                int lengthHigh = packetBuf[0] & 0xFF;
                int checksum = 0 ^ lengthHigh;

                status = waitForAck(packetBuf);
                if (status == 0) {
                    int lengthLow = packetBuf[0] & 0xFF;
                    int frameLength = lengthHigh * 256 + lengthLow;
                    checksum ^= lengthLow;

                    status = waitForAck(packetBuf);
                    if (status == 0) {
                        int value = packetBuf[0] & 0xFF;
                        // Verify length complement (inverted high byte must match)
                        if ((frameLength >> 8) != (~value & 0xFF)) {
                            status = -12;
                        } else {
                            checksum ^= value;

                            status = waitForAck(packetBuf);
                            if (status == 0) {
                                value = packetBuf[0] & 0xFF;

                                // Verify length complement (inverted low byte must match)
                                if ((frameLength & 0xFF) != (~value & 0xFF)) {
                                    status = -12;
                                } else {
                                    checksum ^= value;

                                    // Calculate actual payload length
                                    expectedCount = ((frameLength - 2) - 2) - 1;
                                    if (expectedCount < 0 || expectedCount > buf.length) {
                                        status = -12;
                                    } else {
                                        int remain = expectedCount;
                                        byte[] chunk = new byte[expectedCount];

                                        int n = 0;
                                        while (n < expectedCount) {
                                            // Read remaining data in a loop because a single read may not return all data
                                            int readBytes = FtdiDeviceActivity.ftdiPort.read(chunk, remain);
                                            if (readBytes <= 0) {
                                                status = -14;
                                                break;
                                            }
                                            System.arraycopy(chunk, 0, buf, n, readBytes);
                                            remain -= readBytes;
                                            n += readBytes;
                                        }

                                        if (status == 0) {
                                            // XOR all data bytes into the checksum
                                            for (int m = 0; m < expectedCount; m++) {
                                                checksum ^= (buf[m] & 0xFF);
                                            }

                                            // Verify the checksum
                                            status = waitForAck(packetBuf);
                                            if (status == 0 && (checksum & 0xFF) != (packetBuf[0] & 0xFF)) {
                                                // Data checksum error
                                                status = -13;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (status != 0) {
            logError("USB_ReceiveData:iState:", status);
        }

        return status != 0 ? 0 : expectedCount;
    }

    /**
     * Combined send and receive for FTDI interface
     */
    public static int sendAndReceive(byte[] sendData, int sendLen, byte[] recvData, int expectedRecvLen, int timeout) {
        int sendResult = sendPacket(sendData, sendLen);
        int recvLen = 0;

        if (sendResult == 0) {
            recvLen = receivePacket(recvData, expectedRecvLen, timeout);
        }

        return recvLen;
    }

    /**
     * Builds the error text for an error code
     */
    public static void logError(String msg, int iError) {
        StringBuilder sb;

        switch (iError) {
            case -16:
                // Handshake failure
                sb = new StringBuilder();
                sb.append(msg);
                sb.append("EC_HANDSHAKE_FAILURE");
                sb.toString();
                break;

            case -15:
                // Overflow
                sb = new StringBuilder();
                sb.append(msg);
                sb.append("EC_OVER_FLOW");
                sb.toString();
                break;

            case -14:
                // Timeout
                sb = new StringBuilder();
                sb.append(msg);
                sb.append("EC_TIMEOVER");
                sb.toString();
                break;

            case -13:
                // Checksum error
                sb = new StringBuilder();
                sb.append(msg);
                sb.append("EC_DATA_CHECKSUM_ERROR");
                sb.toString();
                break;

            case -12:
                // Packet error
                sb = new StringBuilder();
                sb.append(msg);
                sb.append("EC_DATA_PACKET_ERROR");
                sb.toString();
                break;

            case -11:
                // Data error
                sb = new StringBuilder();
                sb.append(msg);
                sb.append("EC_DATA_ERROR");
                sb.toString();
                break;

            case -10:
                // Send data length exceeds maximum
                sb = new StringBuilder();
                sb.append(msg);
                sb.append("EC_SEND_DATA_LENGTH");
                sb.toString();
                break;
        }
    }
}
