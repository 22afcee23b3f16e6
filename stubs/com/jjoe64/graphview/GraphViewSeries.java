// Stand-in for GraphView 3.x's GraphViewSeries (com.jjoe64.graphview): a named, styled list of data
// points that redraws the graphs showing it; written from BioFeedbackActivity's calls.
package com.jjoe64.graphview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GraphViewSeries {
    public static class GraphViewSeriesStyle {
        public int color;
        public int thickness;

        public GraphViewSeriesStyle(int color, int thickness) {
            this.color = color;
            this.thickness = thickness;
        }
    }

    final String description;
    final GraphViewSeriesStyle style;
    final List<GraphView.GraphViewData> values = new ArrayList<>();
    private final List<GraphView> graphViews = new ArrayList<>();

    public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphView.GraphViewData[] values) {
        this.description = description;
        this.style = style;
        this.values.addAll(Arrays.asList(values));
    }

    void addGraphView(GraphView graphView) {
        graphViews.add(graphView);
    }

    void removeGraphView(GraphView graphView) {
        graphViews.remove(graphView);
    }

    public void resetData(GraphView.GraphViewData[] values) {
        this.values.clear();
        this.values.addAll(Arrays.asList(values));
        for (GraphView g : graphViews) g.invalidate();
    }

    /** Keeps at most maxDataCount points, dropping the oldest; scrollToEnd moves the graphs' viewport to the new point. */
    public void appendData(GraphView.GraphViewData value, boolean scrollToEnd, int maxDataCount) {
        values.add(value);
        while (values.size() > maxDataCount) values.remove(0);
        for (GraphView g : graphViews) {
            if (scrollToEnd) g.scrollToEnd();
            g.invalidate();
        }
    }
}
