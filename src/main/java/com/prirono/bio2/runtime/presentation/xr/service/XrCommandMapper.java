/*
 * Declares the step that reduces one RuntimePresentationModel to an XrCommandFrame of enum
 * settings.
 */
package com.prirono.bio2.runtime.presentation.xr.service;

import com.prirono.bio2.runtime.presentation.model.RuntimePresentationModel;
import com.prirono.bio2.runtime.presentation.xr.model.XrCommandFrame;

public interface XrCommandMapper {
    XrCommandFrame map(RuntimePresentationModel model);
}
