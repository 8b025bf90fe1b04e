package com.ralbevex.scanbox;

import com.ralbevex.config.AppConfig;

/**
 * The connector box side of a diagnosis session.
 */
public final class ScanBoxManager {

	/**
	 * The session has ended (the app restarts next): the link to the box is stopped.
	 */
	public static void onDiagExit() {
		if (AppConfig.chatService != null) {
			AppConfig.chatService.stop();
		}
	}
}
