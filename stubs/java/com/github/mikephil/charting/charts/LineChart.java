// Stand-in for MPAndroidChart (not served by Maven Central): only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Draws the lines of its data over a left value axis and a bottom x axis. Touch, drag and zoom are
 * only remembered, not acted on.
 */
public class LineChart extends View {

    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private LineData data;
    private boolean drawGridBackground = true;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom = false;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /** drops the data, so the chart draws nothing */
    public void clear() {
        setData(null);
    }

    /** redraws after the data changed */
    public void notifyDataSetChanged() {
        // Unlike MPAndroidChart, which recomputes the chart's ranges here, this only redraws;
        // onDraw reads the ranges LineData cached at its last notifyDataChanged.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.isEmpty() || getWidth() <= 0 || getHeight() <= 0)
            return;
        float text = 20f;
        RectF area = new RectF(getPaddingLeft() + 3 * text, getPaddingTop() + text,
                getWidth() - getPaddingRight() - (axisRight.isEnabled() ? 3 * text : text),
                getHeight() - getPaddingBottom() - 2 * text);
        // Without a custom minimum the axis starts at the lowest value, with none of the bottom
        // space MPAndroidChart adds.
        float yMin = axisLeft.isAxisMinCustom() ? axisLeft.getAxisMinimum() : data.getYMin();
        float yMax = Math.max(data.getYMax(), yMin);
        yMax += (yMax - yMin == 0 ? 1f : yMax - yMin) * axisLeft.getSpaceTop() / 100f;
        // A custom x minimum above the lowest entry is ignored, unlike MPAndroidChart, which
        // starts the axis there.
        float xMin = xAxis.isAxisMinCustom() ? Math.min(xAxis.getAxisMinimum(), data.getXMin()) : data.getXMin();
        float xMax = data.getXMax();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(area, paint);
        }
        paint.setTextSize(text);
        paint.setStrokeWidth(1f);
        int labels = axisLeft.getLabelCount();
        // Labels are always evenly spaced, as if setLabelCount were forced; MPAndroidChart
        // otherwise picks rounded steps.
        for (int i = 0; i < labels; i++) {
            float v = yMin + (yMax - yMin) * i / (labels - 1);
            float y = area.bottom - area.height() * i / (labels - 1);
            paint.setColor(Color.LTGRAY);
            if (axisLeft.isDrawGridLinesEnabled())
                canvas.drawLine(area.left, y, area.right, y, paint);
            paint.setColor(Color.DKGRAY);
            if (axisLeft.isEnabled())
                canvas.drawText(String.format("%.1f", v), getPaddingLeft(), y + text / 3f, paint);
        }
        if (axisLeft.isDrawZeroLineEnabled() && yMin < 0 && yMax > 0) {
            float y = area.bottom - (0 - yMin) / (yMax - yMin) * area.height();
            canvas.drawLine(area.left, y, area.right, y, paint);
        }
        paint.setColor(Color.DKGRAY);
        float axisY = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? area.bottom : area.top;
        if (xAxis.isEnabled())
            canvas.drawLine(area.left, axisY, area.right, axisY, paint);
        if (xAxis.isDrawGridLinesEnabled())
            canvas.drawLine(area.left, area.top, area.left, area.bottom, paint);

        for (ILineDataSet set : data.getDataSets())
            set.draw(canvas, area, xMin, xMax, yMin, yMax);
    }
}
