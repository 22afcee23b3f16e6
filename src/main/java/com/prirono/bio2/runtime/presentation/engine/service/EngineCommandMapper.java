package com.prirono.bio2.runtime.presentation.engine.service;

import com.prirono.bio2.runtime.presentation.engine.model.EngineCommandPacket;
import com.prirono.bio2.runtime.presentation.xr.scene.model.SceneControlUpdate;

/**
 * Maps one scene-control update into one engine-bound command packet.
 */
public interface EngineCommandMapper {

    /**
     * The host passes one instance to every adapter bridge it builds across restarts.
     */
    EngineCommandPacket map(SceneControlUpdate sceneControlUpdate);
}
