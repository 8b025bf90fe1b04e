package com.ralbevex.util;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

/**
 * Shows a code with all but its first two and last two characters hidden: "AB123456CD" shows as
 * "AB******CD". The text itself is unchanged.
 */
public class CodeMaskTransformation implements TransformationMethod {

	@Override
	public CharSequence getTransformation(final CharSequence source, View view) {
		// A live view of source, so it follows later edits.
		return new CharSequence() {
			public int length() {
				return source.length();
			}

			public char charAt(int index) {
				if (index >= 2 && index < source.length() - 2) {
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
