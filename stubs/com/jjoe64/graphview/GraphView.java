// Stand-in for GraphView 3.x's GraphView (com.jjoe64.graphview), written from BioFeedbackActivity's
// calls: keeps the series it is given and draws the part of them inside its viewport, with grid,
// legend and optional labels; pinch zoom and drag move the viewport when enabled.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphView extends View {
    public static class GraphViewData {
        public final double valueX;
        public final double valueY;

        public GraphViewData(double valueX, double valueY) {
            this.valueX = valueX;
            this.valueY = valueY;
        }
    }

    public enum LegendAlign { BOTTOM }

    private final String title;
    private final GraphViewStyle style = new GraphViewStyle();
    private final List<GraphViewSeries> series = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float textSize;
    private double viewportStart, viewportSize;
    private boolean manualYAxis, scrollable, scalable, showLegend;
    private boolean showHorizontalLabels = true, showVerticalLabels = true;
    private double manualMaxY, manualMinY;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector dragDetector;

    public GraphView(Context context, String title) {
        super(context);
        this.title = title;
        textSize = 12 * context.getResources().getDisplayMetrics().scaledDensity;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                if (viewportSize <= 0) return false;
                double center = viewportStart + viewportSize / 2;
                viewportSize = Math.max(1, viewportSize / d.getScaleFactor());
                viewportStart = center - viewportSize / 2;
                invalidate();
                return true;
            }
        });
        dragDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (viewportSize <= 0 || getWidth() == 0) return false;
                viewportStart += dx * viewportSize / getWidth();
                invalidate();
                return true;
            }
        });
    }

    public GraphViewStyle getGraphViewStyle() {
        return style;
    }

    public void addSeries(GraphViewSeries s) {
        s.addGraphView(this);
        series.add(s);
        invalidate();
    }

    public void removeSeries(GraphViewSeries s) {
        s.removeGraphView(this);
        series.remove(s);
        invalidate();
    }

    public void setViewPort(double start, double size) {
        viewportStart = start;
        viewportSize = size;
        invalidate();
    }

    public double getViewportSize() {
        return viewportSize;
    }

    public void setManualYAxis(boolean manual) {
        manualYAxis = manual;
    }

    public void setManualYAxisBounds(double max, double min) {
        manualMaxY = max;
        manualMinY = min;
        manualYAxis = true;
        invalidate();
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    public void setShowLegend(boolean show) {
        showLegend = show;
        invalidate();
    }

    /** The legend always sits at the bottom right, the one alignment callers ask for. */
    public void setLegendAlign(LegendAlign align) {
    }

    public void setShowHorizontalLabels(boolean show) {
        showHorizontalLabels = show;
        invalidate();
    }

    public void setShowVerticalLabels(boolean show) {
        showVerticalLabels = show;
        invalidate();
    }

    void scrollToEnd() {
        if (viewportSize <= 0) return;
        double maxX = Double.NEGATIVE_INFINITY;
        for (GraphViewSeries s : series) {
            if (!s.values.isEmpty()) maxX = Math.max(maxX, s.values.get(s.values.size() - 1).valueX);
        }
        if (maxX != Double.NEGATIVE_INFINITY) viewportStart = Math.max(0, maxX - viewportSize);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (scalable) handled = scaleDetector.onTouchEvent(event);
        if (scrollable && !scaleDetector.isInProgress()) handled |= dragDetector.onTouchEvent(event);
        return handled || super.onTouchEvent(event);
    }

    /** Draws one series' points (already in view coordinates) in its style. */
    protected abstract void drawSeries(Canvas canvas, float[] xs, float[] ys, int count, GraphViewSeries.GraphViewSeriesStyle style);

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float top = title.isEmpty() ? 0 : textSize * 1.5f;
        float left = showVerticalLabels ? textSize * 3 : 0;
        float bottom = h - (showHorizontalLabels ? textSize * 1.5f : 0);
        double minX = viewportStart, maxX = viewportStart + viewportSize;
        double minY = manualMinY, maxY = manualMaxY;
        if (viewportSize <= 0 || !manualYAxis) {
            double[] b = dataBounds(viewportSize <= 0);
            if (viewportSize <= 0) { minX = b[0]; maxX = b[1]; }
            if (!manualYAxis) { minY = b[2]; maxY = b[3]; }
        }
        if (maxX <= minX) maxX = minX + 1;
        if (maxY <= minY) maxY = minY + 1;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(style.gridColor);
        for (int i = 0; i <= 4; i++) {
            float y = top + (bottom - top) * i / 4;
            canvas.drawLine(left, y, w, y, paint);
            float x = left + (w - left) * i / 4;
            canvas.drawLine(x, top, x, bottom, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setColor(Color.GRAY);
        if (!title.isEmpty()) canvas.drawText(title, left, textSize, paint);
        if (showVerticalLabels) {
            canvas.drawText(label(maxY), 0, top + textSize, paint);
            canvas.drawText(label(minY), 0, bottom, paint);
        }
        if (showHorizontalLabels) {
            canvas.drawText(label(minX), left, h, paint);
            canvas.drawText(label(maxX), w - paint.measureText(label(maxX)), h, paint);
        }

        for (GraphViewSeries s : series) {
            int n = s.values.size();
            float[] xs = new float[n], ys = new float[n];
            int count = 0;
            for (int i = 0; i < n; i++) {
                GraphViewData d = s.values.get(i);
                boolean nextInView = i + 1 < n && s.values.get(i + 1).valueX >= minX;
                boolean prevInView = i > 0 && s.values.get(i - 1).valueX <= maxX;
                if ((d.valueX < minX && !nextInView) || (d.valueX > maxX && !prevInView)) continue;
                xs[count] = (float) (left + (d.valueX - minX) / (maxX - minX) * (w - left));
                ys[count] = (float) (bottom - (d.valueY - minY) / (maxY - minY) * (bottom - top));
                count++;
            }
            canvas.save();
            canvas.clipRect(left, top, w, bottom);
            drawSeries(canvas, xs, ys, count, s.style);
            canvas.restore();
        }
        if (showLegend && !series.isEmpty()) drawLegend(canvas, w, bottom);
    }

    private void drawLegend(Canvas canvas, float w, float bottom) {
        float line = textSize * 1.4f;
        float boxH = line * series.size() + textSize * 0.4f;
        float boxW = style.legendWidth;
        float x = w - boxW - textSize / 2;
        float y = bottom - boxH - textSize / 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(150, 100, 100, 100));
        canvas.drawRect(x, y, x + boxW, y + boxH, paint);
        for (int i = 0; i < series.size(); i++) {
            GraphViewSeries s = series.get(i);
            float rowY = y + line * (i + 1);
            paint.setColor(s.style.color);
            canvas.drawRect(x + 4, rowY - textSize * 0.8f, x + 4 + textSize * 0.8f, rowY, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(s.description == null ? "" : s.description, x + 8 + textSize, rowY, paint);
        }
    }

    /** {minX, maxX, minY, maxY} over all points, or over those in the viewport when allX is false. */
    private double[] dataBounds(boolean allX) {
        double[] b = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (GraphViewSeries s : series) {
            for (GraphViewData d : s.values) {
                if (!allX && (d.valueX < viewportStart || d.valueX > viewportStart + viewportSize)) continue;
                b[0] = Math.min(b[0], d.valueX);
                b[1] = Math.max(b[1], d.valueX);
                b[2] = Math.min(b[2], d.valueY);
                b[3] = Math.max(b[3], d.valueY);
            }
        }
        if (b[0] > b[1]) return new double[]{0, 1, 0, 1};
        return b;
    }

    private static String label(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(java.util.Locale.US, "%.1f", v);
    }
}
