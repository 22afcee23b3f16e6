// Stand-in for GraphView 3.x's LineGraphView (com.jjoe64.graphview): draws each series as a line in its
// colour and thickness; written from BioFeedbackActivity's calls.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class LineGraphView extends GraphView {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineGraphView(Context context, String title) {
        super(context, title);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void drawSeries(Canvas canvas, float[] xs, float[] ys, int count, GraphViewSeries.GraphViewSeriesStyle style) {
        if (count < 2) return;
        Path path = new Path();
        path.moveTo(xs[0], ys[0]);
        for (int i = 1; i < count; i++) path.lineTo(xs[i], ys[i]);
        linePaint.setColor(style.color);
        linePaint.setStrokeWidth(style.thickness);
        canvas.drawPath(path, linePaint);
    }
}
