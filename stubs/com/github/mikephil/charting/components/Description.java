// Stand-in for MPAndroidChart's Description (com.github.mikephil.charting.components); the chart
// stand-in draws no description text, so only the enabled flag exists.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
