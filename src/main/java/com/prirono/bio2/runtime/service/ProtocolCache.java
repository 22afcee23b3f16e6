/*
 * Store of RuntimeCacheEntry objects keyed by a patient id string; load, save and remove may throw
 * IOException, while exists declares none.
 */
package com.prirono.bio2.runtime.service;

import com.prirono.bio2.runtime.model.RuntimeCacheEntry;

import java.io.IOException;

public interface ProtocolCache {
    RuntimeCacheEntry load(String patientId) throws IOException;

    void save(RuntimeCacheEntry cacheEntry) throws IOException;

    void remove(String patientId) throws IOException;

    boolean exists(String patientId);
}
