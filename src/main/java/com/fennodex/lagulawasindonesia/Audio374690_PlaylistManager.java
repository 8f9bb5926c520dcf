/*
 * Loads a saved playlist from a file, expands the current playlist with tracks taken from
 * string-array resources, and saves it back, handling one intent at a time on the IntentService
 * worker thread. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so static helpers such as readStatus and isLoadingOrExpanding can query progress
 * from any context without a service instance. Results leave as local broadcasts carrying the
 * filename, playlist id or status name. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save read, so a load or setCurrentPlaylist call must come
 * first. Cancel intents are acted on in onStartCommand on the main thread, so they can reach a
 * load or expand that is already running.
 */
package com.fennodex.lagulawasindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio374690_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * the worker thread replaces them in load, save and the expand branch.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent; nothing here resets it, so it stays true for the rest of this
     * service instance and makes later load results report CANCELLED_LOADING.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; the expand and save actions read it on a later start.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * send its name as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String ACTION_LOAD =
            "com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.fennodex.lagulawasindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.fennodex.lagulawasindonesia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.fennodex.lagulawasindonesia.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.fennodex.lagulawasindonesia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fennodex.lagulawasindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.fennodex.lagulawasindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fennodex.lagulawasindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio374690_PlaylistManager.class);
        // Max age zero means a load from this intent accepts a file of any age;
        // DEFAULT_MAX_AGE_MILLISECS applies only to load intents that lack the extra.
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Used as the shared-preferences file name and, through getActionPrefix, as a prefix with a
     * trailing dot.
     */
    private static final String PREFS_PREFIX = "com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Returns null on cancel, failed read, stale file, missing file or IOException. In every case
     * the status is set to say why.
     */
    private Playlist load(final String filePath,
                          final long maxAgeMillisecs) {
        Playlist playlist = null;
        // The loader field is replaced before reading, so a cancel arriving during loader.load
        // reaches this instance.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before reading, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filePath);
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example: timestamp 1,000 and now 3,000 give age 2,000, which with the one-day
                // default is FRESH; a timestamp later than now gives a negative age and is STALE
                // unless the max age is zero or less.
                long ageMillisecs = now - loader.timestamp;
                if (maxAgeMillisecs <= 0
                        || (ageMillisecs >= 0
                            && ageMillisecs <= maxAgeMillisecs)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores currentPlaylist and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // Playlist too old.
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * <p>
     * Convenience function to read the persistently saved Playlist status.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Stays UNKNOWN when the preferences or the key are absent; valueOf would throw
        // IllegalArgumentException for a stored string that is no constant name, and setStatus
        // only ever writes name().
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                String statusName = prefs.getString(
                        PREFS_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return PREFS_PREFIX + '.';
    }

    /**
     * Lets other code install a playlist that the expand and save actions will use without a prior
     * load.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio374690_PlaylistManager.currentPlaylist = playlist;
    }

    private void save(final Playlist playlist, final String filePath) {
        // A null playlist or a null or empty path skips to the end and reports ERROR_SAVING with
        // an error broadcast.
        if (playlist != null && filePath != null && !("".equals(filePath))) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader to reuse its save; onDestroy leaves this loader
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filePath);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filePath);
                    broadcaster.sendBroadcast(broadcast);
                    // Returning here skips the error path; an IOException falls through to it.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // ERROR_SAVING must be set first because broadcastError reads the status field for its
        // STATUS extra.
        broadcastError(filePath, null);
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is set even when preferences are unavailable; commit writes synchronously, so
        // a readStatus after this returns sees the new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(final String filePath,
                                final String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason from the status field, so callers set the status before calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            broadcast.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted value, so the answer reflects the last recorded step even after this
        // service has stopped.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus savedStatus = readStatus(context);
        return (savedStatus == PlaylistStatus.LOADING
                || savedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus savedStatus = readStatus(context);
        return (savedStatus == PlaylistStatus.SAVING
                || savedStatus == PlaylistStatus.EXPANDING);
    }

    public Audio374690_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio374690_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any intent reaches onHandleIntent or save.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; any pending or running load is cancelled, and any
        // pending or running build is cancelled as well.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A restarted service can be handed a null intent, which is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the path is checked, so even a bad request briefly
                // reads as loading.
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename ends the load at once with ERROR_LOADING and an
                // error broadcast.
                if (filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                    return;
                }
                Playlist playlist = load(filePath, maxAgeMillisecs);
                // Cancellation wins over a successful read: a playlist that loaded is dropped if a
                // cancel arrived meanwhile.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())
                        ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filePath, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filePath);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells receivers why nothing loaded: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filePath);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on whatever playlist is current; without one it ends in
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistID = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistID = playlist.id;
                    // After expanding, should this playlist be saved?
                    boolean doSave = false;
                    // Each ID defaults to 0, which is not a valid resource, so the caller must
                    // supply all four arrays.
                    int fileNamesResID = intent.getIntExtra
                            (EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra
                            (EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra
                            (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra
                            (EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filePath = intent.getStringExtra(EXTRA_FILENAME);
                    // A null path passes this test, since "".equals(null) is false; with the save
                    // flag set, save then receives null and reports ERROR_SAVING.
                    if (!("".equals(filePath))) {
                        doSave = intent.getBooleanExtra
                                (EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checks for a cancel that arrived before building starts.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The builder keeps the original id and name, and the fields below
                            // copy the remaining metadata, so the expanded playlist keeps its
                            // identity.
                            expander = new Playlist.PlaylistBuilder
                                    (
                                    playlist.id,
                                    playlist.name
                            );
                            if (expander != null) {
                                String[] fileNames = r.getStringArray(
                                        fileNamesResID);
                                String[] titles = r.getStringArray(
                                        titlesResID);
                                String[] descriptions =
                                        r.getStringArray(
                                                descriptionsResID);
                                String[] trackTypes =
                                        r.getStringArray(
                                                trackTypesResID);

                                expander.description = playlist.description;
                                expander.category =
                                        playlist.category;
                                expander.author =
                                        playlist.author;
                                expander.language =
                                        playlist.language;

                                expandedPlaylist = expander.addTracks(
                                        fileNames,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            }
                        }
                    }
                    // Catches a cancel that arrived while tracks were being added or built.
                    if (expander != null &&
                            expander.isCancelled()) {
                        setStatus(PlaylistStatus
                                .CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and the expanded
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                        // Saving runs only after the expanded broadcast, so listeners receive the
                        // expanded broadcast before the saved or error one.
                        if (doSave) {
                            save(expandedPlaylist,
                                    filePath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // No current playlist: playlistID is still null here, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save sets SAVING again itself, or ERROR_SAVING when there is no current playlist
                // or path.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filePath = intent.getStringExtra(EXTRA_FILENAME);
                save(playlist, filePath);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, which is why a cancel can reach
        // the active loader or builder here and not in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelState =
                        Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels a pending or running loader
            // only when no save is in progress.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass; onHandleIntent ignores it when it
        // comes up.
        return super.onStartCommand(intent, flags, startId);
    }

}
