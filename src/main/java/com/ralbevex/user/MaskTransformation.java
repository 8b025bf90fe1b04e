package com.ralbevex.user;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

/**
 * Shows an email with its name part hidden after the first character: "jane@mail.example" shows as
 * "j***@mail.example". The text itself is unchanged.
 */
public class MaskTransformation implements TransformationMethod {

	@Override
	public CharSequence getTransformation(final CharSequence source, View view) {
		// A live view of source, so it follows later edits.
		return new CharSequence() {
			public int length() {
				return source.length();
			}

			public char charAt(int index) {
				int at = source.toString().indexOf('@');
				if (index > 0 && (at < 0 || index < at)) {
					return '*';
				}
				return source.charAt(index);
			}

			public CharSequence subSequence(int start, int end) {
				return toString().substring(start, end);
			}

			@Override
			public String toString() {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < length(); i++) {
					sb.append(charAt(i));
				}
				return sb.toString();
			}
		};
	}

	@Override
	public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
	}
}
