package com.ralbevex.record;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Round letter icons for the record list.
 */
public class IconGenerator {
	private static final int[] COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFFFB8C00, 0xFF8E24AA, 0xFF00897B};

	/** A filled circle, coloured by the text, with the text centred in white. */
	public static Bitmap createBitmap(Context context, String text) {
		int size = (int) (40 * context.getResources().getDisplayMetrics().density);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(COLORS[Math.abs(text.hashCode()) % COLORS.length]);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(size / 2f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(text, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
		return bitmap;
	}

	/** The bitmap as a drawable with its bounds set, ready for setCompoundDrawables. */
	public static Drawable createDrawable(Bitmap bitmap) {
		Drawable drawable = new BitmapDrawable(bitmap);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return drawable;
	}
}
