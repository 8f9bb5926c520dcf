/*
 * Runs playlist load, expand and save work one intent at a time on the IntentService worker
 * thread, in onHandleIntent. Each step records its progress in the status field, and setStatus
 * mirrors it into a private SharedPreferences entry so that static helpers such as isLoading can
 * read it without a service reference. Results go out as local broadcasts, and a successful load
 * or expand replaces the static currentPlaylist, which the save and expand paths then read.
 * ACTION_CANCEL is handled in onStartCommand on the main thread by setting volatile flags, which
 * the worker checks after loading or building.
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
 * This is the service class for Audio374140. This class does:
 * 	- Loading of playlists from file
 * 	- Saving of playlists to file
 * 	- Expansion of playlists from resources
 *  All these are done inside an IntentService.
 */
public class Audio374140_PlaylistManager extends IntentService
{
	/**
	 * Prefixes every action and broadcast name, and is also the name of the SharedPreferences file
	 * that holds the STATUS key.
	 */
	private static final String ACTION_BASE = "com.fennodex.lagulawasindonesia.Audio374140.PlaylistManager.";
	
	public static final String ACTION_LOAD					= ACTION_BASE + "action.LOAD";
	public static final String ACTION_EXPAND				= ACTION_BASE + "action.EXPAND";
	public static final String ACTION_SAVE					= ACTION_BASE + "action.SAVE";
	public static final String ACTION_CANCEL				= ACTION_BASE + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED		= ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED			= ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED		= ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR					= ACTION_BASE + "broadcast.ERROR";

	/**
	 * Extra keys use their own prefix, not ACTION_BASE, so senders and receivers must use these
	 * constants rather than build the names.
	 */
	public static final String EXTRA_STATUS					= "com.fennodex.lagulawasindonesia.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME				= "com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID			= "com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID			= "com.fennodex.lagulawasindonesia.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.fennodex.lagulawasindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID		= "com.fennodex.lagulawasindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.fennodex.lagulawasindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID			= "com.fennodex.lagulawasindonesia.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A long value in milliseconds; zero or less turns off the staleness check, and an absent
	 * extra means one day.
	 */
	public static final String EXTRA_MAX_AGE_MS				= "com.fennodex.lagulawasindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Used both for loading and for saving, and replaced on each call. It is volatile because the
	 * main thread reads it in onDestroy and onStartCommand while the worker assigns it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static so it outlives each service instance; the worker writes it after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Holds the same value setStatus last wrote to preferences, and every broadcast that carries
	 * EXTRA_STATUS reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by ACTION_CANCEL and checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Silly way of checking if the playlist manager is doing something
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the persisted status, so it reflects the last setStatus call of any service instance.
	 * A missing key gives UNKNOWN; a stored string that is not a constant name would make valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The status of the playlist manager is kept in a preference value
		SharedPreferences preferences = context.getSharedPreferences(ACTION_BASE, MODE_PRIVATE);
		
		if (preferences != null && preferences.contains("STATUS")) {
			// Read the last state. If preferences don't contain the status of the
			// previous state, indicate that we do not know what the state
			// the playlist manager is in
			String statusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	/**
	 * A max age of zero means load never reports STALE for intents built here.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Audio374140_PlaylistManager.ACTION_LOAD, null, context, Audio374140_PlaylistManager.class);
		intent.putExtra(Audio374140_PlaylistManager.EXTRA_FILENAME, fileName);
		
		// A max age of 0 loads the playlist from file whatever its age
		long maxAge = 0L;

		intent.putExtra(Audio374140_PlaylistManager.EXTRA_MAX_AGE_MS, maxAge);
		
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled, since every result path sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// If I'm in between reading / writing a playlist and
		// I need to stop reading / writing playlist, cancelMode is set to CANCELLED
		// thus stopping the currently running process
		if (status != PlaylistStatus.SAVING) {
			// The loader also performs saves, so it is only cancelled when status is not SAVING; a
			// running save is left to finish.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent because queued intents run one after
			// another, so a queued cancel would only be seen after the current work ends. The
			// intent is still passed to super below, and onHandleIntent matches none of its
			// branches for it.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.cancelState =  Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	public Audio374140_PlaylistManager() {
		super("Audio374140_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		Playlist playlist = null;
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
			
			// A null or empty name fails at once with ERROR_LOADING and an error broadcast.
			if(fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			playlist = load(fileName, maxAge); // This loads the playlist

			// Any cancellation, whether from ACTION_CANCEL or onDestroy, turns the result into
			// CANCELLED_LOADING even when a playlist was read.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			if (playlist != null)
			{
				// If there are no errors encountered yet, write that we have
				// successfully loaded a playlist

				if(playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast goes out, so receivers calling getCurrentPlaylist
					// see the new playlist.
					currentPlaylist = playlist;

					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
			}
			else
			{
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason load left in status: STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(broadcast);
			}
			return;
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// A local copy of the static field, so the rest of the branch works on one playlist
			// even if another thread replaces the field.
			final Playlist currentPlaylist = Audio374140_PlaylistManager.currentPlaylist;
			if(currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else {
				String playlistId = currentPlaylist.id;
				// Tells whether the newly expanded playlist is to be saved
				boolean toSave = false;
				Resources resources = null;
				// A missing extra gives 0, and getStringArray throws Resources.NotFoundException
				// for an ID that does not exist, so all four IDs must be supplied.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Where to save the newly expanded playlist

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// A null name passes this test, and save() then rejects it and reports
				// ERROR_SAVING.
				if(!"".equals(fileName)) {
					toSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				Playlist expandedPlaylist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null)
				{
					resources = this.getResources();
					if(resources != null) {
						expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
						if(expander != null) {

							// All these lines of code read the string arrays from the resources

							String [] files = resources.getStringArray(filesResId);
							String [] titles = resources.getStringArray(titlesResId);
							String [] descriptions = resources.getStringArray(descriptionsResId);
							String [] trackTypes = resources.getStringArray(trackTypesResId);

							// The builder starts from the current playlist's tracks, so addTracks
							// adds the resource tracks after them.
							expander.files = currentPlaylist.files;
							expander.titles = currentPlaylist.titles;
							expander.descriptions = currentPlaylist.descriptions;
							expander.types = currentPlaylist.types;

							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}

				}

				// A cancel that arrived while building discards the result and reports
				// CANCELLED_EXPANDING with the original playlist id.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService hears of the new playlist before any broadcast receiver does.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if(expandedPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio374140_PlaylistManager.currentPlaylist = expandedPlaylist;

						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}

					// Saving happens after the EXPANDED broadcast, so receivers see the expand
					// result before SAVING, SAVED or ERROR_SAVING.
					if(toSave) {
						save(expandedPlaylist, fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);

			// Saves whatever static playlist is current; if none is loaded, save reports
			// ERROR_SAVING.
			save(currentPlaylist, fileName);
			return;
		}
	}
	
	/**
	 * Needs a non-null playlist and a non-empty name. Those failures, and an IOException from the
	 * write, all end at ERROR_SAVING with an error broadcast carrying the file name.
	 */
	private void save(Playlist playlist, String fileName) {
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader means cancel and onDestroy now act on this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}

			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Uses commit, which writes synchronously, so a readStatus call made right after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(ACTION_BASE, MODE_PRIVATE);
		
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns the playlist only when it loaded fully and is fresh; in every other case it returns
	 * null and leaves the reason in status.
	 */
	private Playlist load(String path, long maxAge) {
		long now, fileModified, age;
		
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null)
		{
			try
			{
				// Taken before reading, so the time spent reading does not add to the age.
				now = System.currentTimeMillis();

				loader.load(this, path);

				// Nothing is read if the loader was cancelled or is already finished
				if(loader.isCancelled() || loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				fileModified = loader.timestamp;
				age = now - fileModified;
				// With maxAge 86400000 and a file written 90000000 ms before now, age exceeds
				// maxAge and the result is STALE. A negative age, meaning the timestamp is later
				// than now, is also STALE.
				if (maxAge > 0 && (age < 0 || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				else
				{
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Sends the current status, and adds the file name and playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Broadcast this error
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
}
