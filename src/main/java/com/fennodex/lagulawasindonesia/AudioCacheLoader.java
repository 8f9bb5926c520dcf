/*
 * Runs on the IntentService worker thread, one intent at a time: it reads the cache file named by
 * EXTRA_FILENAME and registers the map with AudioCacheService unless the service is being
 * destroyed. The reply is a local broadcast whose action ends with the result word.
 */
package com.fennodex.lagulawasindonesia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file into the registry of AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set in onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            final AudioCacheMap map = AudioCacheMap.read(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // Sent on every path, so each request gets exactly one reply carrying its own extras; a
        // missing file, for example, gives the action ending in broadcast.FILE_NOT_FOUND.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.fennodex.lagulawasindonesia.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
