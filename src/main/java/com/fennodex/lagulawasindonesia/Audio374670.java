/*
 * Runs an audio-player screen that lists a playlist, drives a bound playback service through
 * intents, and mirrors that service's state in a seek bar, a title line, time labels and
 * play/pause buttons. onStart binds to the player service and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them, so receiver-driven UI updates happen only
 * between those two calls. The playlist is either built directly from resource arrays in onCreate
 * or obtained from a separate playlist manager service that loads, expands and saves a JSON file,
 * announces the result by broadcast, and exposes the result as its static current playlist.
 * Shuffle and repeat modes are kept in a named preferences file and pushed to both the activity's
 * playlist and the service's. Context-menu actions cover ringtone setting behind write-settings
 * and storage permission checks, sharing, cache downloads and a track-info dialog that is filled
 * asynchronously.
 */
package com.fennodex.lagulawasindonesia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own control buttons and as the adapter's item-click and
 * context-menu listener. The adapter receives `this` three times in refreshPlaylistAdapter, so row
 * taps and long presses come back into onItemClick and onCreateContextMenu.
 */
public class Audio374670 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen. Only isParentReachable
     * consults it.
     */
    private static AndromoActivity.ParentHelper themeHelper = new AndromoActivity.ParentHelper();
    /**
     * The same name is passed to the playlist manager for load, expand and save, and to
     * createLoadIntent for buffered play. A load can only find what a save wrote if every caller
     * uses this one constant.
     */
    private static final String PLAYLIST_JSON_FILENAME = "Audio374670_playlist.json";

    /**
     * Lowercases the type label and appends a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;
    private SeekBar seekBar;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private View trackInfoView;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AsyncLoader activeTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop so a background sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheTask;

    private MenuItem refreshItem;
    /**
     * Decides whether onStop saves the playlist and onRestart reloads it. It is restored from the
     * instance state in onCreate, or recomputed from the resource arrays there.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshItem stays null. That
     * turns showRefreshAction into a deferred request and hideRefreshAction into a flag reset.
     */
    private boolean needRefreshAction;
    /**
     * Re-read from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Together with pendingRequestType, this carries one ringtone request across the permission
     * dialogs and the system settings screen. -1 means nothing is pending, and every outcome
     * (grant, denial, cancel, return from settings) resets both fields to -1.
     */
    private int pendingTrackIndex = -1;
    private int pendingRequestType = -1;
    /**
     * Reused by showToast, so quick repeated mode toggles replace the text of one toast instead of
     * queueing several.
     */
    private Toast toast = null;

    private int accentColor = 0xdfffffff;  /* playback controls and time text */
    /**
     * Replaced in applyToolbarTheme by the theme's secondary text color. Used for the shuffle and
     * repeat icons when their mode is off.
     */
    private int iconTint = 0xdfffffff;     /* shuffle and repeat indicators */
    private int toolbarColor;

    /**
     * serviceBinding is set as soon as bindService is called and cleared only in onStop. That
     * stops onStart from binding twice while onServiceConnected has not yet arrived.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Asks for track 0 to start once both the service and the playlist exist. onCreate sets it to
     * false, and it is cleared again wherever a start is dispatched.
     */
    private boolean autoPlayPending;
    /**
     * Records a refresh spinner that was requested before the menu item existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation under a separate key.
     */
    private boolean refreshInProgress;
    private boolean retainingInstance;
    /**
     * Flipped after each blink tick applies it, so consecutive ticks alternate the current-time
     * text between visible and invisible.
     */
    private boolean blinkVisible = false;

    // track info
    AudioItem pendingTrack;
    /**
     * Track-info dialog state. Every field from here to trackInfoScrollY is written to the
     * instance state and read back in onCreate, so an open dialog survives recreation with its
     * contents and scroll position.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The lookup task that currently feeds dialog 3. Cancelling the progress dialog or destroying
     * the activity cancels it and drops the reference.
     */
    TrackInfoTask pendingTask;
    /**
     * Holds the URI of the last stream fetched successfully, and is cleared on fetch error. It is
     * volatile so a write made in a loader callback is visible to the main thread that reads it in
     * isNewHtml.
     */
    volatile String lastHtml;
    int trackInfoScrollY;

    /**
     * Created with the no-argument constructor while the activity is being constructed, so it is
     * bound to that thread's looper. Every Runnable posted from a background callback therefore
     * runs on the UI thread, where dialogs and toasts may be touched.
     */
    private final Handler handler = new Handler();
    private BlinkTimer blinker;
    /**
     * Set to the display's rotation in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * Track index requested through the launching intent's "AutoPlayTrack" extra, with -1 meaning
     * none. It is consumed once, by onServiceConnected or refreshPlaylistAdapter, whichever first
     * finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Each of these flags gates both the creation of a context-menu item and the handling of that
     * item's group, so turning one off removes the action from both places.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareOption = true;
    /**
     * Resolved once in onCreate when still -1. Used as the app-name fallback in share text.
     */
    int defaultTitleResId = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Runnable progressUpdater;

    /**
     * Builds both runnables at construction, before any view exists. Each one looks up its views
     * through fields and checks them for null when it runs, so it is harmless if the views are not
     * found yet.
     */
    public Audio374670() {
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // currentTimeView is filled lazily by setCurrentTimeText. Until that has run once,
                // a blink tick does nothing.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        progressUpdater = new Runnable() {
          @Override
          public void run() {
              // Returns without rescheduling when the service or seek bar is gone. Clearing
              // seekBar in onStop therefore ends the update chain at its next tick.
              if (audioService == null) return;

              if (seekBar == null) return;

              // Polls the service's position once a second. The first post comes from
              // updatePlaybackControls, and later ones from the line below for as long as the
              // service reports playing.
              int seek_position = audioService.getPosition();
              if (seek_position != -1) {
                  seekBar.setProgress(seek_position);
                  setCurrentTimeText(TimeFormatter.format(seek_position));
              }
              else {
                  // A position of -1 means the service has no usable position. The time label is
                  // then reset to 0:00 instead of being formatted.
                  seekBar.setProgress(seek_position);
                  setCurrentTimeText("0:00");
              }

              // Schedule the next update while still playing
              if (audioService.isPlaying()) {
                  // Posting through the seek bar schedules the next tick on the UI thread. Once
                  // playback stops, the chain ends until updatePlaybackControls posts it again.
                  seekBar.postDelayed(this, 1000);
              }
          }
        };
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for five service actions. Every broadcast is ignored unless the
     * service's playlist is this activity's playlist, so playback started from another screen
     * never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.fennodex.lagulawasindonesia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.STATE");
                intent.getIntExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant. Enum valueOf
                // throws for a missing or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button before audio has started. Passing true has
                    // effect because isPlayingCurrentPlaylist already held when the receiver got
                    // here.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // seekBar may have been cleared by onStop, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        // Blanks the title on stop unless it already shows the no_track message. A
                        // player that never had a track keeps that message, while a finished
                        // track's title is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackControls refreshes the bar's maximum, position and total
                        // time, and starts the once-a-second progress chain.
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;

                    case Paused:
                        // Paused is the only state that stops the blink timer instead of starting
                        // it.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change rebinds the whole list so each row can redraw its playing or
                // paused look.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.fennodex.lagulawasindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra uses the same unit as getPosition and getDuration, so it feeds the
                    // seek bar and TimeFormatter directly.
                    int seek_position = intent.getIntExtra("com.fennodex.lagulawasindonesia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek_position);
                    setCurrentTimeText(TimeFormatter.format(seek_position));
                }
            }

            else if ("com.fennodex.lagulawasindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track message. A non-empty text that
                // arrives while the service is Stopped is blanked unless the title is already
                // no_track. Example: stopped while showing "Song" with text "Song" becomes "",
                // while stopped while showing no_track shows "Song".
                String text = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";  /* stopped */
                    }
                    // else stopped with no_track
                }
                // else text would be value to display
                setTrackTitle(text);
            }

            else if ("com.fennodex.lagulawasindonesia.broadcast.TRACK_CHANGED".equals(action)) {

            }

            else if ("com.fennodex.lagulawasindonesia.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title unchanged.
                String error_message = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.ERROR_MESSAGE");
                if (error_message != null) {
                    setTrackTitle(error_message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennodex.lagulawasindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fennodex.lagulawasindonesia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. LOADED and EXPANDED take the playlist from the
     * manager's static current playlist, not from the intent, so the manager must publish it
     * before broadcasting.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist. A service with no playlist at all also counts as a
                // match.
                final boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes override whatever the loaded file carried, so a reload never
                // resets the user's shuffle or repeat choice.
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                final Playlist loaded_playlist = Audio374670_PlaylistManager.getCurrentPlaylist();
                if (loaded_playlist != null) {
                    playlist = loaded_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing comes before the adapter refresh so the loaded playlist already
                    // carries the service's current index when rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // A freshly loaded playlist is written back through the manager. The expand
                    // branch below does not do this, because expandPlaylist already asks the
                    // manager to save after expanding.
                    savePlaylist();

                    // When the service was idle or playing this playlist, it is pointed at the new
                    // object with its start index reset.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackControls();
                    // If the service is paused on this playlist, the blink started by
                    // updatePlaybackControls is stopped again.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.stop();
                        }
                    }
                }
            }

            else if ("com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from the resource arrays
                // instead. That answer arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }

            else if ("com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                final Playlist loaded_playlist = Audio374670_PlaylistManager.getCurrentPlaylist();
                if (loaded_playlist != null) {
                    playlist = loaded_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hides the spinner even when the manager had no current playlist, so an expand
                // never leaves it running.
                hideRefreshAction();
            }

            else if ("com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }

            else if ("com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING needs
                // handling, because expanding is the only manager job that shows the spinner.
                String status = intent.getStringExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands the service over through serviceRef. Its get() result is checked
            // for null everywhere below before the service is used.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackControls();
            // Stops the blink that updatePlaybackControls may start when the service is paused on
            // this playlist.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.stop();
                }
            }

            // Reconciles the two playlists. An empty service receives this playlist. A service
            // already on the same playlist keeps its object, which the activity and adapter then
            // adopt, so both share one current index. A service playing something else is left
            // alone.
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // The service has no playlist, so copy our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    // Harmonize playlist if we're playing this playlist from this activity
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // else we're playing something else

                // If requested to play a track, let's go
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears the flag. audioService keeps its last reference until onDestroy drops
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Selects the shared cache file on the freshly bound service, then passes it this
            // screen's own cache file name through mergeAndDelete.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");

            String playlist_filename;
            playlist_filename = "Audio374670_cache.dat";
            cacheService.mergeAndDelete(playlist_filename);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and drops activeTask, so no task outlives the connection.
            cacheBound = false;
            activeTask = null;
        }
    };

    /**
     * Builds share text as "title (artist, album, year)", leaving out empty parts, and appends the
     * URI after a space when hasUrl is true. Example: title "Song", artist "A", no album, year
     * "1970" gives "Song (A, 1970)". With only album "B" it gives "Song (B)". With no title, the
     * URI alone is used when it is non-empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always passed through the listening_to format, even for a null item, which
        // yields the template with an empty argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first, so the asynchronous permission and dialog callbacks can still find
     * the track. The menu type 1–3 doubles as the permission request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void setRingtoneWithPermission(final int type, final int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        final boolean shouldRequest =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        if (shouldRequest) {
            boolean shouldShowRequestPermissionRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // When Android says a rationale should be shown, the confirm dialog explains first and
            // requests only after OK. Otherwise the system prompt is shown directly.
            if (shouldShowRequestPermissionRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestType as the request code. It still
                                        // equals type here because only OK reaches this line.
                                        ActivityCompat.requestPermissions(Audio374670.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Permission is already granted
            switch (type) {
                // Menu types 1, 2 and 3 become the RingtoneManager types, the only values
                // getTypeLabel accepts. Passing 3 straight through would make getTypeLabel throw.
                case 1: /* ringtone */
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: /* notification */
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: /* alarm */
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The granted path finishes immediately, so the pending pair is cleared here. On the
            // request path it stays set until onRequestPermissionsResult.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * max_age is in milliseconds. 0 forces a reload, and onCreate and onRestart pass one day. The
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long max_age) {
        Intent plm;
        plm = new Intent("com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.action.LOAD", null, this, Audio374670_PlaylistManager.class);
        plm.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        plm.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
        startService(plm);
    }

    // PlaylistAdapter.ItemClickListener
    @Override
    public void onItemClick(int position) {
        // RecyclerView reports NO_POSITION as -1, so taps on a row that is no longer bound are
        // dropped.
        if (position < 0) return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Before onCreateOptionsMenu has run, refreshItem is null, so the request is recorded in
     * refreshInProgress and replayed when the menu is built.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        }
        else
            refreshInProgress = true;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Assumes a radio when no TelephonyManager is returned. Only PHONE_TYPE_NONE counts as having
     * no radio, and that hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasCellularRadio() {
        boolean hasRadio = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasRadio = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasRadio;
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        // Creates the adapter once and afterwards only swaps its playlist, which keeps the
        // existing adapter and its listeners attached.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio374670));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the scroll position that savePlaybackState stored in the activity-private
            // preferences, defaulting to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isActive() || (isPaused() &&
                // !isPlaying). Example: a service paused on another playlist starts the requested
                // track, while one paused on this playlist does not. The request is consumed
                // either way.
                if (audioService.isActive() || audioService.isPaused() && !isPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
            }
            else {
                // With no autoplay request there is nothing to consume, so it returns before
                // clearing autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Adopts the given playlist in the service, keeping the service's current track when it plays the same playlist
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing when the service or the new playlist is missing. When the service has no
        // list, the new one is handed over without index matching.
        if (audioService != null && loadedPlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Playlist.sync() is called before the instance and playlist comparisons below.
                Playlist.sync();
                // Compares against the playlist field, which both callers set to the loaded
                // playlist just before calling. Index matching is skipped when the service already
                // holds that very object.
                if (!serviceList.isSameInstance(playlist)) {
                    // A service that plays a different playlist keeps its own, and nothing is
                    // handed over.
                    if (!serviceList.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();

                    // The service list's current index is trusted only if its item is the one the
                    // service is actually on. Otherwise the service's current item is searched for
                    // in the loaded list, first as an item and then by URI, which yields -1 when
                    // neither matches.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(currentIndex),
                                                   audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = loadedPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // Only a valid index is copied, so a track missing from the reloaded list
                    // leaves the loaded playlist's own current index as it was.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Carries the playback state over so rows drawn from the new object show the right
                // playing or paused state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone radio. Notification and alarm
            // sounds need only their flag.
            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio374670_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper whether the parent screen can be reached under the
        // "material" theme key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int request, final int result, final Intent data) {
        if (request == 50) {
            // Returning from the write settings screen
            if (canWriteSettings()) {
                // Both parts of the pending pair must still be set. A pair cleared meanwhile means
                // there is nothing to retry.
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Hands the current playlist to the service before asking it to play. The track
                // index is the playlist's current one, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.fennodex.lagulawasindonesia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
                startService(i);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }

        if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
            return;
        }

        if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            return;
        }

        if (id == R.id.prev) {
            // While the service plays this playlist, it moves the track itself. Otherwise only the
            // local selection moves and the list redraws to show it.
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (id == R.id.indicator_shuffle) {
            // Toggles based on the saved preference, not the playlist field, so the button agrees
            // with the indicator even after a reload.
            final Playlist.ShuffleMode mode = getSavedShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode mode = getSavedRepeatMode();
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Each step shows a toast naming the new
            // mode.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
            return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu. -1 marks an item that did
        // not come from that menu, and it goes to the base class.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        // The group id selects the action. Groups 1–3 first need write-settings access, and
        // setRingtoneWithPermission then checks storage permission.
        switch (groupId) {
            case 1: /* Make Ringtone */
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: /* Notification */
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: /* Alarm */
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4: /* Share */
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // buildNowPlayingText always formats through listening_to, so this
                            // app-name fallback only applies if that format yields an empty
                            // string.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 6: /* Info */
                // Stores the item as the pending track and opens the progress dialog.
                // onPrepareDialog for id 3 starts the lookup from pendingTrack.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;

                        showDialog(3);
                    }
                }
                break;

            // Group 11 has the cache service download the track and then fire a prepared play
            // intent. Streams and non-downloadable items are skipped.
            case 11: /* Buffer and Play */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play intent and the nested playlist-load intent stay distinct
                        // PendingIntents.
                        int request = RequestCodes.next();

                        final Playlist start_playlist = playlist;
                        final String title = audioItem.title;
                        Intent i = new Intent("com.fennodex.lagulawasindonesia.audio.action.PLAY", null, this, AudioService.class);
                        i.putExtra("com.fennodex.lagulawasindonesia.extra.TRACK_INDEX", position);
                        i.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
                        if (start_playlist != null) {
                            // The play intent carries the playlist's owner id, the manager's
                            // action prefix and a pending load intent, which give the service what
                            // it needs to reload this playlist.
                            i.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYLIST_ID", start_playlist.ownerClassName);
                        }
                        i.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYLIST_MANAGER_PREFIX", Audio374670_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            i.putExtra("com.fennodex.lagulawasindonesia.extra.TITLE", title);
                        }
                        Intent playlist_loader = Audio374670_PlaylistManager.createLoadIntent(this, PLAYLIST_JSON_FILENAME);
                        PendingIntent playlist_load_intent = PendingIntent.getService(this, RequestCodes.next(), playlist_loader, 0);
                        i.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYLIST_LOAD_INTENT", playlist_load_intent);

                        PendingIntent start_play_intent = PendingIntent.getService(this, request, i, 0);
                        // getService can return null. In that case a toast is shown and no
                        // download is started.
                        if (start_play_intent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A bound cache service is called directly. Otherwise the same request
                        // goes out as a DOWNLOAD intent with AUTOPLAY set, so the service plays
                        // the track when done.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, start_play_intent);
                        }
                        else {
                            Intent download_intent = new Intent("com.fennodex.lagulawasindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download_intent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI", audioItem.uri);
                            download_intent.putExtra("com.fennodex.lagulawasindonesia.extra.AUTOPLAY", true);
                            download_intent.putExtra("com.fennodex.lagulawasindonesia.extra.AUTOPLAY_INTENT", start_play_intent);
                            startService(download_intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12: /* Download */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        final String url = audioItem.uri;
                        if (cacheService != null) {
                            // Queues the download without autoplay. Without a bound service, the
                            // same request goes out as an intent with AUTOPLAY false.
                            cacheService.enqueueDownload(url);
                        }
                        else {
                            Intent download_intent = new Intent("com.fennodex.lagulawasindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download_intent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI", url);
                            download_intent.putExtra("com.fennodex.lagulawasindonesia.extra.AUTOPLAY", false);
                            startService(download_intent);
                        }
                    }
                }
                break;

            case 13: /* Cancel download */
                // Cancelling needs a bound cache service. Without one the item is silently left
                // alone.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        final String url = audioItem.uri;
                        cacheService.cancelDownload(url);
                    }
                }
                break;

            // Both entries start the track at once through playTrack.
            case 14: /* Play now */
            case 15: /* Play later */
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: /* Pause */
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing. Otherwise the selection is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: /* Stop */
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: /* Reset progress */
                if (audioService != null && playlist != null) {
                    boolean dirty = false;
                    // For the row that is playing, playback also seeks to 0. In both cases the
                    // cached progress is set to 0 only when the cache service is bound, and the
                    // list redraws only if something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        dirty = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        dirty = true;
                    }

                    if (dirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: /* Delete file */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        final String url = audioItem.uri;
                        // Deletes through the bound cache service, or with a DELETE intent when it
                        // is not bound.
                        if (cacheService != null) {
                            cacheService.deleteFile(url);
                        }
                        else {
                            Intent delete_intent = new Intent("com.fennodex.lagulawasindonesia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete_intent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI", url);
                            startService(delete_intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when its flag blocked the action, so the base
        // class never sees these items.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio374670_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflates the playback controls into the stub's place. If inflation returns no view,
            // the stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from the music_controls layout rather than an id
            // imposed by the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler must exist in the layout, because it is used without a null check here and
        // in several later methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleResId == -1) {
            defaultTitleResId = AppInfo.getAppNameResId(this);
        }

        // Becomes true when a track-info lookup was in progress at recreation. That forces the
        // playlist reload below to ignore the file's age.
        boolean preserved_play_now = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                preserved_play_now = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Puts the last shown title back before the service reconnects and possibly replaces
            // it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is already busy, no second request is started. The running job answers
        // by broadcast, and only the spinner state is restored.
        if (!Audio374670_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio374670_track_types, R.array.Audio374670_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long max_age;
                if (showingTrackInfo || preserved_play_now) {
                    max_age = 0;        /* reload regardless of age */
                }
                else {
                    max_age = 86400000L;  /* reload if older than one day */
                }
                startPlaylistLoad(max_age);
            }
            else {
                // A non-expandable playlist is built straight from the resource arrays, with the
                // same id and settings that expandPlaylist uses.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio374670/playlist_842391_671315_374670";
                playlistBuilder = playlistBuilder
                    .addTracks(this, R.array.Audio374670_track_files, R.array.Audio374670_track_titles,
                                R.array.Audio374670_track_descriptions, R.array.Audio374670_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getSavedShuffleMode();
                playlistBuilder.repeatMode = getSavedRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                this.playlist = playlistBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // On recreation these flags came from the instance state. Only a fresh start
            // recomputes them from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio374670_track_types, R.array.Audio374670_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio374670_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies an accent
        // color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        AlertDialog.Builder builder;

        switch (id) {
            case 2: /* track info */
                LayoutInflater li = LayoutInflater.from(this);
                // Kept in a field, because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                ;

                dialog = builder.create();
                break;

            case 3: /* getting track info */
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner cancels the running lookup and drops the pending
                        // track, so a late result cannot reopen the info dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels the running lookup so its callbacks cannot post dialogs to a finished activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        if (blinker != null) blinker.stop();
        // Drops the service reference. Any receiver or runnable that still runs then finds null
        // and returns.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Saves the list position before expanding, so the refreshed list can scroll back
                // to it.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.share:
                String text = "";

                // Prefers the service's track title and URL. The no_track message is not shared as
                // a title. Without a service track, the text is built from the playlist's selected
                // item.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else {
                    /*
                     * Get title of selected item
                     */
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(audioItem);
                    }
                }

                // When nothing could be described, falls back to a "listening to" line naming the
                // app.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleResId));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) { /* track info */
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View v;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    if (title != null && title.length() > 0) {
                    }
                    else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                v = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (artist_line != null) artist_line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (artist_line != null) artist_line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (album_line != null) album_line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (album_line != null) album_line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (year_line != null) year_line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (year_line != null) year_line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (shoutcast_line != null) shoutcast_line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (shoutcast_line != null) shoutcast_line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (description_line != null) description_line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new description text
                        // has been laid out. Scrolling before layout would have no effect.
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (description_line != null) description_line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) { /* getting track info */
            // Reads the pending track. Live streams are fetched through AudioLoader only when
            // their URI differs from the last one fetched, and otherwise shown with
            // StreamInfo.empty(). Other tracks have their tags read from an asset or a remote URI.
            if (pendingTrack != null) {

                final AudioItem useTrack = pendingTrack;

                if (useTrack.type.isLiveStream()) {
                    if (isNewHtml(useTrack.uri)) {
                        pendingTrack = useTrack;
                        AudioLoader loader = new AudioLoader(new AudioLoader.FetchCallback() {
                            @Override
                            public void onError(String htmlPage, int status) {
                                // Clears the remembered URI so the next request for the same
                                // stream fetches again, and dismisses the spinner on the UI
                                // thread.
                                lastHtml = "";
                                pendingTask = null;
                                pendingTrack = null;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }

                            @Override
                            public void onFetched(final StreamInfo downloadResult) {
                                // Remembers the fetched URI so reopening the same stream skips the
                                // network. showTrackInfo posts the UI work to the handler itself.
                                lastHtml = useTrack.uri;
                                pendingTask = null;

                                showTrackInfo(useTrack, downloadResult);
                            }
                        });
                        pendingTask = loader;
                        loader.execute(useTrack.uri);
                    }
                    else {
                        showTrackInfo(useTrack, StreamInfo.empty());
                    }
                }
                else {
                    pendingTrack = useTrack;

                    TrackInfoCallback infoListener;
                    infoListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Copies the fields before posting, so the posted runnable does not
                            // depend on the info object afterwards.
                            final String album = info.album, artist = info.artist, year = info.year, description = useTrack.description;
                            pendingTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        trackInfoTitle = useTrack.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoDescription = description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onTrackInfoError() {
                            pendingTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio374670.this.removeDialog(3);
                                        Toast.makeText(Audio374670.this, getString(R.string.track_unreadable_error, useTrack.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };

                    if (useTrack.isAsset()) {
                        AssetInfoTask infoTask;
                        infoTask = new AssetInfoTask(infoListener);
                        pendingTask = infoTask;
                        try {
                            String asset = useTrack.uri;
                            // Asset names are relative to the playlist's folder, or to
                            // Playlist.ASSET_FOLDER without a playlist. A non-empty folder is
                            // prefixed with a slash.
                            final String audioFolder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                asset = audioFolder + "/" + asset;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(asset);
                            infoTask.execute(afd);
                        }
                        catch (IOException ex) {
                            // An asset that cannot be opened clears the pending state and replaces
                            // the spinner with a toast naming the file.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String file = useTrack.uri;
                                        String error_message = String.format(getString(R.string.file_unreadable_error), file);
                                        Toast.makeText(Audio374670.this, error_message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(useTrack.uri);
                    }
                }
            }
            else {
                // Without a pending track there is nothing to look up, for example after
                // recreation, so the spinner is removed.
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int id;
                switch (mode) {
                    // default is placed before OFF, so any unexpected mode shows as off.
                    default:
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantedResults) {
        switch (requestCode) {
            case 1: /* ringtone */
                if (grantedResults.length > 0
                        && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: /* notification */
                if (grantedResults.length > 0
                        && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: /* alarm */
                if (grantedResults.length > 0
                        && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            final PlaylistStatus status = Audio374670_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding uses the START action with player type 0. BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.fennodex.lagulawasindonesia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennodex.lagulawasindonesia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fennodex.lagulawasindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fennodex.lagulawasindonesia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fennodex.lagulawasindonesia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fennodex.lagulawasindonesia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennodex.lagulawasindonesia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fennodex.lagulawasindonesia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio374670_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing titleView makes the next updatePlaybackControls rewrite the title, because its
        // condition treats a null view as "title unknown".
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int accentColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then saves it with a
     * synchronous commit. A null or empty message skips the toast, which is how the options menu
     * calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffles the local playlist first. The service's list is shuffled only when its order
     * differs from the local one, so when both fields hold one shared object it is not shuffled a
     * second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        String useMessage = toastMessage;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !serviceList.isSameOrder(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (useMessage != null && useMessage.length() > 0) {
            showToast(useMessage);
        }
    }

    /**
     * Reads the saved name with OFF as the default. The playlist, the service and OFF are used
     * only when no preferences object exists. valueOf throws if an unknown name was stored.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getSavedRepeatMode, with SEQUENTIAL as the default and final fallback.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setTrackTitle(String text) {
        // Records the text even when the view is missing, because the receivers compare statusText
        // with no_track to decide whether to blank the title.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the file the service
     * maps it to exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Reconciles the cache service's records with the files on disk and with what the player is
     * doing, for every playlist item, then redraws the list if any record changed. It reads
     * playlist, cacheService and audioService through host.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio374670 host;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean synced = false;

            if (host.playlist == null || host.cacheService == null) {
                return false;
            }

            // Storage readiness decides whether a cached file can count as available at all. The
            // download policy decides whether queued items are queued again.
            boolean isCacheEnabled = NetworkPolicy.isStorageReady();
            boolean isAutoDownloadEnabled = NetworkPolicy.isDownloadAllowed();

            if (host.audioService != null) {
                boolean shouldCheckCacheState = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                AudioItem playingItem;
                if (shouldCheckCacheState) {
                    playingItem = host.audioService.getCurrentItem();
                }
                else {
                    // Used when the service plays another playlist. shouldCheckCacheState is then
                    // false, so isPlaying is never consulted below.
                    playingItem = AudioItem.empty();
                }

                final int playlistSize = host.playlist.size();
                // Checks isCancelled on every step, so the cancel issued in onStop ends the loop
                // early.
                for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                    AudioItem playlistItem = host.playlist.getItem(i);

                    if (playlistItem == null) continue;

                    String playlistItemUrl = playlistItem.uri;
                    boolean isPlaying = playlistItem.isSameAs(playingItem);

                    if (host.cacheService.isTracked(playlistItemUrl)) {
                        CacheItem cacheItem = host.cacheService.getCacheItem(playlistItemUrl);
                        // A record marked cached whose file is gone, or unreachable because
                        // storage is not ready, is marked not downloaded. A DOWNLOADED state
                        // without the cached flag becomes downloaded if its file exists, and NONE
                        // otherwise.
                        if (cacheItem.cached) {
                            boolean fileAvailable = isCacheEnabled && host.cachedFileExists(cacheItem.fileName);
                            if (!fileAvailable) {
                                host.cacheService.setDownloaded(playlistItemUrl, false);
                                synced = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (isCacheEnabled && host.cachedFileExists(cacheItem.fileName)) {
                                host.cacheService.setDownloaded(playlistItemUrl, true);
                            }
                            else {
                                host.cacheService.setStatus(playlistItemUrl, CacheItem.CacheState.NONE);
                            }
                            synced = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued items are queued again only under the download policy, and never
                        // for streams or non-downloadable items.
                        if (isAutoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                            if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                host.cacheService.enqueueDownload(playlistItem.uri);
                            }
                        }
                        else if (cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING state on any item other than the service's
                            // current one is stale, and becomes STOPPED.
                            if (!shouldCheckCacheState || !isPlaying) {
                                AudioCacheService cacheService = host.cacheService;
                                cacheService.setStatus(playlistItemUrl, CacheItem.CacheState.STOPPED);
                                synced = true;
                            }
                        }
                    }

                    // Writes the live state of the current item: STREAMING or PLAYING while
                    // playing, and PAUSED while paused.
                    if (shouldCheckCacheState && isPlaying) {
                        AudioCacheService cacheService;
                        CacheItem.CacheState cacheState;

                        if (host.audioService.isPlaying()) {
                            cacheService = host.cacheService;
                            cacheState = host.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            cacheService.setStatus(playlistItemUrl, cacheState);
                            synced = true;
                        }
                        else if (host.audioService.isPaused()) {
                            cacheService = host.cacheService;
                            cacheState = CacheItem.CacheState.PAUSED;
                            cacheService.setStatus(playlistItemUrl, cacheState);
                            synced = true;
                        }
                    }
                }
            }
            else {
                // Without a service only the file checks run, and playback states are left as they
                // are.
                final int playlistSize = host.playlist.size();
                for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                    AudioItem playlistItem = host.playlist.getItem(i);

                    if (playlistItem == null) continue;

                    String playlistItemUrl = playlistItem.uri;

                    if (host.cacheService.isTracked(playlistItemUrl)) {
                        CacheItem cacheItem = host.cacheService.getCacheItem(playlistItemUrl);
                        if (cacheItem.cached) {
                            boolean fileAvailable = isCacheEnabled && host.cachedFileExists(cacheItem.fileName);
                            if (!fileAvailable) {
                                host.cacheService.setDownloaded(playlistItemUrl, false);
                                synced = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (isCacheEnabled && host.cachedFileExists(cacheItem.fileName)) {
                                host.cacheService.setDownloaded(playlistItemUrl, true);
                            }
                            else {
                                host.cacheService.setStatus(playlistItemUrl, CacheItem.CacheState.NONE);
                            }
                            synced = true;
                        }
                    }
                }
            }

            return synced;
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean synced = (Boolean) result;
            // Redraws only when a record changed and the task was not cancelled.
            if (!isCancelled() && synced) {
                if (host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * The shared guard for commands that should reach the service only when it plays this screen's
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the permission is granted at install, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the request, then offers the system's write-settings page for this app. The answer
     * comes back in onActivityResult under request 50. Cancelling the dialog or choosing Cancel
     * drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        String rationale = getString(R.string.write_settings_permission_request);
        showConfirmDialog(rationale,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent dialogIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                dialogIntent.setData(Uri.parse("package:com.fennodex.lagulawasindonesia"));
                                startActivityForResult(dialogIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * SHUFFLE keeps the icon and tints it with the accent color. Every other mode resets the icon
     * and uses the muted iconTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS uses the plain icon with the accent
     * tint, and OFF uses it with the muted tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when none is) and the playlist's state and index. These
     * go to the activity-private preferences, which are separate from the named file getPrefs
     * returns.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;

        final int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        final int listIndex = position != -1 ? position : 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Does nothing until setCurrentTimeText has found the time view. Once running, the view starts
     * visible.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Publishes an empty playlist shell with this screen's id and saved modes as the manager's
     * current playlist. The manager then expands it from the resource arrays and saves it. The
     * answer arrives as PLAYLIST_EXPANDED, while the spinner shows.
     */
    private void expandPlaylist() {
        Intent plm = new Intent("com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.action.EXPAND", null,
                                getApplicationContext(), Audio374670_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio374670/playlist_842391_671315_374670";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio374670_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        plm.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio374670_track_files);
        plm.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio374670_track_titles);
        plm.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio374670_track_descriptions);
        plm.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio374670_track_types);
        plm.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        plm.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plm);

        showRefreshAction();
    }

    /**
     * A fixed-name preferences file for shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fennodex.lagulawasindonesia.AudioActivity", Context.MODE_PRIVATE);
    }

    private void updatePlayPauseButtons(boolean forcePlaying) {
        boolean playing = false;
        // Shows pause only when asked to and when the service plays this playlist. Exactly one of
        // the two buttons is visible after every call.
        if (forcePlaying && isPlayingCurrentPlaylist()) {
            playing = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            final int visibility = playing ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * The accent color comes from the argument, or from the toolbar theme's primary text color
     * when the argument is -1. The icon tint is the theme's secondary text color with the accent
     * as fallback. With no toolbar theme and -1, the previous accent stays.
     */
    private void applyToolbarTheme(final int accentColor) {
        // -1 means take the color from the toolbar theme
        if (accentColor == -1) {
            int theme_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme_id != 0) {
                this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme_id));
            }
        }
        else {
            this.accentColor = accentColor;
        }
        this.iconTint = this.accentColor;

        int theme_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme_id != 0) {
            this.iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme_id), this.accentColor);
        }

        ImageView button;

        button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    private void savePlaylist() {
        // Publishes the playlist as the manager's current one before starting SAVE, since the
        // manager saves from that static slot. The answer arrives as PLAYLIST_SAVED.
        Intent plm = new Intent("com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.action.SAVE", null, this,
                Audio374670_PlaylistManager.class);
        plm.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        Audio374670_PlaylistManager.setCurrentPlaylist(playlist);
        startService(plm);
    }

    private void startSetRingtoneService(int index, int type) {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        // Checks run in this order: storage mounted, playlist present, index valid, track not a
        // stream, and a phone radio for the ringtone type. Each failure shows its own toast and starts
        // nothing.
        if (mounted) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String type_label = getTypeLabel(type);
                        String format = getString(R.string.unable_to_set_live_stream, type_label);
                        Toast toast = Toast.makeText(this, format, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {
                        if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        else {
                            // Sends the item, its asset folder and the RingtoneManager type to
                            // SetRingtoneService. Its result comes back to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fennodex.lagulawasindonesia.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.fennodex.lagulawasindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fennodex.lagulawasindonesia.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            String type_label = getTypeLabel(type);
            String format = getString(R.string.unable_to_set_no_external_storage, type_label);
            Toast toast = Toast.makeText(this, format, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Moves the local selection first, so the adapter and the service agree on the current track.
     * If the adapter has no item at that index or the service is missing, only the selection
     * changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.fennodex.lagulawasindonesia.extra.TRACK_INDEX", index);
            startService(i);

            // Clearing titleView lets updatePlaybackControls replace the title with the new
            // track's.
            titleView = null;
            // If the service is not bound yet, the play intent itself is used to bind, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackControls();
            }
        }
    }

    private void updatePlaybackControls() {
        // Looks up the seek bar again on every call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when it is unknown or shows no_track, so an
                    // error or status message from a receiver is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress chain while playing, and the chain
                        // ends by itself once playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call. A drag always updates the time label,
                // but reaches the service only while the service plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Idle state: the bar is disabled, the times read 0:00, the title is no_track, and
                // the list redraws so no row looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private String getTypeLabel(int type) {
        int type_string_id;

        // Accepts only the RingtoneManager types and throws IllegalArgumentException for anything
        // else. Callers convert the menu's 3 to TYPE_ALARM first.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                type_string_id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type_string_id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                type_string_id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(type_string_id);
    }

    /**
     * May be called from a loader callback, so it clears the pending state at once and posts all
     * view work to the handler.
     */
    void showTrackInfo(AudioItem useTrack, StreamInfo downloadResult) {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            final AudioItem item = useTrack;
            final StreamInfo result = downloadResult;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The result is compared by reference with StreamInfo.empty(). Only
                    // another result fills in the server status lines; otherwise the status
                    // section is emptied.
                    if (result != null && result != StreamInfo.empty()) {
                        // A fetched result adds its description under the title, separated by a
                        // blank line, and fills the trackInfoShoutcast section with online status,
                        // listener counts and bitrate. Artist, album and year are always blanked
                        // for streams.
                        String ls = System.getProperty("line.separator");
                        if (result.getDescription().length() > 0) {
                            trackInfoTitle = item.title + ls + ls + result.getDescription();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        String status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status = status +
                                ls + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                ls + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                ls + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                ls + getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = status;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String html) {
        // True when the URI differs from the last one fetched successfully. A null URI is never
        // new.
        return html != null && !html.equals(lastHtml);
    }

    private void showToast(String message) {
        // Creates the single toast on first use and reuses it afterwards. Empty messages are
        // ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                final String s = "";
                toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel both deliver to okListener, which tells them apart by the `which`
        // argument. Back or outside-touch dismissal goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
}
