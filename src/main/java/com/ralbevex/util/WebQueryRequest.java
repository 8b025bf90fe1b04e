/*
 * Reads the translation URL pattern from the app's settings, then on a new thread fills it with
 * the two languages and the URL-encoded text, fetches the reply over HTTP and joins the translated
 * pieces. The callback runs once, on that worker thread, with the joined translation, or with the
 * original text if any step throws.
 */
package com.ralbevex.util;

import android.content.Context;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Translates a text through a web translation service on a worker thread. The URL pattern comes
 * from the "TranslateUrl" setting (source language, target language, text). On any failure the
 * callback gets the text unchanged.
 */
public class WebQueryRequest {
	/**
	 * Called on the worker thread, not the main thread, so a caller that touches views has to post
	 * back to the main thread itself.
	 */
	public interface WebQueryCallback {
		void onResult(String translation);
	}

	public static String defaultUrl = "https://translate.googleapis.com/translate_a/single?client=gtx&dt=t&sl=%1$s&tl=%2$s&q=%3$s";

	public void query(final Context context, final String from, final String to, final String text, final WebQueryCallback callback) {
		// The pattern is read once, on the calling thread; a setting changed afterwards only
		// affects later queries.
		final String pattern = context.getSharedPreferences("JalbenorSettingsInfo", Context.MODE_PRIVATE).getString("TranslateUrl", defaultUrl);
		new Thread(new Runnable() {
			public void run() {
				String result = text;
				try {
					result = translate(pattern, from, to, text);
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onResult(result);
			}
		}).start();
	}

	// reply: [[["translated part","source part",...],...],...]
	static String translate(String pattern, String from, String to, String text) throws Exception {
		// A null target language becomes "en". The text is percent-encoded as UTF-8 before it
		// fills the third placeholder.
		URL url = new URL(String.format(pattern, from, to == null ? "en" : to, URLEncoder.encode(text, "UTF-8")));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			InputStream in = conn.getInputStream();
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
		// Only the reply's first element is read, and each of its rows adds its first string: rows
		// ["Hallo ","Hello ",...] and ["Welt","world",...] join to "Hallo Welt".
		JSONArray parts = new JSONArray(out.toString("UTF-8")).getJSONArray(0);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length(); i++) {
			sb.append(parts.getJSONArray(i).getString(0));
		}
		return sb.toString();
	}
}
