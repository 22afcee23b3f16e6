/*
 * Contract that turns one runtime output snapshot into a presentation model.
 */
package com.prirono.bio2.runtime.presentation.service;

import com.prirono.bio2.runtime.model.RuntimeOutputSnapshot;
import com.prirono.bio2.runtime.presentation.model.RuntimePresentationModel;

public interface RuntimePresentationAdapter {
    RuntimePresentationModel adapt(RuntimeOutputSnapshot snapshot);
}
