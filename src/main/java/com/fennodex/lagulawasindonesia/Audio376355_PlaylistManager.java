/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each step through local broadcasts and a status value. The status is kept in a
 * volatile field and also committed to private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding queries can read it without a service instance. LOAD reads a file and
 * stores the result in the static currentPlaylist. EXPAND builds a fuller playlist from four
 * string-array resources plus that playlist's metadata, and can then save it, while SAVE writes
 * currentPlaylist as it stands. CANCEL is caught on the main thread in onStartCommand and sets
 * flags on the live loader and expander, which the worker checks after each step.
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

public class Audio376355_PlaylistManager extends IntentService {
    /**
     * Incoming actions are this prefix followed by LOAD, EXPAND, SAVE or CANCEL; onHandleIntent
     * and onStartCommand compare against the same concatenations.
     */
    private static final String ACTION_PREFIX =
            "com.fennodex.lagulawasindonesia.Audio376355.PlaylistManager.action.";
    /**
     * Outgoing broadcasts add PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
     * PLAYLIST_SAVED or ERROR to this prefix.
     */
    private static final String BROADCAST_ACTIONS_PREFIX =
            "com.fennodex.lagulawasindonesia.Audio376355.PlaylistManager.broadcast.";
    /**
     * Used for keys both in incoming request extras and in outgoing broadcast extras, so senders
     * and receivers must build keys from this exact string.
     */
    private static final String EXTRA_PREFIX =
            "com.fennodex.lagulawasindonesia.PlaylistManager.extra.";
    /**
     * Serves as the SharedPreferences file name and, with a trailing dot, as the value returned by
     * getPrefix().
     */
    private static final String PREFS_NAME =
            "com.fennodex.lagulawasindonesia.Audio376355.PlaylistManager";
    /**
     * Key under which the enum constant name of the last status is stored.
     */
    private static final String PREFS_STATUS = "STATUS";


    public Audio376355_PlaylistManager() {
        super(Audio376355_PlaylistManager.class.getSimpleName());
    }
    /**
     * Static, so it outlives any one service instance while the process lives and is shared with
     * other callers through the static accessors. LOAD and EXPAND replace it on success; EXPAND
     * and SAVE read it.
     */
    private static Playlist currentPlaylist = null;                         // Current playlist, may change
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to request cancellation.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared in this class, so it stays true for
     * the rest of this instance.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it to report why a step ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;



    // Read status from SharedPrefs
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // Falls back to UNKNOWN when the preferences are unavailable or no status was ever
        // written; an unrecognised stored name makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;                     // Read status from shared prefs.
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return result;
        if (!prefs.contains(PREFS_STATUS))
            return result;
        // The default argument is never used, because contains() was checked just above.
        String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
        result = PlaylistStatus.valueOf(statusName);                        // Set status and retrieve it next
        return result;
    }


    // Load a playlist from file, unless it is older than maxAge (0: no age limit)
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // The loader is stored in the field before loading so a CANCEL handled on the main thread
        // can reach it. A cancelled or failed load returns null with ERROR_LOADING.
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader newLoader = loader;
        Playlist result = null;
        if (newLoader != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before loading, so age is measured from the moment the load
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example with the one-day default: maxAge 86,400,000 ms and a timestamp 25
                    // hours old gives age 90,000,000, which exceeds maxAge, so the result is STALE
                    // and null. A timestamp later than now gives a negative age and is also STALE.
                    // A maxAge of 0 skips the check.
                    long age = now - loader.timestamp;
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {        // Too old or dated in the future
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is notified after FRESH is stored but before
                    // onHandleIntent broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);                  // Notify the music service
                    return result;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                return result;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return result;
    }


    // Save the expanded playlist
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name skips saving entirely and ends in
        // ERROR_SAVING with an error broadcast.
        if (    (playlist != null)                                          // Playlist non-null,
                &&                                                          // and filename non-null/empty?
                (fileName != null)
                && !"".equals(fileName)
                ) {

            setStatus(PlaylistStatus.SAVING);                               // Status saving
            // Replacing the loader field while status is SAVING means onDestroy leaves this loader
            // alone, so a save already under way is not marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);                 // Make a data copy
            if (loader != null) {
                try {
                    loader.save(this, fileName); // Save
                    setStatus(PlaylistStatus.SAVED);                        // Playlist saved
                    Intent intent = new Intent();                           // Signal
                    intent.setAction(BROADCAST_ACTIONS_PREFIX + "PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);                // For activity to start
                    intent.putExtra(EXTRA_PREFIX +"FILENAME", fileName);
                    broadcastManager.sendBroadcast(intent);
                    // Returning here keeps a successful save from falling through to the
                    // ERROR_SAVING path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on invalid arguments or when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }                       // savePlaylist()


    /**
     * Sends the current status field as the error reason, so each caller sets the status first;
     * the file name and playlist ID extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();                                       // Broadcast to any UI
        intent.setAction(BROADCAST_ACTIONS_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);                        // Also activity
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_PREFIX +"FILENAME", fileName);
        if (playlistID != null)
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistID);
        broadcastManager.sendBroadcast(intent);                           // Broadcast intended to an UI
    }                           // broadcastError()

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast in the handlers finds
        // this manager set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, so an exit
        // interrupts loading but not saving.
        if (    (status != PlaylistStatus.SAVING)                           // Loading while exiting?
                && (loader != null)
                && (loader.isPending() || loader.isRunning())
                )
            loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        // An expander still pending or running is cancelled, and onHandleIntent then reports
        // CANCELLED_EXPANDING when it checks isCancelled().
        if (    (expander != null)                                          // Expanding when running?
                &&
                (expander.isPending() || expander.isRunning())
                )
            expander.cancel();

        super.onDestroy();                                                  // Chain to superclass
    }


    /**
     * commit() writes synchronously, so once this returns, readStatus in another component sees
     * the new value. The parameter shadows the field, which is why the field is assigned through
     * this.
     */
    private void setStatus(PlaylistStatus status) {                         // Set loading status
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
                }
            }
    }

    // ------------------------ Cross-{activity, service} class interface

    // Build and return a load playlist intent
    static Intent createLoadIntent(Context context, String fileName) {
        // Builds an explicit intent aimed at this service class. A max age of 0 disables the age
        // check and overrides the one-day default that onHandleIntent applies when the extra is
        // absent.
        Intent result = new Intent(ACTION_PREFIX + "LOAD", null, context,
                Audio376355_PlaylistManager.class);
        result.putExtra(EXTRA_PREFIX + "FILENAME", fileName);                // Save file name with intent
        long loadMaxAgeMs = 0;                                              // No age limit
        result.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", loadMaxAgeMs);
        return result;
    }



    // Whether the playlist expander is running
    static boolean isExpanding(ContextWrapper wrapper) {
        // These queries read the committed status rather than the field, so they answer from any
        // context; a status left by an interrupted run stays until the next setStatus.
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    // Whether the playlist loader is running
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as loading here.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }


    // Whether the playlist is saving
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as saving as well, since an EXPAND request can end in a save.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    static void setCurrentPlaylist(Playlist playlist)
        {
        // Replaces the shared static playlist directly; EXPAND and SAVE in the service use
        // whatever is stored here.
        currentPlaylist = playlist;                                             // Set new playlist
        }


    static Playlist getCurrentPlaylist() { return currentPlaylist; }              // Return playlist object


    // Return the prefix of this service's actions and broadcasts.
    public static String getPrefix()
        {
        // Yields PREFS_NAME followed by a dot.
        return PREFS_NAME + ".";
        }


    // Background processing asked by the UI
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist aPlaylist = null;
        String action;

        // IntentService can deliver a null intent, which is ignored here.
        if (intent == null)                                                 // Null, unusable?
            return;
        action = intent.getAction();                                        // Get action

        // Playlist loading
        if ((ACTION_PREFIX + "LOAD").equals(action)) {                      // Load playlist?
            // LOADING is stored before the file name is checked, so an empty name briefly reads as
            // loading before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);                              // At start, loading
            String fileName = intent.getStringExtra(EXTRA_PREFIX +"FILENAME");
            // The one-day default is 24 × 60 × 60 × 1000 = 86,400,000 ms and applies only when the
            // extra is missing; createLoadIntent always sends 0.
            long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                    24L * 60L * 60L * 1000L);                               // Default: one day
            if (    (fileName == null)                                      // File name null?
                    ||                                                      // or empty?
                    "".equals(fileName))
                {                                                           // Yes, file name empty
                setStatus(PlaylistStatus.ERROR_LOADING);                    // Error loading
                broadcastError(fileName, null);                             // Send error
                }
            else
                {                                                           // Filename non-null, non-empty.
                aPlaylist = loadPlaylist(fileName, maxAge);                 // Still need to check the result
                // Cancellation is checked after loading returns and wins over the result, so even
                // a playlist that did load is dropped with CANCELLED_LOADING. Because cancelled is
                // never reset, later loads in the same instance end up here too.
                if (    cancelled                                           // Was loading cancelled?
                        ||
                        (loader != null) && loader.isCancelled()            // Cancellation requested?
                        ||
                        (expander != null) && expander.isCancelled()        // Cancel requested in the middle of expanding?
                        )
                    {                                                       // Yes, not treated.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    }

                else if (aPlaylist == null)                                 // Not able to load playlist?
                        {
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent intentNotLoaded = new Intent();              // Broadcast to any UI
                        // The STATUS extra tells receivers which of STALE, NOT_FOUND or
                        // ERROR_LOADING caused the failure.
                        intentNotLoaded.setAction(BROADCAST_ACTIONS_PREFIX +"PLAYLIST_NOT_LOADED");
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);    // Also activity
                        intentNotLoaded.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                        intentNotLoaded.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                        broadcastManager.sendBroadcast(intentNotLoaded);
                        }

                else                                                        // Playlist loaded successfully
                    {
                    if (aPlaylist != null)
                        {
                        Intent intentLoaded = new Intent();
                        intentLoaded.setAction(BROADCAST_ACTIONS_PREFIX + "PLAYLIST_LOADED");
                        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);   // For activity
                        // The shared playlist is replaced before the broadcast, so a receiver
                        // calling getCurrentPlaylist() gets the new one.
                        currentPlaylist = aPlaylist;                        // Make playlist known elsewhere
                        intentLoaded
                            .putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                        intentLoaded.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", aPlaylist.id);
                            // Also the playlist ID
                        broadcastManager.sendBroadcast(intentLoaded);
                        }
                    }
                }
        }


        // Expanding here
        else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);                             // At start, expanding

            // A local copy keeps the whole expansion on one playlist even if the static field is
            // reassigned meanwhile.
            var aCurrentPlaylist = currentPlaylist;
            if (aCurrentPlaylist != null) {
                String currentPlaylistID = aCurrentPlaylist.id;

                // A missing resource ID extra yields 0, which is not a valid resource ID, so
                // getStringArray would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");              // Save here
                // Only an empty name disables saving here: a null file name makes !"".equals(null)
                // true, so a null name with the flag set still calls savePlaylist, which then
                // reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(fileName)
                                &&
                                intent.getBooleanExtra(EXTRA_PREFIX +
                                        "SAVE_AFTER_EXPANDING", false)
                        ;
                // The flag is checked once before building starts; a cancel that arrives during
                // building is caught through expander.isCancelled() further down.
                if (cancelled)                                                      // Cancelled in the middle?
                {
                    aPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, aCurrentPlaylist.id);
                    return;
                } else if (aCurrentPlaylist != null) {                              // Current playlist good to expand?
                    Resources resources = getResources();                           // Get resources
                    if (resources != null) {                                        // Got resources
                        // The expander is stored in the field so that a CANCEL or onDestroy on the
                        // main thread can reach it while it builds.
                        expander = new Playlist.PlaylistBuilder(aCurrentPlaylist.id,    // Set up new expander
                                aCurrentPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);        // Get track info
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The built playlist keeps the author, source and notes of the
                            // playlist being expanded, while its tracks come from the four
                            // resource arrays.
                            expander.author = aCurrentPlaylist.author;
                            expander.source = aCurrentPlaylist.source;
                            expander.notes = aCurrentPlaylist.notes;
                            aPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        } else {
                            aPlaylist = null;
                        }
                    } else                                                      // No resources
                    {
                        aPlaylist = null;
                    }
                }
                // Cancellation wins over a built result, so no expanded playlist is published or
                // saved after a cancel.
                if ( (expander != null) && expander.isCancelled() ) {              // Canceled in the middle?
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistID);
                }
                else if (aPlaylist != null) {                                       // Playlist expanded successfully?
                    setStatus(PlaylistStatus.EXPANDED);                              // Expansion done!
                                                                                    // Now notify the music service
                    AudioService.onPlaylistExpanded(aPlaylist);
                    if (aPlaylist != null) {
                        Intent intentExpanded = new Intent();
                        intentExpanded.setAction(
                                BROADCAST_ACTIONS_PREFIX + "PLAYLIST_EXPANDED");
                        intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);        // For activity
                        currentPlaylist = aPlaylist;                        // Make playlist known elsewhere
                        intentExpanded                                              // Also the playlist ID
                                .putExtra(EXTRA_PREFIX + "PLAYLIST_ID", aPlaylist.id);
                        broadcastManager.sendBroadcast(intentExpanded);
                    }
                    // Saving comes after the expansion broadcast, so the status moves EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {                                       // Save?
                        savePlaylist(aPlaylist, fileName);                          // Will update playlist status
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);                      // Broadcast expand error
                    broadcastError(null, currentPlaylistID);
                }
            } else {                                                                // Current playlist null
                // With no current playlist there is nothing to expand; a prior LOAD or
                // setCurrentPlaylist call is required.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }

                // Saving here
        else if ((ACTION_PREFIX + "SAVE").equals(action)) {
            // savePlaylist sets SAVING again itself, but this earlier call makes the status
            // visible before the file name is read.
            setStatus(PlaylistStatus.SAVING);                               // Started saving
            String fileName = intent.getStringExtra(EXTRA_PREFIX +"FILENAME");

            // Saves whatever playlist is shared at this moment; when none is set, savePlaylist
            // reports ERROR_SAVING.
            aPlaylist = currentPlaylist;
            savePlaylist(aPlaylist, fileName);
            }

                // Cancellation
        else if ((ACTION_PREFIX + "CANCEL").equals(action)) {
            // Handled in onStartCommand()
            }
        }
            // onHandleIntent()


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches a loader
        // or expander that the worker is already running. The CANCEL intent is still passed to
        // super, and onHandleIntent later does nothing with it.
        if (    (intent != null)
                &&
                ((ACTION_PREFIX + "CANCEL").equals(intent.getAction()))
                )
        {
            cancelled = true;                                                       // Cancel loading
            if (loader != null)
                loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping the service leads to onDestroy, which checks the loader and expander once
            // more.
            stopSelf();                                                             // Stop the service
        }

        return super.onStartCommand(intent, flags, startId);                        // Chain to super
    }


}
