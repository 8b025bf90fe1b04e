/*
 * A HorizontalScrollView that passes each change of scroll position to one registered listener, so
 * another view can follow its horizontal offset. Only one listener is held: setting another
 * replaces it, and setting null stops the callbacks.
 */
package com.ralbevex.diag.vehiclecoverage.panellistlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class MyHorizontalScrollView extends HorizontalScrollView {
    private OnHorizontalScrollListener horizontalScrollListener;

    public MyHorizontalScrollView(Context context) {
        super(context);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The listener receives the new left and top offsets, then the old ones, in that order,
        // after the superclass has handled the change.
        super.onScrollChanged(l, t, oldl, oldt);
        if (horizontalScrollListener != null) {
            horizontalScrollListener.onScrolled(this, l, t, oldl, oldt);
        }
    }

    public void setOnHorizontalScrollListener(
            OnHorizontalScrollListener horizontalScrollListener) {
        this.horizontalScrollListener = horizontalScrollListener;
    }

    interface OnHorizontalScrollListener {
        void onScrolled(MyHorizontalScrollView scrollView, int i,
                        int i1, int i2, int i3);
    }

}
