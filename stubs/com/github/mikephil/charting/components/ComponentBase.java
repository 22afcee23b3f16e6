// Stand-in for MPAndroidChart's ComponentBase (com.github.mikephil.charting.components): the enabled
// flag shared by the chart's description, axes and legend; written from BioFeedbackActivity's calls.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
