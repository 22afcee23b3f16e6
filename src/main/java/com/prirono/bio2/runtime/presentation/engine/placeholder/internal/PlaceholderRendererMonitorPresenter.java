/*
 * Passes each envelope through the shared placeholder consumer and sends a one-line summary of the
 * resulting state to a monitor sink. The consumer is updated first and then read, so the text
 * describes this envelope's state. The exception is when another accept call on the same consumer
 * runs in between.
 */
package com.prirono.bio2.runtime.presentation.engine.placeholder.internal;

import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;
import com.prirono.bio2.runtime.presentation.engine.placeholder.model.PlaceholderRendererMonitorViewModel;
import com.prirono.bio2.runtime.presentation.engine.placeholder.model.PlaceholderRendererState;
import com.prirono.bio2.runtime.presentation.engine.placeholder.service.PlaceholderRendererMonitorSink;
import com.prirono.bio2.runtime.presentation.engine.service.RendererAdapterBridge;

import java.util.Locale;

public final class PlaceholderRendererMonitorPresenter
        implements RendererAdapterBridge.EnvelopeListener {

    private final DefaultPlaceholderRendererConsumer placeholderConsumer;
    private final PlaceholderRendererMonitorSink sink;

    public PlaceholderRendererMonitorPresenter(
            DefaultPlaceholderRendererConsumer placeholderConsumer,
            PlaceholderRendererMonitorSink sink
    ) {
        this.placeholderConsumer = placeholderConsumer;
        this.sink = sink;
    }

    @Override
    public void onRendererTransportEnvelope(RendererTransportEnvelope envelope) {
        // If either dependency is missing, the callback does nothing: the consumer is not updated
        // and the sink gets no frame.
        if (placeholderConsumer == null || sink == null) {
            return;
        }

        placeholderConsumer.accept(envelope);

        PlaceholderRendererState state = placeholderConsumer.getCurrentState();

        // Locale.US keeps the numbers in ASCII digits. For example, sequence 42, freshness 120 and
        // the default strings give "Renderer seq 42 | 120ms | G:UNKNOWN S:QUIET M:HOLD A:SILENT
        // Guide:NONE Warn:NONE Mode:PREPARE".
        String display = String.format(
                Locale.US,
                "Renderer seq %d | %dms | G:%s S:%s M:%s A:%s Guide:%s Warn:%s Mode:%s",
                state.getSequenceNumber(),
                state.getFreshnessAgeMs(),
                state.getGroundingMode(),
                state.getStimulationBand(),
                state.getMotionBand(),
                state.getAudioBand(),
                state.getGuidanceEmphasis(),
                state.getWarningVisibility(),
                state.getSessionMode()
        );

        // The view model is always marked visible here.
        sink.render(new PlaceholderRendererMonitorViewModel(true, display));
    }
}
