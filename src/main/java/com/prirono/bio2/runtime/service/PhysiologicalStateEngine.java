/*
 * Two-step processing contract: turn a sensor frame plus its signal-quality frame into processed
 * features, then fold those features into the previous physiological state to produce the next
 * state.
 */
package com.prirono.bio2.runtime.service;

import com.prirono.bio2.runtime.model.PhysiologicalState;
import com.prirono.bio2.runtime.model.ProcessedFeatureFrame;
import com.prirono.bio2.runtime.model.SensorFrame;
import com.prirono.bio2.runtime.model.SignalQualityFrame;

public interface PhysiologicalStateEngine {
    ProcessedFeatureFrame processFeatures(SensorFrame frame, SignalQualityFrame quality);
    PhysiologicalState updateState(ProcessedFeatureFrame features, PhysiologicalState previousState);
}
