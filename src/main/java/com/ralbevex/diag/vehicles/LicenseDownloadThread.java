/*
 * Runs on its own thread to download a zipped data package from an OSS bucket, unpack it into a
 * local directory and, when a global flag is set, fetch and store a license file for it. The
 * constructor builds the file name, object path and temp directory from the given paths and
 * VehicleInfo. run first reports a client profile to a storage service, then calls downloadZip up
 * to three times, sleeping 3 s after each failed try. downloadZip streams to a temp file while
 * counting progress, calls unzip, then verifyLicense, which can call storePendingLicense and ask
 * the server once more. Other threads poll the getters and can stop the work through cancel.
 */
package com.ralbevex.diag.vehicles;

import android.content.Context;
import android.os.Message;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.ralbevex.config.AppConfig;
import com.ralbevex.network.NetworkUtils;
import com.ralbevex.util.DeviceInfo;
import com.ralbevex.zip.FileUnzipper;
import com.prilelor.AppInitializer;
import com.prilelor.services.codes.ClientProfile;
import com.prilelor.util.FileUtil;
import com.prilelor.util.HexUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipException;

public class LicenseDownloadThread extends Thread {
	private boolean verbose = AppConfig.logCompressed;
	private boolean finished = false;
	private int attempts = 0;
	private boolean cancelled = false;
	private OSS ossClient = null;
	private int progress = 0;
	private String remotePath;
	private String fileName;
	private String tempDir;
	private String productId = null;
	private String regionCode = null;
	private String versionCode = null;
	private String serverUrl = null;
	private String modelCode = null;
	private boolean failed = false;
	private int errorCode = 0;
	private final int resultOk = 1;
	private final int resultZipError = 2;
	private final int codeNoLicense = 1001;
	private final int codeDeviceLimit = 1005;
	private final int codeExpired = 1006;
	private final int codeNotAuthorized = 1007;
	private final int codeSystemError = 1201;
	private String errorMessage = "";
	private String statusText = "";
	private Context context;
	private String localDir;
	private int taskId;

	public LicenseDownloadThread(Context context, String localDir, OSS ossClient, VehicleInfo protocolState, int taskId) {
		this.context = context;
		this.localDir = localDir;
		this.taskId = taskId;
		this.ossClient = ossClient;
		// Keeps the text after the last "/", so "/a/b/pkg.zip" gives "pkg.zip"; with no slash,
		// lastIndexOf returns -1 and the whole string is kept.
		this.fileName = localDir.substring(localDir.lastIndexOf("/") + 1);
		this.versionCode = protocolState.getSerial();
		this.productId = protocolState.getLabel();
		this.regionCode = protocolState.getPlate();
		this.serverUrl = protocolState.getMake();
		this.modelCode = protocolState.getRegion();
		// The plate value picks the folder when it is non-null; otherwise the label does. The
		// serial follows, and the path ends with a slash.
		this.remotePath = AppConfig.autodiagBackupDir + AppConfig.vehicleDataDir
				+ (this.regionCode != null ? this.regionCode : productId) + "/" + versionCode + "/";
		this.tempDir = AppConfig.autodiagBackupDir + AppConfig.tempDir;
	}

	/**
	 * Returns 1 on success, -1 for a ZipException and -2 for any other IOException. The
	 * ZipException catch must stay first because it is a subclass of IOException.
	 */
	public int unzip(File zipFile, String targetDir) {
		try {
			FileUnzipper.unzip(zipFile, targetDir);
			return resultOk;
		} catch (ZipException e1) {
			e1.printStackTrace();
			return -resultOk;
		} catch (IOException e2) {
			e2.printStackTrace();
			return -resultZipError;
		}
	}

	/**
	 * Server replies "1001", "1005", "1006", "1007" and "1201" map to the negated codes. Any other
	 * reply is taken as the license body and written to disk with result 1. targetDir is joined
	 * with no separator, so it needs a trailing slash.
	 */
	public int verifyLicense(String targetDir, String serverUrl, String productId, String region, String modelCode) {
		String licenseFileName = targetDir + "licnese_" + modelCode + ".dat";

		String licenseContent;
		// The checksum is keyed by region when one is given, and by productId otherwise.
		if (region != null) {
			licenseContent = AppInitializer.networkService.computeChecksum(targetDir, region, modelCode);
		} else {
			licenseContent = AppInitializer.networkService.computeChecksum(targetDir, productId, modelCode);
		}

		String checkResult = AppInitializer.storageService.requestDiagLicense(serverUrl.toLowerCase(),
				productId.toLowerCase(), licenseContent);

		if (checkResult.equals("1001")) {
			return -codeNoLicense;
		} 
		// A "1007" reply gets one more request, but only if storePendingLicense uploaded
		// something. If it did not, the result is -1007 at once.
		if (checkResult.equals("1007")) {
			// Retry once after handing over a pending license code
			boolean stored = storePendingLicense();
			if (stored) {
				checkResult = AppInitializer.storageService.requestDiagLicense(serverUrl.toLowerCase(),
						productId.toLowerCase(), licenseContent);
				if (checkResult.equals("1001")) {
					return -codeNoLicense;
				} 
				if (checkResult.equals("1007")) {
					return -codeNotAuthorized;
				}
				if (checkResult.equals("1006")) {
					return -codeExpired;
				} 
				if (checkResult.equals("1005")) {
					return -codeDeviceLimit;
				} 
				if (checkResult.equals("1201")) {
					return -codeSystemError;
				} 
				  
				AppInitializer.networkService.writeFile(licenseFileName, checkResult);
				return resultOk;
			} else {
				return -codeNotAuthorized;
			}
		} else if (checkResult.equals("1006")) {
			return -codeExpired;
		}else if (checkResult.equals("1005")) {
			return -codeDeviceLimit;
		}else if (checkResult.equals("1201")) {
			return -codeSystemError;
		} else {
			AppInitializer.networkService.writeFile(licenseFileName, checkResult);
			return resultOk;
		}
	}

	/**
	 * Returns 1 on success or on cancel. On failure it returns -1 when there is no content stream,
	 * -2 for unzip or license failure, and -3, -4 or -5 for client, service or I/O exceptions, and
	 * it also sets failed, errorCode and errorMessage.
	 */
	public int downloadZip(String remotePath, String tempDir, String localPath, String fileName, String serverUrl,
			String productId, String region, String modelCode) {
		// Last step reached, prefixed to the error message on failure
		String checkpoint = "sp0"+",";
		Message msg = new Message();
		// Reads the bucket named in AppConfig.docCacheDir, using remotePath as the object key.
		GetObjectRequest get = new GetObjectRequest(AppConfig.docCacheDir, remotePath);
		try {
			GetObjectResult getResult = ossClient.getObject(get);
			long fileSize = getResult.getContentLength();
			checkpoint = "sp1"+",";
			InputStream inputStream = getResult.getObjectContent();
			if (inputStream != null) {
				File outFile = new File(tempDir, fileName);
				FileOutputStream fileOutputStream = new FileOutputStream(outFile);
				byte[] data = new byte[1024];
				int readLength = 0;
				long tempSize = 0;
				while ((readLength = inputStream.read(data)) != -1) {
					// A cancel returns the success value, so the retry loop in run stops instead
					// of trying again.
					if (cancelled) {
						return resultOk;
					}
					fileOutputStream.write(data, 0, readLength);
					tempSize += readLength;
					// One progress step per 1/95 of the file
					if (fileSize >= 95 && tempSize / (fileSize / 95) > 0) {
						tempSize = 0;
						if (cancelled) {
							return resultOk;
						}
						progress++;
					}
				}
				checkpoint = "sp2"+",";
				int result = unzip(outFile, localPath);
				if (result < 0) {
					failed = true;
					errorCode = resultZipError;
					errorMessage = "MESSAGE_DOWNLOADZIP_ZIPERROR";
					return -resultZipError;
				}
				checkpoint = "sp3"+",";
				// The temp zip is deleted only once unpacking has succeeded.
				outFile.delete();
				checkpoint = "sp4"+",";
				
				if(AppConfig.pidCompleted){
					checkpoint = "sp5"+",";
					result = verifyLicense(localPath, serverUrl, productId, region, modelCode);
					if (result < 0) {
						// A refused license also removes the unpacked directory. errorCode keeps
						// the positive server code, yet the method returns -2 unless it was
						// cancelled.
						FileUtil.deleteRecursively(localPath);
						fileOutputStream.close();
						failed = true;
						if (result == -codeNoLicense) {
							errorCode = codeNoLicense;
							errorMessage = "MESSAGE_DOWNLOADLICENSE_ERROR1001";
						} else if (result == -codeDeviceLimit) {
							errorCode = codeDeviceLimit;
							errorMessage = "MESSAGE_DOWNLOADLICENSE_ERROR1005";
						} else if (result == -codeExpired) {
							errorCode = codeExpired;
							errorMessage = "MESSAGE_DOWNLOADLICENSE_ERROR1006";
						} else if (result == -codeNotAuthorized) {
							errorCode = codeNotAuthorized;
							errorMessage = "MESSAGE_DOWNLOADLICENSE_ERROR1007";
						} else if (result == -codeSystemError) {
							errorCode = codeSystemError;
							errorMessage = "MESSAGE_DOWNLOADLICENSE_ERROR1201";
						}
						if (cancelled) {
							return resultOk;
						}
						return -resultZipError;
					}
				}
				
				checkpoint = "sp7"+",";
				try {
					checkpoint = "sp8"+",";
					fileOutputStream.flush();
					checkpoint = "sp9"+",";
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				checkpoint = "sp10"+",";
				// This is the only place progress reaches 100.
				progress = 100;
				return resultOk;
			} else {
				checkpoint = "sp6"+",";
				failed = true;
				// A missing content stream reports errorCode 1 and returns -1.
				errorCode = (resultOk);
				errorMessage = "MESSAGE_DOWNLOADZIP_NOFILE";
				return -resultOk;
			}
		} catch (ClientException e1) {
			failed = true;
			errorCode = (3);
			errorMessage = checkpoint+"ERROR 3:" + e1.getMessage();
			return -3;
		} catch (ServiceException e2) { 
			failed = true;
			errorCode = (4);
			errorMessage = checkpoint+"ERROR 4:" + "RequestId" + e2.getRequestId() + "; ErrorCode" + e2.getErrorCode()
					+ "; HostId" + e2.getHostId() + "; RawMessage" + e2.getRawMessage();
			return -4;
		} catch (IOException e3) {
			failed = true;
			errorCode = (5);
			errorMessage = checkpoint+"ERROR 5:" + e3.getMessage();
			return -5;
		}
	}

	public boolean getFinished() {
		return finished;
	}

	public boolean getFailed() {
		return failed;
	}

	public int getProgress() {
		return progress;
	}

	public void cancel() {
		cancelled = true;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Hex-encodes AppConfig.recordBuffer and uploads it with the current user's serial. It then
	 * clears the buffer, so each buffer is sent at most once. It returns false when there is no
	 * buffer or no user.
	 */
	public boolean storePendingLicense() {
		if (AppConfig.recordBuffer != null) {
			String binaryCode = HexUtil.toHex(AppConfig.recordBuffer);
			if (AppInitializer.sessionManager.getUser() != null) {
				AppInitializer.sessionManager.uploadIcid(AppInitializer.sessionManager.getUser().getSn(), binaryCode);
				AppConfig.recordBuffer = null;
				return true;
			}
		}
		return false;
	}

	@Override
	public void run() {
		// Profile reporting sits in a catch-all, so a failure here never prevents the download.
		try {
			ClientProfile clientProfile = new ClientProfile();
			if (AppInitializer.sessionManager.getUser() != null) {
				clientProfile.setTerminalSn(AppInitializer.sessionManager.getUser().getSn());
			}
			if (AppInitializer.userService.getUser() != null) {
				clientProfile.setUserEmail(AppInitializer.userService.getUser().getEmail());
			}
			clientProfile.setTabletUuid(DeviceInfo.getUniqueId(context));
			clientProfile.setAppPackagename(DeviceInfo.getPackageName(context));
			clientProfile.setAppVersion(DeviceInfo.getAppVersionName(context));
			clientProfile.setRegion(serverUrl);
			clientProfile.setVehicle(productId);
			clientProfile.setVersion(versionCode);
			clientProfile.setTxtLan(modelCode);
			clientProfile.setLocaleName(AppConfig.localeLanguage);
			clientProfile.setServerRegion(AppConfig.docCacheDir);
			// Uses AppConfig.pidCurrentValue when it is set, and falls back to a fresh public-IP
			// lookup otherwise.
			String connectionType = (AppConfig.pidCurrentValue == null)
					? NetworkUtils.refreshPublicIp() : AppConfig.pidCurrentValue;
			clientProfile.setCip(connectionType);
			AppInitializer.storageService.fetchVehicleDl(clientProfile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A cancel before this point skips the download, and finished stays false.
		if (!cancelled) {
			int result = 0;
			attempts = 0;
			while (attempts < 3) {
				// failed and progress are reset before each attempt, so they reflect only the
				// latest try.
				failed = false;
				progress = 0;
				result = downloadZip(localDir, tempDir, remotePath, fileName, serverUrl, productId, regionCode,
						modelCode);
				if (result > 0) {
					break;
				}
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				attempts++;
			}
			// finished is set after the loop whether or not an attempt succeeded, so callers must
			// also check getFailed.
			finished = true;
		}
	}
}
