/*
 * Immutable frame for the monitor sink, holding a visibility flag and one line of text; the
 * presenter always sets visible to true.
 */
package com.prirono.bio2.runtime.presentation.engine.placeholder.model;

public final class PlaceholderRendererMonitorViewModel {

    private final boolean visible;
    private final String displayText;

    public PlaceholderRendererMonitorViewModel(boolean visible, String displayText) {
        this.visible = visible;
        this.displayText = displayText;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getDisplayText() {
        return displayText;
    }
}
