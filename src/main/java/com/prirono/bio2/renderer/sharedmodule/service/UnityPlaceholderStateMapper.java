/*
 * Single-method contract that converts a renderer transport envelope into a UnityPlaceholderState.
 */
package com.prirono.bio2.renderer.sharedmodule.service;

import com.prirono.bio2.renderer.sharedmodule.model.UnityPlaceholderState;
import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;

public interface UnityPlaceholderStateMapper {
    UnityPlaceholderState map(RendererTransportEnvelope envelope);
}
