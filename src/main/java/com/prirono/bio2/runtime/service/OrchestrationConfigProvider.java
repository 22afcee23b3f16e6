/*
 * Supplies a RuntimeEndpointConfig through a single no-argument resolve call.
 */
package com.prirono.bio2.runtime.service;

import com.prirono.bio2.runtime.internal.RuntimeEndpointConfig;

public interface OrchestrationConfigProvider {
    RuntimeEndpointConfig resolve();
}
