/*
 * Runs an audio player screen: a RecyclerView playlist above a control bar with play, pause,
 * previous, next, shuffle, repeat and a seek bar, all driving a bound AudioService. The playlist
 * is either built at once from resource arrays, or loaded and expanded by the
 * Audio376359_PlaylistManager service, which replies with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist for both the list and the service. onStart
 * binds the service and registers receivers, and onStop saves state, unbinds and unregisters them.
 * Shuffle and repeat modes persist in shared preferences. A per-track context menu opens
 * track-info dialogs, assigns sounds after permission checks, shares text and manages cached
 * downloads.
 */
package com.fennodex.lagulawasindonesia;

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

public class Audio376359 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the shared-preferences file that holds only the shuffle and repeat modes, opened by
     * getPrefs; the list scroll position goes to the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.fennodex.lagulawasindonesia.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys for the instance-state Bundle written in onSaveInstanceState and read back in onCreate;
     * the strings are what is stored, so changing one loses that value across a rotation.
     */
    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SAVED_STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATE_NOW_PLAYING_TITLE = "StatusText";
    /**
     * Keys in the activity's private preferences written by savePlaybackState; listIndex is read
     * back in refreshPlaylistView to restore the list's scroll position.
     */
    private static final String LISTINDEX_PREFERENCE = "listIndex";
    private static final String TRACKINDEX_PREFERENCE = "currentTrack";
    private static final String PLAYERSTATE_PREFERENCE = "playerState";

    private static boolean featureEnabled = true;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * The trackInfo* fields below hold what dialog 2 shows; onPrepareDialog copies them into the
     * views, and they go through the saved-state Bundle so an open dialog reappears with the same
     * text after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; non-null here after a
     * restore marks a fetch to restart, and every success, error or cancel path sets it back to
     * null.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream URI that isDifferentHtml compares against; when an item's URI equals it, no
     * fetch starts and the dialog opens with empty stream info. Volatile so a write on one thread
     * is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * The playlist shown in the list; it can be replaced by the service's own instance in
     * onServiceConnected or by the manager's result in PlaylistManagerReceiver, so callers must
     * not hold on to an old reference.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays allow a remote playlist; it picks manager loading over the
     * local build in onCreate and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are ready; onCreate
     * starts it as false and each use resets it.
     */
    private boolean autoPlayFirst;
    /**
     * Set while the system retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Used both as runtime-permission request codes and as the pendingRequestCode values;
     * setSoundWithPermission and onRequestPermissionsResult map each one to a RingtoneManager
     * sound type.
     */
    private static final int CHECK_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int CHECK_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int CHECK_PERMISSION_REQUEST_ALARM = 3;

    // record the request type so that we can branch properly in onActivityResult
    // while handling the resulting callback from the system Settings activity
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the playlist position chosen in the context menu, paired with
     * pendingRequestCode; -1 in either means no sound assignment is waiting.
     */
    private int pendingRequestType = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate resolves the app-name string resource, which the share actions use as a
     * fallback text.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * ARGB with alpha 0xdf (223 of 255, about 87%); both colors are replaced by
     * applyToolbarColors, selected for main icons and text, unselected for the shuffle and repeat
     * indicators in their inactive state.
     */
    private int selectedColor = 0xdfffffff;
    private int unselectedColor = 0xdfffffff;

    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Mirrors the text last put in the title view; updatePlayerControls and the receiver compare
     * it with the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText; // keep track of currently playing track

    /**
     * Present only when the menu was built with needRefreshAction; progressWhenActionReady records
     * a request to show the refresh progress that came before the menu existed, so
     * onCreateOptionsMenu can apply it later.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenActionReady;
    private boolean needRefreshAction;

    /**
     * audioServiceBound turns true in onServiceConnected; serviceBindRequested is true from
     * bindService until onStop. onStart binds only when both are false and onStop unbinds when
     * either is true, so each bind gets exactly one unbind.
     */
    private boolean audioServiceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches for the context-menu entries and the toolbar share action; a false value
     * removes the entry and also blocks its handler.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped by the blinker on every tick; when it is false the tick hides the current time and
     * sets it true, so the label alternates.
     */
    private boolean timeBlinkVisible = false;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Created while the activity is constructed on the main thread, so posts run there; the fetch
     * callbacks use it to reach removeDialog and showDialog from whatever thread they fire on.
     */
    private final Handler handler = new Handler();

    // toggles the current time on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Does nothing until currentTimeView has been looked up, so blinking shows only once
        // setCurrentTime or the controls have found the view.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private int displayRotation = -1; // Store orientation so we know when a rotation occurs
    private int autoPlayTrack = -1; // Track to automatically play if list is empty

    /**
     * Bridges the bound AudioService with this activity: it stores the service, syncs the
     * playlists, runs any deferred play request and refreshes the controls.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder; serviceRef yields the service instance, and a
            // null result leaves audioService null so the playlist steps below are skipped.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();

            audioServiceBound = true;

            updatePlayerControls();

            // A service already paused on this playlist, for example after a rotation, starts the
            // time blinking at once, as the Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // adopt the service's playlist if it is the same playlist, otherwise give it ours
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by ours; a non-empty one is
                // adopted only when it is the same playlist, and a non-empty different one is left
                // as it is on both sides.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Sharing the service's instance keeps the current index and playback
                        // state in one object, so list highlights follow the player without
                        // copying.
                        playlist = servicePlaylist;
                        // startIndex 0 and autoplay off stop the service from starting a track by
                        // itself; playback starts only through playTrack or the control buttons.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    // set up service with our playlist
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // start any track that was requested before the service connected
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are redrawn from the stored preferences, which are authoritative over
            // whatever modes the adopted playlist carried.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioServiceBound = false;
        }
    };

    /**
     * On connect it points the cache service at the shared cache file and merges this activity's
     * own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio376359_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // cacheServiceHandle is dropped with the connection so nothing keeps using a handle
            // from a dead service.
            cacheServiceBound = false;
            cacheServiceHandle = null;
        }
    };
    private boolean cacheServiceBound;
    private AsyncLoader cacheServiceHandle;
    private SyncCacheTask cacheTask;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens that count as parents of this one, read from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio376359_activity_title);
    }

    /**
     * Records the text in statusText even when the view cannot be found yet, so the last title is
     * still saved in onSaveInstanceState and compared later.
     */
    private void setTrackTitle(String s) {
        statusText = s;

        if (trackTitleView == null) {
            // The view is looked up lazily because onStop and playTrack set trackTitleView to null
            // to force a fresh lookup.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Same lazy lookup as setTrackTitle; a missing view makes the call a no-op.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for an item: the title with album, artist and year in parentheses,
     * then the URL when the item has one, all wrapped in the listening_to string. Example: title
     * "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". With no title the bare URI
     * is used, and a null item gives an empty argument.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Album leads when present, otherwise artist, otherwise year; the separators are
                // ", " only between parts that exist, so no stray commas appear.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasArtist) {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + year;
                        }
                    }
                    nowPlayingText = nowPlayingText + ")";
                } else {
                    nowPlayingText = title;
                }

                // Items with a URL get it appended after a space, so the shared text carries a
                // link to the stream.
                if (item.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets up the view, restores dialog and menu state from the Bundle, reads autoplay requests
     * from the intent, then either builds the local playlist or asks the playlist manager for one;
     * service binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio376359_activity_title);

        // inflate the audio control bar
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar lives in a ViewStub; setInflatedId(NO_ID) keeps the ids inside
        // music_controls so findViewById below finds the buttons, and a failed inflate hides the
        // stub.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them on every
        // state change; the other buttons only need a listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip layout passes when
        // the adapter reports changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when a track-info dialog was open or a fetch was pending; it makes loadPlaylist ask
        // for a maximum age of 0 instead of the usual 24 hours.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD_HTML);

            // A non-null parcel means the progress dialog was up; the managed dialog is recreated
            // and onPrepareDialog starts the fetch again for this item.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLLY, 0);

            // The restored title is shown at once so the bar does not flash the no-track text
            // before the service reconnects.
            statusText = savedInstanceState.getString(SAVED_STATE_NOW_PLAYING_TITLE);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenActionReady = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 when absent, meaning no track was requested; a value at or above 0 is played in
            // onServiceConnected or refreshPlaylistView, whichever comes first with both service
            // and playlist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is already loading, for example after a rotation, its broadcast will
        // deliver the playlist, so neither a load nor a local build is started again.
        if (!Audio376359_PlaylistManager.isLoading(this)) {
            // are we allowed to use remote playlist?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio376359_track_types, R.array.Audio376359_track_files);

            if (playlistExpandable) {
                // make sure refresh action is shown
                needRefreshAction = true;

                // Asks for the cached playlist file; the maximum age is 86400000 ms, which is 24
                // hours, or 0 while a track-info dialog is being restored.
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : 86400000L);
            } else {
                // use only local playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id string is also used in expandPlaylist; the two must match for the local
                // and expanded playlists to be treated as one.
                builder.id = "Audio376359/playlist_842391_671315_376359";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio376359_track_files, R.array.Audio376359_track_titles,
                        R.array.Audio376359_track_descriptions, R.array.Audio376359_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from the stored preferences so a new playlist starts with the user's
                // last shuffle and repeat choices.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();

                playlist = tracksBuilder.build();

                // Installs the adapter with the local playlist at once, since no manager broadcast
                // will come for it.
                refreshPlaylistView();
            }
        } else {
            // in case of rotation these steps are necessary (rotation doesn't call load/expand again)
            if (savedInstanceState == null) {
                // make sure refresh action is shown
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio376359_track_types, R.array.Audio376359_track_files);
                // Only a fresh start needs this, because after a rotation both flags come back
                // from the Bundle.
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running shows the refresh progress again; if the menu is not
            // built yet the request is stored in progressWhenActionReady.
            if (Audio376359_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // set volume control to media stream for this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager displayManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = displayManager.getDefaultDisplay();
        if (display != null) {
            // Kept so a later rotation can be told apart from the starting orientation.
            displayRotation = display.getRotation();
        }

        // apply default colors
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Starts the manager's LOAD action for the playlist JSON file; the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fennodex.lagulawasindonesia.Audio376359.PlaylistManager.action.LOAD", null, this, Audio376359_PlaylistManager.class);
        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME", "Audio376359_playlist.json");
        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves scroll position and player state each time the screen leaves the foreground,
        // before a possible process kill.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Tears down in a fixed order: save the expandable playlist, cancel cache sync, unbind the
     * player, unregister all three receivers, then drop cached views; onStart rebuilds each step.
     */
    @Override
    protected void onStop() {
        super.onStop();

        //
        // Saves the current playlist to JSON for caching
        //
        if (playlistExpandable && !Audio376359_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBindRequested covers a bind whose connection has not arrived yet; unbindService
        // is still needed there, or the connection would leak.
        if (audioServiceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next onStart and progressUpdater look the views up again; progressUpdater
        // stops rescheduling once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start so a preference change made elsewhere applies when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // start and bind all necessary services
        if (!audioServiceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.fennodex.lagulawasindonesia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // register broadcast receiver to get updated state from media player service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennodex.lagulawasindonesia.broadcast.STATE_CHANGED");
            filter.addAction("com.fennodex.lagulawasindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fennodex.lagulawasindonesia.broadcast.POSITION_CHANGED");
            filter.addAction("com.fennodex.lagulawasindonesia.broadcast.TRACK_CHANGED");
            filter.addAction("com.fennodex.lagulawasindonesia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // register broadcast receiver to get updated state from ring tone service
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennodex.lagulawasindonesia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fennodex.lagulawasindonesia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for every playlist-manager outcome: loaded, not loaded, saved, expanded and
        // error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennodex.lagulawasindonesia.Audio376359.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennodex.lagulawasindonesia.Audio376359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennodex.lagulawasindonesia.Audio376359.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennodex.lagulawasindonesia.Audio376359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennodex.lagulawasindonesia.Audio376359.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Usually runs before the service connects, so it shows the no-track state;
        // onServiceConnected calls it again with the service present.
        updatePlayerControls();
    }

    /**
     * Managed dialogs: id 2 shows gathered track info and id 3 is an indeterminate progress dialog
     * while info is fetched. Each is created once and then reused until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated without a parent and kept in a field so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag so a later rotation does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the progress dialog stops the fetch and clears
                            // trackInfoItem so it is not saved and restarted; removeDialog makes
                            // the next showDialog(3) build a fresh one.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;

                                removeDialog(3);
                            }
                        }
                    });

                    return dialog;
                }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each showing; for dialog 2 it copies the stored fields into the views, and for
     * dialog 3 it starts the background fetch that ends in showTrackInfo or removeDialog(3).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // prepare track info dialog
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, stream status and description each have a heading, a
                // divider and a text view that are shown together when the field is non-empty, or
                // all set to GONE so no empty heading remains.
                View v = trackInfoView.findViewById(R.id.artist_heading);
                View hr = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                hr = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                hr = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                hr = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                hr = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore the saved scroll position once the view has been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // get metadata
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch server statistics with AudioLoader; other items read their
                // own info with an asset or remote task.
                if (item.type.isLiveStream()) {
                    if (isDifferentHtml(item.uri)) {
                        trackInfoItem = item;
                        AudioLoader.FetchCallback callback = new AudioLoader.FetchCallback() {

                            @Override
                            public void onFetched(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }

                            @Override
                            public void onError(final String errorMessage, int status) {
                                // On error the fields are cleared at once and the dialog is
                                // removed on the main thread, since the callback may fire off it.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };

                        AudioLoader task = new AudioLoader(callback);
                        trackInfoTask = task;

                        // execute the task
                        task.execute(new String[]{item.uri});
                    } else {
                        // we have bad html stored like before, so display blank info
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The TrackInfo result is not shown; the dialog gets the item's title
                            // and description with an empty stream section.
                            showTrackInfo(item, StreamInfo.empty());
                        }

                        @Override
                        public void onTrackInfoError() {
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened as file descriptors under the playlist's folder, or
                    // Playlist.ASSET_FOLDER without a playlist. Example: folder "audio" and URI
                    // "a.mp3" open "audio/a.mp3"; an empty or null folder opens the bare URI.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        // execute the task
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // If the asset cannot be opened the dialog still opens, posted to the
                            // main thread, with title and description only.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            //noinspection ConstantConditions
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }

                    } else {
                        // Items that are neither assets nor live streams are read from their URI
                        // by a RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;

                        // execute the task
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                //noinspection ConstantConditions
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called from fetch callbacks on any thread; it clears the fetch state at once, then on the
     * main thread replaces progress dialog 3 with info dialog 2 filled from the item and the
     * stream statistics.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // StreamInfo.empty() is compared by reference, so only that exact instance
                    // counts as no statistics.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String breakString = System.getProperty("line.separator");

                        // combine title of track w/title from Shoutcast, if present
                        if (streamInfo.getDescription().length() > 0) {
                            // The stream's own description follows the item title after a blank
                            // line. Example: title "Song" and description "Live" give "Song", an
                            // empty line, then "Live".
                            trackInfoTitle = item.title + breakString + breakString + streamInfo.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines of server status: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each from its
                        // own formatted string resource.
                        shoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + breakString
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + breakString
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + breakString
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + breakString
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are reset to empty, so onPrepareDialog hides those
                    // sections for every fetched item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A new dialog starts scrolled to the top; only a restored dialog keeps its
                    // saved position.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; a null URI gives false, so it
     * takes the no-fetch path. Example: lastBadHtml null and URI "x" gives true.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Needs the bound cache service to map a file name to its path, so it returns false while that
     * service is absent or the name is null or empty.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Saves dialog and menu state for onCreate; the dialog's scroll offset is read live from the
     * view, because trackInfoScrollY is only updated here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            // Written only when a fetch is pending, so onCreate sees null and does not restart one
            // otherwise.
            outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(SAVED_STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVED_STATE_START_PROGRESS, progressWhenActionReady);
        outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(SAVED_STATE_NOW_PLAYING_TITLE, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callback does not post dialog changes to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Stops the blink ticks so they no longer touch the time view.
        blinker.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * When the playlist is expandable it checks the manager's last status: an EXPANDED status
     * expands again, and a SAVED one reloads the saved file if it is under 24 hours old (86400000
     * ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio376359_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // there is a saved file available that is newer than one day
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the system is keeping a configuration-change instance; onPause clears the
        // flag again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Positions below 0 (the RecyclerView's NO_POSITION is -1) come from a row that is no longer
     * bound and are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * The share action is pinned to the toolbar; the refresh item exists only when the playlist
     * can be refreshed, and a progress request made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu resource that contains the actions
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // show the share action
        MenuItem item;
        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle and repeat submenus are radio groups; checking the item for the stored mode
        // unchecks the others, and any repeat mode without its own case checks repeat off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on
            ;

            if (submenu != null) {
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = true;

        // itemSelected false hands the item to the superclass as well; shuffle items always do so,
        // and repeat items do so when there is no playlist.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // State is saved before expanding so the list position survives the playlist being
                // replaced.
                savePlaybackState();

                expandPlaylist();

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemSelected = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemSelected = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemSelected = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemSelected = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemSelected = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.share:
                // get title of what is playing
                String title = "";

                if (audioService != null && audioService.hasTrack()) {
                    // get info about what is being played
                    String currentTrackTitle = audioService.getTrackTitle();
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0) {
                        // The placeholder no_track title is not shared as if it were a song.
                        if (!currentTrackTitle.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, currentTrackTitle);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUrl()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = getNowPlayingText(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                android.content.Intent sendIntent = new android.content.Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);

                break;

            default:
                itemSelected = false;
                break;
        }

        if (!itemSelected) {
            itemSelected = super.onOptionsItemSelected(item);
        }

        return itemSelected ? true : false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no palette color; the bar keeps its background and the theme's text colors are
     * used.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int secondaryColor) {
        if (mainColor != -1) {
            toolbarColor = mainColor;

            // color the audio control bar
            LinearLayout llToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (llToolbar != null) {
                llToolbar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(secondaryColor);
    }

    /**
     * Picks selectedColor from the palette, or from the theme's primary text color when
     * secondaryColor is -1, and derives unselectedColor from the theme's secondary text color;
     * play, pause, prev, next and times get the selected tint and the two mode indicators the
     * unselected one.
     */
    private void applyToolbarColors(int secondaryColor) {
        if (secondaryColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                selectedColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            selectedColor = secondaryColor;
        }

        // get an unselected version of the selected color
        unselectedColor = selectedColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            unselectedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), selectedColor);
        }

        // set icon colors
        ImageView button;
        TextView textView;
        button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
    }

    /**
     * Each entry's item id is the adapter position, so onContextItemSelected gets the position
     * from getItemId; the group id names the action: 6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int adapterPosition) {
        // A null playlist or out-of-range position leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(adapterPosition)) {
            return;
        }

        AudioItem item = playlist.getItem(adapterPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices reporting a phone radio.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches by group id and uses the item id as the playlist position; an item id of -1 is
     * not one of these rows and goes to the superclass, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Sound assignment needs the system write-settings permission first; without
                    // it the user is sent to the system screen, and onActivityResult resumes the
                    // request.
                    if (canWriteSettings()) {
                        setSoundWithPermission(CHECK_PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CHECK_PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CHECK_PERMISSION_REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(CHECK_PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CHECK_PERMISSION_REQUEST_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(CHECK_PERMISSION_REQUEST_ALARM, position);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String title = getNowPlayingText(audioItem);
                            // Falls back to the app-name text when the built text is empty.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            case 6: {
                // track info
                if (playlist != null) {
                    AudioItem tmpItem = playlist.getItem(position);
                    if (tmpItem != null) {
                        boolean isLiveStream = tmpItem.type.isLiveStream();
                        // Sets the item and opens progress dialog 3, whose onPrepareDialog starts
                        // the fetch for it.
                        trackInfoItem = tmpItem;

                        showDialog(3);
                    }
                }

                break;
            }

            case 14:
            case 15: {
                // play
                playTrack(position);

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }

            case 11: {
                //
                // Download/Play (Cached)
                //
                if (playlist != null) {
                    AudioItem tmpItem = playlist.getItem(position);

                    // Only downloadable, non-live items can be cached and played when the download
                    // finishes.
                    if (tmpItem != null && tmpItem.isDownloadable() && !tmpItem.type.isLiveStream()) {
                        //
                        // Download file to cache then play when done (from cache)
                        //

                        // get unique request code
                        int requestCode = RequestCodes.next();

                        Playlist playlistView = playlist;
                        String selectedTitle;
                        selectedTitle = tmpItem.title;

                        // Intent that is called by worker thread to play the audio after download completes
                        Intent autoPlayIntent = new Intent("com.fennodex.lagulawasindonesia.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.fennodex.lagulawasindonesia.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
                        if (playlistView != null) {
                            autoPlayIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYLIST_ID", playlistView.id);
                        }
                        autoPlayIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYLIST_MANAGER_PREFIX", Audio376359_PlaylistManager.getActionPrefix());
                        if (selectedTitle != null && !selectedTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.fennodex.lagulawasindonesia.extra.TITLE", selectedTitle);
                        }

                        // add pending intent to current playlist to reload playlist after download complete
                        Intent loadIntent = Audio376359_PlaylistManager.createLoadIntent(this, "Audio376359_playlist.json");
                        // Each PendingIntent gets a fresh request code from RequestCodes.next(),
                        // so one is not matched to an earlier intent with the same action, since
                        // PendingIntent matching ignores extras.
                        PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        autoPlayIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with the same URI and
                            // autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(tmpItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.fennodex.lagulawasindonesia.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI", tmpItem.uri);
                                intent.putExtra("com.fennodex.lagulawasindonesia.extra.AUTOPLAY", true);
                                intent.putExtra("com.fennodex.lagulawasindonesia.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent);
                            }

                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                //
                // Enqueue for download
                //
                if (playlist != null) {
                    AudioItem tmpItem = playlist.getItem(position);
                    if (tmpItem != null && tmpItem.isDownloadable()) {
                        boolean isLiveStream = tmpItem.type.isLiveStream();

                        // Live streams are never queued, since they have no file to store.
                        if (!isLiveStream) {
                            // add to cache queue
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(tmpItem.uri);
                            } else {
                                Intent intent = new Intent("com.fennodex.lagulawasindonesia.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI", tmpItem.uri);
                                intent.putExtra("com.fennodex.lagulawasindonesia.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            case 13: {
                //
                // Cancel download
                //
                if (playlist != null && audioCacheService != null) {
                    AudioItem tmpItem = playlist.getItem(position);
                    if (tmpItem != null) {
                        audioCacheService.cancelDownload(tmpItem.uri);
                    }
                }
                break;
            }

            case 16: {
                //
                // Pause
                //
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is playing, so a menu on another row cannot stop unrelated
                    // playback.
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlaying = playingCurrent && playlist.isCurrentIndex(position);

                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }

                break;
            }

            case 17: {
                //
                // Stop
                //
                if (audioService != null && playlist != null) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlaying = playingCurrent && playlist.isCurrentIndex(position);

                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }

                break;
            }

            // Resets the stored progress of the row's URI to 0, and when that row is playing also
            // seeks the player back to the start; the list is redrawn so progress bars update.
            case 18: {
                //
                // Clear cached
                //
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlaying = playingCurrent && playlist.isCurrentIndex(position);

                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            String path = playlist.getUri(position);
                            audioCacheService.setProgress(path, 0);
                        }

                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            String path = playlist.getUri(position);
                            audioCacheService.setProgress(path, 0);

                            changed = true;
                        }
                    }

                    // update views
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case 19: {
                //
                // Delete file from cache
                //
                if (playlist != null) {
                    // Deletes through the bound cache service, or starts it with a DELETE intent
                    // when it is not bound.
                    AudioItem tmpItem = playlist.getItem(position);
                    if (tmpItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(tmpItem.uri);
                        } else {
                            Intent intent = new Intent("com.fennodex.lagulawasindonesia.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI", tmpItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the event as consumed.
        return true;
    }

    // request ringtone setting permission if necessary
    private void setSoundWithPermission(int requestType, int selectedItem) {
        pendingRequestCode = requestType;
        pendingRequestType = selectedItem;
        // Check if the WRITE_EXTERNAL_STORAGE permission is already available.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // WRITE_EXTERNAL_STORAGE permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After an earlier denial a rationale dialog is shown first; OK requests the
                // permission, and cancel or dismiss clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio376359.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {
                // WRITE_EXTERNAL_STORAGE permission is not granted, request it.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {

            // WRITE_EXTERNAL_STORAGE is available to set the ringtone
            switch (requestType) {
                case CHECK_PERMISSION_REQUEST_RINGTONE:
                    setRingtone(selectedItem, RingtoneManager.TYPE_RINGTONE);    // ring tone
                    break;
                case CHECK_PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(selectedItem, RingtoneManager.TYPE_NOTIFICATION);    // notification sound
                    break;
                case CHECK_PERMISSION_REQUEST_ALARM:
                    setRingtone(selectedItem, RingtoneManager.TYPE_ALARM);    // alarm sound
                    break;

            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    // start the service that sets the selected track as a ringtone, notification or alarm sound
    private void setRingtone(int selectedItem, int type) {
        // Sounds are copied through external storage, so an unmounted card stops here with a
        // message naming the sound type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An out-of-range position gives a null item and the could-not-get-item message.
            AudioItem item = playlist.isValidIndex(selectedItem) ? playlist.getItem(selectedItem)
                    : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // check for phone info; if not available then cannot assign a ringtone
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService does the work in the background with the item, its folder and
                // the sound type; its result comes back as a RINGTONE_SET or ERROR broadcast.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.fennodex.lagulawasindonesia.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.fennodex.lagulawasindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.fennodex.lagulawasindonesia.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Attaches or updates the adapter for the current playlist, restores the saved scroll
     * position, then runs any pending autoplay request now that the playlist exists.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // specify an adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio376359));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // read saved preferences
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // scroll to last scroll position
            int listIndex = preferences.getInt(LISTINDEX_PREFERENCE, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // after playlist loaded, if a new track has been requested by user interaction
        // make sure it gets played now
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean start = playlist.isSamePlaylist(audioService.getPlaylist());
                // A requested track plays only when the service is stopped, or paused on a
                // different playlist; if the service is busy with this playlist, the request is
                // dropped. Example: paused on another playlist with autoPlayTrack 2 plays track 2.
                if (audioService.isStopped() || (audioService.isPaused() && !start)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayFirst) {
                // With no autoplay request pending there is nothing left to do, so the flag is
                // left as it is.
                return;
            } else {
                boolean start = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !start)) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Asks the manager to build the full playlist from the resource arrays, seeding it with an
     * empty playlist of the same id and modes, and to save the result to the JSON file; the
     * refresh progress stays shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        //-- start service to expand the playlist
        Intent intent = new Intent("com.fennodex.lagulawasindonesia.Audio376359.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio376359_PlaylistManager.class);

        // get current playlist
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio376359/playlist_842391_671315_376359";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();

        // The manager reads the seed playlist through this static setter, so it must be set before
        // startService.
        Audio376359_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // no action is being performed, have to use intent to specify what to do
        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio376359_track_files);
        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio376359_track_titles);
        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio376359_track_descriptions);
        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio376359_track_types);

        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME", "Audio376359_playlist.json");
        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent is
     * sent, so the service saves this exact instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fennodex.lagulawasindonesia.Audio376359.PlaylistManager.action.SAVE", null, this, Audio376359_PlaylistManager.class);
        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME", "Audio376359_playlist.json");
        Audio376359_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, with -1 read as 0, plus this playlist's playback state
     * and current index; nothing is saved until the layout manager exists.
     */
    private void savePlaybackState() {
        // get position of first visible item in the view so we can store it in preferences
        int position = 0;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            // save the list index position and player state object
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LISTINDEX_PREFERENCE, position);
                    if (playlist != null) {
                        editor.putString(PLAYERSTATE_PREFERENCE, playlist.playbackState.name());
                        editor.putInt(TRACKINDEX_PREFERENCE, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed after onPause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission; if access was granted the stored request goes back through
     * setSoundWithPermission for the storage check, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // if coming back from system Settings activity to restore ringtone
        if (requestCode == 50) {

            // check if permission granted
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code names the sound type and pendingRequestType holds the playlist position; a
     * denial does nothing, and the pending pair is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        if (requestCode == CHECK_PERMISSION_REQUEST_RINGTONE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            }
        } else if (requestCode == CHECK_PERMISSION_REQUEST_NOTIFICATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            }
        } else if (requestCode == CHECK_PERMISSION_REQUEST_ALARM) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
            }
        } else {
            // The permission string we were expecting is not present. Delegate to superclass handler.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Syncs the whole control bar with the service: seek range and position, both time labels,
     * title and play or pause; with no service, or one on another playlist, it resets to the idle
     * state and redraws the list.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            // stop blinking and show the time
            stopBlinking();

            // update the list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        // be sure to enable the seek bar only when a track is playing/paused
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            // set the seek bar's maximum value
            seekBar.setMax(audioService.getDuration());

            // set the track title
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                String title = audioService.getTrackTitle();
                setTrackTitle(title);
            }

            // set the current time
            int currentTime = audioService.getPosition();
            // -1 means the position or duration is unknown, for example while preparing, and both
            // labels then show 0:00.
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                setCurrentTime(TimeFormatter.format(currentTime));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // set the total playback time
            currentTime = audioService.getDuration();
            if (currentTime != -1) {
                setTotalTime(TimeFormatter.format(currentTime));
            } else {
                setTotalTime("0:00");
            }

            // update progress once per second if playing
            if (audioService.isPlaying()) {
                // While playing, progressUpdater takes over and refreshes the position every
                // second.
                seekBar.postDelayed(progressUpdater, 1000);
            }

        } else {
            // nothing is playing
            seekBar.setProgress(0);
        }

        //
        // Now set seekbar change listener
        //
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only when the service plays this playlist;
                // programmatic setProgress calls from the updater come in with fromUser false and
                // are ignored.
                if (fromUser) {
                    // seek bar value changed by user
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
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

    private static final long PROGRESS_TIME = 1000;
    /**
     * Moves the seek bar and time label to the service's position, then reposts itself after
     * PROGRESS_TIME while the service is playing; it stops once playback stops or onStop has set
     * seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }

                    // reschedule the progress update while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_TIME);
                    }
                }
            }
        }
    };

    /**
     * A single Toast is reused, so quick taps on the mode buttons replace the message instead of
     * queuing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    private Toast toast = null;

    /**
     * Stops the blinker and forces the time visible, since the last tick may have left it hidden;
     * with no time view yet there is nothing to restore.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The playing state counts only when the service plays this playlist; play and pause are shown
     * one at a time, pause while playing and play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();

        playing = playingCurrentPlaylist;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Expands the refresh action view as a progress indicator; without the menu item it stores the
     * request so onCreateOptionsMenu applies it when the menu is built.
     */
    private void showRefreshAction() {
        // store flag to start progress indicator when ready
        progressWhenActionReady = refreshMenuItem == null ? true : false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the indicator and clears any stored request so a later menu build does not show it
     * again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenActionReady = false;
    }

    /**
     * Reads the repeat mode from preferences with OFF as default; the playlist, then the service,
     * then OFF are fallbacks used only if the preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // read the preference
            String setting = settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(setting);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // if no playlist or service, set repeat to any sane value
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default and final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // get settings for audio activity
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // read the preference
            String setting = settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(setting);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // if no playlist or service, set shuffle to any sane value
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
    }

    /**
     * Repeat off uses the plain icon in the unselected tint; single uses the repeat-one icon and
     * all the plain icon, both in the selected tint, since in the all case the last setColorFilter
     * call decides the tint.
     */
    void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(unselectedColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(unselectedColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sequential uses the shuffle icon in the unselected tint; shuffle keeps the current drawable
     * and switches to the selected tint.
     */
    void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(unselectedColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(unselectedColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent;

        switch (view.getId()) {
            // Hands this playlist to the service and sends PLAY for its current index, or 0
            // without a playlist, so the play button resumes the highlighted row.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fennodex.lagulawasindonesia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }

                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // With the service on this playlist the step goes to the player; otherwise only
                // the list's selection moves and the rows are redrawn, with no playback started.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                break;

            case R.id.indicator_shuffle:
                // toggle the current setting
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // cycle between repeat modes for audio playset
            case R.id.indicator_repeat:
                // Repeat cycles off, then one track, then all tracks, then back to off.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }

                break;
        }
    }

    /**
     * Marks the track current, then, if the adapter has an item there and the service is
     * connected, gives the service this playlist and sends PLAY for the index; with no service
     * nothing is sent, and the autoplay paths in onServiceConnected and refreshPlaylistView cover
     * that case.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        // get selected audio object
        if (audioItem != null) {
            // pass the selected item to the player service if it is bound
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // start the service
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fennodex.lagulawasindonesia.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                trackTitleView = null;      // look up the title view again so new messages
                // get set in the title

                if (!audioServiceBound) {
                    serviceBindRequested = true;

                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and this playlist, redraws the indicator, stores it
     * in preferences and shows the message if there is one; a null or empty message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // write the preference
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, reshuffling on
     * switch to SHUFFLE, then stores it and shows the message; switching to sequential does not
     * reshuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // only shuffle the service's playlist if it wasn't shuffled together with ours
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // write the preference
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // hand a newly loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();

                // Callers set playlist to newPlaylist before calling, so this compares the
                // service's instance with the new one; an identical instance needs no index
                // transfer.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // set current track to equivalent track
                    int current = servicePlaylist.getCurrentIndex();
                    // If the service's index still points at its current item, that index is
                    // reused; otherwise the item is looked up in the new list by equality and then
                    // by URI. Example: index -1 and current item URI "u" at position 4 in the new
                    // list gives index 4.
                    if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // A track not found leaves -1, and the new playlist keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the result broadcasts of SetRingtoneService registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fennodex.lagulawasindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.fennodex.lagulawasindonesia.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies playlist-manager results: a loaded or expanded playlist replaces this one in the
     * list and service, a failed load triggers an expansion, and an expansion error stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennodex.lagulawasindonesia.Audio376359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist is replaced: true when the service has no playlist
                // or is on the current one, so the new instance is only pushed to a service that
                // was not busy with another playlist.
                boolean playingCurrent = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist part = Audio376359_PlaylistManager.getCurrentPlaylist();
                if (part != null) {
                    playlist = part;
                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back at once, which also refreshes the age of
                    // the cached file used by loadPlaylist.
                    savePlaylist();

                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();

                    // Restores the paused blink for a service paused on the new playlist, as
                    // onServiceConnected does.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.fennodex.lagulawasindonesia.Audio376359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved playlist, so it is built from the resource arrays instead.
                expandPlaylist();

            } else if ("com.fennodex.lagulawasindonesia.Audio376359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the loaded case, without a save because expandPlaylist asked
                // the manager to save after expanding.
                boolean playingCurrent = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist part = Audio376359_PlaylistManager.getCurrentPlaylist();
                if (part != null) {
                    playlist = part;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hides the refresh progress even when no playlist came back, so it does not spin
                // forever.
                hideRefreshAction();

            } else if ("com.fennodex.lagulawasindonesia.Audio376359.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fennodex.lagulawasindonesia.Audio376359.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusCode = intent.getStringExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The status extra holds a PlaylistStatus name; only an expansion error
                    // changes the screen, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts, and ignores them all while the service is
     * playing a different playlist so this screen does not show another list's track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only update player controls if current playlist playing
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.fennodex.lagulawasindonesia.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.STATE");
                int playerType = intent.getIntExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the title and the pause button and resets the progress,
                    // because position and duration are not known yet.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getTrackTitle();
                            // set the track title
                            setTrackTitle(title);
                        }

                        // hide the play button, show the pause button
                        updatePlayPauseButtons(true);

                        // stop blinking and show the time
                        stopBlinking();
                        // reset the progress while the track is prepared
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    case Playing:
                        // set seekbar max and current paused position
                        updatePlayerControls();

                        // update play pause buttons
                        updatePlayPauseButtons(true);

                        // stop blinking and show the time
                        stopBlinking();

                        break;
                    case Paused:
                        // show play
                        updatePlayPauseButtons(false);

                        // blink the time while paused
                        if (blinker != null) {
                            // Paused starts the blinking time; Playing, Preparing and Stopped all
                            // stop it again.
                            blinker.start();
                        }

                        break;
                    case Stopped:
                        // reset seekbar and time
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // show play
                        updatePlayPauseButtons(false);

                        // stop blinking and show the time
                        stopBlinking();

                        // clear title on stop if it wasn't "No Track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                }

                // Rows are redrawn after every state change so their playing or paused marks
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fennodex.lagulawasindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                // receive update for track position change
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fennodex.lagulawasindonesia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.fennodex.lagulawasindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // receive update for the now playing text
                String nowPlayingText = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder, and text arriving after a stop
                // blanks the title instead of showing a stale track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.fennodex.lagulawasindonesia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fennodex.lagulawasindonesia.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.ERROR_MESSAGE");
                // Player errors replace the title text, so the message stays visible until the
                // next title update.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * One click handler serves both buttons and tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE; the cancel handler covers back presses and touches
     * outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Maps a RingtoneManager type to its label string and throws IllegalArgumentException for any
     * other type.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no separate write-settings permission, so access is
        // assumed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending request and asks for confirmation; OK opens the system write-settings
     * screen for this app with request code 50, and cancel or dismiss clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int selectedItem) {

        pendingRequestCode = requestCode;
        pendingRequestType = selectedItem;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent kitkatIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        kitkatIntent.setData(Uri.parse("package:com.fennodex.lagulawasindonesia"));
                        startActivityForResult(kitkatIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * Returns false only when the telephony manager reports PHONE_TYPE_NONE; a missing telephony
     * service counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager service = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return service == null || service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with the
     * player's state for each playlist item, returning whether any record changed; the activity
     * field must be set before execute, since every step reads through it.
     */
    final class SyncCacheTask extends AsyncTask {
        Audio376359 activity;

        @Override
        protected final Object doInBackground(Object[] arg) {
            Playlist currentPlaylist = activity.playlist;
            boolean itemChanged = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // set initial state for each item in playlist
                boolean isNetworkAllowed = NetworkPolicy.isStorageReady();
                boolean isDownloadAllowed = NetworkPolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in so no
                    // item is taken as current.
                    AudioItem localCurrent = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < listCount && !isCancelled(); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        boolean isCurrent = item.isSameAs(localCurrent);

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem info = activity.audioCacheService.getCacheItem(uri);
                            if (info.cached) {
                                // make sure that the file of an item being downloaded is still there
                                if (!(isNetworkAllowed && activity.cachedFileExists(info.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    itemChanged = true;
                                }
                            } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                // listed as downloaded, so check the file
                                if (isNetworkAllowed && activity.cachedFileExists(info.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                // checked file
                                itemChanged = true;
                            }

                            CacheItem.CacheState status = info.state;
                            // A queued download is put back into the cache queue when downloads
                            // are allowed, skipping live streams and items that cannot be
                            // downloaded.
                            if (isDownloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                // download is still pending, so add it to the cache queue
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playingCurrent || !isCurrent)) {
                                // item is not currently playing
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                itemChanged = true;
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged when stopped.
                        if (playingCurrent && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                itemChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                itemChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; there is no current track
                    // to mark.
                    int listCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < listCount && !isCancelled(); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        // make sure it is tracked
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem info = activity.audioCacheService.getCacheItem(uri);
                            if (info.cached) {
                                if (isNetworkAllowed && activity.cachedFileExists(info.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (info.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isNetworkAllowed && activity.cachedFileExists(info.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            itemChanged = true;
                        }
                    }
                }
            }
            return itemChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemChanged = (Boolean) result;

            if (!isCancelled()) {
                // update visible views
                if (itemChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }


}
