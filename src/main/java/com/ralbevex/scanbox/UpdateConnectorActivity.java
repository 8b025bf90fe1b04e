/*
 * Runs a firmware update of a USB-connected connector, moving between dialogs on the UI thread and
 * worker threads that talk to the device. onCreate shows the progress dialog and a power-on
 * prompt. Confirming that prompt calls startUpdate, which reads version.ini and asks the device
 * for its serial and version on a background thread, then posts a message id to resultHandler. If
 * the file is newer, a confirm dialog calls beginFlash, which starts FlashThread to run a fixed
 * sequence of boot-loader commands and 1024-byte block writes. Version, serial and checksum fields
 * are written by worker threads and read by resultHandler on the UI thread, which shows the
 * outcome and logs an UpdateRecord.
 */
package com.ralbevex.scanbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.activity.ActivityState;
import com.ralbevex.diag.entity.ByteCodec;
import com.ralbevex.diag.usb.UsbPacketCodec;
import com.ralbevex.diag.util.DateUtil;
import com.ralbevex.diag.util.ExitDialogs;
import com.ralbevex.diag.util.IniConfig;
import com.jalbenor.buddy2.R;
import com.prilelor.AppInitializer;
import com.prilelor.services.logs.updatelog.UpdateRecord;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Back and Menu are consumed in onKeyDown, so this screen is left through the buttons of the
 * dialogs it shows.
 */
public class UpdateConnectorActivity extends BaseActivity {

	private static boolean debugMode = ActivityState.active;
	
	AlertDialog alertDialog;
	private Bundle intentExtras;
	/**
	 * Created in onCreate before any other use. startUpdate and the confirm button show it,
	 * resultHandler dismisses it, and FlashThread updates and cancels it.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Incremented once per flash step and once per 1024-byte block written. It is not reset within
	 * the activity.
	 */
	private int progress = 0;
	private int maxRetries = 5;

	/**
	 * deviceType and revision are filled from bytes 4 and 5 of the readVersionInfo reply.
	 */
	private int deviceType = 0;
	private int revision = 0;
	
	/**
	 * Bytes 6 and 7 of the readVersionInfo reply; for example, 3 and 5 give a version of 3*100+5 =
	 * 305.
	 */
	private int majorVersion = 0;
	private int minorVersion = 0;
	
	/**
	 * Version the device reports, as major*100+minor. startUpdate compares it with newVersion to
	 * decide whether an update is needed.
	 */
	private int version = 0;
	/**
	 * Parsed from version.ini by loadVersionInfo. Only the SW pair feeds newVersion; for example,
	 * V03.06 gives 306. newVersion stays 0 if parsing fails.
	 */
	private int swMajor = 0;
	private int swMinor = 0;
	private int hwMajor = 0;
	private int hwMinor = 0;
	private int newVersion = 0;
	
	private int unusedCounter = 0;
	private int unusedCounter2 = 0;
	private int unusedCounter3 = 0;
	private int unusedCounter4 = 0;
	/**
	 * Decoded from the 12 serial bytes that readDeviceInfo copies into serialBytes. The remaining
	 * bytes of the 30-byte buffer stay 0.
	 */
	private String serialNumber = null;
	private byte[] serialBytes = new byte[30];
	private String pendingText = null;
	/**
	 * readDeviceInfo fills the first 6 of these 20 bytes.
	 */
	private byte[] macAddress = new byte[20];
	
	/**
	 * Fixed at 2, the only value for which showUpdateConfirmDialog adds a title, message and
	 * buttons.
	 */
	private int dialogType = 2;
	private String dialogTitle = "";
	private String dialogMessage = "";
	/**
	 * Set by beginFlash. FlashThread reads it for the erase size, the block writes and the
	 * checksum.
	 */
	private File downloadFile = null;
	private int fileLength = 0;
	/**
	 * Running sum of unsigned file bytes from computeChecksum, or -1 after a read failure.
	 */
	private int checksum = 0;
	
	// Operation result codes
	private int resultError = -1;
	/**
	 * Most codes here are -2, while resultNoBootReply and resultUnknown are -3. FlashThread and
	 * startUpdate test only for a negative result, so the exact value does not change which
	 * message is posted.
	 */
	private int resultNoAck = -2;
	private int resultNoBootReply = -3;
	private int resultCheckFailed = -2;
	private int resultSignFailed = -2;
	private int resultWriteFailed = -2;
	private int resultVerifyFailed = -2;
	private int resultChecksumFailed = -2;
	private int resultToAppFailed = -2;
	private int resultUnknown = -3;
	private int resultNoAck2 = -2;
	private int resultUnknown2 = -2;

	// Message IDs
	private final int msgBootError = 1;
	/**
	 * These are the what values of messages to resultHandler. Ids 1 to 10 show the retry dialog
	 * and are logged after the switch. Ids 20 and up are handled case by case.
	 */
	private final int msgCheckError = 2;
	private final int msgEraseError = 3;
	private final int msgWriteError = 4;
	private final int msgChecksumError = 5;
	private final int msgToAppError = 6;
	private final int msgReadInfoError = 7;
	private final int msgUpdateOkError = 8;
	private final int msgSetVerError = 9;
	private final int msgEraseFlagError = 10;
	private final int msgUpdateOk = 20;
	private final int msgStartUpdate = 21;
	private final int msgNoNeedUpdate = 22;
	private final int msgProductIdError = 23;
	private final int msgNoVci = 24;
	private final int msgNoSdcard = 25;
	
	/**
	 * Read in startUpdate and stored as the name in each UpdateRecord.
	 */
	private String vciName = null;

	/**
	 * Adds Action ReturnToMain to the extras received in onCreate and starts AppConfig.appClass
	 * with them. It needs the launching intent to have carried extras, since getExtras returns
	 * null otherwise.
	 */
	private void returnToMain(int returnValue) {
        
		Intent intent = new Intent(this, AppConfig.appClass);
		intentExtras.putString("Action", "ReturnToMain");
		intent.putExtras(intentExtras);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
	
	private void loadExtras() {
		intentExtras = getIntent().getExtras();
	}
	
	/**
	 * progressDialog is shown before the thread starts so it covers the USB queries; resultHandler
	 * dismisses it. No backup directory gives msgNoSdcard. A failed device query gives msgNoVci. A
	 * failed version read gives msgReadInfoError. Otherwise the versions decide: device 305
	 * against file 306 gives msgStartUpdate. If loadVersionInfo failed, newVersion is still 0,
	 * which is no more than version, so the result is msgNoNeedUpdate.
	 */
	private void startUpdate() {
		
		progressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				
				if((AppConfig.autodiagBackupDir == null) ) {
					Message msg = resultHandler.obtainMessage(msgNoSdcard);
					resultHandler.sendMessage(msg);
				} else {
					// The return value is ignored; a missing or malformed version.ini shows up
					// only as newVersion staying 0.
					loadVersionInfo(AppConfig.autodiagBackupDir + AppConfig.updateDownloadDir);
					int ret = readDeviceInfo();
					if (ret >= 0) {
						ret = readVersionInfo();
						vciName = DeviceInfo.readDeviceCode();
						Message msg = new Message();
						if (ret < 0) {
							msg = resultHandler.obtainMessage(msgReadInfoError);
						} else if (newVersion <= version) {
							msg = resultHandler.obtainMessage(msgNoNeedUpdate);
						} else {
							msg = resultHandler.obtainMessage(msgStartUpdate);
						}
						resultHandler.sendMessage(msg);
					} else {
						Message msg = resultHandler.obtainMessage(msgNoVci);
						resultHandler.sendMessage(msg);
					}
				}
			}
		}).start();
	}
	
	/**
	 * The dialog is shown at once and cannot be cancelled or dismissed by touch. The power-on
	 * prompt from onCreate then opens over it.
	 */
	private void showProgressDialog() {
		String title = getString(R.string.updateconnector_title);
		String now = getString(R.string.updateconnector_now);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(title);
		progressDialog.setMessage(now);
		progressDialog.setProgress(0);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so it binds to that looper.
	 * Messages posted from startUpdate and FlashThread are handled on the UI thread.
	 */
	private final Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			
			// The record captures the fields as they stand when the message arrives. After a
			// flash, readVersionInfo has run again, so version holds the value read back from the
			// device.
			UpdateRecord record = new UpdateRecord();
			record.date = DateUtil.currentCompactTimestamp();
			record.sn = serialNumber;
			record.type = UpdateRecord.Type.VCI.name();
			record.name = vciName;
			record.version = Integer.toString(version);
			record.newversion = Integer.toString(newVersion);
			
			// processing result from handler
			String result = null;
			// Ids 1 to 10 break out of the switch to the shared logging at the end. Success,
			// product id and no-VCI log their own record and return. Start, no-update, no-SD-card
			// and unknown ids return without logging.
			switch(msg.what) {
			case msgBootError:
				dialogTitle = getString(R.string.updateconnector_title);
				dialogMessage = getString(R.string.updateconnector_booterror);
				showReupdateDialog(dialogTitle, dialogMessage);
				result = "BOOT_ERROR";
				break;
				
			case msgCheckError:
				dialogTitle = getString(R.string.updateconnector_title);
				dialogMessage = getString(R.string.updateconnector_checkerror);
				showReupdateDialog(dialogTitle, dialogMessage);
				result = "CHECK_ERROR";
				break;
				
			case msgEraseError:
				dialogTitle = getString(R.string.updateconnector_title);
				dialogMessage = getString(R.string.updateconnector_eraseerror);
				showReupdateDialog(dialogTitle, dialogMessage);
				result = "ERASE_ERROR";
				break;
				
			case msgWriteError:
				dialogTitle = getString(R.string.updateconnector_title);
				dialogMessage = getString(R.string.updateconnector_writeerror);
				showReupdateDialog(dialogTitle, dialogMessage);
				result = "WRITE_ERROR";
				break;
				
			case msgChecksumError:
				dialogTitle = getString(R.string.updateconnector_title);
				dialogMessage = getString(R.string.updateconnector_checksumerror);
				showReupdateDialog(dialogTitle, dialogMessage);
				result = "CS_ERROR";
				break;
				
			case msgToAppError:
				dialogTitle = getString(R.string.updateconnector_title);
				dialogMessage = getString(R.string.updateconnector_boottoapperror);
				showReupdateDialog(dialogTitle, dialogMessage);
				result = "TOAPP_ERROR";
				break;
				
			case msgReadInfoError:
				dialogTitle = getString(R.string.updateconnector_title);
				dialogMessage = getString(R.string.updateconnector_readinforerror);
				showReupdateDialog(dialogTitle, dialogMessage);
				result = "READAPPINFOR_ERROR";
				break;
				
			case msgUpdateOkError:
				dialogTitle = getString(R.string.updateconnector_title);
				dialogMessage = getString(R.string.updateconnector_updateokerror);
				showReupdateDialog(dialogTitle, dialogMessage);
				result = "UPDATEOK_ERROR";
				break;
				
			case msgSetVerError:
				dialogTitle = getString(R.string.updateconnector_title);
				dialogMessage = getString(R.string.updateconnector_setvererror);
				showReupdateDialog(dialogTitle, dialogMessage);
				result = "SETVER_ERROR";
				break;
				
			case msgEraseFlagError:
				dialogTitle = getString(R.string.updateconnector_title);
				dialogMessage = getString(R.string.updateconnector_eraseflagerror);
				showReupdateDialog(dialogTitle, dialogMessage);
				result = "ERASEFLAG_ERROR";
				break;
				
			case msgUpdateOk:
				dialogTitle = getString(R.string.updateconnector_title);
				String format1 = getString(R.string.updateconnector_updateok);
				// majorVersion and minorVersion were refreshed by FlashThread's final
				// readVersionInfo, so this shows the version the device reports after flashing.
				dialogMessage = String.format(format1, majorVersion, minorVersion);
				showResultDialog(dialogTitle, dialogMessage);
				result = "SUCCEED";
				record.result = result;
				AppInitializer.updateHelper.insert(record);
				return;
				
			case msgStartUpdate:
				showUpdateConfirmDialog();
				return;
				
			case msgNoNeedUpdate:
				dialogTitle = getString(R.string.updateconnector_title);
				String format2 = getString(R.string.updateconnector_noneedupdate);
				// The format arguments are the serial, then the device's major and minor version.
				dialogMessage = String.format(format2, serialNumber, majorVersion, minorVersion);
				showResultDialog(dialogTitle, dialogMessage);
				return;
				
			case msgProductIdError: 
				dialogTitle = getString(R.string.diag_boxcheck_title);
				// The message is AppConfig.recordFileName followed by the product-id error text.
				dialogMessage = AppConfig.recordFileName + "  " + getString(R.string.productiderror);
				showReupdateDialog(dialogTitle, dialogMessage);
				result = "PRODUCTIDERROR";
				record.result = result;
				AppInitializer.updateHelper.insert(record);
				return;
				
			case msgNoVci: 
				dialogTitle = getString(R.string.diag_boxcheck_title);
				dialogMessage = getString(R.string.updateconnector_novci);
				showReupdateDialog(dialogTitle, dialogMessage);
				result = "NOVCI";
				record.result = result;
				AppInitializer.updateHelper.insert(record);
				return;
				
			case msgNoSdcard:
				showNoSdcardDialog();
				return;

			default:
				return;
			}
			record.result = result;
			AppInitializer.updateHelper.insert(record);
		}
	};
	
	/**
	 * Its only button returns to the main screen, and the dialog cannot be cancelled.
	 */
	private void showNoSdcardDialog() {
    	
		String sdcardTitle = getString(R.string.find_sdcard_title);
		String sdcardText = getString(R.string.not_find_sdcard_text);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		Dialog dialog = builder
			.setTitle(sdcardTitle)
			.setMessage(sdcardText)
			.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				dialog.dismiss();				
				returnToMain(0);
			}}).create();
		
		dialog.show();			
    	dialog.setCanceledOnTouchOutside(false);
    	dialog.setCancelable(false);
	}
	
	/**
	 * Sends the checksum of the programming file to the target for verification
	 * 
	 * @return
	 */

	public int queryBootMode(int retries) {
		// The 6-byte packet is 00 A1 followed by the int argument in big-endian order; FlashThread
		// passes the file checksum here. For example, 0x0001E240 is sent as 00 01 E2 40. The reply
		// must echo 00 A1. A status byte of 1 returns -2, and any other status returns 1.
		byte[] sendData = new byte[125];
		byte[] recvData = new byte[256];
		int sndLen, recvLen;

		sndLen = 6;
		sendData[0] = (byte) 0x00;
		sendData[1] = (byte) 0xA1;
		sendData[2] = (byte) (retries >> 24);
		sendData[3] = (byte) (retries >> 16);
		sendData[4] = (byte) (retries >> 8);
		sendData[5] = (byte) retries;
		
		UsbPacketCodec.sendAndReceive(sendData, sndLen, recvData, recvLen = 256, 10000);
		if ((recvData[0] & 0xff) != 0) {
			return resultError;
		}
		if ((recvData[1] & 0xff) != 0xA1) {
			return resultError;
		}
		if (recvData[2] == 0) {
			return 1;
		} else if (recvData[2] == 1) {
			return resultVerifyFailed;
		}
		return 1;
	}

	/**
	 * Erase blocks of target
	 * 
	 * @param startAddr
	 *            Target start address
	 * @param blockSize
	 *            Block size
	 * @return
	 */

	public int sendEraseBlock(int startAddr, int blockSize) {
		// The 10-byte packet is 00 62, then the start address and size, each as 4 big-endian
		// bytes. FlashThread passes 0 and the whole file length, so 40000 bytes is sent as 00 00
		// 00 00 00 00 9C 40. The reply must echo 00 62, and only a status of 0 returns 1.
		byte[] sendData = new byte[125];
		byte[] recvData = new byte[256];
		int sndLen, recvLen;

		sndLen = 10;
		sendData[0] = (byte) 0x00;
		sendData[1] = (byte) 0x62;
		sendData[2] = (byte) (startAddr >> 24);
		sendData[3] = (byte) (startAddr >> 16);
		sendData[4] = (byte) (startAddr >> 8);
		sendData[5] = (byte) startAddr;
		sendData[6] = (byte) (blockSize >> 24);
		sendData[7] = (byte) (blockSize >> 16);
		sendData[8] = (byte) (blockSize >> 8);
		sendData[9] = (byte) blockSize;
		
		UsbPacketCodec.sendAndReceive(sendData, sndLen, recvData, recvLen = 256, 10000);
		if ((recvData[0] & 0xff) != 0) {
			return resultError;
		}
		if ((recvData[1] & 0xff) != 0x62) {
			return resultError;
		}
		if (recvData[2] == 0) {
			return 1;
		} else {
			return resultWriteFailed;
		}
	}

	/**
	 * Write one block of data to target
	 * 
	 * @param startAddr
	 *            Target start address
	 * @param data
	 *            Binary data to write
	 * @param dataLen
	 *            Size of the data
	 * @return
	 */

	public int writeDataBlock(int startAddr, byte[] data, int dataLen) {
		// The 10-byte header mirrors sendEraseBlock with command 61, and the data follows it. The
		// 2048-byte buffer holds at most 2038 data bytes; FlashThread sends 256, 512 or 1024. The
		// local sum adds unsigned byte values, so 1024 bytes of 0xFF give 261120.
		byte[] sendData = new byte[2048];
		byte[] recvData = new byte[256];
		int sndLen, recvLen;
		int i;
		int tmpCheckSum = 0;
		
		sndLen = 10 + dataLen;
		sendData[0] = (byte) 0x00;
		sendData[1] = (byte) 0x61;
		sendData[2] = (byte) (startAddr >> 24);
		sendData[3] = (byte) (startAddr >> 16);
		sendData[4] = (byte) (startAddr >> 8);
		sendData[5] = (byte) startAddr;
		sendData[6] = (byte) (dataLen >> 24);
		sendData[7] = (byte) (dataLen >> 16);
		sendData[8] = (byte) (dataLen >> 8);
		sendData[9] = (byte) dataLen;
		for (i = 0; i < dataLen; i++) {
			sendData[10 + i] = data[i];
			tmpCheckSum += data[i] & 0xff;
		}
		
		// The timeout passed here is ten times the one the other commands use.
		UsbPacketCodec.sendAndReceive(sendData, sndLen, recvData, recvLen = 256, 100000);
		if ((recvData[0] & 0xff) != 0) {
			return resultError;
		}
		if ((recvData[1] & 0xff) != 0x61) {
			return resultError;
		}
		if (recvData[2] == 0) {
			// Reply bytes 3 to 6 are assembled big-endian, so a sum of 261120 arrives as 00 03 FC
			// 00. A mismatch, or any nonzero status, returns -2.
			int checksum = (recvData[3] & 0xff) * 0x1000000 + (recvData[4] & 0xff) * 0x10000
					+ (recvData[5] & 0xff) * 0x100 + (recvData[6] & 0xff);
			if (checksum == tmpCheckSum) {
				return 1;
			} else {
				return resultChecksumFailed;
			}
		}
		return resultChecksumFailed;
	}
	
	/**
	 * Stores the length in the shared fileLength field as well. Narrowing the long to int keeps it
	 * exact only below 2^31 bytes.
	 */
	public int measureFileLength(File f) {
		fileLength = (int)f.length();
		return fileLength;
	}
	
	// reads the "Vxx.yy" hardware and software versions from version.ini
	public int loadVersionInfo(String dir) {
		// Both keys must have the form V, two digits, a dot, two digits. Index 5 is read, so each
		// value needs at least six characters. Subtracting 0x30 turns each ASCII digit into its
		// value, so V03.06 gives 3 and 6. A failed load or a wrong V or dot returns 0 before
		// newVersion is set.
		IniConfig config = null;
		String ini;
		byte[] value;
		
		ini = dir + "version.ini";
		try {
			
			config = new IniConfig(ini);
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
		
		value = config.getValue("Version", "HWVersion").getBytes();
		if (((value[0] & 0xff) != 'V') || ((value[3] & 0xff) != '.'))
			return 0;
		hwMajor = (((value[1] & 0xff) - 0x30) * 10);
		hwMajor += (value[2] & 0xff) - 0x30;
		hwMinor = (((value[4] & 0xff) - 0x30) * 10);
		hwMinor += (value[5] & 0xff) - 0x30;
		
		value = config.getValue("Version", "SWVersion").getBytes();
		if (((value[0] & 0xff) != 'V') || ((value[3] & 0xff) != '.'))
			return 0;
		swMajor = (((value[1] & 0xff) - 0x30) * 10);
		swMajor += (value[2] & 0xff) - 0x30;
		swMinor = (((value[4] & 0xff) - 0x30) * 10);
		swMinor += (value[5] & 0xff) - 0x30;
		
		// For example, SW V03.06 gives 3*100+6 = 306, on the same scale as version.
		newVersion = swMajor * 100 + swMinor;
		return 1;
	}
	
	/**
	 * The message shows the serial, the device version and the file's SW version. OK dismisses
	 * through the alertDialog field, shows progressDialog again and calls beginFlash on the UI
	 * thread. Cancel returns to AppConfig.appClass with Action UpdateDownload.
	 */
	public void showUpdateConfirmDialog() {
		
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		String format = getString(R.string.updateconnector_confirm);
		dialogTitle = getString(R.string.updateconnector_title);
		dialogMessage = String.format(format, serialNumber, majorVersion, minorVersion, swMajor, swMinor);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (dialogType == 2) {
			builder.setIcon(R.drawable.icon);

			builder.setTitle(dialogTitle);
			builder.setMessage(dialogMessage);
			builder.setPositiveButton(getString(R.string.bt_ok_Text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					alertDialog.dismiss();

					progressDialog.show();
					beginFlash();
				}
			});
			builder.setNegativeButton(getString(R.string.bt_cancel_Text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					ExitDialogs.ignore(UpdateConnectorActivity.this, "你选择了取消");
					alertDialog.dismiss();

					Intent intent = new Intent(UpdateConnectorActivity.this, AppConfig.appClass);
					intentExtras.putString("Action", "UpdateDownload");
					intent.putExtras(intentExtras);
					startActivity(intent);
					finish();
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			});
		}
		// The button listeners dismiss through this field. It is assigned when show returns, which
		// is before any click can be handled.
		alertDialog = builder.show();
		alertDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Used for end states such as success, no update needed or a missing file. OK returns to
	 * AppConfig.appClass with Action UpdateDownload.
	 */
	public void showResultDialog(String title, String message) {
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.bt_ok_Text),  new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
				
				alertDialog.dismiss();
				
				Intent intent = new Intent(UpdateConnectorActivity.this, AppConfig.appClass);
				intentExtras.putString("Action", "UpdateDownload");
				intent.putExtras(intentExtras);
				startActivity(intent);
				finish();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		alertDialog = builder.show();
		alertDialog.setCanceledOnTouchOutside(false);
	}
	
	
	
	/**
	 * Prepare to flash VCI
	 * 
	 * @return
	 */

	public int beginFlash() {
		
		// DOWNLOAD.BIN is looked for in the same directory as version.ini. If it is missing, the
		// result dialog is shown and 0 is returned. Otherwise the flash runs on FlashThread and 1
		// is returned at once. The caller ignores the return value.
		downloadFile = new File(AppConfig.autodiagBackupDir +AppConfig.updateDownloadDir+ "DOWNLOAD.BIN");
		if (!downloadFile.exists()) {
			// Programming file not found!
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			
			dialogTitle = getString(R.string.updateconnector_title);
			dialogMessage = getString(R.string.updateconnector_nofile);
			showResultDialog(dialogTitle, dialogMessage);
			return 0;
		} else {
			FlashThread flashThread = new FlashThread();
			flashThread.start();
			return 1;
		}
	}
	
	/**
	 * Reads one byte at a time until available() reports 0, adding each unsigned value to the
	 * current checksum field. For example, bytes 01 and FF add 256. Any exception sets the field
	 * to -1, which FlashThread treats as a failure without sending anything.
	 */
	public int computeChecksum(File f) {
		
		FileInputStream fileStream = null;
		try {
			int len;
			
			fileStream = new FileInputStream(f);
			DataInputStream inputStream = new DataInputStream(fileStream);
			while (true) {
				if (inputStream.available() == 0)
					break;
				len = inputStream.readByte();
				checksum += len & 0xff;
			}
			
			inputStream.close();
			fileStream.close();
		} catch (Exception e) {
			System.out.println(e.toString());
			checksum = resultError;
			try {
				if (fileStream != null)
					fileStream.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
		return checksum;
	}
	
	/**
	 * The reupdate text is appended to the given message. OK hands control to
	 * ExitDialogs.showProgressAndRestart.
	 */
	public void showReupdateDialog(String title, String message) {
		
		String format = getString(R.string.updateconnector_reupdate);
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(title);
		builder.setMessage(message+format);
		builder.setPositiveButton(getString(R.string.bt_ok_Text),  new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
				
				alertDialog.dismiss();				
				ExitDialogs.showProgressAndRestart(UpdateConnectorActivity.this);
			}
		});
		alertDialog = builder.show();
		alertDialog.setCanceledOnTouchOutside(false);
	}
	
	/*************************************************************************************************************
	 * Function	: send command to the boot loader.
	 *  
	 * Parameters	: Null
	 * 
	 * Returns	: Returns 1 on success,
                                    returns -1 on communication error,
                                    returns -2 on boot response error.
	 *************************************************************************************************************/
	public int sendBootCommand() {
		// Sends the 3 bytes 00 9F 55 and requires an echo of 00 9F. A status of 0 returns 1, and
		// any other status returns -2.
		byte[] sendData = new byte[125];
		byte[] recvData = new byte[256];
		int sndLen, recvLen;

		sndLen = 3;
		sendData[0] = (byte) 0x00;
		sendData[1] = (byte) 0x9F;
		sendData[2] = (byte) 0x55;
		
		UsbPacketCodec.sendAndReceive(sendData, sndLen, recvData, recvLen = 256, 10000);

		
		if ((recvData[0] & 0xff) != 0) {
			return resultError;
		}
		if ((recvData[1] & 0xff) != 0x9F) {
			return resultError;
		}
		if (recvData[2] == 0) {
			return 1;
		} else {
			return resultCheckFailed;
		}
	}

	/*************************************************************************************************************
	 * Function	: ask the boot loader for its 'OK' acknowledgement
	 * 
	 * Parameters	: NULL
	 * 
	 * Returns	: Returns 1 when 'OK' is received,
                                    returns -1 on communication error,
                                    returns -2 on any other reply.
	 *************************************************************************************************************/
	public int verifyBootAck() {
		// Sends the 3 bytes 82 05 02 and requires an echo of 82 05 plus the two bytes 4F 4B at
		// offsets 2 and 3.
		byte[] sendData = new byte[125];
		byte[] recvData = new byte[256];
		int sndLen, recvLen;

		sndLen = 3;
		sendData[0] = (byte) 0x82;
		sendData[1] = (byte) 0x05;
		sendData[2] = (byte) 0x02;

		UsbPacketCodec.sendAndReceive(sendData, sndLen, recvData, recvLen = 256, 10000);

		if ((recvData[0] & 0xff) != 0x82) {
			return resultError;
		}
		if ((recvData[1] & 0xff) != 0x05) {
			return resultError;
		}
		if (((recvData[2] & 0xff) != 0x4F) || ((recvData[3] & 0xff) != 0x4B)) {
			return resultSignFailed;
		}
		return 1;
	}

	/**************************************************************************************************************** 
	 * Function	: Wake up the boot program, and receive 'ISB' response to verify that it has entered the boot program
	 * 
	 * Parameters	: NULL
	 * 
	 * Returns	: Returns 1 when 'ISB' is received,
                                    returns -1 on communication error,
                                    returns -2 when the target answers 'NOK',
                                    returns -3 on any other reply.
	 ****************************************************************************************************************/
	
	public int connectToBoot() {
		// The same 9-byte packet is sent twice. The first try uses the shorter timeout and returns
		// -2 at once if the reply matches the refusal pattern. Otherwise the method waits 5 s and
		// resends, and only the second reply decides between -1, -3 and 1.
		byte[] sendData = new byte[125];
		byte[] recvData = new byte[256];
		int sndLen, recvLen;

		sndLen = 9;
		sendData[0] = (byte) 0x82;
		sendData[1] = (byte) 0x00;
		sendData[2] = (byte) 0x54;
		sendData[3] = (byte) 0x4F;
		sendData[4] = (byte) 0x42;
		sendData[5] = (byte) 0x4F;
		sendData[6] = (byte) 0x4F;
		sendData[7] = (byte) 0x54;
		sendData[8] = (byte) 0x02;
		
		UsbPacketCodec.sendAndReceive(sendData, sndLen, recvData, recvLen = 256, 5000);
		

		if (((recvData[0] & 0xff) == 0x82) && ((recvData[1] & 0xff) == 0x00)
				&& ((recvData[2] & 0xff) == 0x4E) && ((recvData[3] & 0xff) == 0x4F)
				&& ((recvData[4] & 0xff) == 0x4B)) {
			return resultNoAck;
		}
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		UsbPacketCodec.sendAndReceive(sendData, sndLen, recvData, recvLen = 256, 10000);
		if ((recvData[0] & 0xff) != 0x82) {
			return resultError;
		}
		if ((recvData[1] & 0xff) != 0x00) {
			return resultError;
		}
		if (((recvData[2] & 0xff) != 0x49) || ((recvData[3] & 0xff) != 0x53)
				|| ((recvData[4] & 0xff) != 0x42)) {
			return resultNoBootReply;
		}
		return 1;
	}

	/**
	 * Command the target to leave the boot loader and start the application
	 * 
	 * @return -2 if the boot loader still answers 'ISA', otherwise 1
	 */
	
	public int switchToApp() {
		// Sends an 8-byte packet with header 82 03.
		byte[] sendData = new byte[125];
		byte[] recvData = new byte[256];
		int sndLen, recvLen;

		sndLen = 8;
		sendData[0] = (byte) 0x82;
		sendData[1] = (byte) 0x03;
		sendData[2] = (byte) 0x54;
		sendData[3] = (byte) 0x4F;
		sendData[4] = (byte) 0x41;
		sendData[5] = (byte) 0x50;
		sendData[6] = (byte) 0x50;
		sendData[7] = (byte) 0x02;
		
		UsbPacketCodec.sendAndReceive(sendData, sndLen, recvData, recvLen = 256, 10000);
		
		// Only a reply with header 82 03 and bytes 49 53 41 counts as a failure. The 4F branch and
		// the fall-through both return 1, so a missing or different reply is also treated as
		// success.
		if (((recvData[0] & 0xff) == 0x82) && ((recvData[1] & 0xff) == 0x03)) {
			if (((recvData[2] & 0xff) == 0x49) && ((recvData[3] & 0xff) == 0x53)
					&& ((recvData[4] & 0xff) == 0x41)) {
				return resultToAppFailed;
			} else if ((recvData[2] & 0xff) == 0x4F) {
				return 1;
			}
		}
		
		return 1;
	}

    /*****************************************************************************************************************
     * Function	: Read the version information
     * 
     * Parameters	: Null
     * 
     * Returns	: The following codes will be returned: 
    					1 on receipt of the information package，
    					-1 Communication Error
     ******************************************************************************************************************/
	public int readVersionInfo() {
		// Sends 80 02 02 and requires all three bytes echoed. It runs once in startUpdate and
		// again after switchToApp in FlashThread, overwriting the device-info and version fields
		// each time.
		byte[] sendData = new byte[125];
		byte[] recvData = new byte[256];
		int sndLen, recvLen;

		sndLen = 3;
		sendData[0] = (byte) 0x80;
		sendData[1] = (byte) 0x02;
		sendData[2] = (byte) 0x02;
		
		UsbPacketCodec.sendAndReceive(sendData, sndLen, recvData, recvLen = 256, 10000);
		

		if ((recvData[0] & 0xff) != 0x80) {
			return resultError;
		}
		if ((recvData[1] & 0xff) != 0x02) {
			return resultError;
		}
		if ((recvData[2] & 0xff) != 0x02) {
			return resultError;
		}

		byte reserved = recvData[3];
		deviceType = recvData[4] & 0xff;
		revision = recvData[5] & 0xff;
		majorVersion = recvData[6] & 0xff;
		minorVersion = recvData[7] & 0xff;
		
		version = majorVersion * 100 + minorVersion;
		// Also published through AppConfig.recordDuration, which FlashThread compares with 303 to
		// decide whether to check authorization.
		AppConfig.recordDuration = version;
		return 1;
	}

	/*****************************************************************************************************************
	 * Function	: send end command to the target
	 * 
	 * Parameters	: Null
	 * 
	 * Returns	:  Return 1 when 'OK' is received，
	 				 -1 Communication Error，
					-2 on any other reply
	 *****************************************************************************************************************/
	public int sendEndOfWrite() {
		// Sends only the 2 bytes 82 04. Success needs an echo of 82 04 followed by 4F 4B.
		byte[] sendData = new byte[32];
		byte[] recvData = new byte[32];
		
		sendData[0] = (byte) 0x82;
		sendData[1] = (byte) 0x04;
		UsbPacketCodec.sendAndReceive(sendData, 2, recvData, 256, 10000);
		if ((recvData[0] & 0xff) != 0x82)
			return resultError;
		if ((recvData[1] & 0xff) != 0x04)
			return resultError;
		if ((recvData[2] & 0xff) != 0x4F || (recvData[3] & 0xff) != 0x4B)
			return resultNoAck2;
		return 1;
	}
	
	/**
	 * This is the first dialog onCreate shows. Nothing is sent over USB until its OK button calls
	 * startUpdate.
	 */
	public void showPowerOnPrompt() {
		String prompt = getString(R.string.updateconnector_vcipoweron);
		String format = getString(R.string.updateconnector_title);
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(format);
		builder.setMessage(prompt);
		builder.setPositiveButton(getString(R.string.bt_ok_Text),  new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
				
				alertDialog.dismiss();
				
				startUpdate();
			}
		});
		alertDialog = builder.show();
		alertDialog.setCanceledOnTouchOutside(false);
	}
	
	/**************************************************************************************************************
	 * Function	: query the device information (serial number)
     *  
     * Parameters	: Null
     * 
     * Returns	: Returns 1 on successful receipt of information packet,
                                    returns -1 on communication error.
     **************************************************************************************************************/
	public int readDeviceInfo() {
		// Sends 80 04 01 and requires all three bytes echoed. Reply bytes 4 to 15 are the 12
		// serial bytes, and bytes 16 to 21 are the 6 bytes copied into macAddress. A negative
		// result makes startUpdate post msgNoVci.
		byte[] sendData = new byte[125];
		byte[] recvData = new byte[256];
		int sndLen, recvLen;

		int i;

		sndLen = 3;
		sendData[0] = (byte) 0x80;
		sendData[1] = (byte) 0x04;
		sendData[2] = (byte) 0x01;
		
		UsbPacketCodec.sendAndReceive(sendData, sndLen, recvData, recvLen = 256, 10000);

		if ((recvData[0] & 0xff) != 0x80) {
			return resultError;
		}
		if ((recvData[1] & 0xff) != 0x04) {
			return resultError;
		}
		if ((recvData[2] & 0xff) != 0x01) {
			return resultError;
		}

		byte reserved = recvData[3];

		for (i = 0; i < 12; i++) {
			serialBytes[i] = recvData[4 + i];
		}
		
		serialNumber = ByteCodec.decodeString(serialBytes);

		for (i = 0; i < 6; i++) {
			macAddress[i] = recvData[16 + i];
		}
		
		return 1;
	}
	
	/**
	 * The progress dialog and extras must exist before the prompt, because its OK path calls
	 * progressDialog.show() and later dialogs write into intentExtras.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		showProgressDialog();
		
		loadExtras();
		
		showPowerOnPrompt();
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	
	/**
	 * Back and Menu are consumed and do nothing; any other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// disable Back button
		if (keyCode == KeyEvent.KEYCODE_BACK) 
			return true;
		
		// disable Options button
		if (keyCode == KeyEvent.KEYCODE_MENU) 
			return true;
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Registers this screen's id with ActivityState each time it becomes visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityState.setCurrentActivity(ActivityState.ActivityId.UpdateConnectorActivity);
		
		Log.e("UpdateConnectorActivity", "start onStart~~~");
	}
	
	/**
	 * Runs the flash sequence off the UI thread. Each failure posts its message id to
	 * resultHandler and ends the run. The cancelled flag starts false, so one pass ends with
	 * msgUpdateOk and the loop exits.
	 */
	class FlashThread extends Thread {
		
		public boolean cancelled = false;
		
		public void run() {
			Message msg = new Message();
			
			int m = 0, n = 0;
			int startAddr = 0, blockSize;
			byte[] data = new byte[1024];
			int dataLen = 1024;
			int ret = 0;
			
			// the whole update is repeated while cancelled is set
			while (true) {
				// The check runs only when pidPolling is set and the version last read exceeds
				// 303; a device reporting 3 and 5 (305) is checked. A failed authorization is
				// reported as msgBootError.
				if((AppConfig.recordDuration > 303) && AppConfig.pidPolling) {
					if(!DeviceInfo.verifyAuthorization()) {
						msg = resultHandler.obtainMessage(msgBootError);
						resultHandler.sendMessage(msg);
						progressDialog.cancel();
						return;
					}
				}
				
				// The whole file length becomes the erase size for the single sendEraseBlock call
				// from address 0.
				blockSize = measureFileLength(downloadFile);
				progressDialog.setProgress(progress++);
					
				// connect to boot
				progressDialog.setProgress(progress++);

				// A failure here maps to msgBootError, sendBootCommand to msgCheckError, and
				// verifyBootAck to msgEraseFlagError. Each step is separated by a 1 s sleep.
				ret = connectToBoot();
				if (ret < 0) {				
					msg = resultHandler.obtainMessage(msgBootError);
					resultHandler.sendMessage(msg);
					progressDialog.cancel();
					return;
				}
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				progressDialog.setProgress(progress++);
				
				ret = sendBootCommand();//发送命令到boot
				if (ret < 0) {
					
					msg = resultHandler.obtainMessage(msgCheckError);
					resultHandler.sendMessage(msg);
					progressDialog.cancel();
					return;
				}
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				progressDialog.setProgress(progress++);
				
				ret = verifyBootAck();
				if (ret < 0) {
					
					msg = resultHandler.obtainMessage(msgEraseFlagError);
					resultHandler.sendMessage(msg);
					progressDialog.cancel();
					return;
				}
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				progressDialog.setProgress(progress++);
				
				// erase the target flash
				ret = sendEraseBlock(0, blockSize);
				// A failed erase maps to msgEraseError.
				if (ret < 0) {
					
					msg = resultHandler.obtainMessage(msgEraseError);
					resultHandler.sendMessage(msg);
					progressDialog.cancel();
					return;
				}
				
				// write the file in blocks of 1024 bytes
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				progressDialog.setProgress(progress++);
				FileInputStream fileStream = null;
				try {
					fileStream = new FileInputStream(downloadFile);
					DataInputStream dataInputStream = new DataInputStream(fileStream);
					
					// Each read fills data from offset 0, and m counts the bytes read toward the
					// current block. When m reaches 1024 the block is written at startAddr, which
					// then advances by 1024. For a 2500-byte file, blocks go to 0 and 1024,
					// leaving m = 452 for the padding step.
					while (dataInputStream.available() != 0) {
						
						int length = dataInputStream.read(data, 0, dataLen);
						if (length != -1) {
							m += length;
							if (m == 1024) {
								ret = writeDataBlock(startAddr, data, 1024);
								if (ret < 0) {
									// A failed block write posts msgWriteError and closes the file
									// before returning.
									Message msg2 = resultHandler.obtainMessage(msgWriteError);
									resultHandler.sendMessage(msg2);
									fileStream.close();
					
									return;
								}
								startAddr += 1024;
								m = 0;
								progressDialog.setProgress(progress++);
								
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						} else {
							break;	
						}


					}
					dataInputStream.close();
					fileStream.close();
					
				} catch (Exception e) {
					progressDialog.cancel();
					System.out.println(e.toString());
					try {
						if (fileStream != null)
							fileStream.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					msg = resultHandler.obtainMessage(msgWriteError);
					resultHandler.sendMessage(msg);
					return;
				}
				
				// pad the last partial block with 0xFF
				if (m != 0) {
					
					// A tail of m bytes is padded with 0xFF up to the next of 256, 512 or 1024
					// bytes and written at startAddr. The 452-byte tail from a 2500-byte file gets
					// 60 pad bytes and is sent as 0x200 bytes at 2048. When m is 0, nothing extra
					// is written.
					if (m < 256) {
						for (n = 0; n < 256 - m; n++) {
							data[m + n] = (byte) 0xFF;
						}
						ret = writeDataBlock(startAddr, data, 0x100);
					} else if (m < 512) {
						for (n = 0; n < 512 - m; n++) {
							data[m + n] = (byte) 0xFF;
						}
						ret = writeDataBlock(startAddr, data, 0x200);
					} else if (m < 1024) {
						for (n = 0; n < 1024 - m; n++) {
							data[m + n] = (byte) 0xFF;
						}
						ret = writeDataBlock(startAddr, data, 1024);
					}
					m = 0;
				}
				// When no tail was written, ret still holds the last non-negative write or erase
				// result, so this check fails only on the padded write.
				if (ret < 0) {
					msg = resultHandler.obtainMessage(msgWriteError);
					resultHandler.sendMessage(msg);
					progressDialog.cancel();
					return;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				progressDialog.setProgress(progress++);
				
				// calculate checksum for local file
				checksum = computeChecksum(downloadFile);
				
				// A negative checksum skips queryBootMode and is treated like a failed
				// verification. Both cases post msgChecksumError.
				ret = (checksum < 0) ? resultError : queryBootMode(checksum);
				if (ret < 0) {
					
					msg = resultHandler.obtainMessage(msgChecksumError);
					resultHandler.sendMessage(msg);
					progressDialog.cancel();
					return;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				progressDialog.setProgress(progress++);
				
				// A failure maps to msgToAppError; after success the thread waits 7 s before
				// querying the device version again.
				ret = switchToApp();//命令切换到应用程序
				if (ret < 0) {
					msg = resultHandler.obtainMessage(msgToAppError);
					resultHandler.sendMessage(msg);
					progressDialog.cancel();
					return;
				}

				try {
					Thread.sleep(7000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				progressDialog.setProgress(progress++);
				
				// Refreshes version, majorVersion and minorVersion, which the success dialog and
				// the UpdateRecord then use.
				ret = readVersionInfo();
				if (ret < 0) {
					
					msg = resultHandler.obtainMessage(msgReadInfoError);
					resultHandler.sendMessage(msg);
					progressDialog.cancel();
					return;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				progressDialog.setProgress(progress++);
				
				// A failure maps to msgUpdateOkError; the success message is posted after a
				// further 1 s sleep.
				ret = sendEndOfWrite();
				if (ret < 0) {
					
					msg = resultHandler.obtainMessage(msgUpdateOkError);
					resultHandler.sendMessage(msg);
					progressDialog.cancel();
					return;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				msg = resultHandler.obtainMessage(msgUpdateOk);
				resultHandler.sendMessage(msg);
				
				if (!cancelled) {
					break;
				}
			}
			
			// Reached only after a pass that ends with the success message. resultHandler also
			// dismisses the dialog when it handles that message.
			progressDialog.cancel();
		}
	}
}
