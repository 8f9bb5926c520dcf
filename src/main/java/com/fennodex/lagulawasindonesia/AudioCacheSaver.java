/*
 * Writes the AudioCacheMap that AudioCacheService holds for the EXTRA_FILENAME file back to that
 * file on the service's worker thread, showing the cache notification meanwhile. The outcome
 * becomes the suffix of a local broadcast action such as ".broadcast.SAVED", carrying the
 * request's extras.
 */
package com.fennodex.lagulawasindonesia;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the registry's map of a cache file to that file and broadcasts SAVED, CANCELLED or ERROR
 * with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * onDestroy sets this on the main thread and onHandleIntent reads it on the worker thread,
     * hence volatile; a request checked after it is set reports CANCELLED without writing.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification a cache service started in the foreground shows while it works. */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.status_downloading)).build();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, savingNotification(this));
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A file with no map in the registry gives null, which reports ERROR, as does a failed
        // write.
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        // Copying the request's extras lets a receiver tell which file the result belongs to.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.fennodex.lagulawasindonesia.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
