// Stand-in for MPAndroidChart (not served by Maven Central): only the members the app calls.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface ILineDataSet {

    List<Entry> getValues();

    /** draws the line into area, where x runs xMin..xMax and y runs yMin..yMax */
    void draw(Canvas canvas, RectF area, float xMin, float xMax, float yMin, float yMax);
}
