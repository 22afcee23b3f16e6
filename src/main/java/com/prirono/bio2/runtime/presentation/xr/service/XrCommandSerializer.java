/*
 * Declares the step that flattens one XrCommandUpdate, frame included, into a
 * SerializedXrCommandUpdate whose settings travel as strings.
 */
package com.prirono.bio2.runtime.presentation.xr.service;

import com.prirono.bio2.runtime.presentation.xr.model.XrCommandUpdate;
import com.prirono.bio2.runtime.presentation.xr.transport.model.SerializedXrCommandUpdate;

public interface XrCommandSerializer {
    SerializedXrCommandUpdate serialize(XrCommandUpdate update);
}
