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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio374670_PlaylistManager extends IntentService {
	
	/**
	 * Extras below use a shorter prefix without "Audio374670.", so extra keys do not start with
	 * this action prefix.
	 */
	public static String getActionPrefix() {
		return "com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.";
	}
	// Actions that take parameters from the intent's Extras
	public static final String loadPlaylistAction = "com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.action.LOAD";
	public static final String savePlaylistAction = "com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.action.SAVE";
	public static final String expandPlaylistAction = "com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.action.EXPAND";
	
	// Actions that do not take any parameters from the intent
	public static final String cancelAction = "com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.action.CANCEL";

	public static final String filenameExtra = "com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME";
	public static final String playlistIdExtra = "com.fennodex.lagulawasindonesia.PlaylistManager.extra.PLAYLIST_ID";
	// When loading a playlist from a file, this is how old it can be.
	public static final String maxAgeMilliSecsExtra = "com.fennodex.lagulawasindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String expandFilesResIdExtra = "com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILES_RES_ID";
	public static final String expandTitlesResIdExtra = "com.fennodex.lagulawasindonesia.PlaylistManager.extra.TITLES_RES_ID";
	public static final String expandDescriptionsResIdExtra = "com.fennodex.lagulawasindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String expandTrackTypesResIdExtra = "com.fennodex.lagulawasindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String expandSaveAfterExpandingExtra = "com.fennodex.lagulawasindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String statusExtra = "com.fennodex.lagulawasindonesia.PlaylistManager.extra.STATUS";
	
	public static final String loadedPlaylistBroadcastReceiverAction =  "com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String notLoadedPlaylistBroadcastReceiverAction =  "com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String savedPlaylistBroadcastReceiverAction =  "com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String expandedPlaylistBroadcastReceiverAction =  "com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String errorPlaylistBroadcastReceiverAction =  "com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile so the worker thread's writes are visible to onDestroy and onStartCommand, which
	 * run on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance; EXPAND and SAVE both read it, so a
	 * successful LOAD or setCurrentPlaylist must come first.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Read status of current playlist from SharedPreferences
	 * @param cont The current context
	 * @return The last playlist status that was saved
	 */
	static PlaylistStatus readStatus(ContextWrapper cont) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Status is persisted rather than read from a running instance, so callers can query it
		// with no service alive. A status written before the process ended is still returned.
		SharedPreferences sp = cont.getSharedPreferences("com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager",
				MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				String status = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// The stored string must be a PlaylistStatus constant name, as setStatus writes;
				// valueOf throws on any other value.
				result = PlaylistStatus.valueOf(status);
			}
		}
		return result;
	}

	/**
	 * 
	 * @param _status The status of the current playlist
	 */
	private void setStatus(PlaylistStatus _status) {
		// Write to instance variable from this thread so that result can be known
		// immediately from other threads
		this.status = _status;
		SharedPreferences sp = this.getSharedPreferences("com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager",
				MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", _status.name());
				// commit() writes synchronously, so a readStatus call made after this returns
				// already sees the new status.
				ed.commit();
			}
		}
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper cont) {
		boolean result = false;
		PlaylistStatus status = readStatus(cont);
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cont) {
		boolean result = false;
		PlaylistStatus status = readStatus(cont);
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper cont) {
		boolean result = false;
		PlaylistStatus status = readStatus(cont);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 */
	public Audio374670_PlaylistManager() {
		super("Audio374670_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any onHandleIntent call. All results go out as in-process local
		// broadcasts only.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// When destroyed, if we are in the middle of loading or expanding, we must cancel that work
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		// Do not attempt to cancel a save once started
		super.onDestroy();
	}

	/**
	 * Creates an intent to load a playlist from the given filename
	 * Uses a max age of 0, so the saved playlist is never considered stale.
	 * 
	 * @param context A Context
	 * @param filename The filename
	 * @return The intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(loadPlaylistAction, null, context, Audio374670_PlaylistManager.class);
		result.putExtra(Audio374670_PlaylistManager.filenameExtra, filename);
		// A max age of 0 disables the staleness check in loadPlaylist.
		result.putExtra(Audio374670_PlaylistManager.maxAgeMilliSecsExtra, 0L);
		return result;
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	Playlist result = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (loadPlaylistAction.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(filenameExtra);
            	// How old can the file be before it is considered stale?
            	long maxAge = intent.getLongExtra(Audio374670_PlaylistManager.maxAgeMilliSecsExtra, 86400000L);
            	// A null or empty filename is reported as ERROR_LOADING; broadcastError then omits
            	// the filename extra if it is null.
            	if (filename != null && ! "".equals(filename)) {
                    result = loadPlaylist(filename, maxAge);
            		// Checked before the result, because a cancelled load returns null and would
            		// otherwise be reported as not-loaded.
            		if (cancelled || (loader != null && loader.isCancelled()) ||
            			(expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
            		} else if (result != null) {
            			if (result != null) {
                            //  Broadcast the fact that we've loaded the playlist
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(loadedPlaylistBroadcastReceiverAction);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            loadedIntent.putExtra(Audio374670_PlaylistManager.filenameExtra, filename);
                            loadedIntent.putExtra(Audio374670_PlaylistManager.playlistIdExtra, result.id);
                            broadcaster.sendBroadcast(loadedIntent);
            			}
            		} else {
                        //  Broadcast the fact that we've not loaded the playlist
                        Intent notLoadedIntent = new Intent();
                        // Covers STALE, NOT_FOUND, ERROR_LOADING and a failed loader; the status
                        // extra tells receivers which one applied.
                        notLoadedIntent.setAction(notLoadedPlaylistBroadcastReceiverAction);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Put the current status in the Status extra
                        notLoadedIntent.putExtra(Audio374670_PlaylistManager.statusExtra, this.status.name());
                        notLoadedIntent.putExtra(Audio374670_PlaylistManager.filenameExtra, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
            	}
            } else if (expandPlaylistAction.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// No loaded playlist means nothing to expand, so this ends as ERROR_EXPANDING.
            	final Playlist source = currentPlaylist;
            	if (source == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String sourcePlaylistId = source.id;
            	// All four resource ids are required; a missing extra leaves 0, and
            	// getStringArray(0) throws Resources.NotFoundException.
            	final int filesResId = intent.getIntExtra(Audio374670_PlaylistManager.expandFilesResIdExtra, 0);
            	final int titlesResId = intent.getIntExtra(Audio374670_PlaylistManager.expandTitlesResIdExtra, 0);
            	final int descriptionsResId = intent.getIntExtra(Audio374670_PlaylistManager.expandDescriptionsResIdExtra, 0);
            	final int trackTypesResId = intent.getIntExtra(Audio374670_PlaylistManager.expandTrackTypesResIdExtra, 0);
                final String filename = intent.getStringExtra(Audio374670_PlaylistManager.filenameExtra);
                // An empty filename turns saving off. A null filename still reads the flag, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean mustSave = ("".equals(filename))? false : intent.getBooleanExtra(Audio374670_PlaylistManager.expandSaveAfterExpandingExtra, false);
            	if (cancelled)
            	{
            		result = null;
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, source.id);
            		return;
            	} else if (source != null) {
                	// do the expansion here
                	final Resources res = this.getResources();
                	if (res != null) {
                		// The builder keeps the source id and title, so the expanded playlist
                		// keeps the same id. Remaining metadata is copied below.
                		expander = new Playlist.PlaylistBuilder(source.id, source.name);
                		if (expander != null) {
                        	String[] _files = res.getStringArray(filesResId);
                        	String[] _titles = res.getStringArray(titlesResId);
                        	String[] _descriptions = res.getStringArray(descriptionsResId);
                        	String[] _trackTypes = res.getStringArray(trackTypesResId);
                        	expander.author = source.author;
                        	expander.description = source.description;
                        	expander.notes = source.notes;
                        	expander.artwork = source.artwork;
                        	result = expander.addTracks(_files, _titles, _descriptions, _trackTypes).build();
                		}
                	}
            	}
            	// A cancel arriving during build overrides any result that was produced.
            	if (expander != null && expander.isCancelled()) {
            		result = null;
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, sourcePlaylistId);
            	} else if (result != null) {
            		// AudioService receives the expanded result, and currentPlaylist is then
            		// replaced by it.
            		setStatus(PlaylistStatus.EXPANDED);
            		// Let AudioService know about the playlist that was expanded
            		AudioService.onPlaylistExpanded(result);
            		//  Broadcast the fact that we've expanded the playlist
            		Intent expandedIntent = new Intent();
            		expandedIntent.setAction(expandedPlaylistBroadcastReceiverAction);
            		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		currentPlaylist = result;
            		// Use the playlist's unique id
            		expandedIntent.putExtra(Audio374670_PlaylistManager.playlistIdExtra, result.id);
            		broadcaster.sendBroadcast(expandedIntent);
            		// The expanded broadcast has already gone out, so a failed save only adds an
            		// ERROR broadcast afterwards.
            		if (mustSave) {
            			// Saving playlist after expanding it
            			savePlaylist(result, filename);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, sourcePlaylistId);
            	}
            } else if (savePlaylistAction.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(Audio374670_PlaylistManager.filenameExtra);
            	// Saves whatever is current; with no current playlist this ends as ERROR_SAVING.
            	result = currentPlaylist;
            	savePlaylist(result, filename);
            } else if (cancelAction.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handle action LOAD SYNCHRONOUSLY (so it should NOT be called from the UI thread)
     * and load the playlist from the given filename
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		// Runs on the IntentService worker thread and blocks until the load finishes.
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from the request time rather than from
				// when loading ended.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// The following is from a separate thread, so don't call back to UI
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed: nothing was loaded
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long diff = now - loader.timestamp;
					// A negative diff means the file's timestamp is in the future, which also
					// counts as stale. Example: a 24 hour max age with a file modified 25 hours
					// ago gives a diff of 90,000,000, which is greater than 86,400,000, so STALE.
					if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh playlist is returned and registered with AudioService; a
						// stale one yields null.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to map to NOT_FOUND rather than ERROR_LOADING.
				result = null;
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	return result;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && ! "".equals(filename)) {
    		this.setStatus(PlaylistStatus.SAVING);
    		// This replaces the load loader; onDestroy checks for SAVING so this one is not
    		// cancelled.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}
			try {
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				//  Broadcast the fact that we've saved the playlist
				Intent savedIntent = new Intent();
				savedIntent.setAction(savedPlaylistBroadcastReceiverAction);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(Audio374670_PlaylistManager.filenameExtra, filename);
				broadcaster.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		// Reached on a null playlist, a null or empty filename, or an IOException from save.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    	return;
    }
	
	/**
	 * Broadcast an error, filname and playlistId
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(errorPlaylistBroadcastReceiverAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Put the current status in the Status extra
		intent.putExtra(Audio374670_PlaylistManager.statusExtra, status.name());
		if (filename != null) intent.putExtra(Audio374670_PlaylistManager.filenameExtra, filename);
		if (playlistId != null) intent.putExtra(Audio374670_PlaylistManager.playlistIdExtra, playlistId);
		broadcaster.sendBroadcast(intent);
		
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Handled here on the main thread because onHandleIntent is busy with the current request;
    	// a queued CANCEL would only reach it afterwards.
    	if (intent != null && Audio374670_PlaylistManager.cancelAction.equals(intent.getAction())) {
    		// Cancel whatever request is being handled
    		this.cancelled = true;
    		// We may or may not have a loader, depending on what we're doing
    		if (this.loader != null) {
        		loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
    		}
    		if (this.expander != null) {
    			expander.cancel();
    		}
    		// Stopping also triggers onDestroy, which cancels the loader or expander again.
    		this.stopSelf();
    	}
        // The cancel intent is still queued for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
