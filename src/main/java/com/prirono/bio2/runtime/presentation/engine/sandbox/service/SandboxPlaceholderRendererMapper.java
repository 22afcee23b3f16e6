/*
 * Converts a renderer transport envelope into sandbox placeholder state; the shown implementation
 * accepts a null envelope.
 */
package com.prirono.bio2.runtime.presentation.engine.sandbox.service;

import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;
import com.prirono.bio2.runtime.presentation.engine.sandbox.model.SandboxPlaceholderRendererState;

public interface SandboxPlaceholderRendererMapper {
    SandboxPlaceholderRendererState map(RendererTransportEnvelope envelope);
}
