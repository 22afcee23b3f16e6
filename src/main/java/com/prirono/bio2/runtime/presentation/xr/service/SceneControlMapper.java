/*
 * Declares the single step that turns one XrCommandUpdate into a SceneControlUpdate for the
 * renderer side.
 */
package com.prirono.bio2.runtime.presentation.xr.service;

import com.prirono.bio2.runtime.presentation.xr.model.XrCommandUpdate;
import com.prirono.bio2.runtime.presentation.xr.scene.model.SceneControlUpdate;

public interface SceneControlMapper {
    SceneControlUpdate map(XrCommandUpdate xrCommandUpdate);
}
