/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, keeps the
 * resulting playlist in a static field shared across the process, and reports each outcome as a
 * local broadcast. A load reads a named file through PlaylistLoader, rejects it as stale when its
 * timestamp is older than the requested maximum age, and passes it to AudioService. An expand
 * needs a playlist already held in memory, rebuilds its track list from four string-array
 * resources with PlaylistBuilder, hands the result to AudioService and can save it straight
 * afterwards. Each step writes its PlaylistStatus to private shared preferences, so other
 * components can read progress through the static query helpers. A cancel request is caught in
 * onStartCommand on the main thread and marks the in-flight loader or builder, so the worker
 * reports a cancelled status.
 */
package com.fennodex.lagulawasindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fennodex.lagulawasindonesia.Playlist.PlaylistBuilder;
import com.fennodex.lagulawasindonesia.Playlist.PlaylistLoader;
import com.fennodex.lagulawasindonesia.Playlist.PlaylistLoader.CancelState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each request is handled in turn on IntentService's single worker thread, so loads, expands and
 * saves never overlap one another, and the service stops itself once its queue is empty.
 */
public class Audio376359_PlaylistManager
    extends IntentService {
  
    /**
     * getActionPrefix returns this prefix to callers; all four action strings below start with it.
     */
    private static final String ACTION_PREFIX =
        "com.fennodex.lagulawasindonesia.Audio376359.PlaylistManager.";
    
    /**
     * setStatus writes and loadStatus reads the status in this private preferences file, so the
     * status can be read without a reference to a running instance.
     */
    static final String PREF_FILE =
        "com.fennodex.lagulawasindonesia.Audio376359.PlaylistManager";

    // Preference key for the status
    private static final String KEY_STATUS = "STATUS";
        
    // Intent actions
    //
    // The currently loaded or expanded playlist is stored statically in
    // memory.
    static final String ACTION_LOAD =
        (ACTION_PREFIX + "action.LOAD");
    static final String ACTION_EXPAND =
        (ACTION_PREFIX + "action.EXPAND");
    static final String ACTION_SAVE = 
        (ACTION_PREFIX + "action.SAVE");
    static final String ACTION_CANCEL = 
        (ACTION_PREFIX + "action.CANCEL");
    
    // Intent extras
    private static final String EXTRA_PREFIX =
        "com.fennodex.lagulawasindonesia.PlaylistManager.extra.";
    static final String EXTRA_FILENAME =
        (EXTRA_PREFIX + "FILENAME");
    static final String EXTRA_MAX_AGE_MILLISECS =
        (EXTRA_PREFIX + "MAX_AGE_MILLISECS");
    /**
     * These four extras name the string-array resources that an expand reads; an intent without
     * one of them yields resource id 0.
     */
    static final String EXTRA_TITLES_RES_ID =
        (EXTRA_PREFIX + "TITLES_RES_ID");
    static final String EXTRA_FILES_RES_ID =
        (EXTRA_PREFIX + "FILES_RES_ID");
    static final String EXTRA_DESCRIPTIONS_RES_ID =
        (EXTRA_PREFIX + "DESCRIPTIONS_RES_ID");
    static final String EXTRA_TRACK_TYPES_RES_ID =
        (EXTRA_PREFIX + "TRACK_TYPES_RES_ID");
    /**
     * An expand saves afterwards only when this is true and EXTRA_FILENAME is not the empty
     * string; savePlaylist then rejects a null name with ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        (EXTRA_PREFIX + "SAVE_AFTER_EXPANDING");
    static final String EXTRA_PLAYLIST_ID = 
        (EXTRA_PREFIX + "PLAYLIST_ID");
    
    /**
     * Carries a PlaylistStatus constant name on error and not-loaded broadcasts, so a receiver can
     * turn it back into the enum with valueOf.
     */
    static final String EXTRA_STATUS =
        (EXTRA_PREFIX + "STATUS");

    // Intent broadcasts
    private static final String BROADCAST_PREFIX =
        "com.fennodex.lagulawasindonesia.Audio376359.PlaylistManager.";
    /**
     * All result broadcasts go through LocalBroadcastManager, so only receivers registered inside
     * this process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED =                              
        (BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED");
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        (BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
    static final String BROADCAST_PLAYLIST_EXPANDED =                            
        (BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED");
    static final String BROADCAST_ERROR =
        (BROADCAST_PREFIX + "broadcast.ERROR");
    static final String BROADCAST_PLAYLIST_SAVED =
        (BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED");
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
     * it to report why a request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and is shared with the static accessors; an
     * expand starts from it, so a load or setCurrentPlaylist must come first.
     */
    private static Playlist currentPlaylist = null;
    
// All status fields are volatile 'cause they need to be checked during operation
// and may be used by other threads to cancel operation.
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;

    /**
     * Set by a cancel intent and never reset, so any load or expand this instance still handles
     * afterwards reports cancellation.
     */
    private volatile boolean cancelled = false;

    /**
     * The name given to the superclass is used for the worker thread.
     */
    public Audio376359_PlaylistManager() {
        super("Audio376359_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds an explicit load request; the zero max age turns off the staleness check in
     * loadPlaylist, whereas an intent lacking that extra gets the one-day default of 86,400,000
     * ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio376359_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);       // never stale

        return intent;
    }
    
    /**
     * The field is set first, then the preference is committed synchronously, so a loadStatus call
     * elsewhere sees the new value once this returns; commit blocks this thread on disk I/O.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;

        SharedPreferences settings = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when nothing is stored yet; a stored string that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audio376359_PlaylistManager.loadStatus(context);

        // EXPANDING counts as both saving and loading, so during an expand isSaving and isLoading
        // both return true.
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio376359_PlaylistManager.loadStatus(context);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio376359_PlaylistManager.loadStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reports whatever the status field holds, so callers set the failing status first; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is handled, so the manager exists for every broadcast
        // sent from onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
                
    @Override
    public void onDestroy() {
        // A running load is cancelled on teardown but not while status is SAVING, because
        // savePlaylist puts its saving PlaylistLoader in this same field; the builder is cancelled
        // whenever it is running or pending.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.cancelState = CancelState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel can reach a loader or
        // builder the worker thread is using at that moment; the cancel intent still goes to super
        // and is queued, where onHandleIntent does nothing with it.
        if ((intent != null)
            && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.cancelState = CancelState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60*60*24*1000);
                // A missing or empty name fails at once with ERROR_LOADING, without touching the
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the status itself. A null result sends NOT_LOADED carrying
                // STALE, NOT_FOUND or ERROR_LOADING.
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is tested before the result, so the cancel flag, a loader that
                // reports failure or a cancelled builder all end as CANCELLED_LOADING, replacing
                // whatever status loadPlaylist set.
                if (cancelled || (loader != null && loader.hasFailed()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Only a successful load replaces the in-memory playlist; a stale, missing
                        // or failed load leaves the previous one for later expand and save
                        // requests.
                        currentPlaylist = playlist; // in memory
                        
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;
                // Reads the shared field once into a local, so the expand works from one playlist
                // even if setCurrentPlaylist changes the field meanwhile.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String loadedPlaylistId = basePlaylist.id;
                // Resource id 0 is not a valid resource, so a missing extra makes getStringArray
                // throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfter = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived earlier ends the expand here, before any resource is read
                // or a builder is created.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null 
                        && basePlaylist != null) {
                        // Expand the playlist from the resource arrays
                        expander = new PlaylistBuilder(basePlaylist.id, basePlaylist.folder);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
    
                            PlaylistBuilder playlistExpander = expander;
                            // Name, description, artwork and sort order are copied from the base
                            // playlist, so only the track list differs in the result.
                            playlistExpander.name = basePlaylist.name;
                            playlistExpander.description = basePlaylist.description;
                            playlistExpander.artwork = basePlaylist.artwork;
                            playlistExpander.sortOrder = basePlaylist.sortOrder;
                            newPlaylist = (playlistExpander
                                           .addTracks(files, titles, descriptions, trackTypes)
                                           .build());
                        }
                    }
                }
                
                // A cancel that reached the builder wins over any playlist it built, and the error
                // names the id of the playlist being expanded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // update Audio Service                    
                    AudioService.onPlaylistExpanded(newPlaylist);
                    
                    if (newPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The expanded playlist replaces the base one in memory, so a following
                        // save writes the expanded version.
                        currentPlaylist = newPlaylist; // in memory
                        
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    
                    // The save runs straight away on this thread, moving status on to SAVING and
                    // then SAVED or ERROR_SAVING after EXPANDED was already broadcast.
                    if (saveAfter) {
                        savePlaylist(newPlaylist, saveFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is in memory at this moment; with none, or with a null
                // or empty name, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns a playlist only after a successful, fresh read, setting FRESH and notifying
     * AudioService; every other path returns null and leaves the reason in status as STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // The clock is read before loading, so the age is measured from the start of the
            // request.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.hasFailed() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // Zero or a negative max age skips the check. Example: with 86,400,000 ms and a
                // file stamped 90,000,000 ms before now, age exceeds the limit and gives STALE; a
                // timestamp later than now gives a negative age and is STALE too.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);       // update Audio Service
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException fe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }
    
    /**
     * Replaces the loader field with one wrapping the playlist, which onDestroy leaves running
     * while status is SAVING. Success sets SAVED, broadcasts and returns early; a null playlist, a
     * null or empty name or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            try {
                loader = new PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null until a load, expand or setCurrentPlaylist has stored a playlist in this
     * process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Set current playlist in memory without broadcasting or expanding track list.
    static void setCurrentPlaylist(Playlist playlist) {
        // Later expand and save requests start from the playlist stored here.
        currentPlaylist = playlist;
    }    
}
