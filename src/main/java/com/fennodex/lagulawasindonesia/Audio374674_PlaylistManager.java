/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to the app through local broadcasts. As work proceeds, a PlaylistStatus is
 * written both to a volatile field and to private SharedPreferences, so static helpers such as
 * readStatus and isLoadingOrExpanding can check progress from any ContextWrapper without binding
 * to the service. A successful load or expand replaces the static currentPlaylist, which EXPAND
 * and SAVE then use as input, so a LOAD or setCurrentPlaylist must come first. CANCEL is caught in
 * onStartCommand on the main thread, where it sets a flag and cancels the active loader or
 * expander; the worker checks these after its steps.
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

public class Audio374674_PlaylistManager extends IntentService {

  /**
   * Shared base for the request actions and for the SharedPreferences file name that holds the
   * status.
   */
  public static final String ACTION_PREFIX = "com.fennodex.lagulawasindonesia.Audio374674.";
  private static final String PREFERENCES_KEY_PREFIX = ACTION_PREFIX + "PlaylistManager";
  private static final String PREF_NAME_STATUS = "STATUS";

  public static final String ACTION_PREFIX_LOAD = ACTION_PREFIX + "PlaylistManager." +
      "action.LOAD";
  public static final String ACTION_PREFIX_SAVE = ACTION_PREFIX + "PlaylistManager." +
      "action.SAVE";
  public static final String ACTION_PREFIX_EXPAND = ACTION_PREFIX + "PlaylistManager." +
      "action.EXPAND";
  public static final String ACTION_PREFIX_CANCEL = ACTION_PREFIX + "PlaylistManager." +
      "action.CANCEL";

  /**
   * Broadcast actions share the request base but add a "broadcast." segment, so outgoing results
   * never match the four request actions.
   */
  private static final String BROADCAST_PREFIX = "com.fennodex.lagulawasindonesia.Audio374674." +
      "PlaylistManager." + "broadcast.";

  public static final String ACTION_PREFIX_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String ACTION_PREFIX_PLAYLIST_EXPANDED =
      BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String ACTION_PREFIX_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String ACTION_PREFIX_PLAYLIST_NOT_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String ACTION_PREFIX_ERROR = BROADCAST_PREFIX + "ERROR";

  /**
   * Extra keys use their own base without the Audio374674 segment, so senders must use these
   * constants rather than build keys from ACTION_PREFIX.
   */
  public static final String EXTRA_PREFIX = "com.fennodex.lagulawasindonesia.PlaylistManager";

  public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra" +
      ".DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra" +
      ".TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra" +
      ".SAVE_AFTER_EXPANDING";


  /**
   * The name given to super labels the worker thread that runs onHandleIntent.
   */
  public Audio374674_PlaylistManager() {
    super("Audio374674_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, unlike the 24-hour default that
   * onHandleIntent uses when this extra is absent.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_PREFIX_LOAD, null, context,
        Audio374674_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Assigned in onCreate; every broadcast path depends on it being set before onHandleIntent runs.
   */
  private LocalBroadcastManager broadcaster;


  /**
   * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
   * on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Once set by CANCEL it is never cleared here, so it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives any one service instance and is shared with callers of
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Returns null on cancel or interrupt, on a file older than maxAgeMilliSecs, or on a read error.
   * Staleness sets STALE, and read errors and a cancelled or failed read set NOT_FOUND or
   * ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader == null) {
      return null;
    }

    Playlist playlist = null;
    try {
      // Taken before the load starts, so the file's age is measured from when the request began.
      long nowMilliSecs = System.currentTimeMillis();
      playlistLoader.load(this, fileName);

      if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
        // Check if load was cancelled or interrupted.
        setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }

      // Example: timestamp 1,000,000, now 90,000,000 and max 86,400,000 give an age of 89,000,000,
      // which is over the limit, so the result is STALE. A future timestamp gives a negative age
      // and is also STALE.
      long ageMilliSecs = nowMilliSecs - playlistLoader.timestamp;
      if ((maxAgeMilliSecs > 0) &&
          ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }

      // Only reached for a fresh file. AudioService is notified here, before onHandleIntent
      // publishes the playlist as currentPlaylist.
      playlist = playlistLoader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if the
   * stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_KEY_PREFIX,
        Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PREF_NAME_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREF_NAME_STATUS,
          PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * Yields the common start of the four request action strings.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX + "PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty file name sets ERROR_SAVING and broadcasts an error, with
   * no write attempted.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Storing the saving loader in playlistLoader lets CANCEL mark it, but onDestroy skips it
    // while status is SAVING so the write can finish.
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader == null) {
      return;
    }

    try {
      playlistLoader.save(this, fileName);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }

    // SAVED is recorded before the broadcast, so receivers that call readStatus already see it.
    setStatus(PlaylistStatus.SAVED);
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_PREFIX_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    broadcaster.sendBroadcast(broadcastIntent);
  }

  /**
   * commit writes synchronously, so the status is in preferences before any broadcast that
   * follows; the field is updated for broadcastError and the NOT_LOADED report.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences setPrefs = getSharedPreferences(PREFERENCES_KEY_PREFIX, Context.MODE_PRIVATE);
    if (setPrefs != null) {
      SharedPreferences.Editor edit = setPrefs.edit();
      if (edit != null) {
        edit.putString(PREF_NAME_STATUS, status.name());
        edit.commit();
      }
    }
  }

  /**
   * Takes its EXTRA_STATUS from the current field, so callers set the failure status first.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_PREFIX_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read preferences, not the field, so they work from other components and across
   * service instances.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Use LocalBroadcastManager for intra-app Intents
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running save is left alone so the file write completes; an unfinished load or expand is
    // cancelled.
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
        (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
    }

    if ((playlistExpander != null) &&
        (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Handles the LOAD, EXPAND, SAVE and CANCEL actions on the service's worker thread.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    // Guards against a null intent before the action is read.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    // Loads a playlist file.
    if (ACTION_PREFIX_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);

      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // The default 86,400,000 ms equals 24 hours and applies when the sender gives no max age.
      final long maxAgeMilliSecs = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS, 86400000L);

      if ((fileName == null) || ("".equals(fileName))) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }

      final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

      // Checked after loading, so even a successfully read playlist is discarded with
      // CANCELLED_LOADING if a cancel arrived meanwhile.
      if (cancelled ||
          ((playlistLoader != null) && playlistLoader.isCancelled()) ||
          ((playlistExpander != null) && playlistExpander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }

      // status holds what loadPlaylist last set: STALE, NOT_FOUND or ERROR_LOADING.
      if (playlist == null) {
        // The playlist could not be loaded; report the status
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
        return;
      } else {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before the broadcast, so receivers calling getCurrentPlaylist get
        // the new playlist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcastIntent);
      }
    }

    // Expands the current playlist with the tracks from the given resource arrays.
    else if (ACTION_PREFIX_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      Playlist expandedPlaylist = null;
      // Reads the shared static once so the rest of this branch works on one playlist even if it
      // is replaced meanwhile.
      Playlist playlist = currentPlaylist;
      if (playlist != null) {
        boolean saveAfterExpanding = false;
        final String playlistId = playlist.id;
        // An absent resource id leaves 0, which getStringArray rejects by throwing
        // Resources.NotFoundException.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(
            EXTRA_DESCRIPTIONS_RES_ID, 0
        );
        final int trackTypesResId = intent.getIntExtra(
            EXTRA_TRACK_TYPES_RES_ID, 0
        );
        final String prefsFileName = intent.getStringExtra(EXTRA_FILENAME);
        // A null file name passes this check; if saving is requested, savePlaylist then reports
        // ERROR_SAVING.
        if (!"".equals(prefsFileName)) {
          saveAfterExpanding = intent.getBooleanExtra(
              EXTRA_SAVE_AFTER_EXPANDING, false
          );
        }
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // The builder starts from the current id and name, and the lines below copy the
            // remaining metadata so only the track list changes.
            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
            if (playlistExpander != null) {
              String [] files = resources.getStringArray(filesResId);
              String [] titles = resources.getStringArray(titlesResId);
              String [] descriptions = resources.getStringArray(
                  descriptionsResId
              );
              String [] trackTypesStr = resources.getStringArray(
                  trackTypesResId
              );
              playlistExpander.description = playlist.description;
              playlistExpander.author = playlist.author;
              playlistExpander.category = playlist.category;
              playlistExpander.language = playlist.language;

              expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypesStr)
                  .build();
            }
          }
        }
        // Checked after building, so a cancel during addTracks or build discards the result with
        // CANCELLED_EXPANDING.
        if ((playlistExpander != null) && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // Gets the expanded playlist, and is called before currentPlaylist is replaced.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PREFIX_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast so receivers see the expanded playlist through
            // getCurrentPlaylist.
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist
                .id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
          // The save runs on the same worker thread, so receivers get PLAYLIST_EXPANDED first and
          // then PLAYLIST_SAVED or an error.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, prefsFileName);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
    }

    else if (ACTION_PREFIX_SAVE.equals(action)) {
      // Saves whatever currentPlaylist holds; if nothing is loaded, savePlaylist reports
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);

      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      Playlist playlist = currentPlaylist;
      savePlaylist(playlist, fileName);
      return;
    }

    // Cancelling is handled in onStartCommand().
    else if (ACTION_PREFIX_CANCEL.equals(action)) {}
  }

  /**
   * Handles CANCEL right away, before any queued request is processed.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel reaches a job the worker is
    // already running; the queued CANCEL later does nothing in onHandleIntent.
    if ((intent != null) && ACTION_PREFIX_CANCEL.equals(
        intent.getAction()
        )) {
      cancelled = true;

      if (playlistLoader != null) {
        playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // stopSelf without a start id stops the service regardless of other queued requests, which
      // leads to onDestroy.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

}
