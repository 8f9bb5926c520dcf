/*
 * Runs a background service that keeps one active map of audio items, keyed by source URI, and
 * drives other services that load, save, update and download for it. Public methods such as
 * download, deleteFile, selectFile and mergeAndDelete change the active map and start those
 * services with intents. Their results come back as local broadcasts, handled by four inner
 * receivers that update the map, the pending-download set and the active-download counter, and
 * then send broadcasts of their own to listeners. Maps are handed to the saver, and picked up from
 * the loader, through a static registry keyed by cache filename. Each change is timestamped, so a
 * save runs only when the last change is newer than the last successful save, and the foreground
 * notification is removed when the last active download ends.
 */
package com.fennodex.lagulawasindonesia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared state: currentFile names the active cache and cacheMap holds its items. savingFile and
 * loadingFile block a second saver or loader for a file already in flight, and a non-empty
 * pendingFile is loaded once a save finishes.
 */
public class AudioCacheService extends Service implements AsyncLoader {
    /**
     * Handles answers from the loader service. A plain LOADED for the active file switches to the
     * map registered for that file. A LOADED carrying the merge-and-delete flag, which only
     * mergeAndDelete sets, combines the loaded map with the active one and removes the old file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennodex.lagulawasindonesia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // A LOADED with a null or empty filename is ignored entirely.
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            EXTRA_MERGE_AND_DELETE, false);
                    // merge and delete old cache file?
                    if (mergeAndDelete) {
                        boolean success = false;

                        if (file != null && file.length() > 0) {
                            // A merge load for the file that is already active does nothing, and
                            // no LOADED is broadcast for it.
                            if (!file.equals(currentFile)) {
                                // The loaded map is looked up in the static registry under the old
                                // filename. If none is registered there, nothing is merged,
                                // deleted or broadcast.
                                AudioCacheMap oldCacheMap = getCacheMap(file);
                                if (oldCacheMap != null) {
                                    //merge list with current list
                                    if (oldCacheMap != null) {
                                        // The loaded map takes over this service's listeners, so
                                        // deletes and status changes on it reach this instance.
                                        oldCacheMap.deleteListener = mapListener;
                                        oldCacheMap.statusListener = statusListener;

                                        // mergeFrom is called on the loaded map with the active
                                        // map as its argument. The loaded map then replaces the
                                        // active one and is registered under currentFile, so later
                                        // saves write it to the current file.
                                        if (oldCacheMap != cacheMap && cacheMap != null) {
                                            oldCacheMap.mergeFrom(cacheMap);
                                        }
                                        cacheMap = oldCacheMap;
                                        putCacheMap(currentFile, cacheMap);
                                    }

                                    //delete loaded cache file
                                    File oldFile = getFileStreamPath(file);
                                    String pathName = oldFile.getAbsolutePath();
                                    if (oldFile.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onResult(boolean result) {
                                            }
                                        });
                                        task.execute(pathName);
                                    }

                                    // mark cache as not found, so that any future request to its data does not
                                    // result in a request to load the cache file from disk.
                                    markNotFound(AudioCacheService.this, file);

                                    // delete entry
                                    if (file != null && file.length() > 0) {
                                        // Only the registry entry under the old filename goes; the
                                        // same map object stays registered under currentFile.
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(file);
                                        }
                                    }

                                    success = true;
                                }
                            }
                        }
                        // Bumping lastChangeTime makes hasChanged() true, so the next
                        // saveIfChanged writes the merged map.
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(file);
                        }
                    } else
                    if (file.equals(currentFile)) {
                        // With merge true, switchCache takes the map registered for this file.
                        // When that object differs from the active map, it first gets mergeFrom
                        // with the active map and then replaces it. When the registry still holds
                        // the active map itself, nothing is merged.
                        switchCache(file, true);
                        if (file.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(file);
                        // Clearing loadingFile lets startLoader accept this file again, since it
                        // refuses a file equal to loadingFile.
                        loadingFile = "";
                    }
                }

            } else
            if ("com.fennodex.lagulawasindonesia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null &&
                        file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else
            if ("com.fennodex.lagulawasindonesia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false);
                // merge and delete old cache file?
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else
                if (file != null &&
                        file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else
            if ("com.fennodex.lagulawasindonesia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Failed merge loads are silent. Only a failed load of loadingFile is broadcast,
                // and it also frees loadingFile.
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // merge and delete old cache file?
                boolean mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if (file != null &&
                            file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Follows downloads reported by FileDownloader. Each event carries the cache filename that was
     * active when download() started the job. An event is applied to the active map when that
     * filename is still current or when the active map also contains the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while cache A is active, then selectFile(B) runs. Events
            // still carry A, so isCurrent is false, and only URIs that B's map also contains are
            // updated here.
            boolean isCurrent = (audioCacheFilename != null &&
                    audioCacheFilename.equals(currentFile));

            if ("com.fennodex.lagulawasindonesia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        (isCurrent || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // The item is marked DOWNLOADING and recorded as pending, so a later
                    // download() of the same URI returns early instead of starting again.
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                    // pendingDownloads is a set, so re-adding a URI that download() already added
                    // has no effect.
                    addPendingDownload(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            } else
            if ("com.fennodex.lagulawasindonesia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null &&
                        fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // If the requester asked for autoplay, its PendingIntent is fired once the
                        // file is on disk. A PendingIntent that has been cancelled is ignored.
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Pending status is read before the URI leaves the set. A download of the
                        // current cache counts as pending even if its URI was never added.
                        boolean isPending = (isCurrent || isPending(fromUri));
                        // The set is nulled once empty; isPending treats null as empty, and
                        // addPendingDownload recreates it.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (isPending) {

                            // Example: two downloads started give activeDownloads 2. The first
                            // DOWNLOADED brings it to 1 and nothing else happens; the second
                            // brings it to 0, which saves unsaved changes and removes the
                            // foreground notification. The clamp keeps extra events from driving
                            // the count below zero.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the block above applied. Example: a download for cache
                    // A, with B now active and not containing the URI, skips the block above,
                    // keeps its pending entry and is forwarded here; the updater's SAVED then
                    // frees its slot.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // the download belongs to another cache file, so let the updater record it there
                        if (audioCacheFilename != null &&
                                audioCacheFilename.length() > 0 &&
                                fromUri != null &&
                                fromUri.length() > 0 &&
                                toPath != null &&
                                toPath.length() > 0) {
                            Intent updateIntent = new Intent(
                                    "com.fennodex.lagulawasindonesia.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // All extras of the downloader event, including the autoplay ones, are
                            // copied first, and then the explicit cache filename, key and path are
                            // set.
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(
                                    "com.fennodex.lagulawasindonesia.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra(
                                    "com.fennodex.lagulawasindonesia.extra.KEY", fromUri);
                            updateIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PATH", toPath);

                            // On Android O and later, a service started with
                            // startForegroundService must call startForeground soon after it
                            // starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else
            if ("com.fennodex.lagulawasindonesia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        (isCurrent || cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.fennodex.lagulawasindonesia.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.fennodex.lagulawasindonesia.extra.TOTAL_BYTES", 0);
                    String filename = intent.getStringExtra(EXTRA_TO_PATH);
                    // Only the last path segment is shown, and either separator counts. Example:
                    // "/x/y/song.tmp" gives "song.tmp", and a path with no separator is shown
                    // unchanged.
                    if (filename == null) filename = "";
                    // strip path as only the filename is relevant
                    int pathIdx = filename.lastIndexOf('/');
                    if (pathIdx < 0) pathIdx = filename.lastIndexOf('\\');
                    if (pathIdx >= 0) {
                        filename = filename.substring(pathIdx+1);
                    }

                    // Both long byte counts are narrowed to int for setProgress. The builder is
                    // shared, and the id matches the one download() passed to startForeground, so
                    // the same notification is updated in place.
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(filename)
                                    .setProgress((int)totalBytes, (int)progressBytes, false)
                                    .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else
            if ("com.fennodex.lagulawasindonesia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        (isCurrent || cacheMap.contains(fromUri))) {

                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else
            if ("com.fennodex.lagulawasindonesia.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        (isCurrent || cacheMap.contains(fromUri))) {

                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                    String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.fennodex.lagulawasindonesia.extra.FILE", errorMsg);

                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // The slot is freed as in DOWNLOADED, so a failed last download also triggers
                    // the save and removes the notification.
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver answers for the file in savingFile. Every outcome clears savingFile, so
     * startSaver accepts that file again, and any pendingFile is then loaded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennodex.lagulawasindonesia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);

                if (file != null &&
                        file.equals(savingFile)) {
                    // Only a successful save advances lastSaveTime. After CANCELLED or ERROR,
                    // hasChanged() stays true, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(file);

                    savingFile = "";
                    // startLoader clears pendingFile itself only when it accepts the file. The
                    // explicit reset also covers the case where startLoader skipped it because it
                    // equals loadingFile.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else
            if ("com.fennodex.lagulawasindonesia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null &&
                        file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else
            if ("com.fennodex.lagulawasindonesia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null &&
                        file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles answers from the updater service, which FileDownloaderReceiver starts for downloads
     * that belong to another cache file. Keys are source URIs.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennodex.lagulawasindonesia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.KEY");
                if (key != null &&
                        key.length() > 0) {
                    String path = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.PATH");
                    // As in FileDownloaderReceiver, a requested autoplay fires here once the
                    // updater has recorded the file.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a URI still in pendingDownloads frees a download slot. If
                    // FileDownloaderReceiver already freed it, the DOWNLOADED broadcast is still
                    // sent so listeners learn the file arrived.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else
            if ("com.fennodex.lagulawasindonesia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.KEY");
                if (key != null &&
                        key.length() > 0) {
                    // A cancelled update just frees the slot of a still-pending URI; nothing is
                    // broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else
            if ("com.fennodex.lagulawasindonesia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.KEY");
                if (key != null &&
                        key.length() > 0) {
                    // A failed update frees the slot like a cancel; no error broadcast is sent
                    // from here.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Actions accepted by onStartCommand. START and SET_ITEM start the service and do no further
     * work there.
     */
    public static final String ACTION_SAVE_CACHE = "com.fennodex.lagulawasindonesia.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.fennodex.lagulawasindonesia.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_START = "com.fennodex.lagulawasindonesia.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.fennodex.lagulawasindonesia.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.fennodex.lagulawasindonesia.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.fennodex.lagulawasindonesia.AudioCache.action.DELETE";

    /**
     * Extra keys read from incoming intents and put on intents sent to the loader, saver and
     * downloader services.
     */
    public static final String EXTRA_FILENAME = "com.fennodex.lagulawasindonesia.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.fennodex.lagulawasindonesia.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.fennodex.lagulawasindonesia.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.fennodex.lagulawasindonesia.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.fennodex.lagulawasindonesia.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.fennodex.lagulawasindonesia.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ERROR_MESSAGE = "com.fennodex.lagulawasindonesia.extra.ERROR_MESSAGE";
    public static final String EXTRA_MERGE_AND_DELETE = "com.fennodex.lagulawasindonesia.extra.MERGE_AND_DELETE";

    /**
     * Local broadcasts this service sends to its listeners; each helper adds CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_DOWNLOADING = "com.fennodex.lagulawasindonesia.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.fennodex.lagulawasindonesia.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.fennodex.lagulawasindonesia.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.fennodex.lagulawasindonesia.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.fennodex.lagulawasindonesia.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.fennodex.lagulawasindonesia.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.fennodex.lagulawasindonesia.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.fennodex.lagulawasindonesia.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.fennodex.lagulawasindonesia.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Holds the CacheState name() string put by broadcastStatusChange, not the enum itself.
     */
    public static final String EXTRA_STATUS = "com.fennodex.lagulawasindonesia.extra.STATUS";

    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * All receivers and sends go through LocalBroadcastManager, so these broadcasts stay inside
     * the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * An empty currentFile makes startSaver refuse, so saveIfChanged does nothing until a file has
     * been selected.
     */
    private String currentFile = "";
    /**
     * Times in milliseconds compared by hasChanged(). Both start at 0, so a new instance has
     * nothing to save until a change occurs.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Each receiver is created and registered in onCreate and unregistered and nulled in
     * onDestroy, so non-null means registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * savingFile and loadingFile are null until onCreate sets them to "", and "" means nothing in
     * flight.
     */
    private String savingFile;
    private String loadingFile;
    private String pendingFile = "";
    /**
     * Raised once per download started by download() and lowered by each terminal event of a
     * pending download, never below zero.
     */
    private int activeDownloads;

    /**
     * Created lazily and nulled when it becomes empty; null means no downloads are pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional extra listener; it gets each status change after the broadcast has been sent.
     */
    private StatusListener statusCallback;

    /**
     * Turns the map's delete results into DELETED broadcasts, or into error broadcasts whose
     * message names the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String cacheKey, String path, boolean success) {
            if (success) {
                broadcastDeleted(cacheKey, path);
            } else {
                broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Replaced by switchCache and by the merge path, and nulled in onDestroy, which is why the
     * public accessors check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String cacheKey, CacheItem.CacheState status) {
            // Any status change keeps hasChanged() true until the next successful save.
            lastChangeTime = System.currentTimeMillis(); // trigger save
            broadcastStatusChange(cacheKey, status);

            if (statusCallback != null) {
                statusCallback.onStatusChanged(cacheKey, status);
            }
        }
    };

    // keep reference to cache map objects, in case the service instance gets destroyed - so we can get the cache map again on re-creation
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers a map under a cache filename, or unregisters it when map is null. Null or empty
     * names are ignored, and the registry is created lazily as a ConcurrentHashMap.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or for an unknown
     * file.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(filename);
            }
        }
        return map;
    }

    /**
     * Saves the active map to currentFile only when there are unsaved changes. startSaver still
     * skips an empty name and a file whose save is already running.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            long now = System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel, the active map and the four
     * receivers. savingFile and loadingFile are reset only when their receiver is newly
     * registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // ensure notification channel is created
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY map is replaced, so this service's status listener is
        // never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        // Listens for the five FileDownloader events handled by FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.fennodex.lagulawasindonesia.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.fennodex.lagulawasindonesia.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.fennodex.lagulawasindonesia.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.fennodex.lagulawasindonesia.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.fennodex.lagulawasindonesia.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.fennodex.lagulawasindonesia.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.fennodex.lagulawasindonesia.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.fennodex.lagulawasindonesia.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.fennodex.lagulawasindonesia.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.fennodex.lagulawasindonesia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.fennodex.lagulawasindonesia.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.fennodex.lagulawasindonesia.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.fennodex.lagulawasindonesia.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.fennodex.lagulawasindonesia.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.fennodex.lagulawasindonesia.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers go first, so no late result touches the map. saveIfChanged must run before
     * cacheMap is nulled, because startSaver needs the map. The listeners are then detached,
     * because the same map may still sit in the static registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches by action. SAVE and LOAD fall back to currentFile when no filename is given.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {

        } else
        if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }

            // With ONLY_IF_CHANGED the save is skipped unless hasChanged(). Without it, saveCache
            // runs even with no changes, still subject to startSaver's guards.
            boolean onlyIfChanged = intent.getBooleanExtra("com.fennodex.lagulawasindonesia.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(file);
            }
        } else
        if (action.equals(ACTION_LOAD_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            // startLoader ignores an empty file and a file that is already loading.
            startLoader(file);
        } else
        if (action.equals(ACTION_SET_ITEM)) {

        } else
        if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else
        if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            // Calls this class's deleteFile, which removes a cache entry's download rather than a
            // private app file.
            deleteFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns true so that onRebind is called when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Builds the builder once and reuses it: ongoing, alerting only once, with no timestamp.
     * Callers set the content text on each use.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Unlike saveIfChanged, this saves whether or not anything changed.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Tells listeners a download has started and where its file will be written.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastInt = new Intent();
        broadcastInt.setAction(BROADCAST_DOWNLOADING);
        broadcastInt.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastInt.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastInt.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(broadcastInt);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastInt = new Intent();
        broadcastInt.setAction(BROADCAST_DOWNLOADED);
        broadcastInt.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastInt.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastInt.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(broadcastInt);
    }

    /**
     * Error broadcast carrying a message plus the item key in FILE; used for failed deletes.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent broadcastInt = new Intent();
        broadcastInt.setAction(BROADCAST_ERROR);
        broadcastInt.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastInt.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastInt.putExtra("com.fennodex.lagulawasindonesia.extra.FILE", file);

        broadcastManager.sendBroadcast(broadcastInt);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastInt = new Intent();
        broadcastInt.setAction(BROADCAST_DELETED);
        broadcastInt.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastInt.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastInt.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(broadcastInt);
    }

    /**
     * The state travels as its name() string, so receivers get text rather than the enum.
     */
    private void broadcastStatusChange(String file, CacheItem.CacheState state) {
        Intent broadcastInt = new Intent();
        broadcastInt.setAction(BROADCAST_STATUS_CHANGE);
        broadcastInt.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastInt.putExtra(EXTRA_STATUS, state.name());
        broadcastInt.putExtra("com.fennodex.lagulawasindonesia.extra.FILE", file);

        broadcastManager.sendBroadcast(broadcastInt);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastInt = new Intent();
        broadcastInt.setAction(BROADCAST_SAVED);
        broadcastInt.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastInt.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastInt);
    }

    /**
     * Generic error with an empty FILE, which sets it apart from broadcastErrorMessage and the
     * downloader error that carries text.
     */
    final void broadcastError() {
        Intent broadcastInt = new Intent();
        broadcastInt.setAction(BROADCAST_ERROR);
        broadcastInt.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastInt.putExtra("com.fennodex.lagulawasindonesia.extra.FILE", "");

        broadcastManager.sendBroadcast(broadcastInt);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastInt = new Intent();
        broadcastInt.setAction(BROADCAST_LOADED);
        broadcastInt.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastInt.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastInt);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastInt = new Intent();
        broadcastInt.setAction(BROADCAST_CANCELLED);
        broadcastInt.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastInt.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastInt);
    }

    /**
     * Example: a change at time 1000 after a save at 900 gives true. A SAVED answer at 1200 then
     * gives false. A change and a save in the same millisecond also give false.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe: false for a null URI or when no downloads are pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null &&
                pendingDownloads.contains(fromUri));
    }

    /**
     * Skips an empty name, a null map and a file already being saved. savingFile then blocks
     * another save of this file until AudioCacheSaverReceiver gets the saver's answer.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFile)) {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

            // the saver picks the map up from the static registry
            putCacheMap(filename, map);
            saverIntent.putExtra(EXTRA_FILENAME, filename);

            savingFile = filename;

            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
        }
    }

    /**
     * Skips an empty name and the file already loading. loadingFile is cleared when the loader
     * reports on it; a LOADED clears it only while that file is still active.
     */
    final void startLoader(String file) {
        if (file != null &&
                file.length() > 0 &&
                !file.equals(loadingFile)) {
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, file);

            loadingFile = file;

            // Unlike the saver and updater, the loader is started with plain startService.
            startService(loaderIntent);
            if (file.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * With no map registered for the file, a fresh map becomes active, is registered and is sent
     * to the loader, whose LOADED later calls this method again with merge true. With a registered
     * map, that map takes the listeners and, if merge is true and it is a different object,
     * receives mergeFrom with the active map before replacing it.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap oldCacheMap = getCacheMap(filename);
        if (oldCacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;

            putCacheMap(filename, cacheMap);

            // load the cached info from disk
            startLoader(filename);
        } else {
            oldCacheMap.deleteListener = mapListener;
            oldCacheMap.statusListener = statusListener;

            if (merge && cacheMap != null && oldCacheMap != cacheMap) {
                oldCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = oldCacheMap;
        }

        // currentFile changes in both branches, so later loader and downloader events are checked
        // against the new file.
        currentFile = filename;
    }

    /**
     * Is this file currently tracked by the cache?
     */
    public final boolean isTracked(String file) {
        // Returns false when no map is active, for example after onDestroy.
        if (cacheMap != null) {
            return cacheMap.contains(file);
        }
        return false;
    }

    public final boolean isCached(String file) {
        if (cacheMap != null) {
            return cacheMap.isCached(file);
        }
        return false;
    }

    /**
     * Returns an empty string, not null, when no map is active.
     */
    public final String getCachedPath(String file) {
        if (cacheMap != null) {
            return cacheMap.getPath(file);
        }
        return "";
    }

    /**
     * get cache status and more details for a item inside the active cache based on its key
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        // Falls back to CacheItem.empty() so callers never get null when no map is active.
        return CacheItem.empty();
    }

    /**
     * Queue a download of an item, without overwriting and without autoplay
     */
    public final boolean enqueueDownload(String from_uri) {
        return download(from_uri, false, false, null);
    }

    /**
     * Try to download a file into the cache
     */
    public final boolean download(final String from_uri,
                                  boolean overwrite,
                                  boolean autoplay,
                                  PendingIntent autoplayIntent) {
        // True when the URI is already pending, already cached with its file present, or a
        // download was started. False with no map, a null or empty URI, or when
        // NetworkPolicy.isAllowed() is false.
        boolean result = false;

        // A URI that is already pending returns true at once, so repeated calls do not start a
        // second download.
        if (isPending(from_uri)) {
            return true;
        }

        if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
            boolean download = true;
            // Without overwrite, an item the map reports as cached is reused only if its file
            // still exists. A cached entry whose file is gone is downloaded again.
            if (!overwrite) {
                if (cacheMap.isCached(from_uri)) {
                    String to_path = cacheMap.getPath(from_uri);
                    File file = new File(to_path);
                    if (file.exists()) {
                        // A reused file is marked READY and announced with ALREADY_IN_CACHE
                        // instead of a download.
                        cacheMap.setState(from_uri, CacheItem.CacheState.READY);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, from_uri);
                        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, to_path);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        download = false;
                        result = true;
                    }
                }
            }
            if (download) {
                if (NetworkPolicy.isAllowed()) {
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText("")
                                    .build();
                    // The counter goes up before startForeground. Terminal events of pending
                    // downloads lower it, and stopForeground runs when it reaches zero.
                    activeDownloads++;
                    // Every download reuses one notification id, which PROGRESS events then
                    // update.
                    startForeground(R.id.audio_download_notification, notification);

                    cacheMap.setState(from_uri, CacheItem.CacheState.QUEUED);

                    // The cache directory is created if it is missing. The temp path is stored on
                    // the item before the intent is built, so the TO_PATH sent equals the map's
                    // path.
                    File cacheDir = new File(cacheMap.cacheDir());
                    cacheDir.mkdirs();
                    String path = cacheMap.createTempPath(from_uri);
                    cacheMap.setPath(from_uri, path);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra(EXTRA_FROM_URI, from_uri);
                    downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(from_uri));
                    downloadIntent.putExtra("com.fennodex.lagulawasindonesia.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // currentFile is recorded so later downloader events can tell whether the job
                    // still belongs to the active cache.
                    downloadIntent.putExtra("com.fennodex.lagulawasindonesia.extra.AUDIO_CACHE_FILENAME", currentFile);

                    long ticks = System.currentTimeMillis();
                    downloadIntent.putExtra("com.fennodex.lagulawasindonesia.extra.TIMESTAMP", ticks);
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    downloadIntent.putStringArrayListExtra(
                            "com.fennodex.lagulawasindonesia.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptable);

                    startService(downloadIntent);

                    // Added after the service starts; the DOWNLOADING event adds it again with no
                    // effect.
                    addPendingDownload(from_uri);

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Try to delete a file from the cache map
     */
    public final boolean deleteFile(final String from_uri) {
        // Overrides Context.deleteFile(String) because the signature matches. Returns true once a
        // cached entry is found, even if its path is empty or the deletion is still running. The
        // outcome arrives later as DELETED or as an error broadcast. Requires
        // NetworkPolicy.isAllowed() like download().
        boolean result = false;

        if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
            if (NetworkPolicy.isAllowed()) {
                if (cacheMap.isCached(from_uri)) {
                    final String to_path = cacheMap.getPath(from_uri);
                    if (to_path != null && to_path.length() > 0) {
                        File file = new File(to_path);
                        // An existing file is deleted asynchronously, and the callback resets the
                        // entry. A file that is already gone resets the entry at once, with no
                        // broadcast.
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        cacheMap.setDownloaded(from_uri, false);
                                        // After deletion the item stays tracked as READY but is no
                                        // longer marked downloaded.
                                        cacheMap.setState(from_uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(from_uri, to_path);
                                    } else {
                                        broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, to_path));
                                    }
                                }
                            });
                            task.execute(to_path);
                        } else {
                            cacheMap.setDownloaded(from_uri, false);
                            cacheMap.setState(from_uri, CacheItem.CacheState.READY);
                        }
                    }

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Merge contents of old cache file into the current one and delete it afterwards
     * - the old file will be loaded into the current map then
     * - the old file is deleted after its contents have been merged in
     */
    public final void mergeAndDelete(final String filename) {
        // filename must not be null, since length() is called on it. Files flagged by markNotFound
        // and the active file are skipped. Example: mergeAndDelete("old") while "new" is active
        // merges old's items, deletes and flags "old", so a second call does nothing.
        boolean notFound = false;
        if (filename.length() > 0) {
            if (filename.length() > 0) {
                // Same preferences file and "notfound_" key prefix that markNotFound writes.
                SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPrefs != null) {
                    notFound = sharedPrefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound && !filename.equals(currentFile)) {
                // The answer arrives in AudioCacheLoaderReceiver with the merge flag set; it does
                // not touch loadingFile.
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, filename);
                loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);

                startService(loaderIntent);
            }
        }
    }

    /**
     * Mark a cache as not found, so that any future request to its data does not
     * result in a request to load the cache file from disk.
     */
    private static void markNotFound(Context ctx, String filename) {
        // apply() writes in the background. In this class the flag is only ever set to true and is
        // never cleared.
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPrefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEd = sharedPrefs.edit();
                if (prefsEd != null) {
                    prefsEd.putBoolean("notfound_" + filename, true);
                    prefsEd.apply();
                }
            }
        }
    }

    /**
     * Try to set an item's cache status
     */
    public final void setStatus(String from_uri, CacheItem.CacheState status) {
        // setStatus, setProgress and setDownloaded do nothing once onDestroy has nulled cacheMap.
        if (cacheMap != null) {
            cacheMap.setState(from_uri, status);
        }
    }

    /**
     * Try to set an item's download progress
     */
    public final void setProgress(String from_uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(from_uri, progress);
        }
    }

    /**
     * Try to set an items state to "downloaded"
     */
    public final void setDownloaded(String from_uri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(from_uri, downloaded);
        }
    }

    /**
     * Select the new active cache file
     */
    public final void selectFile(String filename) {
        // filename must not be null. Selecting the active file does nothing. Leaving a named file
        // registers and saves its map and then switches with merge false. Merge is true only when
        // a map exists and no file was active before.
        if (filename.length() > 0) {
            boolean ok = true;
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                } else {
                    if (currentFile != null && currentFile.length() > 0) {
                        // save current state before switching
                        putCacheMap(currentFile, cacheMap);
                        saveCache(currentFile);
                        ok = false;
                    }
                }
            } else {
                ok = false;
            }
            switchCache(filename, ok);
        }
    }

    /**
     * Cancel download of an item
     */
    public final void cancelDownload(String from_uri) {
        // Only QUEUED or DOWNLOADING items are cancelled. The map state is not changed here; it
        // becomes CANCELLED when FileDownloaderReceiver gets the downloader's CANCELLED event.
        if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(from_uri);
            if (state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING) {
                final Intent cancelIntent = new Intent("com.fennodex.lagulawasindonesia.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, from_uri);
                long ticks = System.currentTimeMillis();
                cancelIntent.putExtra("com.fennodex.lagulawasindonesia.extra.TIMESTAMP", ticks);
                cancelIntent.putExtra("com.fennodex.lagulawasindonesia.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }
}
