/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one request at a time.
 * It reports each outcome through in-process local broadcasts, and it mirrors its progress as a
 * status name in private shared preferences so the static query methods work with no running
 * instance. Loading hands the result to AudioService and keeps it in the static loadedPlaylist.
 * Expanding rebuilds that playlist from resource string arrays, and saving writes it, so a load or
 * setLoadedPlaylist must come before either. Cancel requests are caught in onStartCommand on the
 * main thread, and the worker checks the shared volatile flags after each long step.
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

/**
 * The playlist is static so it outlives each service instance between requests, while the fields
 * below belong to the instance that is running now.
 */
public class Audio376358_PlaylistManager extends IntentService {


	// Current status of the playlist manager.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Loads and saves playlist files
	private volatile Playlist.PlaylistLoader playlistLoader;

	// Expands the loaded playlist from built-in resources
	private volatile Playlist.PlaylistBuilder playlistExpander;

	// Set to true if playlist loading and/or expansion has been cancelled.
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
	 * broadcast below has a manager to use.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Currently loaded playlist
	private static Playlist loadedPlaylist;

	public Audio376358_PlaylistManager() {
		// IntentService uses this string as the name of its worker thread.
		super("Audio376358_PlaylistManager");
	}

	// Starts playlist manager to load a playlist.
	// Caller should subscribe to broadcasts with these actions:
	// 		PLAYLIST_LOADED
	//		PLAYLIST_NOT_LOADED
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component and ACTION_LOAD route this intent to the load branch of
		// onHandleIntent.
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audio376358_PlaylistManager.class);
		i.putExtra(Audio376358_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 accepts a stored copy of any age.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	// Returns the currently loaded playlist, or null if none is loaded
	static Playlist getLoadedPlaylist() {
		// Null until a load or expansion succeeds or setLoadedPlaylist is called, and shared by
		// every caller in the process.
		return loadedPlaylist;
	}

	/**
	 * Lets callers supply the playlist that a later ACTION_EXPAND or ACTION_SAVE will act on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as loading here and also as saving in isSaving, so during an expansion
		// both methods return true.
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Reads the last stored status from the shared preferences
	static PlaylistStatus getStatus(ContextWrapper context) {

		// Reads the stored value rather than a live instance, so the answer is the last status any
		// run of this service committed.
		SharedPreferences prefs = context.getSharedPreferences(PM_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PM_PREFS_STATUS)) {
			// setStatus stores only name() values, so valueOf maps them back to the same
			// constants.
			return PlaylistStatus.valueOf(prefs.getString(PM_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {

		// super.onCreate starts the IntentService worker thread and its queue.
		super.onCreate();

		// Initialize member variables
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Stop any in-process playlist loading
		if (status != PlaylistStatus.SAVING) {
			// The loader is left alone while status is SAVING, so a save in progress is not cut
			// off when the service is destroyed.
			if (playlistLoader != null && (playlistLoader.isRunning()
					|| playlistLoader.isPending())) {
				playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}

		// Stop any in-process playlist expanding
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander
				.isPending())) {
			// The expander is cancelled whatever the status, because it only reads resources and
			// writes nothing.
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread while onHandleIntent may be busy with an earlier intent, so a cancel
	 * has to act here instead of waiting its turn in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// If a cancel intent has been sent, cancel the loader
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			// Set flag to indicate playlist loading has been cancelled
			cancelled = true;

			// Really try to kill the loader and the expander
			if (playlistLoader != null) {
				playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf also triggers onDestroy, which repeats the cancellation. The cancel intent
			// is still queued by super below, where onHandleIntent ignores it.
			stopSelf();
		}
		// Passes the intent to IntentService, which queues it for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each branch sets a working status first, then a final status, and then sends exactly one
	 * broadcast for the request.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // createLoadIntent passes 0, so the 24-hour default applies only to load intents
                // built some other way.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours
                long maxAgeInMilliseconds = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								86400000L);

                // A null filename leaves the filename extra out of the error broadcast, and an
                // empty one includes it.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Attempt loading the playlist.  (It might be null if not loaded.)
                Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

                // Neither broadcast intent should be sent if load is cancelled.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                    // ends with an ERROR broadcast that carries CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedBroadcastIntent = new Intent();
                        loadedBroadcastIntent.setAction(PLAYLIST_LOADED);
                        loadedBroadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before sending, so receivers that call
                        // getLoadedPlaylist see the new one.
                        loadedPlaylist = playlist;

                        loadedBroadcastIntent.putExtra(EXTRA_FILENAME,
                                filename);
                        loadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        localBroadcastManager.sendBroadcast(loadedBroadcastIntent);
                    }
                } else {
                    Intent notLoadedBroadcastIntent = new Intent();
                    notLoadedBroadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    notLoadedBroadcastIntent.putExtra(EXTRA_STATUS,
							status.name());
                    notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME,
                            filename);
                    localBroadcastManager.sendBroadcast(notLoadedBroadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// If there's an expandable playlist, expand it
				Playlist expandablePlaylist = loadedPlaylist;
				// Expansion works only on a playlist that is already loaded.
				if (expandablePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String expandablePlaylistId = expandablePlaylist != null ? expandablePlaylist.id
						: null;
				// Callers must supply all four resource IDs, and 0 is used when one is missing.
				// The artists array is read from the DESCRIPTIONS_RES_ID extra and the map array
				// from TRACK_TYPES_RES_ID.
				int filesResId = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent
						.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int artistsResId = intent
						.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int shoutcastsMapResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String expandedFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so with the flag set, savePlaylist
				// receives null and reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(expandedFilename) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// Neither broadcast intent should be sent if expanding playlist is cancelled
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandablePlaylist.id);
					return;
				} else if (expandablePlaylist != null) {

					// Expand the playlist using the built-in resource arrays
					Resources res = getResources();
					if (res != null) {
						// The builder takes the id and name, and the lines below copy the
						// remaining metadata before the tracks are added.
						playlistExpander = new Playlist.PlaylistBuilder(
								expandablePlaylist.id, expandablePlaylist.name);
						if (playlistExpander != null) {
							playlistExpander.description = expandablePlaylist.description;
							playlistExpander.source = expandablePlaylist.source;
							playlistExpander.author = expandablePlaylist.author;
							playlistExpander.language = expandablePlaylist.language;

							String[] filesArr = res
									.getStringArray(filesResId);
							String[] titlesArr = res
									.getStringArray(titlesResId);
							String[] artistsArr = res
									.getStringArray(artistsResId);
							String[] shoutcastsMapArr = res
									.getStringArray(shoutcastsMapResId);

							// The four arrays are passed side by side in this order, and build
							// returns the expanded playlist.
							expandedPlaylist = playlistExpander.addTracks(
									filesArr, titlesArr,
									artistsArr, shoutcastsMapArr).build();
						}
					}
				}

				// Neither broadcast intent should be sent if expansion is cancelled.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// The isCancelled check on the expander catches a cancel that arrived during
					// addTracks or build, which the earlier cancelled test could not see.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandablePlaylistId);
				} else if (expandedPlaylist != null) {

					// Notify the service of the expansion
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast is sent.
					AudioService.onPlaylistExpanded(expandedPlaylist);


					if (expandedPlaylist != null) {
						Intent loadedBroadcastIntent = new Intent();
						loadedBroadcastIntent.setAction(PLAYLIST_EXPANDED);
						loadedBroadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the loaded playlist means a later ACTION_SAVE writes the
						// expanded tracks.
						loadedPlaylist = expandedPlaylist;
						loadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(loadedBroadcastIntent);
					}

					// Optionally, save the playlist
					if (saveAfterExpanding) {
						// Saving runs on the same worker thread before the next queued intent. The
						// status then moves from EXPANDED to SAVING and ends at SAVED or
						// ERROR_SAVING.
						savePlaylist(expandedPlaylist, expandedFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandablePlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds at this moment, whether it came from a
				// load, an expansion or setLoadedPlaylist.
				Playlist playlistToSave = loadedPlaylist;
				String filenameToSave = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filenameToSave);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled by onStartCommand()
			}
		}
	}

	// Loads a playlist
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		// Returns null on every failure path, and the status it sets tells the caller which case
		// happened.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so the time spent loading does not count
				// toward the age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(Audio376358_PlaylistManager.this,
						filename);
				if (!(playlistLoader.isCancelled() || playlistLoader
						.hasFailed())) {
					long remoteDateInMillis = playlistLoader.timestamp;
					// Example: with the 86400000 ms default and a timestamp 25 hours old, fileAge
					// is 90000000, which exceeds the limit, so the result is STALE and null. A
					// future timestamp gives a negative age and is also rejected, and a max age of
					// 0 skips the check.
					long fileAge = currentTimeMillis - remoteDateInMillis;

					// Reject a copy older than the max age
					if (maxAgeInMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = playlistLoader
								.getPlaylist(Audio376358_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it and
						// sends the broadcast.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				// This catch must stay above the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Saves a playlist
	private void savePlaylist(Playlist playlistToSave, String filenameToSave) {
		// Returns early on bad input, so a SAVING status is set only for a real attempt.
		if (playlistToSave == null || filenameToSave == null || "".equals
				(filenameToSave)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSave, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Storing the saving loader in the shared field lets onDestroy see it, and onDestroy skips
		// it while status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(Audio376358_PlaylistManager.this,
						filenameToSave);
				// SAVED is set only after save returns without throwing.
				setStatus(PlaylistStatus.SAVED);
				Intent savedBroadcastIntent = new Intent();
				savedBroadcastIntent.setAction(PLAYLIST_SAVED);
				savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedBroadcastIntent.putExtra(EXTRA_FILENAME,
						filenameToSave);
				localBroadcastManager.sendBroadcast(savedBroadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filenameToSave, null);
	}

	// Broadcasts an error
	private void broadcastError(String filename, String playlistId) {
		// The status extra is read from the field at send time, so each caller sets the status
		// before calling this method.
		Intent bi = new Intent();
		bi.setAction(ERROR_BROADCAST);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bi.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(bi);
	}

	private void setStatus(PlaylistStatus statusParam) {

		// Set status
		this.status = statusParam;
		// commit writes synchronously, so getStatus sees the new value as soon as this method
		// returns.
		SharedPreferences prefs = getSharedPreferences(PM_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PM_PREFS_STATUS,			statusParam.name());
				editor.commit();
			}
		}
	}

	// Prefix of the manager's action names.
	public static String getActionPrefix() {
		// The broadcast and action names below are built from this prefix.
		return "com.fennodex.lagulawasindonesia.Audio376358.PlaylistManager.";
	}

	/**
	 * The name of the private preferences file that holds the status.
	 */
	private static final String PM_PREFS_NAME = "com.fennodex.lagulawasindonesia.Audio376358.PlaylistManager";

	// Broadcast actions
	private static final String PLAYLIST_EVENT_BROADCAST_BASE = getActionPrefix() + "broadcast.";
	/**
	 * The broadcasts are sent through LocalBroadcastManager, so only receivers in the same process
	 * get them.
	 */
	public static final String PLAYLIST_LOADED = PLAYLIST_EVENT_BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = PLAYLIST_EVENT_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = PLAYLIST_EVENT_BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = PLAYLIST_EVENT_BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = PLAYLIST_EVENT_BROADCAST_BASE	+ "ERROR";

	// Service actions
	private static final String PLAYLIST_EVENT_BASE = getActionPrefix() + "action.";
	/**
	 * ACTION_CANCEL is handled in onStartCommand, and the other three are handled in
	 * onHandleIntent.
	 */
	public static final String ACTION_LOAD	= PLAYLIST_EVENT_BASE + "LOAD";
	public static final String ACTION_EXPAND = PLAYLIST_EVENT_BASE + "EXPAND";
	public static final String ACTION_SAVE = PLAYLIST_EVENT_BASE + "SAVE";
	public static final String ACTION_CANCEL = PLAYLIST_EVENT_BASE + "CANCEL";

	// Intent extras
	private static final String EXTRAS_BASE = "com.fennodex.lagulawasindonesia.PlaylistManager.extra.";
	/**
	 * The extras use their own base, which does not include the Audio376358 segment used by the
	 * action names.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRAS_BASE + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRAS_BASE + "STATUS";
	public static final String EXTRA_FILENAME = EXTRAS_BASE + "FILENAME";

	// Auxiliary intent extras. May be passed to the PlaylistManager with a request.
	private static final String AUXILIARY_EXTRAS_BASE = EXTRAS_BASE;
	/**
	 * AUXILIARY_EXTRAS_BASE equals EXTRAS_BASE, so these keys share one namespace with the extras
	 * above.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = AUXILIARY_EXTRAS_BASE + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = AUXILIARY_EXTRAS_BASE + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = AUXILIARY_EXTRAS_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = AUXILIARY_EXTRAS_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = AUXILIARY_EXTRAS_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = AUXILIARY_EXTRAS_BASE + "TRACK_TYPES_RES_ID";

	// Shared preference keys
	private static final String PM_PREFS_STATUS = "STATUS";

}
