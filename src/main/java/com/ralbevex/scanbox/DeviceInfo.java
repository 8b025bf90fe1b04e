/*
 * Reads version numbers from a version.ini file and queries the attached diagnostic device over
 * USB for its identity, firmware version, product key and authorization code. Most device queries
 * build a request whose first three bytes are 0x80 plus a feature id and a command id, pass it to
 * UsbPacketCodec.sendAndReceive, and accept the reply only when those three bytes come back
 * echoed. The payload then starts at index 4, after a result byte. The ini readers parse HWVersion
 * and SWVersion strings of the Vxx.yy form into two-digit major and minor numbers. Every method is
 * static, and no state is carried between calls.
 */
package com.ralbevex.scanbox;

import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.entity.ByteCodec;
import com.ralbevex.diag.usb.UsbPacketCodec;
import com.ralbevex.diag.util.FileUtil;
import com.ralbevex.diag.util.IniConfig;
import com.prilelor.util.HexUtil;

import java.io.File;
import java.io.IOException;

/**
 * Provides version and identity info from the device and its version.ini file
 */
public class DeviceInfo {
	/**
	 * Because this is null, readSwVersionName returns null on every failure path.
	 */
	private static final String NO_VALUE = null;

	private static boolean verbose = true;

	private static int ERR_NOT_FOUND = -1;

	/**
	 * Returned by checkBootloader when the device replies NOK.
	 */
	private static int ERR_TIMEOUT = -2;

	private static int ERR_CHECKSUM = -3;

	/**
	 * Get software version from the version.ini file in the given directory.
	 *
	 * @return 0:not found, empty or invalid; Others:version number.
	 */
	public static int readSwVersionCode(String directory) {
		IniConfig cfg = null;
		// The directory is concatenated as given, so it must end with a path separator, e.g.
		// "dir/" gives "dir/version.ini".
		final String versionFile = directory + "version.ini";
		if (!(new File(versionFile).exists()))
			return 0;

		// An existing but empty file is treated like a missing one and yields 0.
		double fileSize = FileUtil.getSize(versionFile, 1);
		if (fileSize == 0)
			return 0;

		try {
			cfg = new IniConfig(versionFile);
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
		// HWVersion must have at least six characters in the Vxx.yy form, with 'V' at index 0 and
		// the dot at index 3; a malformed entry also returns 0.
		final String hwVer = cfg.getValue("Version", "HWVersion");
		final byte[] hwBytes = hwVer.getBytes();
		boolean isValid = ((hwBytes[0] & 0xff) == 0x56)
				&& ((hwBytes[3] & 0xff) == 0x2e);
		if (!isValid) {
			return 0;
		}
		// Each digit is decoded by subtracting the code of '0': "V02.07" gives 0*10+2 = 2 and
		// 0*10+7 = 7.
		int hwMajor = ((hwBytes[1] & 0xff) - 0x30) * 10;
		hwMajor += (hwBytes[2] & 0xff) - 0x30;
		int hwMinor = ((hwBytes[4] & 0xff) - 0x30) * 10;
		hwMinor += (hwBytes[5] & 0xff) - 0x30;

		final String swVer = cfg.getValue("Version", "SWVersion");
		final byte[] swBytes = swVer.getBytes();
		isValid = ((swBytes[0] & 0xff) == 0x56)
				&& ((swBytes[3] & 0xff) == 0x2e);
		if (!isValid) {
			return 0;
		}
		int swMajor = ((swBytes[1] & 0xff) - 0x30) * 10;
		swMajor += (swBytes[2] & 0xff) - 0x30;
		int swMinor = ((swBytes[4] & 0xff) - 0x30) * 10;
		swMinor += (swBytes[5] & 0xff) - 0x30;

		// Major and minor are packed as major*100+minor, so "V01.05" gives 105; two-digit minors
		// stay below 100, so codes compare in release order.
		return swMajor * 100 + swMinor;
	}

	/**
	 * readSerialNumber
	 * * 	   app-->diag: 80 04 01
	 * * 	   diag-->app: 80 04 01 [result byte] [12 bytes product id] [8 bytes]
	 *
	 * @return serial number.
	 */
	public static String readSerialNumber() {
		final byte response[] = new byte[256];

		final byte serialNo[] = new byte[20];

		/**
		 *  FeatureId = 0x04
		 * 	 CommandId = 0x01
		 */
		final byte buffer[] = new byte[125];
		buffer[0] = (byte) 0x80;
		buffer[1] = 4;
		buffer[2] = 1;
		// The reply buffer is freshly zero-filled and the call's result is not examined, so when
		// nothing arrives the header check below sees 0 instead of 0x80 and null is returned.
		UsbPacketCodec.sendAndReceive(buffer, 3, response, 256, 10000);

		if ((response[0] & 0xFF) != 0x80
				|| (response[1] & 0xFF) != 4
				|| (response[2] & 0xFF) != 1) {
			return null;
		}

		int ret = response[3] & 0xFF; // result
		int responseIndex = 4;

		// The 12 payload bytes after the result byte are the product id; they are copied into a
		// zeroed 30-byte buffer before decoding, so the bytes after the id stay zero.
		byte serialNumEntity[] = new byte[30];
		for (int i = 0; i < 12; i++) {
			serialNumEntity[i] = response[responseIndex++];

		}

		String productionID = ByteCodec.decodeString(serialNumEntity);
		for (int i = 0; i < 8; i++) {
			serialNo[i] = response[responseIndex++];
		}
		return productionID;
	}

	/**
	 * Get software version from the version.ini file in the given directory.
	 *
	 * @return SWVersion. String show like this: Vxx.yy
	 */
	public static String readSwVersionName(String directory) {
		IniConfig cfg = null;
		final String versionFile = directory + "version.ini";
		// No size check is made here, unlike readSwVersionCode, so an empty file reaches the ini
		// parser.
		if (!(new File(versionFile).exists()))
			return NO_VALUE;

		try {
			cfg = new IniConfig(versionFile);
		} catch (IOException e) {
			e.printStackTrace();
			return NO_VALUE;
		}
		final String hwVer = cfg.getValue("Version", "HWVersion");
		final byte[] hwBytes = hwVer.getBytes();
		boolean isValid = ((hwBytes[0] & 0xff) == 0x56)
				&& ((hwBytes[3] & 0xff) == 0x2e);
		if (!isValid) {
			return NO_VALUE;
		}
		int hwMajor = ((hwBytes[1] & 0xff) - 0x30) * 10;
		hwMajor += (hwBytes[2] & 0xff) - 0x30;
		int hwMinor = ((hwBytes[4] & 0xff) - 0x30) * 10;
		hwMinor += (hwBytes[5] & 0xff) - 0x30;

		final String swVer = cfg.getValue("Version", "SWVersion");
		final byte[] swBytes = swVer.getBytes();
		isValid = ((swBytes[0] & 0xff) == 0x56)
				&& ((swBytes[3] & 0xff) == 0x2e);
		if (!isValid) {
			return NO_VALUE;
		}
		int swMajor = ((swBytes[1] & 0xff) - 0x30) * 10;
		swMajor += (swBytes[2] & 0xff) - 0x30;
		int swMinor = ((swBytes[4] & 0xff) - 0x30) * 10;
		swMinor += (swBytes[5] & 0xff) - 0x30;

		// Numbers are printed without zero padding, so "V01.05" in the file becomes "V1.5", while
		// readSwVersionCode gives 105 for the same entry.
		StringBuilder swVerNameBuilder = new StringBuilder();
		swVerNameBuilder.append("V");
		swVerNameBuilder.append(String.valueOf(swMajor));
		swVerNameBuilder.append(".");
		swVerNameBuilder.append(String.valueOf(swMinor));
		return swVerNameBuilder.toString();
	}

	/**
	 * Get device id on the diagnostic tool.
	 *
	 * @return Null for failure; Others for Device's id number
	 */
	public static byte[] readDeviceId() {
		final byte[] deviceId = new byte[12];
		final byte buffer[] = new byte[125];
		final byte response[] = new byte[256];
		buffer[0] = (byte) 0x80;
		buffer[1] = 4;
		buffer[2] = 1;
		// Sends the same 80 04 01 request as readSerialNumber but returns the raw 12 product-id
		// bytes instead of decoding them.
		UsbPacketCodec.sendAndReceive(buffer, 3, response, 256, 10000);

		if ((response[0] & 0xFF) != 0x80
				|| (response[1] & 0xFF) != 4
				|| (response[2] & 0xFF) != 1) {
			return null;
		}

		int i = response[3] & 0xFF; // result
		// Parsing skips the result byte and starts at the first payload byte.
		i = 4;
		for (int j = 0; j < 12; j++) {
			deviceId[j] = response[i++];
		}
		return deviceId;
	}

	/**
	 * get hardware info on the diagnostic tool.
	 *
	 * @return Null for failure; Others for Hardware info
	 */
	public static byte[] readHardwareInfo() {
		/**
		 *  FeatureId = 0x02
		 * 	 CommandId = 0x02
		 */
		final byte[] verNumber = new byte[4];
		final byte buffer[] = new byte[125];
		final byte response[] = new byte[256];
		buffer[0] = (byte) 0x80;
		buffer[1] = 2;
		buffer[2] = 2;
		// Request 80 02 02 returns four payload bytes unchanged; readFirmwareCode and
		// readFirmwareVersion send the same request and use bytes 2 and 3.
		UsbPacketCodec.sendAndReceive(buffer, 3, response, 256, 10000);

		if ((response[0] & 0xFF) != 0x80
				|| (response[1] & 0xFF) != 2
				|| (response[2] & 0xFF) != 2) {
			return null;
		}
		int i = response[3] & 0xFF; // result
		i = 4;
		verNumber[0] = response[i++];
		verNumber[1] = response[i++];
		verNumber[2] = response[i++];
		verNumber[3] = response[i++];

		return verNumber;
	}

	/**
	 * Get hardware version on the diagnostic tool.
	 *
	 * @return -1:not found; Others:version number.
	 */
	public static int readFirmwareCode() {

		/**
		 *  FeatureId = 0x02
		 * 	 CommandId = 0x02
		 */
		final byte[] verNumber = new byte[4];
		final byte buffer[] = new byte[125];
		final byte response[] = new byte[256];
		buffer[0] = (byte) 0x80;
		buffer[1] = 2;
		buffer[2] = 2;
		UsbPacketCodec.sendAndReceive(buffer, 3, response, 256, 10000);

		if ((response[0] & 0xFF) != 0x80
				|| (response[1] & 0xFF) != 2
				|| (response[2] & 0xFF) != 2) {
			return -1;
		}
		int i = response[3] & 0xFF; // result
		i = 4;
		verNumber[0] = response[i++];
		verNumber[1] = response[i++];
		verNumber[2] = response[i++];
		verNumber[3] = response[i++];

		// Bytes 2 and 3 act as major and minor: 3 and 12 give 312. Java bytes are signed, so a
		// payload byte of 0x80 or above counts as negative here.
		return verNumber[2] * 100 + verNumber[3];
	}

	/**
	 * Get hardware version on the diagnostic tool.
	 *
	 * @return Version string like this: Vxx.yy
	 */
	public static String readFirmwareVersion() {

		final byte[] verNumber = new byte[4];
		/**
		 *  FeatureId = 0x02
		 * 	 CommandId = 0x02
		 */

		final byte buffer[] = new byte[125];
		final byte response[] = new byte[256];
		buffer[0] = (byte) 0x80;
		buffer[1] = 2;
		buffer[2] = 2;
		UsbPacketCodec.sendAndReceive(buffer, 3, response, 256, 10000);

		if ((response[0] & 0xFF) != 0x80
				|| (response[1] & 0xFF) != 2
				|| (response[2] & 0xFF) != 2) {
			return null;
		}
		int i = response[3] & 0xFF; // result
		i = 4;
		verNumber[0] = response[i++];
		verNumber[1] = response[i++];
		verNumber[2] = response[i++];
		verNumber[3] = response[i++];

		// Built from the same bytes as readFirmwareCode, without padding: 3 and 12 give "V3.12",
		// and 3 and 5 give "V3.5".
		StringBuilder swVerNameBuilder = new StringBuilder();
		swVerNameBuilder.append("V");
		swVerNameBuilder.append(String.valueOf(verNumber[2]));
		swVerNameBuilder.append(".");
		swVerNameBuilder.append(String.valueOf(verNumber[3]));

		return swVerNameBuilder.toString();
	}

	/**
	 * check bootloader status
	 *
	 * @return ERR_TIMEOUT when the device answers NOK, otherwise 1
	 */
	public static int checkBootloader() {
		final byte buffer[] = new byte[125];
		final byte response[] = new byte[256];
		// This request uses marker 0x82 and a zero byte, then a six-character ASCII tag and a
		// trailing 2, nine bytes in all.
		buffer[0] = (byte) 0x82;
		buffer[1] = (byte) 0;
		buffer[2] = (byte) 'T';
		buffer[3] = (byte) 'O';
		buffer[4] = (byte) 'B';
		buffer[5] = (byte) 'O';
		buffer[6] = (byte) 'O';
		buffer[7] = (byte) 'T';
		buffer[8] = (byte) 2;
		UsbPacketCodec.sendAndReceive(buffer, 9, response, 256, 5000);

		// Only a reply of 82 00 followed by the text NOK counts as failure; any other reply
		// returns 1, and so does no reply, because the buffer stays zero.
		if ((response[0] & 0xFF) == 0x82
				&& (response[1] & 0xFF) == 0
				&& (response[2] & 0xFF) == 0x4E
				&& (response[3] & 0xFF) == 0x4F
				&& (response[4] & 0xFF) == 0x4B) {
			return ERR_TIMEOUT;
		}

		return 1;
	}

	/**
	 * verify authorization
	 *
	 * @return authorized code
	 */
	public static boolean verifyAuthorization() {

		final byte buffer[] = new byte[125];
		final byte response[] = new byte[256];
		buffer[0] = (byte) 0x80;
		buffer[1] = (byte) 9;
		buffer[2] = (byte) 1;
		UsbPacketCodec.sendAndReceive(buffer, 3, response, 256, 10000);

		if ((response[0] & 0xFF) != 0x80
				|| (response[1] & 0xFF) != 9
				|| (response[2] & 0xFF) != 1) {
			return false;
		}
		// The whole reply is turned into hex text, and the six characters starting at index 6 form
		// the code; readDeviceCode extracts the same substring.
		String text = HexUtil.toHex(response);
		String verCode = text.substring(6, 12);

		// When pidEngineLoadCode is unset, only pidFuelStatusCode is accepted; otherwise either
		// configured code passes.
		if (AppConfig.pidEngineLoadCode == null || AppConfig.pidEngineLoadCode == ""){
			if (verCode.equals(AppConfig.pidFuelStatusCode))
				return true;
			else
				return false;
		}
		else if (verCode.equals(AppConfig.pidFuelStatusCode) || verCode.equals(AppConfig.pidEngineLoadCode)) {
			return true;
		}
		return false;
	}

	/**
	 * Read product key for update
	 *
	 * @return null on failure; otherwise the key bytes.
	 */
	public static byte[] readProductKey() {
		// Request 80 08 01; the 12 bytes after the result byte are returned as the key.
		final int KEY_LENGTH = 12;
		final byte[] key = new byte[KEY_LENGTH];
		/**
		 *  FeatureId = 0x08
		 * 	 CommandId = 0x01
		 */

		final byte buffer[] = new byte[125];
		final byte response[] = new byte[256];
		buffer[0] = (byte) 0x80;
		buffer[1] = (byte) 8;
		buffer[2] = (byte) 1;
		UsbPacketCodec.sendAndReceive(buffer, 3, response, 256, 10000);

		if ((response[0] & 0xFF) != 0x80
				|| (response[1] & 0xFF) != 8
				|| (response[2] & 0xFF) != 1) {
			return null;
		}
		int i = response[3] & 0xFF; // result
		i = 4;

		for (int j = 0; j < KEY_LENGTH; j++) {
			key[j] = response[i++];
		}

		return key;
	}

	/**
	 * Return the device code to check the authorization
	 *
	 * @return device_code
	 */
	public static String readDeviceCode() {
		/**
		 *  FeatureId = 0x09
		 * 	 CommandId = 0x01
		 */
		final byte buffer[] = new byte[125];
		final byte response[] = new byte[256];
		buffer[0] = (byte) 0x80;
		buffer[1] = (byte) 9;
		buffer[2] = (byte) 1;
		UsbPacketCodec.sendAndReceive(buffer, 3, response, 256, 10000);

		if ((response[0] & 0xFF) != 0x80
				|| (response[1] & 0xFF) != 9
				|| (response[2] & 0xFF) != 1) {
			return null;
		}
		// Returns the same six hex characters that verifyAuthorization compares against the
		// configured codes.
		String text = HexUtil.toHex(response);
		String verCode = text.substring(6, 12);

		return verCode;
	}

    /**
     * Check the Communication Availability:
     * sends 80 0A 02 and expects a reply starting with 80 0A 01.
     * @return available or not
     */
    public static boolean isCommAvailable() {
        final byte sendCtx[] = new byte[32];
        final byte recvCtx[] = new byte[256];
        sendCtx[0] = (byte) 0x80;
        sendCtx[1] = (byte) 10;
        sendCtx[2] = (byte) 2;
        // Unlike the other queries, success requires the reply 80 0A 01 rather than an echo of the
        // request's 80 0A 02, and the final argument is 100 instead of 10000.
        UsbPacketCodec.sendAndReceive(sendCtx, 3, recvCtx, 256, 100);

        if ((recvCtx[0] & 0xFF) != 0x80
                || (recvCtx[1] & 0xFF) != 10
                || (recvCtx[2] & 0xFF) != 1) {
            return false;
        }
        return true;
    }
}
