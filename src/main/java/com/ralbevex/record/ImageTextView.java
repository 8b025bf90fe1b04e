/*
 * A TextView that can place, at its left, an icon that IconGenerator builds from the first
 * character of the view's current text.
 */
package com.ralbevex.record;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class ImageTextView extends TextView {
	   private Bitmap bitmap;
	   Drawable drawable;
	   public ImageTextView(Context context, AttributeSet attrs, int defStyle) {
	      super(context, attrs, defStyle);
	   }
	   public ImageTextView(Context context, AttributeSet attrs) {
	      super(context, attrs);
	   }
	   public ImageTextView(Context context) {
	      super(context);
	   }
	   /**
	    * The icon letter comes from the view's current text; for example, "Engine" gives "E".
	    * Empty text makes substring throw StringIndexOutOfBoundsException.
	    */
	   public void setIconText(Context context, String text){
	      bitmap = IconGenerator.createBitmap(context, this.getText().toString().substring(0,1));
	      drawable = IconGenerator.createDrawable(bitmap);
	      this.setCompoundDrawables(drawable, null, null, null);
	   }
	}
