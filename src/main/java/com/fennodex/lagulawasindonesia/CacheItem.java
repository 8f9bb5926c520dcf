/*
 * Records what the download cache knows about one track: whether the whole file is there, where it
 * is, its state and the saved position. empty() gives cached false, an empty path, state NONE and
 * position zero.
 */
package com.fennodex.lagulawasindonesia;

/**
 * A track's entry in the download cache.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, STREAMING, PLAYING, PAUSED, STOPPED, ERROR, CANCELLED }

    /** Whether the whole file is in the cache. */
    public boolean cached;
    /** Path of the cached file. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** Saved playback position in the track, in milliseconds. */
    public int progress;

    /** An entry for a track the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
