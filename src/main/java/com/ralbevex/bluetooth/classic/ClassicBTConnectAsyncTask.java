/*
 * Reads frames in the background from the socket that BluetoothClassicChatService.remoteSocket
 * holds when the task is built. Each frame begins with 0x55, and bytes 2 and 3 give a big-endian
 * length. When AppConfig.bluetoothEnabled is false, each frame is copied into the service's
 * readData with totalLength and readEnd. An IOException, including one caused by stop closing the
 * socket, ends the loop and marks the shared service STATE_BREAKOFF before stopping it.
 */
package com.ralbevex.bluetooth.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.util.FileUtil;
import com.prilelor.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ClassicBTConnectAsyncTask extends AsyncTask {

	private final String TAG = "BTConnectAsyncTask";
	private boolean debugEnabled = AppConfig.logVerbose;

	private boolean mConnectState = true; //链接状态
	private BluetoothSocket mSocket;
	private boolean bReadFlag=true;
	private final BluetoothClassicChatService mBluetoothChatService;

	public ClassicBTConnectAsyncTask() {
		super();
		mBluetoothChatService=AppConfig.classicChatService;

		// The socket is captured at construction, so remoteSocket must already be set by then.
		mSocket=BluetoothClassicChatService.remoteSocket;
	}

	public ClassicBTConnectAsyncTask(BluetoothDevice mBluetoothDevice,
                                     BluetoothAdapter mBluetoothAdapter, BluetoothClassicChatService mBluetoothChatService) {
		super();
		this.mBluetoothChatService=mBluetoothChatService;

		mSocket=BluetoothClassicChatService.remoteSocket;
	}

	@Override
	protected Boolean doInBackground(Object[] params) {
		if (debugEnabled) {
			Logger.debug (TAG, "BEGIN BTConnectAsyncTask");
		}

		byte[] buffer = new byte[2048];
		int bytes;

		if (!mSocket.isConnected()) {
			if (debugEnabled) {
				Logger.debug (TAG, "socket not connected");
			}
		}

		InputStream tmpIn = null;

		// 获得BluetoothSocket输入输出流
		try {
			tmpIn = mSocket.getInputStream();
			mSocket.getOutputStream();
		} catch (IOException e) {
			Log.e(TAG, "没有创建临时sockets", e);
		}

		while (bReadFlag) {
			try {
				bytes = tmpIn.read(buffer);
				
				// Reads whose first byte is not 0x55 are discarded whole.
				if (bytes>0 && (buffer[0]&0xFF)==0x55){//找到帧头
					// Keeps reading until the 4-byte header is in the buffer.
					for(;bytes<4;){
						bytes += tmpIn.read(buffer,bytes, buffer.length-bytes);
					}
					// For example, header bytes 0x01 and 0x02 give 258, so frameLength is 260,
					// which is capped at the 2048-byte buffer.
					int dataLength = (buffer[2]&0xFF)*256 + (buffer[3]&0xFF);
					int frameLength = Math.min(dataLength + 2, buffer.length);
					
					//读取指定长度的数据
					if(bytes!=frameLength){
						int tempLen;
						for(;frameLength-bytes > 0;){
							tempLen = tmpIn.read(buffer, bytes, frameLength-bytes);
							if (tempLen > 0) bytes += tempLen;
						}
					}
					
					if ( ! AppConfig.bluetoothEnabled) {
						// An oversized frame is truncated to readData's length, but totalLength
						// still records the full byte count.
						if (bytes > mBluetoothChatService.readData.length) {
	                    	AppConfig.diagStatusText="BTAsyncTask ERROR:"+Integer.toString(mBluetoothChatService.readData.length)+","+Integer.toString(bytes)+"\n";
	             			FileUtil.writeLog(AppConfig.diagStatusText,AppConfig.diagErrorText);
	             			for (int i=0; i < mBluetoothChatService.readData.length; i++) {
	             				mBluetoothChatService.readData[i]=(byte) buffer[i];
	             			}
	             		} else {
	             			for (int i=0; i < bytes; i++) {
	             				mBluetoothChatService.readData[i]=(byte) buffer[i];		
	             			}
	             		}
						mBluetoothChatService.totalLength = bytes;
						// readEnd is set last, after the data and the length.
						mBluetoothChatService.readEnd = true;
					}
					
					// Zeroing the buffer keeps bytes from the previous frame out of the next one.
					Arrays.fill(buffer, (byte) 0);// 清空buffer中的数据

				}

			} catch (IOException e) {
				Log.e(TAG, "disconnected", e);
				e.printStackTrace();
				break;
			}
		}
		AppConfig.bluetoothState = 4;
		AppConfig.classicChatService.setState(BluetoothClassicChatService.STATE_BREAKOFF);
		AppConfig.classicChatService.stop();
		return true;

	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

	}

	public void stop() {
		// Clearing the flag and closing the socket makes a blocked read throw, which ends the
		// loop. The 300 ms sleep gives the loop time to run its cleanup.
		bReadFlag=false;
		mSocket.isConnected();
		try {
			mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {		
			Thread.sleep(300);
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		}
	}

}
