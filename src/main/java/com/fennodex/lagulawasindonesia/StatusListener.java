/*
 * Callback interface that reports a cached item's new state, keyed by its cache key.
 */
package com.fennodex.lagulawasindonesia;

/**
 * Told when a cached item's state changes.
 */
public interface StatusListener {
    void onStatusChanged(String cacheKey, CacheItem.CacheState status);
}
