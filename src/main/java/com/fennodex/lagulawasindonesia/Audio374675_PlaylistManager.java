/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * building an expanded playlist from string-array resources, and saving the current playlist. Each
 * job records its progress as a PlaylistStatus, both in a field and in private SharedPreferences,
 * so other components can query it through the static helpers even when the service is not
 * running. Results go out as local broadcasts carrying a filename, a playlist id or a status name.
 * A playlist that loads or expands becomes the static current playlist, which later expand and
 * save requests read. A cancel intent is caught in onStartCommand on the main thread, so it can
 * flag running tasks before the queue reaches it.
 */
package com.fennodex.lagulawasindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Responsible for loading, optionally expanding and saving playlists
 */
public class Audio374675_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance; the expand and save actions work on whatever
     * playlist this holds.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. broadcastError and onDestroy read this copy rather than the
     * persisted one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for a read and also the loader wrapping a playlist being saved; onDestroy
     * checks status to tell the two apart.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Set only by a cancel request in onStartCommand; each new service instance starts with it
     * false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Name of the private preferences file that holds the persisted status under KEY_STATUS.
     */
    private static final String PREFS_NAME = "com.fennodex.lagulawasindonesia.Audio374675.PlaylistManager";
    static final String KEY_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.fennodex.lagulawasindonesia.Audio374675.PlaylistManager.";
    // Extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX = "com.fennodex.lagulawasindonesia.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX +
            "ERROR";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
            "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public Audio374675_PlaylistManager()
    {
        super("Audio374675_PlaylistManager");
    }

    /**
     * Stores a max age of 0, which turns off the staleness check in loadPlaylist because that
     * check requires a positive age. A load intent with no max-age extra falls back to one day in
     * onHandleIntent.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
        Intent load = new Intent( ACTION_LOAD, null, context, Audio374675_PlaylistManager.class );
        load.putExtra( EXTRA_FILENAME, filename );
        load.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return load;
    }

    /**
     * Returns a playlist only when the read succeeded and the data is fresh enough; otherwise
     * returns null and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING). Example:
     * max age 86400000 and a timestamp two days old gives an age of 172800000, which exceeds the
     * maximum, so the status is STALE and the result is null.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMilliSecs )
    {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if ( loadTask != null )
        {
            try
            {
                // Taken before the read, so time spent loading is not counted toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loadTask.load( this, filename );
                // A cancelled or failed read sets ERROR_LOADING here; the caller sees the null
                // result and reports a cancellation.
                if ( ! loadTask.isCancelled() && ! loadTask.hasFailed() )
                {
                    long localTime = loadTask.timestamp;
                    long age = now - localTime;
                    // A negative age, meaning a timestamp later than now, is also treated as
                    // stale, but only when a positive maximum was given.
                    if ( maxAgeMilliSecs > 0 && ( age < 0 || age > maxAgeMilliSecs ) )
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                    else
                    {
                        playlist = loadTask.getPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it as the current playlist and broadcasts.
                        AudioService.onPlaylistLoaded( playlist );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            }
            catch ( FileNotFoundException e )
            {
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it works from any component without a running service. It
     * returns UNKNOWN when no status has been written yet. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus( android.content.ContextWrapper context )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( sp != null && sp.contains( KEY_STATUS ) )
        {
            String statusStr = sp.getString( KEY_STATUS, PlaylistStatus.UNKNOWN.name() );
            status = PlaylistStatus.valueOf( statusStr );
        }
        return status;
    }

    static boolean isExpanding( android.content.ContextWrapper context )
    {
        boolean expanding = false;
        PlaylistStatus status = getStatus( context );
        if ( status == PlaylistStatus.EXPANDING )
        {
            expanding = true;
        }
        return expanding;
    }

    /**
     * EXPANDING counts as loading too, because an expand can go on to save.
     */
    static boolean isLoading( android.content.ContextWrapper context )
    {
        boolean loading = false;
        PlaylistStatus status = getStatus( context );
        if ( status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING )
        {
            loading = true;
        }
        return loading;
    }

    /**
     * EXPANDING also counts as saving, so a caller asking either question during an expand gets
     * true.
     */
    static boolean isSaving( android.content.ContextWrapper context )
    {
        boolean saving = false;
        PlaylistStatus status = getStatus( context );
        if ( status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING )
        {
            saving = true;
        }
        return saving;
    }

    /**
     * Every action string and broadcast action in this class begins with this prefix. The extras
     * use the shorter one.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created once per service instance; all result and error broadcasts go through it.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Handled here rather than in onHandleIntent because the worker thread is busy with the
        // current job. The loader is flagged through its cancelState and the builder through
        // cancel(). The intent is still passed to super, and onHandleIntent then ignores it.
        if ( intent != null &&
                ACTION_CANCEL.equals( intent.getAction() ) )
        {
            cancelled = true;
            if ( loadTask != null )
            {
                loadTask.cancelState = Playlist.PlaylistLoader.CancelState.REQUESTED;
            }
            if ( expandTask != null )
            {
                expandTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    public void onDestroy()
    {
        // A loader that is only saving is left alone, so an in-progress write is not cut short
        // when the service is destroyed.
        if ( status != PlaylistStatus.SAVING &&
                loadTask != null &&
                ( loadTask.isRunning() || loadTask.isPending() ) )
        {
            loadTask.cancelState = Playlist.PlaylistLoader.CancelState.REQUESTED;
        }
        if ( expandTask != null &&
                ( expandTask.isRunning() || expandTask.isPending() ) )
        {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals( action ) )
            {
                // LOADING is persisted before the filename is checked, so observers see the job as
                // started even if it fails at once.
                setStatus( PlaylistStatus.LOADING );
                Playlist playlist;
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Defaults to 86400000 ms, one day, when the intent has no max-age extra.
                long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L );
                if ( filename != null && ! "".equals(  filename ) )
                {
                    playlist = loadPlaylist( filename, maxAgeMilliSecs );
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                    return;
                }
                // Checked after the load because a cancelled read returns null with ERROR_LOADING.
                if ( cancelled || ( loadTask != null && loadTask.isCancelled() ) || ( expandTask != null && expandTask.isCancelled() ) )
                {
                    // Cancellation wins even if a playlist was read: the error broadcast goes out
                    // and the current playlist is left unchanged.
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null );
                }
                else if ( playlist != null )
                {
                    if ( playlist != null )
                    {
                        Intent successNotification = new Intent();
                        successNotification.setAction( BROADCAST_ACTION_PLAYLIST_LOADED );
                        successNotification.addCategory( Intent.CATEGORY_DEFAULT );
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        successNotification.putExtra(
                                EXTRA_FILENAME,
                                filename );
                        successNotification.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlist.id );
                        broadcastManager.sendBroadcast( successNotification );
                    }
                }
                else
                {
                    // Carries the status name, so receivers can tell STALE from NOT_FOUND or
                    // ERROR_LOADING.
                    Intent errorNotification = new Intent();
                    errorNotification.setAction( BROADCAST_ACTION_PLAYLIST_NOT_LOADED );
                    errorNotification.addCategory( Intent.CATEGORY_DEFAULT );
                    errorNotification.putExtra( EXTRA_STATUS, status.name() );
                    errorNotification.putExtra( EXTRA_FILENAME, filename );
                    broadcastManager.sendBroadcast( errorNotification );
                }
            }
            else if ( ACTION_EXPAND.equals( action ) )
            {
                // Builds a new playlist with the current one's id and name, its metadata, and
                // tracks from four string-array resources whose ids come from the intent extras.
                Playlist expandedPlaylist = null;
                setStatus( PlaylistStatus.EXPANDING );
                Playlist currentPlaylist = Audio374675_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                if ( currentPlaylist != null )
                {
                    playlistId = currentPlaylist.id;
                    int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // An empty filename turns saving off. A null filename passes this test, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals( filename ) &&
                            intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the build entirely.
                    if ( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, currentPlaylist.id );
                        return;
                    }
                    else if ( currentPlaylist != null )
                    {
                        Resources resources = getResources();
                        if ( resources != null )
                        {
                            expandTask = new Playlist.PlaylistBuilder(
                                    currentPlaylist.id,
                                    currentPlaylist.name );
                            if ( expandTask != null )
                            {
                                String[] files = resources.getStringArray( filesResId );
                                String[] titles = resources.getStringArray( titlesResId );
                                String[] descriptions = resources.getStringArray( descriptionsResId );
                                String[] trackTypes = resources.getStringArray( trackTypesResId );

                                // Copied so that the expanded playlist keeps the notes,
                                // description, author and source of the one it replaces.
                                expandTask.notes = currentPlaylist.notes;
                                expandTask.description = currentPlaylist.description;
                                expandTask.author = currentPlaylist.author;
                                expandTask.source = currentPlaylist.source;
                                expandedPlaylist = expandTask
                                        .addTracks( files, titles, descriptions, trackTypes )
                                        .build();
                            }
                        }
                    }
                    // Checked after build because cancel() can arrive from the main thread while
                    // addTracks is running.
                    if ( expandTask != null && expandTask.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else if ( expandedPlaylist != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        AudioService.onPlaylistExpanded(  expandedPlaylist );
                        if ( expandedPlaylist != null )
                        {
                            Intent successNotification = new Intent();
                            successNotification.setAction( BROADCAST_ACTION_PLAYLIST_EXPANDED );
                            successNotification.addCategory( Intent.CATEGORY_DEFAULT );
                            // Replaces the static current playlist, so later save requests write
                            // the expanded version.
                            Audio374675_PlaylistManager.currentPlaylist =
                                    expandedPlaylist;
                            successNotification.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id );
                            broadcastManager.sendBroadcast( successNotification );
                        }
                        if ( saveAfterExpanding )
                        {
                            // Runs on the same worker thread and moves the status through SAVING
                            // to SAVED or ERROR_SAVING, so EXPANDED does not stay the persisted
                            // status.
                            savePlaylist( expandedPlaylist, filename );
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, playlistId );
                }
            }
            else if ( ACTION_SAVE.equals( action ) )
            {
                // Saves whatever the current playlist is. With no current playlist, or a null or
                // empty filename, savePlaylist reports ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                savePlaylist( Audio374675_PlaylistManager.getCurrentPlaylist(), filename );
            }
            else if ( ACTION_CANCEL.equals( action ) )
            {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Wraps the playlist in a new loader and stores it in loadTask, where onDestroy can see it.
     * Success broadcasts PLAYLIST_SAVED and returns early. Every other path, whether bad input or
     * an IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        if ( playlist != null && filename != null && ! "".equals( filename ) )
        {
            setStatus( PlaylistStatus.SAVING );
            loadTask = new Playlist.PlaylistLoader(playlist );
            if ( loadTask == null )
            {
                return;
            }
            try
            {
                loadTask.save( this, filename );
                setStatus( PlaylistStatus.SAVED );
                Intent successNotification = new Intent();
                successNotification.setAction( BROADCAST_ACTION_PLAYLIST_SAVED );
                successNotification.addCategory( Intent.CATEGORY_DEFAULT );
                successNotification.putExtra(
                        EXTRA_FILENAME,
                        filename );
                broadcastManager.sendBroadcast( successNotification );
                return;
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
        }
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    /**
     * Sends the current status field, so callers set the status first; filename and playlist id
     * are added only when they are non-null.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent errorNotification = new Intent();
        errorNotification.setAction( BROADCAST_ACTION_ERROR );
        errorNotification.addCategory( Intent.CATEGORY_DEFAULT );
        errorNotification.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null )
        {
            errorNotification.putExtra( EXTRA_FILENAME, filename );
        }
        if ( playlistId != null )
        {
            errorNotification.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcastManager.sendBroadcast( errorNotification );
    }

    /**
     * The field is updated for in-process readers, and commit() writes synchronously, so a
     * getStatus call made right after this returns sees the new value.
     */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;
        SharedPreferences sp = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( sp != null )
        {
            SharedPreferences.Editor editor = sp.edit();
            if ( editor != null )
            {
                editor.putString( KEY_STATUS, status.name() );
                editor.commit();
            }
        }
    }
}
