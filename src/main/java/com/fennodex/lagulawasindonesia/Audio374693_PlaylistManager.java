/*
 * Runs playlist loading, expansion and saving as queued jobs of an IntentService, handled one
 * intent at a time on its worker thread. onHandleIntent dispatches on the intent action. A load
 * reads a playlist file and checks its age; an expand rebuilds the current playlist with tracks
 * from string-array resources and may then save it; a save writes the current playlist to a file.
 * Each step records a PlaylistStatus in a field and in private SharedPreferences, so the static
 * query methods can read it from any context, and results go out as local broadcasts. The loaded
 * or expanded playlist sits in a static field shared by all instances, and cancel intents are
 * caught in onStartCommand so they can flag a running loader or expander.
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

public class Audio374693_PlaylistManager
extends IntentService {
    /**
     * Shared by every service instance. It is set after a successful load or expand, read by
     * expand and save, and can also be replaced from outside through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Assigned in onCreate, so it is null before then; every broadcast sent here stays inside the
     * app process.
     */
    private LocalBroadcastManager broadcastManager;
    private static final String ACTION_PREFIX 		= "com.fennodex.lagulawasindonesia.Audio374693.PlaylistManager.";
    private static final String EXTRA_PREFIX 		= "com.fennodex.lagulawasindonesia.PlaylistManager.";
    private static final String ACTION_LOAD 		= ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND 		= ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE 		= ACTION_PREFIX + "action.SAVE";
    /**
     * Package-visible so callers can build a cancel intent; unlike the other actions, it takes
     * effect in onStartCommand rather than onHandleIntent.
     */
    static final String ACTION_CANCEL 	= ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_LOADED 		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED 	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED 	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED 		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_PREFS_NAME = "com.fennodex.lagulawasindonesia.Audio374693.PlaylistManager";
    private static final String PLAYLIST_PREFS_STATUS_KEY = "STATUS";
    
    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread; setStatus also mirrors it into
     * SharedPreferences.
     */
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the most recent load or save, since loadPlaylist and savePlaylist each
     * replace it with a new one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, so load and expand intents that this instance handles after a cancel
     * also end as cancelled.
     */
    private volatile boolean cancelled = false;

	public Audio374693_PlaylistManager() {
		super("Audio374693_PlaylistManager");
	}

	/**
	 * Creates an intent for this service that loads the given playlist file
	 * without an age limit.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 turns off the staleness check in loadPlaylist, whereas a load intent
        // without this extra gets a one-day limit.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio374693_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for a save is left alone while the status is SAVING, so a write in
		// progress is not flagged; a pending or running load is marked cancelled.
		if (!PlaylistStatus.SAVING.equals(_status) && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// is reported as NOT_FOUND rather than ERROR_LOADING.
			try {
				// Taken before the read starts, so the age is measured from the start of this
				// call.
				long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves playlist null, which makes the caller
                // broadcast not-loaded or cancelled.
                if(loader.isCancelled() || loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Check if the playlist is old
                    long ageMillisecs = now - loader.timestamp;
                    // Example: with a limit of 86400000 ms and a file timestamp 90000000 ms before
                    // now, the age exceeds the limit and the status becomes STALE. A timestamp in
                    // the future gives a negative age, which is also STALE. A limit of 0 or less
                    // accepts any age.
                    if (maxPlaylistAgeMillisecs <= 0 || (ageMillisecs >= 0L && ageMillisecs <= maxPlaylistAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
			} catch (FileNotFoundException e) {
				// No playlist file yet
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Any other read failure is reported the same way as a failed load.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Non-null only for a fresh playlist that was read successfully.
		return playlist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		    String action = intent.getAction();
	        // onStartCommand runs on the main thread before the intent is queued, so a cancel
	        // reaches the loader and expander while onHandleIntent is still busy with an earlier
	        // intent.
	        if(ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	            if(loader != null) {
	                // Signal loader to stop loading
                    loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
	            }
	            if(expander != null) {
	                // Signal expander to stop expanding
	                expander.cancel();
	            }
	            // Stop this service
	        	stopSelf();
			}
		}
		// Every intent, including cancel, is still handed to IntentService and queued for
		// onHandleIntent, where the cancel branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return "com.fennodex.lagulawasindonesia.Audio374693.PlaylistManager.";
	}
	
	/**
	 * Lets other components check progress without binding to the service, and returns UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PLAYLIST_PREFS_STATUS_KEY)) {
			String statusName = prefs.getString(PLAYLIST_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * commit writes synchronously on the calling thread, so the stored status is already current
	 * when any broadcast that follows is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		_status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(PLAYLIST_PREFS_STATUS_KEY, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The status extra takes the name of whatever status the caller has just set, so setStatus
	 * must run before this call.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, _status.name());
		if(filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if(intent == null) {
        	// Nothing to do
        	return;
        }
        String action = intent.getAction();
        if(ACTION_LOAD.equals(action)) {
			
        	// Recorded before the filename is validated, so isLoadingOrExpanding reports true as
        	// soon as this intent starts.
        	setStatus(PlaylistStatus.LOADING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Defaults to one day (86400 s × 1000 ms) when the extra is missing, while
        	// createLoadIntent always supplies 0.
        	long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (86400L * 1000L));
        	if(filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
			// A cancel that arrives during the load overrides whatever loadPlaylist produced, even
			// a successfully loaded playlist.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
				return;
			}

	        if(playlist != null) {
	            if (playlist == null) {
	                return;
	            }
	            Intent loadIntent = new Intent();
	            // Broadcast the fact that the playlist was loaded
	            loadIntent.setAction(ACTION_PLAYLIST_LOADED);
	            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // Stored statically so that a later expand or save intent works on this playlist.
	            currentPlaylist = playlist;
	            loadIntent.putExtra(EXTRA_FILENAME, filename);
	            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            broadcastManager.sendBroadcast(loadIntent);
	        } else {
	            // Playlist doesn't exist, is expired or could not be loaded
	            Intent notLoadedIntent = new Intent();
	            // Broadcast the fact that the playlist was not loaded
	            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // The status tells receivers whether the file was NOT_FOUND, STALE or failed with
	            // ERROR_LOADING.
	            notLoadedIntent.putExtra(EXTRA_STATUS, _status.name());
	            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(notLoadedIntent);
	        }
        	
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            String playlistId = null;
        	Resources res = null;
        	int filesResId = 0;
        	int titlesResId = 0;
        	int descsResId = 0;
        	int typesResId = 0;
        	String filename = null;
        	boolean savePlaylist = false;
            // Read once, so a later setCurrentPlaylist call does not change the playlist in the
            // middle of an expansion.
            Playlist playlistToExpand = currentPlaylist;
            if(playlistToExpand != null) {
                playlistId = playlistToExpand.id;
            	// Missing resource ids default to 0.
            	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A save is requested only when the flag is set and the filename is not empty. A
            	// null filename still passes this test, but savePlaylist then reports
            	// ERROR_SAVING.
            	savePlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    playlist = null;
                    return;
                } else if (playlistToExpand != null && (res = getResources()) != null) {
                    // The id, name, folder, author, category and artwork come from the current
                    // playlist; only the tracks come from the resources.
                    expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                    if (expander != null) {
                        // The four arrays are passed in parallel, so entries at the same index
                        // describe the same track.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descs = res.getStringArray(descsResId);
                        String[] types = res.getStringArray(typesResId);
                        expander.folder = playlistToExpand.folder;
                        expander.author = playlistToExpand.author;
                        expander.category = playlistToExpand.category;
                        expander.artwork = playlistToExpand.artwork;
                        playlist = expander.addTracks(files, titles, descs, types).build();
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
			// Catches a cancel that arrived while the tracks were being added or built; the built
			// playlist is then discarded.
			if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
				return;
			}
            if(playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist, which replaces currentPlaylist below.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent expandIntent = new Intent();
                    expandIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expandIntent);
                }
			    // Runs after the EXPANDED broadcast, so the status moves on through SAVING to
			    // SAVED or ERROR_SAVING.
			    if (savePlaylist) {
			        savePlaylist(playlist, filename);
			    }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself, and it reports ERROR_SAVING when there is no
            // current playlist or no filename.
            setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
		}
	}
    
    static boolean isExpanding(ContextWrapper ctx) {
    	// Based only on the persisted status, so it reflects the last status written by any
    	// instance.
    	return (PlaylistStatus.EXPANDING.equals(readStatus(ctx)));
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
    	return (PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
    	return (PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status));
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/**
	 * The new loader replaces the field, so onDestroy sees it, but while the status is SAVING
	 * onDestroy does not flag it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	        if(loader != null) {
	        	try {
	            	loader.save(this, filename);
			        setStatus(PlaylistStatus.SAVED);
			        Intent saveIntent = new Intent();
		            saveIntent.setAction(Audio374693_PlaylistManager.ACTION_PLAYLIST_SAVED);
		            saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            saveIntent.putExtra(EXTRA_FILENAME, filename);
	            	broadcastManager.sendBroadcast(saveIntent);
	            	return;
		        } catch (IOException e) {
					e.printStackTrace();
				}
	        }
		}
        // Reached for a null playlist, a null or empty filename, or an IOException thrown by save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
}
