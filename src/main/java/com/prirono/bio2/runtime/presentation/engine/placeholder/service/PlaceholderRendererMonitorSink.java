/*
 * Receives each view model the presenter builds, one per handled envelope.
 */
package com.prirono.bio2.runtime.presentation.engine.placeholder.service;

import com.prirono.bio2.runtime.presentation.engine.placeholder.model.PlaceholderRendererMonitorViewModel;

public interface PlaceholderRendererMonitorSink {

    void render(PlaceholderRendererMonitorViewModel viewModel);
}
