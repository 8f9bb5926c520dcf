/*
 * Handles SET_DOWNLOADED on the worker thread: it marks KEY as downloaded at PATH in the map of
 * the AUDIO_CACHE_FILENAME file and writes that file back, showing AudioCacheSaver's notification
 * meanwhile. The map comes from AudioCacheService's registry, else from the file, else starts
 * empty, and is put in the registry so later lookups share the same object. The result is
 * broadcast the same way AudioCacheSaver does it.
 */
package com.fennodex.lagulawasindonesia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH), and broadcasts SAVED, CANCELLED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * onDestroy sets this on the main thread and the worker thread reads it, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
        final String filename = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.KEY");
        final String path = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.PATH");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if ("com.fennodex.lagulawasindonesia.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // A cache file not yet written starts as an empty map; any other read
                        // failure goes to the outer catch and reports ERROR.
                        map = new AudioCacheMap(null);
                    }
                    AudioCacheService.putCacheMap(filename, map);
                }
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.fennodex.lagulawasindonesia.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
