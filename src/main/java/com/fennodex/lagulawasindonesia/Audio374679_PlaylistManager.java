/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time.
 * Each step records a PlaylistStatus both in memory and in private SharedPreferences, so other
 * components can query progress through the static helpers even when the service is not running.
 * Outcomes go out as local broadcasts. Load reads a file through PlaylistLoader and publishes the
 * result in the static sharedPlaylist. Expand builds a larger playlist from sharedPlaylist and
 * string-array resources, then may save it. Save writes sharedPlaylist to a file. Cancel requests
 * arrive on the main thread in onStartCommand and set volatile flags that the worker checks.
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

public class Audio374679_PlaylistManager extends IntentService {
	/**
	 * Playlist last loaded or expanded, shared across service instances. Expand and save read it,
	 * and setSharedPlaylist may replace it from outside.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * These three fields are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by ACTION_CANCEL and never cleared in this instance, so any later load or expand
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio374679_PlaylistManager() {
		super("Audio374679_PlaylistManager");
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio374679_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, which needs maxAgeMillis >
		// 0, so this intent loads the file however old it is.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}
	
	/**
	 * Returns null when the file is missing, unreadable or stale, or when the loader is done or
	 * cancelled. In that last case the status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist result = null;
		// A fresh loader replaces the field on every call, so a cancel from onStartCommand reaches
		// the one now running.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load starts, so age is measured from the start of
				// the load, not its end.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.hasFailed() && !playlistLoader.isCancelled()) {
					long age = now-playlistLoader.timestamp;
					// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age
					// exceeds the limit and the file counts as STALE. A timestamp in the future,
					// giving a negative age, is also stale.
					if (maxAgeMillis > 0 && (age<0 || age>maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Prefix for every action and broadcast name below; their static initializers call this
	 * method.
	 */
	public static String getActionPrefix() {
		return "com.fennodex.lagulawasindonesia.Audio374679.PlaylistManager.";
	}
	
	static void setSharedPlaylist(Playlist p) {
		sharedPlaylist = p;
	}
	
	private void savePlaylist(Playlist playlist, final String filename) {
		// Empty or null input is rejected with ERROR_SAVING and an error broadcast that carries
		// the filename when there is one.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the field lets onDestroy see SAVING and leave it
			// running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so readStatus on another thread sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers set the status first; each caller here does.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving, since an expand may end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a save in progress is not abandoned on
		// destroy.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist result = null;
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86,400,000 ms applies only when the extra is absent;
				// createLoadIntent always sets 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					result = loadPlaylist(filename, maxAgeMillis);
					if (!cancelled) {
						// A failed loader also ends here, so its ERROR_LOADING status is replaced
						// by CANCELLED_LOADING before the error broadcast.
						if (playlistLoader == null || !playlistLoader.hasFailed()) {
							// playlistExpander may remain from an earlier expand in this instance;
							// if that one was cancelled, this load reports CANCELLED_LOADING
							// instead of its result.
							if (playlistExpander == null || !playlistExpander.isCancelled()) {
								// Broadcast result
								if (result != null) {
									if (result != null) {
										Intent broadcastIntent = new Intent();
										broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										// Published before the broadcast, so receivers can read it
										// through getSharedPlaylist.
										sharedPlaylist = result;
										broadcastIntent.putExtra(EXTRA_FILENAME, filename);
										broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
										broadcastManager.sendBroadcast(broadcastIntent);
									}
								} else {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The status says why: STALE, NOT_FOUND or ERROR_LOADING.
									broadcastIntent.putExtra(EXTRA_STATUS, status.name());
									broadcastIntent.putExtra(EXTRA_FILENAME, filename);
									broadcastManager.sendBroadcast(broadcastIntent);
								}
							} else {
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								broadcastError(filename, null);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist, so the id in later error broadcasts is the one
				// the expand started from.
				Playlist oldPlaylist = sharedPlaylist;
				if (oldPlaylist != null) {
					final String startingPlaylistId = oldPlaylist.id;
					String[] files = null;
					String[] descriptions = null;
					String[] titles = null;
					String[] types = null;
					// Each resource id defaults to 0 when absent. 0 is never a valid resource id,
					// so getStringArray would throw Resources.NotFoundException; all four extras
					// are required.
					final int templateFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int templateDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int templateTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int templateTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false. If saving
					// was asked for, savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					result = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistBuilder(
									oldPlaylist.id,
									oldPlaylist.name
							);
							if (playlistExpander != null) {
								files = res.getStringArray(templateFilesResId);
								titles = res.getStringArray(templateTitlesResId);
								descriptions = res.getStringArray(templateDescriptionsResId);
								types = res.getStringArray(templateTypesResId);
								// The builder starts from the old playlist's id, name and track
								// arrays before addTracks receives the resource arrays.
								playlistExpander.files = oldPlaylist.files;
								playlistExpander.descriptions = oldPlaylist.descriptions;
								playlistExpander.titles = oldPlaylist.titles;
								playlistExpander.types = oldPlaylist.types;
								result = playlistExpander.addTracks(
										files,
										titles,
										descriptions,
										types
								).build();
							}
						}
					}
					// A cancel that arrives during the build wins over any result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, startingPlaylistId);
					} else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the expanded playlist before sharedPlaylist is replaced
							// below.
							AudioService.onPlaylistExpanded(result);
							if (result != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced only after AudioService has received the expanded
								// playlist.
								sharedPlaylist = result;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving runs after the EXPANDED broadcast, so the status moves
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(result, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, startingPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null shared playlist makes savePlaylist report ERROR_SAVING.
				result = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(result, filename);
			}
		}
	}
	
	/**
     * Loads the named file. The filename must be non-empty.
     */
    public static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
	/**
     * Expands the shared playlist. The filename may be empty to expand without saving.
     */
    public static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
	/**
     * Saves the shared playlist to the named file.
     */
    public static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
	/**
     * Cancel all processing and exit.
     */
    public static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
	/**
     * Filename to save/load.
     */
    public static final String EXTRA_FILENAME = "com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME";
    /**
     * Long age limit for a load; 0 or less loads a file of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fennodex.lagulawasindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three extras give string-array resource ids for the tracks that expand
     * adds.
     */
    public static final String EXTRA_FILES_RES_ID = "com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennodex.lagulawasindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fennodex.lagulawasindonesia.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennodex.lagulawasindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennodex.lagulawasindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Id of the loaded or expanded playlist, or of the starting playlist in error broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.fennodex.lagulawasindonesia.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Name of a PlaylistStatus constant.
     */
    public static final String EXTRA_STATUS = "com.fennodex.lagulawasindonesia.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";
	
	private static final String SHARED_PREFS_NAME = "com.fennodex.lagulawasindonesia.Audio374679.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24l*60l*60l*1000l;
}
