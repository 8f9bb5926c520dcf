/*
 * Allows downloads only when caching is on and the cache root is a writable folder; the folder is
 * created if it is missing. isAllowed and isDownloadAllowed both give the same answer as
 * isStorageReady.
 */
package com.fennodex.lagulawasindonesia;

import java.io.File;

/**
 * Whether tracks may be downloaded into the cache.
 */
public final class NetworkPolicy {
    /** Whether this build keeps downloaded tracks in a cache. */
    static final boolean CACHE_ENABLED = true;

    /** Whether the cache folder can be written. */
    public static boolean isStorageReady() {
        final File dir = new File(AudioCacheMap.cacheRoot());
        // The checks short-circuit, so mkdirs runs only when the path is not already a folder.
        return CACHE_ENABLED && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /** Whether downloads into the cache are allowed now. */
    public static boolean isDownloadAllowed() {
        return isStorageReady();
    }

    public static boolean isAllowed() {
        return isDownloadAllowed();
    }
}
