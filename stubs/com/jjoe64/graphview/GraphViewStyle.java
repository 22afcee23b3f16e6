// Stand-in for GraphView 3.x's GraphViewStyle (com.jjoe64.graphview), written from BioFeedbackActivity's calls.
package com.jjoe64.graphview;

import android.graphics.Color;

public class GraphViewStyle {
    int gridColor = Color.DKGRAY;
    int legendWidth = 120;

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setLegendWidth(int width) {
        legendWidth = width;
    }
}
