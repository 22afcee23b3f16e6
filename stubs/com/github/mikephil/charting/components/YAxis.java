// Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting.components): fixed bounds and
// label options that LineChart's stand-in draws with; written from BioFeedbackActivity's calls.
package com.github.mikephil.charting.components;

public class YAxis extends ComponentBase {
    public enum AxisDependency { LEFT }

    public boolean hasMinimum, hasMaximum;
    public float axisMinimum, axisMaximum;
    public float textSize = 10f;
    public boolean drawTopYLabelEntry = true;
    public boolean drawLabels = true;

    public void setAxisMinimum(float min) {
        hasMinimum = true;
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        hasMaximum = true;
        axisMaximum = max;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setDrawTopYLabelEntry(boolean enabled) {
        drawTopYLabelEntry = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }
}
