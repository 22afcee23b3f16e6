/*
 * Passes envelopes to a DefaultSharedRendererEnvelopeFeed only after turning each one into JSON
 * and parsing it back. Subscribers therefore see what survives the JSON transport, not the
 * original object. Lifecycle, subscription and latest-envelope calls go straight to the delegate.
 * This class adds only the round trip, a debug log of the JSON and the last JSON string.
 */
package com.prirono.bio2.renderer.sharedmodule.transport.internal;

import com.prirono.bio2.renderer.sharedmodule.internal.DefaultSharedRendererEnvelopeFeed;
import com.prirono.bio2.renderer.sharedmodule.service.SharedRendererEnvelopeFeed;
import com.prirono.bio2.renderer.sharedmodule.transport.service.RendererTransportJsonCodec;
import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;
import com.prirono.bio2.runtime.presentation.engine.service.RendererAdapterBridge;

import timber.log.Timber;

public final class JsonRoundTripEnvelopeFeed implements SharedRendererEnvelopeFeed, RendererAdapterBridge.EnvelopeListener {
    private final DefaultSharedRendererEnvelopeFeed delegate;
    private final RendererTransportJsonCodec codec;
    /**
     * Stays "" until the first envelope arrives, and for as long as the codec is null.
     */
    private volatile String latestJson = "";

    public JsonRoundTripEnvelopeFeed(RendererTransportJsonCodec codec) {
        this(new DefaultSharedRendererEnvelopeFeed(), codec);
    }

    /**
     * Package-private so a prepared delegate can be supplied instead of a fresh one.
     */
    JsonRoundTripEnvelopeFeed(DefaultSharedRendererEnvelopeFeed delegate, RendererTransportJsonCodec codec) {
        this.delegate = delegate;
        this.codec = codec;
    }

    @Override
    public void start() {
        delegate.start();
    }

    @Override
    public void stop() {
        delegate.stop();
    }

    @Override
    public void subscribe(Listener listener) {
        delegate.subscribe(listener);
    }

    @Override
    public void unsubscribe(Listener listener) {
        delegate.unsubscribe(listener);
    }

    @Override
    public RendererTransportEnvelope getLatestEnvelope() {
        return delegate.getLatestEnvelope();
    }

    public String getLatestJson() {
        return latestJson;
    }

    @Override
    public void onRendererTransportEnvelope(RendererTransportEnvelope envelope) {
        latestJson = codec == null ? "" : codec.toJson(envelope);
        Timber.d("Unity handoff JSON: %s", latestJson);
        // With a null codec the envelope passes through unchanged. Otherwise codec defaults apply
        // on the way back, so an empty sessionMode arrives as "PREPARE" and a null envelope
        // arrives as a default envelope with no packet.
        RendererTransportEnvelope roundTrip = codec == null ? envelope : codec.fromJson(latestJson);
        delegate.onRendererTransportEnvelope(roundTrip);
    }
}
