// Stand-in for MPAndroidChart (not served by Maven Central): only the members the app calls.
package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {

    private List<Entry> values;
    private final String label;
    private int color = Color.rgb(140, 234, 255);
    private int circleColor = Color.rgb(140, 234, 255);
    private float lineWidth = 2.5f;
    private float circleRadius = 4f;
    private boolean drawCircles = true;
    private boolean drawCircleHole = true;
    private boolean drawFilled = false;
    private boolean drawValues = true;
    private float valueTextSize = 17f;
    private float formLineWidth = 1f;
    private float formSize = 8f;
    private float cubicIntensity = 0.2f;
    private DashPathEffect dashPathEffect = null;
    private DashPathEffect dashHighlightEffect = null;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values == null ? new ArrayList<Entry>() : values;
        this.label = label;
    }

    @Override
    public List<Entry> getValues() {
        return values;
    }

    public void setValues(List<Entry> values) {
        // Ranges are not recomputed here, unlike MPAndroidChart; LineData.notifyDataChanged must
        // run before a redraw.
        this.values = values;
    }

    public String getLabel() {
        return label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    /**
     * Widths, radii and text sizes are used as pixels; MPAndroidChart takes them in dp.
     */
    public void setLineWidth(float width) {
        lineWidth = Math.max(0.2f, Math.min(10f, width));
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    /** line length, space length, phase */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dashPathEffect = new DashPathEffect(new float[] { lineLength, spaceLength }, phase);
    }

    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
        dashHighlightEffect = new DashPathEffect(new float[] { lineLength, spaceLength }, phase);
    }

    public void setFormLineWidth(float width) {
        formLineWidth = width;
    }

    public void setFormSize(float size) {
        formSize = size;
    }

    public void setCubicIntensity(float intensity) {
        cubicIntensity = Math.max(0.05f, Math.min(1f, intensity));
    }

    @Override
    public void draw(Canvas canvas, RectF area, float xMin, float xMax, float yMin, float yMax) {
        if (values.isEmpty())
            return;
        float xRange = xMax > xMin ? xMax - xMin : 1f;
        float yRange = yMax > yMin ? yMax - yMin : 1f;
        float[] px = new float[values.size()];
        float[] py = new float[values.size()];
        Path line = new Path();
        for (int i = 0; i < values.size(); i++) {
            Entry e = values.get(i);
            px[i] = area.left + (e.getX() - xMin) / xRange * area.width();
            py[i] = area.bottom - (e.getY() - yMin) / yRange * area.height();
            if (i == 0)
                line.moveTo(px[i], py[i]);
            else
                line.lineTo(px[i], py[i]);
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (drawFilled && values.size() > 1) {
            Path fill = new Path(line);
            fill.lineTo(px[px.length - 1], area.bottom);
            fill.lineTo(px[0], area.bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            // The fill takes the line color; MPAndroidChart keeps a separate fill color that
            // setColor leaves alone.
            paint.setColor(color);
            paint.setAlpha(85);
            canvas.drawPath(fill, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(lineWidth);
        paint.setPathEffect(dashPathEffect);
        canvas.drawPath(line, paint);
        paint.setPathEffect(null);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(valueTextSize);
        for (int i = 0; i < px.length; i++) {
            if (drawCircles) {
                paint.setColor(circleColor);
                canvas.drawCircle(px[i], py[i], circleRadius, paint);
                if (drawCircleHole) {
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(px[i], py[i], circleRadius / 2f, paint);
                }
            }
            if (drawValues) {
                paint.setColor(color);
                // Values print through String.valueOf, not through MPAndroidChart's value
                // formatter.
                canvas.drawText(String.valueOf(values.get(i).getY()), px[i], py[i] - circleRadius - 2f, paint);
            }
        }

        // legend: a short line in the form size, then the label
        if (label != null) {
            // Each set draws its own legend entry at the same spot under the area; in
            // MPAndroidChart the chart's Legend lays entries out.
            paint.setColor(color);
            paint.setStrokeWidth(formLineWidth);
            float y = area.bottom + valueTextSize + 4f;
            canvas.drawLine(area.left, y - valueTextSize / 3f, area.left + formSize, y - valueTextSize / 3f, paint);
            canvas.drawText(label, area.left + formSize + 4f, y, paint);
        }
    }
}
