// Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting.components), written from
// BioFeedbackActivity's calls: LineChart's stand-in draws it as one row below the plot.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendVerticalAlignment { BOTTOM }
    public enum LegendHorizontalAlignment { CENTER }
    public enum LegendOrientation { HORIZONTAL }

    /** The stand-in draws only the layout callers ask for: a horizontal row, centred, below the plot. */
    public void setVerticalAlignment(LegendVerticalAlignment a) {
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment a) {
    }

    public void setOrientation(LegendOrientation o) {
    }

    public void setDrawInside(boolean inside) {
    }
}
