// Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts), written from
// BioFeedbackActivity's calls: a View that draws the LineData it is given (filled bands, linear or
// cubic lines), the visible x window ending at moveViewToX, the left axis and a legend row below.
// It has no touch gestures; its caller turns touch off.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;
import java.util.Locale;

public class LineChart extends View {
    private final Description description = new Description();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private LineData data;
    private String noDataText = "No chart data available.";
    private float offsetLeft, offsetTop, offsetRight, offsetBottom;
    private boolean drawGridBackground = true;
    private boolean touchEnabled = true;
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    private float viewX = -Float.MAX_VALUE;
    private float lastVisibleRange;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        offsetLeft = offsetTop = offsetRight = 15 * density;
        offsetBottom = 30 * density;
    }

    public Description getDescription() { return description; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Legend getLegend() { return legend; }
    public LineData getData() { return data; }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
        invalidate();
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** No drag, scale or pinch gestures exist in the stand-in; its caller turns touch off. */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setVisibleXRangeMaximum(float range) {
        visibleXRangeMaximum = range;
    }

    /** Moves the left edge of the view to x, as far as the data reaches. */
    public void moveViewToX(float x) {
        viewX = x;
        invalidate();
    }

    public float getVisibleXRange() {
        return lastVisibleRange;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = offsetLeft, top = offsetTop, right = getWidth() - offsetRight, bottom = getHeight() - offsetBottom;
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        if (data != null) {
            for (LineDataSet set : data.getDataSets()) {
                for (Entry e : set.getEntries()) {
                    xMin = Math.min(xMin, e.getX());
                    xMax = Math.max(xMax, e.getX());
                    yMin = Math.min(yMin, e.getY());
                    yMax = Math.max(yMax, e.getY());
                }
            }
        }
        if (xMin > xMax) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(12 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            return;
        }
        if (axisLeft.hasMinimum) yMin = axisLeft.axisMinimum;
        if (axisLeft.hasMaximum) yMax = axisLeft.axisMaximum;
        if (yMax <= yMin) yMax = yMin + 1;
        float range = Math.min(visibleXRangeMaximum, xMax - xMin);
        float x0 = Math.max(xMin, Math.min(viewX, xMax - range));
        lastVisibleRange = range;
        float xScale = range > 0 ? (right - left) / range : 0;
        float yScale = (bottom - top) / (yMax - yMin);

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, paint);
        }
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> es = set.getEntries();
            if (es.isEmpty()) continue;
            int n = es.size();
            float[] xs = new float[n], ys = new float[n];
            for (int i = 0; i < n; i++) {
                xs[i] = left + (es.get(i).getX() - x0) * xScale;
                ys[i] = bottom - (es.get(i).getY() - yMin) * yScale;
            }
            Path path = new Path();
            path.moveTo(xs[0], ys[0]);
            for (int i = 1; i < n; i++) {
                if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    float k = set.getCubicIntensity();
                    int p = Math.max(i - 2, 0), nx = Math.min(i + 1, n - 1);
                    path.cubicTo(xs[i - 1] + (xs[i] - xs[p]) * k, ys[i - 1] + (ys[i] - ys[p]) * k,
                            xs[i] - (xs[nx] - xs[i - 1]) * k, ys[i] - (ys[nx] - ys[i - 1]) * k, xs[i], ys[i]);
                } else {
                    path.lineTo(xs[i], ys[i]);
                }
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                fill.lineTo(xs[n - 1], bottom);
                fill.lineTo(xs[0], bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(9 * density);
            for (int i = 0; i < n; i++) {
                if (set.isDrawCirclesEnabled()) canvas.drawCircle(xs[i], ys[i], set.getCircleRadius() * density, paint);
                if (set.isDrawValuesEnabled()) canvas.drawText(format(es.get(i).getY()), xs[i], ys[i] - 5 * density, paint);
            }
        }
        canvas.restore();

        paint.setStyle(Paint.Style.FILL);
        if (axisLeft.isEnabled() && axisLeft.drawLabels && axisLeft.textSize > 0) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(axisLeft.textSize * density);
            canvas.drawText(format(yMin), left, bottom, paint);
            if (axisLeft.drawTopYLabelEntry) canvas.drawText(format(yMax), left, top + axisLeft.textSize * density, paint);
        }
        if (legend.isEnabled()) drawLegend(canvas);
    }

    private void drawLegend(Canvas canvas) {
        float text = 11 * density, box = 8 * density, gap = 6 * density;
        paint.setTextSize(text);
        float width = 0;
        for (LineDataSet set : data.getDataSets()) width += box + gap + paint.measureText(set.getLabel()) + 2 * gap;
        float x = (getWidth() - width) / 2, y = getHeight() - (offsetBottom - text) / 2;
        for (LineDataSet set : data.getDataSets()) {
            paint.setColor(set.isDrawFilledEnabled() ? set.getFillColor() : set.getColor());
            canvas.drawRect(x, y - box, x + box, y, paint);
            x += box + gap;
            paint.setColor(Color.BLACK);
            canvas.drawText(set.getLabel(), x, y, paint);
            x += paint.measureText(set.getLabel()) + 2 * gap;
        }
    }

    private static String format(float v) {
        return String.format(Locale.US, "%.1f", v);
    }
}
