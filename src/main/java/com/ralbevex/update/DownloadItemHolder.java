/*
 * Caches the views of one download row so a recycled row can be rebound.
 */
package com.ralbevex.update;

import android.widget.ProgressBar;
import android.widget.TextView;

public class DownloadItemHolder {
	TextView nameText;
	TextView versionText;
	ProgressBar progressBar;
	TextView statusText;
	TextView percentText;
}
