/*
 * Shows a fixed list of audio tracks in a RecyclerView, with a bar of playback controls. The
 * controls drive a bound AudioService by sending it start intents, and the service reports back
 * through local broadcasts that AudioServiceReceiver turns into UI updates. The playlist is built
 * at once from resource arrays, or, when it is expandable, it is loaded, expanded and saved by
 * Audio374693_PlaylistManager. That manager swaps Playlist objects through its static
 * current-playlist slot and announces results to PlaylistManagerReceiver. Context-menu actions set
 * a track as ringtone, notification or alarm sound through a two-step permission flow, share it,
 * or open an info dialog filled by background tasks. onStart binds the service and registers the
 * receivers, and onStop undoes both, so every callback assumes it runs between those two calls.
 */
package com.fennodex.lagulawasindonesia;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Serves as the click listener for the control buttons and as the row-click and context-menu
 * listener that PlaylistAdapter calls. refreshAdapter passes this activity to the adapter in all
 * three roles.
 */
public class Audio374693 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state, and it is compared with the no_track string to decide whether a newer title
     * may replace it or a stopped state should blank it.
     */
    private String statusText;

    private int toolbarColor;

    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheBound;

    private View trackInfoView;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is true only
     * for expandable playlists, because only those can be re-expanded.
     */
    private boolean needRefreshAction;
    /**
     * playerBound is true only while the connection is live. playerBindRequested is set before
     * bindService returns, so that onStart does not bind twice and onStop still unbinds a bind
     * that has not connected yet.
     */
    private boolean playerBound = false;
    private boolean playerBindRequested = false;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True while the track-info dialog is meant to be open. onPrepareDialog fills the dialog only
     * when it is set, and the dialog's OK or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Remembers that the refresh spinner should start once the refresh menu item exists, because
     * updateRefreshMenu may run before onCreateOptionsMenu. It is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Called when the system write-settings screen closes. It checks canWriteSettings itself
     * instead of trusting resultCode, resumes the pending ringtone request only when both pending
     * values are set, and clears them when the permission is still missing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestWriteAndCopy(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Kept apart from the permission request codes 1 to 3, so the activity result and the
     * permission result can never be taken for each other.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AsyncLoader cacheLoader;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * pendingRequestCode and pendingTrackIndex carry a ringtone request across the settings screen
     * and the permission dialog; -1 in either means nothing is pending. Every path that finishes,
     * grants or refuses a request sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so quick repeated messages replace its text instead
     * of queuing new toasts.
     */
    private Toast toast = null;
    /**
     * ARGB defaults with alpha 0xdf, a mostly opaque white. They are used until applyThemeColors
     * replaces them from the toolbar theme or the swatch colour.
     */
    private int contentColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private boolean retainingInstance;
    /**
     * These switches are checked twice: when onCreateContextMenu adds entries and again when
     * onContextItemSelected handles them. A disabled action therefore does nothing even if its
     * group id arrives.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Flipped on each blink tick; it picks the visibility applied on the next tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the no-argument constructor while the activity is being built on the main
     * thread, so runnables posted here run on the main thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate; -1 means it was not read.
     */
    private int displayRotation = -1;

    /**
     * Cancels any running track-info fetch and drops the pending item, so a restarted activity
     * does not resume it. The blink timer is stopped and the service reference released before the
     * base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    ////////////////////////////////////////
    // Blinking indicator
    ////////////////////////////////////////

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // One blink tick: it alternates the current-time label between VISIBLE and INVISIBLE.
        // INVISIBLE keeps the label's space in the layout, so the controls do not shift while the
        // label blinks during pause.
        @Override
        public void run() {
            if (currentTimeView != null) {
                int vis;
                if (blinkOn) {
                    vis = View.VISIBLE;
                } else {
                    vis = View.INVISIBLE;
                }
                currentTimeView.setVisibility(vis);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The timer may stop on an INVISIBLE phase, so the label is forced back to VISIBLE. Both
     * checks keep this a no-op before the views exist.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    ////////////////////////////////////////
    // Progress update
    ////////////////////////////////////////

    private Runnable progressRunnable = new Runnable() {
        // Polls the service position once a second while playing. It reposts itself only when
        // isPlaying is true, so the loop ends by itself on pause or stop. It also stops once
        // onStop nulls seekBar, because the null check returns before reposting.
        @Override
        public void run() {
            int pos;
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            pos = audioService.getPosition();
            // A position of -1 means the service has none. The SeekBar clamps the -1 to its
            // minimum, and the label shows "0:00".
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * On return to a stopped activity, an expandable playlist is refreshed according to the
     * manager's saved status. EXPANDED runs the expansion again and returns. SAVED reloads the
     * JSON file with a maximum age of 86400000 ms, which is 24 × 60 × 60 × 1000, one day, the same
     * age onCreate uses.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus expandOrSaveStatus = Audio374693_PlaylistManager.readStatus(this);
            if (expandOrSaveStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (expandOrSaveStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Receives the storage-permission answer that requestWriteAndCopy asked for. The request code
     * says which sound type to set, and pendingTrackIndex says which track. Both pending values
     * are cleared afterwards for every request code, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // An empty results array means the request was interrupted, so it is treated like
                // a refusal.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private MenuItem refreshItem;
    private boolean playlistExpandable;

    /**
     * These codes serve as permission request codes and also as the pending action, and they map
     * one to one to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * First step for writing system settings, used when canWriteSettings is false. It records the
     * pending action, then asks the user. OK opens the system write-settings screen for this
     * package, and onActivityResult picks up from there. Cancel, the back key or any other button
     * clears the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    // ACTION_MANAGE_WRITE_SETTINGS exists from API 23. Callers reach this only
                    // when canWriteSettings returned false, which happens only on API 23 and
                    // later.
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open the toggle for
                                // this app instead of a general list.
                                intent.setData(Uri.parse("package:com.fennodex.lagulawasindonesia"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step: it makes sure external storage may be written before handing the track to
     * setRingtoneFor. It has three paths. If permission was refused before, it explains and then
     * asks. If it was never asked, it asks directly. If it is already granted, it acts at once. In
     * the first two paths the pending values stay set until onRequestPermissionsResult or the
     * dialog clears them.
     */
    private void requestWriteAndCopy(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is used as the request code, so the
                                        // result arrives in onRequestPermissionsResult under the
                                        // same REQUEST_ constant.
                                        ActivityCompat.requestPermissions(Audio374693.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed - request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setRingtoneFor(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtoneFor(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtoneFor(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Works out the text and icon colours for the controls bar and applies them. -1 takes the
     * primary text colour of the toolbar theme; if there is no toolbar theme, contentColor keeps
     * its previous value. accentColor is the toolbar theme's secondary text colour and otherwise
     * equals contentColor. SRC_IN keeps each icon's alpha shape and replaces its colour.
     */
    private void applyThemeColors(int color) {
        // -1 means: derive the colour from the toolbar theme.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                contentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            contentColor = color;
        }
        accentColor = contentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), contentColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(contentColor);
        }

        TextView currentPosition = (TextView)findViewById(R.id.time_current);
        if (currentPosition != null) {
            currentPosition.setTextColor(contentColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the dimmer accent colour; updateShuffleIcon and
        // updateRepeatIcon later switch them to contentColor when a mode is on.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalDuration = (TextView)findViewById(R.id.time_total);
        if (totalDuration != null) {
            totalDuration.setTextColor(contentColor);
        }
    }

    /**
     * Wires the screen in order. It gets the broadcast manager that onStart needs, inflates the
     * controls, hooks up the buttons and the list, restores saved state, then obtains a playlist
     * either synchronously from resources or asynchronously from the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio374693_activity_title);

        // Create or hide music controls.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub can be inflated only once. NO_ID leaves the inflated root with the id from its
        // own layout, and if inflation gives nothing the stub is hidden.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need listeners.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the calls below assume the view is present.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improve performance by indicating that changes in content do not change the layout size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app-name resource is looked up only once, while the -1 sentinel is still in place;
        // it feeds the fallback share text.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean updateTrackInfoPending = false;
        // Restores the values onSaveInstanceState wrote, under the same keys, including the
        // spelling "LastBad7Html". A non-null pendingTrackItem means an info fetch was running,
        // and updateTrackInfoPending carries that fact to the playlist load below.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            updateTrackInfoPending = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack asks for one track to start, with -1 for none. It is used up by
        // refreshAdapter or onServiceConnected, whichever first has both a playlist and a service.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, the playlist source is chosen here. An expandable list is
        // loaded from JSON with maximum age 0 while track info is showing or being fetched, and
        // otherwise with 86,400,000 ms. A plain list is built from the four resource arrays right
        // away. Its id matches the one in expandPlaylist.
        if (!Audio374693_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio374693_track_types, R.array.Audio374693_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || updateTrackInfoPending ? 0 : 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio374693/playlist_842391_671315_374693";
                playlistBuilder.addTracks(this, R.array.Audio374693_track_files,
                                R.array.Audio374693_track_titles,
                                R.array.Audio374693_track_descriptions,
                                R.array.Audio374693_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleModeSetting();
                playlistBuilder.repeatMode = getRepeatModeSetting();
                playlistBuilder.ownerClassName = getClass().getName();
                // Only this branch has a playlist ready during onCreate; the load branch fills it
                // later in PlaylistManagerReceiver.
                playlist = playlistBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio374693_track_types, R.array.Audio374693_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio374693_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies colours from the toolbar theme now; onToolbarSwatchReady applies them again once
        // a swatch colour is known.
        applyThemeColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio374693_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Produces "audio_event": "Audio" in lower case plus the suffix.
     */
    private static final String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Menu items that set eventHandled stop here with true. The shuffle items and unknown ids
     * leave it false and also go to the base class, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                eventHandled = true;
                break;
            // Stores the list position and playback state before asking the manager to rebuild the
            // playlist, so refreshAdapter can scroll back to the same row after PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                eventHandled = true;
                break;
            // Builds the share text. If the service has a track, the text is "listening to" plus
            // its title, skipped when the title is empty or is the no_track placeholder, then a
            // space and the item's uri when it has a URL. If nothing is playing but the playlist
            // has a current index, buildTrackTitle is used. An empty result falls back to the app
            // name.
            case R.id.share:
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem mediaItem = audioService.getCurrentItem();
                    if (mediaItem != null && mediaItem.hasUrl()) {
                        if (trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }
                        trackTitle = trackTitle + mediaItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Playlist exists but is not currently playing.
                    trackTitle = buildTrackTitle(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(sendIntent);
                eventHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat changes need a playlist here; without one the item goes to the base class
            // instead.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                eventHandled = true;
                break;
        }
        if (!eventHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Formats an item for sharing. Album, artist and year that are present follow the title in
     * parentheses, joined by ", ", and the uri is appended when the item has a URL. Example: title
     * "Song", album "Best", empty artist, year "1990" gives "Song (Best, 1990)". With no title,
     * the uri alone is used. The result is always wrapped in listening_to.
     */
    private String buildTrackTitle(AudioItem mediaItem) {
        String trackTitle = "";
        if (mediaItem != null) {
            String trackName = mediaItem.title;
            if (trackName != null && trackName.length() > 0) {
                String album = mediaItem.album;
                String artist = mediaItem.artist;
                String year = mediaItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                trackTitle = trackName;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (mediaItem.hasUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += mediaItem.uri;
                }
            } else {
                String mediaName = mediaItem.uri;
                if (mediaName != null && mediaName.length() > 0) {
                    trackTitle = mediaItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. An empty playlist
     * carrying the id and the stored modes is put in the manager's static slot first, so the
     * expanded result keeps them. The manager saves to the named JSON file after expanding and
     * announces PLAYLIST_EXPANDED. The spinner runs until then.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
                "com.fennodex.lagulawasindonesia.Audio374693.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio374693_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio374693/playlist_842391_671315_374693";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleModeSetting();
        playlistBuilder.repeatMode = getRepeatModeSetting();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio374693_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        playlistIntent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio374693_track_files);
        playlistIntent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio374693_track_titles);
        playlistIntent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio374693_track_descriptions);
        playlistIntent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio374693_track_types);
        playlistIntent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME",
                "Audio374693_playlist.json");
        playlistIntent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(playlistIntent);
        updateRefreshMenu();
    }

    /**
     * Ticks the shuffle and repeat sub-menu entries that match the stored preferences each time
     * the menu opens. The indicator buttons can change those preferences without going through the
     * menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                MenuItem modeMenuItem = submenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int repeatModeResId = R.id.repeat_mode_off;
                // OFF and any unexpected value keep the default id repeat_mode_off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        repeatModeResId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatMenuItem = submenu.findItem(repeatModeResId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Attaches the list adapter on the first call and only swaps in the playlist afterwards, then
     * scrolls to the row that savePlaybackState stored. Autoplay runs only when both the playlist
     * and the service exist. A stopped service plays the requested track; a paused service plays
     * it only if it holds a different playlist; a playing service is left alone. Example:
     * AutoPlayTrack 3 with a stopped service calls playTrackAt(3). The request is then cleared so
     * it runs once.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio374693));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrackAt(autoPlayTrack);
            } else if (audioService.isPaused()) {
                if (!isSamePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrackAt(0);
            } else if (audioService.isPaused()) {
                if (!isSamePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * -1 until onCreate fills it from AppInfo.
     */
    int appNameResId = -1;

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. These are separate from the
     * activity-private getPreferences file that holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences preferences = getSharedPreferences(
                "com.fennodex.lagulawasindonesia.AudioActivity",
                Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * Reads the stored repeat mode name, OFF by default, and maps it with valueOf, which throws on
     * a name that is not an enum constant. The fallback chain of playlist, service, OFF is used
     * only when no value came from preferences.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            // no mode in prefs
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatModeSetting, with SEQUENTIAL as the default and the PLAYLIST_MODE
     * key.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            // no mode in prefs
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the manager returns
     * -1. It also stores the playlist's playback state and current index. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
    }

    /**
     * The running track-info fetch. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it.
     */
    TrackInfoTask pendingTask;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position, because onCreateContextMenu adds every entry as
        // menu.add(group, position, ...). The group id selects the action. An id of -1 is left to
        // the base activity.
        int order = item.getItemId();
        if (order == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Group numbers here must match the ones used in onCreateContextMenu. Groups 11 to
            // 19 are handled here but are not added by this activity's menu builder.
            case 1: // set as ringtone
                // Writable settings go straight to the storage-permission step; otherwise the user
                // is first sent to the write-settings screen. True is returned even when the
                // action is disabled, so the base class never handles the group.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestWriteAndCopy(REQUEST_RINGTONE, order);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, order);
                    }
                }
                return true;
            case 2: // set as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestWriteAndCopy(REQUEST_NOTIFICATION, order);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, order);
                    }
                }
                return true;
            case 3: // set as alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestWriteAndCopy(REQUEST_ALARM, order);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, order);
                    }
                }
                return true;
            // Shares one row's title. It uses buildTrackTitle and falls back to the app name, and
            // it toasts an error when the playlist or the item is missing.
            case 4: // share
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(order);
                        if (trackItem != null) {
                            String trackTitle = buildTrackTitle(trackItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            // Only stores the item and opens the progress dialog. onPrepareDialog then starts the
            // real fetch for pendingTrackItem, so the item must be set before showDialog.
            case 6: // track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(order);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
            // Downloads a track to the cache and then plays it. The play request is wrapped in a
            // PendingIntent with a fresh request code from RequestCodes.next(), so it is not
            // merged with an earlier PendingIntent for the same service and action. A second
            // PendingIntent lets the service reload the saved playlist. Live streams and items
            // that cannot be downloaded are skipped.
            case 11: // download into the cache, then play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(order);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        int playerId = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String trackName = trackItem.title;
                        Intent playIntent = new Intent(
                                "com.fennodex.lagulawasindonesia.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.TRACK_INDEX", order);
                        playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio374693_PlaylistManager.getActionPrefix());
                        if (trackName != null && !trackName.isEmpty()) {
                            playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.TITLE", trackName);
                        }
                        Intent loadIntent = Audio374693_PlaylistManager.createLoadIntent(this,
                                "Audio374693_playlist.json");
                        playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playResultIntent = PendingIntent.getService(
                                this, playerId, playIntent, 0);
                        if (playResultIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // carries the same autoplay PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true, playResultIntent);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.fennodex.lagulawasindonesia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI",
                                    trackItem.uri);
                            cacheIntent.putExtra("com.fennodex.lagulawasindonesia.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.fennodex.lagulawasindonesia.extra.AUTOPLAY_INTENT",
                                    playResultIntent);
                            startService(cacheIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Queues a download without playing it afterwards, either through the bound service or
            // through a DOWNLOAD intent with AUTOPLAY false.
            case 12: // download into the cache
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(order);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(trackItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.fennodex.lagulawasindonesia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI",
                                    trackItem.uri);
                            cacheIntent.putExtra("com.fennodex.lagulawasindonesia.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the request is dropped
            // silently.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(order);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;
            case 14:
            case 15: // play
                playTrackAt(order);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pauses only when this row is the current track of the playlist the service holds.
            // startIndex and autoplay are reset before the intent is sent.
            case 16: // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(order)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(order)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            // Resets the stored position to 0. If the row is the service's current track it also
            // seeks playback to 0; otherwise only the cache record is reset. The list is redrawn
            // when anything changed.
            case 18: // reset the saved playback position
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(order)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(order), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(order), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19: // delete the cached file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(order);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.fennodex.lagulawasindonesia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI",
                                    trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Handles the control buttons. Play hands the service this playlist and plays its current
     * index, or 0 with no playlist. Prev and next go to the service only when it holds this
     * playlist; otherwise they move just the local cursor and redraw the rows. Shuffle toggles.
     * Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each step.
     */
    @Override
    public void onClick(View view) {
        Intent stopIntent;
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                stopIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isServicePlayingPlaylist()) {
                stopIntent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                stopIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatModeSetting();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Binds the audio service and registers the three local receivers that onStop removes. Each
     * step is guarded, so a repeated onStart does not bind or register twice. updatePlaybackUi
     * runs before the bind has connected, so it first shows the idle state, and onServiceConnected
     * calls it again.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;
            Intent bindIntent = new Intent(
                    "com.fennodex.lagulawasindonesia.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE starts the service if it is not running; the connection callback
            // then fills audioService.
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.fennodex.lagulawasindonesia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fennodex.lagulawasindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fennodex.lagulawasindonesia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fennodex.lagulawasindonesia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fennodex.lagulawasindonesia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.fennodex.lagulawasindonesia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fennodex.lagulawasindonesia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.fennodex.lagulawasindonesia.Audio374693.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fennodex.lagulawasindonesia.Audio374693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fennodex.lagulawasindonesia.Audio374693.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fennodex.lagulawasindonesia.Audio374693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fennodex.lagulawasindonesia.Audio374693.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Background pass that brings cache records in line with files on disk and with playback. The
     * activity field must be set before execute, because every read goes through it. The pass
     * returns whether any record changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio374693 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean hasUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean audioCacheActive = NetworkPolicy.isStorageReady();
                boolean allowDownloadQueue = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlaylistCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    // When the service holds another playlist, an empty item is compared instead
                    // of its track, so no row here counts as current.
                    if (isPlaylistCurrent) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.size();
                    for (int position = 0; position < itemCount; position++) {
                        // Checked once per row, so cancel(true) in onStop stops the pass between
                        // rows.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(position);
                        if (trackItem == null) {
                            continue;
                        }
                        String trackPath = trackItem.uri;
                        boolean itemIsCurrent = trackItem.isSameAs(currentTrack);
                        if (activity.audioCacheService.isTracked(trackPath)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackPath);
                            // A record marked cached whose file is missing, or whose storage is
                            // not ready, is marked not downloaded. A record left in DOWNLOADED
                            // without the cached flag becomes downloaded if the file exists and
                            // NONE otherwise.
                            if (cacheItem.cached) {
                                // If the file is gone from the cache dir, update status.
                                if (!(audioCacheActive && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(trackPath, false);
                                    hasUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (audioCacheActive && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(trackPath, true);
                                } else {
                                    activity.audioCacheService.setStatus(trackPath,
                                            CacheItem.CacheState.NONE);
                                }
                                hasUpdate = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // When downloads are allowed, a QUEUED row is queued again if it can
                            // be downloaded and is not a live stream. In every other case, a row
                            // still shown as PLAYING or STREAMING that is not the service's
                            // current track is set to STOPPED.
                            if (!allowDownloadQueue || cacheState != CacheItem.CacheState.QUEUED) {
                                if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistCurrent || !itemIsCurrent)) {
                                    activity.audioCacheService.setStatus(trackPath,
                                            CacheItem.CacheState.STOPPED);
                                    hasUpdate = true;
                                }
                            } else {
                                if (trackItem.isDownloadable()) {
                                    if (!trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(trackItem.uri);
                                    }
                                }
                            }
                        }
                        // The current row takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Other service states leave it
                        // unchanged.
                        if (isPlaylistCurrent && itemIsCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                                activity.audioCacheService.setStatus(trackPath, newState);
                                hasUpdate = true;
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                                activity.audioCacheService.setStatus(trackPath, newState);
                                hasUpdate = true;
                            }
                        }
                    }
                } else {
                    // No playback status from the service. Mark files as downloaded or not.
                    int itemCount = activity.playlist.size();
                    for (int position = 0; position < itemCount; position++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(position);
                        if (trackItem == null) {
                            continue;
                        }
                        String trackPath = trackItem.uri;
                        if (activity.audioCacheService.isTracked(trackPath)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackPath);
                            if (cacheItem.cached) {
                                if (!(audioCacheActive && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(trackPath, false);
                                    hasUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (audioCacheActive && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(trackPath, true);
                                } else {
                                    activity.audioCacheService.setStatus(trackPath,
                                            CacheItem.CacheState.NONE);
                                }
                                hasUpdate = true;
                            }
                        }
                    }
                }
            }
            return hasUpdate;
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * The result is the Boolean from doInBackground. A cancelled task or an unchanged cache
         * leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean hasUpdate = (Boolean) result;
            if (!isCancelled() && hasUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It
     * cancels the cache pass, unbinds, and unregisters the receivers, resetting each field to null
     * so onStart registers again. Nulling seekBar and trackTitleView makes the helpers look them
     * up again, and it ends the progress poll.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio374693_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even if the connection never arrived, because the earlier bindService call still
        // holds a binding.
        if (playerBound || playerBindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Remove component references.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    /**
     * Collapses the refresh action view and clears the deferred-start flag, so a later
     * onCreateOptionsMenu does not restart the spinner.
     */
    private void stopRefreshSpin() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Runs once the service is connected. It draws the current state and starts the blink if the
     * service is paused on this playlist. If the service holds the same non-empty playlist, the
     * activity adopts the service's instance so both share one cursor. If the service holds
     * nothing or an empty list, it receives this playlist. A different non-empty playlist is left
     * untouched. Pending autoplay runs last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceRef.get();
            playerBound = true;
            updatePlaybackUi();
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on the activity and the service share one Playlist object, so
                        // cursor changes on either side are seen by both.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerBound = false;
        }
    };

    /**
     * Asks the manager to read the playlist JSON file, accepting a copy at most staleTimeMillis
     * old. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long staleTimeMillis) {
        Intent playlistIntent = new Intent(
                "com.fennodex.lagulawasindonesia.Audio374693.PlaylistManager.action.LOAD",
                null, this, Audio374693_PlaylistManager.class);
        playlistIntent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME",
                "Audio374693_playlist.json");
        playlistIntent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                staleTimeMillis);
        startService(playlistIntent);
    }

    /**
     * Once the cache service connects, the shared "audio_cache.dat" store is selected and the old
     * per-activity "Audio374693_cache.dat" file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio374693_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Hands the current playlist to the manager through its static slot and starts a SAVE into the
     * same JSON file that loadPlaylist reads. The PLAYLIST_SAVED broadcast needs no action.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent(
                "com.fennodex.lagulawasindonesia.Audio374693.PlaylistManager.action.SAVE",
                null, this, Audio374693_PlaylistManager.class);
        playlistIntent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME",
                "Audio374693_playlist.json");
        Audio374693_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Saves the list position on every pause, not only in onStop, so the stored row is current
     * even if the process is killed. retainingInstance is set only by
     * onRetainCustomNonConfigurationInstance and cleared at the next pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Both buttons call the same listener, so callers switch on which, BUTTON_POSITIVE or
     * BUTTON_NEGATIVE. Back or a touch outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
        dialogBuilder.setOnCancelListener(onCancelListener);
        dialogBuilder.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For the info dialog, it fills trackInfoView from the trackInfo fields. Each heading, divider
     * and text group is shown only when its string is non-empty and is set to GONE otherwise, so
     * empty fields leave no gaps. For the progress dialog, it starts the fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing to fill unless the dialog is meant to show and onCreateDialog has inflated
            // its view.
            if (!showingTrackInfo) {
                return;
            }
            if (trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The restore is posted to the view's queue, so the saved scroll offset is
                        // applied after this setup pass instead of while the dialog is still being
                        // built.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // With no item, as when the dialog is restored without one, the progress dialog is
            // removed in a posted runnable rather than from inside its own prepare callback.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem == null) {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
                return;
            }
            // A live stream is fetched only if its uri differs from lastBadHtml, the last uri that
            // failed. After a failure the next request for the same stream shows empty stream info
            // at once instead of trying the network again.
            if (trackItem.type.isLiveStream()) {
                if (isNewHtml(trackItem.uri)) {
                    pendingTrackItem = trackItem;
                    // Getting shoutcast info.
                    AudioLoader shoutcastTask = new AudioLoader(new AudioLoader.FetchCallback() {
                        @Override
                        public void onError(String htmlPage, int status) {
                            lastBadHtml = trackItem.uri;
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }

                        @Override
                        public void onFetched(StreamInfo streamInfo) {
                            lastBadHtml = null;
                            showTrackInfo(trackItem, streamInfo);
                        }
                    });
                    pendingTask = shoutcastTask;
                    shoutcastTask.execute(new String[]{trackItem.uri});
                } else {
                    showTrackInfo(trackItem, StreamInfo.empty());
                }
            } else {
                // Tracks that are not live streams are read by an asset task or a remote task.
                // Both report to NewHtmlInfoListener, which shows the item's own title and
                // description with empty stream info.
                pendingTrackItem = trackItem;
                NewHtmlInfoListener trackInfoListener = new NewHtmlInfoListener(trackItem);
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    pendingTask = assetTask;
                    try {
                        // The asset path gets the playlist folder in front of it. Example: folder
                        // "audio" and uri "song.mp3" open "audio/song.mp3". A null or empty folder
                        // leaves the uri as it is.
                        String cachePath = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                        if (folder != null && !"".equals(folder)) {
                            cachePath = folder + "/" + cachePath;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(cachePath)});
                    } catch (IOException x) {
                        x.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[]{trackItem.uri});
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a spinner when the menu item exists. Otherwise it
     * sets startProgressWhenReady so onCreateOptionsMenu starts the spinner later.
     */
    private void updateRefreshMenu() {
        boolean resetProgressWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            resetProgressWhenReady = false;
        } else {
            resetProgressWhenReady = true;
        }
        startProgressWhenReady = resetProgressWhenReady;
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both take the manager's playlist, put the
     * stored repeat and shuffle modes on it, merge it into the service and redraw. LOADED also
     * saves the list and refreshes the controls, while EXPANDED stops the spinner. NOT_LOADED
     * starts an expansion. Among the errors, only ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennodex.lagulawasindonesia.Audio374693.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before playlist is replaced, because the check compares the service's
                // list with the old playlist. It is true when the service has no playlist or holds
                // this one.
                boolean playAfterReload = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        playAfterReload = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist newPlaylist = Audio374693_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeIntoService();
                    refreshAdapter();
                    updateModeIcons();
                    savePlaylist();
                    // playAfterReload is true only when audioService was non-null, so the calls
                    // below cannot act on a missing service.
                    if (playAfterReload) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.fennodex.lagulawasindonesia.Audio374693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.fennodex.lagulawasindonesia.Audio374693.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playAfterReload = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        playAfterReload = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist newPlaylist = Audio374693_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeIntoService();
                    refreshAdapter();
                    updateModeIcons();
                    if (playAfterReload) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpin();
            } else if ("com.fennodex.lagulawasindonesia.Audio374693.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("com.fennodex.lagulawasindonesia.Audio374693.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String playlistManagerStatusName = intent.getStringExtra(
                        "com.fennodex.lagulawasindonesia.PlaylistManager.extra.STATUS");
                if (playlistManagerStatusName != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant; a
                    // missing extra is skipped by the null check.
                    PlaylistStatus playlistManagerStatus = PlaylistStatus.valueOf(playlistManagerStatusName);
                    switch (playlistManagerStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                    }
                }
            }
        }

        /**
         * Hands a freshly loaded playlist to the service while keeping its position. If the
         * service holds a different playlist, nothing is changed. If it holds another copy of the
         * same playlist, the service's index is kept when it still points at the service's current
         * item. Otherwise that item is looked up in the new list, first as an item and then by
         * uri. Example: service index -1 and current uri found at row 2 make row 2 current. The
         * playback state is copied over too.
         */
        private void mergeIntoService() {
            if (audioService == null || playlist == null) {
                return;
            }
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = playlist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's current index unchanged.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True when both exist and the service's playlist is the same playlist as this one. Playback
     * state is not consulted, so a paused or stopped service also counts.
     */
    private boolean isServicePlayingPlaylist() {
        boolean servicePlayingPlaylist = audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return servicePlayingPlaylist;
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so no runtime check is
     * needed there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Builds the per-row menu. Each entry's item id is the row position and its group id is the
     * action, matching onContextItemSelected. The ringtone entry needs a phone-capable device. An
     * invalid position gives an empty menu.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneCapable()) {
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

    /**
     * Dialog ids for showDialog and removeDialog; 3 is the progress dialog and DIALOG_TRACK_INFO,
     * 2, is the result dialog.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Off uses the dim accent colour and on uses the full content colour. SHUFFLE keeps whatever
     * drawable is already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL:
                // off
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                // on
                shuffleIndicator.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to this playlist and separately to the service's playlist, which may be the
     * same object. The service's list is shuffled only when its order differs from this one or
     * there is no local playlist, so a shared instance is not shuffled twice. The mode is then
     * stored under PLAYLIST_MODE, and the toast is shown only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        AudioService s = audioService;
        Playlist servicePlaylist = s != null ? s.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.isSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent colour. ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS keeps the plain icon, both in the content colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
                repeatIndicator.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Draws both indicators from the stored preferences rather than from the playlist, so they
     * match what the menus show.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleModeSetting());
        updateRepeatIcon(getRepeatModeSetting());
    }

    /**
     * Pushes the mode to the service and the playlist, redraws the icon and stores it under
     * REPEAT_MODE, where getRepeatModeSetting reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Redraws the controls from the service. The seek bar is looked up again each time because
     * onStop clears it. When the service does not hold this playlist, everything resets to zero
     * and the no_track title. Otherwise it sets the range, time labels and title, starts the
     * one-second poll if playing, and installs the seek listener.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isServicePlayingPlaylist()) {
            // Not playing this playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        } else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service title replaces the current text only when no view is cached yet, no
                // text was set, or the no_track placeholder is showing, so status or error text is
                // not overwritten.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total = audioService.getDuration();
                // A duration of -1 means it is unknown and is shown as "0:00".
                if (total != -1) {
                    setTotalTime(TimeFormatter.format(total));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progressValue, boolean fromUser) {
                    // fromUser excludes the poller's own setProgress calls, so only a drag by the
                    // user seeks, and only when the service holds this playlist.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progressValue);
                            }
                            setCurrentTime(TimeFormatter.format(progressValue));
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
    }

    /**
     * Shows pause only when playback is active and the service holds this playlist, and shows play
     * in every other case. Exactly one of the two buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = false;
        if (isPlaying) {
            if (isServicePlayingPlaylist()) {
                isPlayingPlaylist = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the view lazily because it lives in the inflated controls and may be absent.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView == null) {
            return;
        }
        totalTimeView.setText(totalTime);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws,
     * and the callers here pass only the three constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int typeStringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeStringId);
    }

    /**
     * Checks the preconditions in order: storage mounted, a playlist present, a valid index, not a
     * live stream, and a phone for ringtones. Each failure gives its own toast. The item, the
     * playlist folder and the type are then passed to SetRingtoneService, which does the copy and
     * the setting.
     */
    private void setRingtoneFor(int trackIndex, int ringtoneType) {
        String mediaStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(mediaStorageState)) {
            String typeName = ringtoneTypeName(ringtoneType);
            Toast.makeText(Audio374693.this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(Audio374693.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            selectedItem = playlist.getItem(trackIndex);
        }
        if (selectedItem == null) {
            Toast.makeText(Audio374693.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedItem.type.isLiveStream()) {
            String typeName = ringtoneTypeName(ringtoneType);
            Toast.makeText(Audio374693.this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
            return;
        }
        // Devices without telephony can still set notification and alarm sounds; only the ringtone
        // type is refused.
        if (!isPhoneCapable()) {
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(Audio374693.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Intent intent = new Intent(Audio374693.this, SetRingtoneService.class);
        intent.putExtra("com.fennodex.lagulawasindonesia.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.fennodex.lagulawasindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fennodex.lagulawasindonesia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView == null) {
            return;
        }
        currentTimeView.setText(time);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist cursor moves first, so the adapter and the service agree on the current row; it
     * stays moved even if the adapter has no item there. With no connected service, nothing is
     * played. If the connection was lost, the play intent is also used to bind again, and
     * onServiceConnected then redraws the controls.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = recyclerAdapter != null
                ? (AudioItem) recyclerAdapter.getItem(trackIndex) : null;
        if (selectedItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view lets updatePlaybackUi write the new track's title
            // instead of keeping the old text.
            trackTitleView = null;
            if (!playerBound) {
                playerBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Runs once per id until removeDialog. Cancelling the progress dialog cancels the fetch and
     * removes the dialog, so the next showDialog builds a fresh one. The info dialog's view is
     * kept in trackInfoView for onPrepareDialog and onSaveInstanceState, and both OK and cancel
     * clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio374693.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                dialogBuilder.setView(trackInfoView);
                dialogBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        });
                dialogBuilder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                return dialogBuilder.create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is forced onto the action bar, or removed when shareInMenu is off. Refresh is kept
     * only when needRefreshAction is set, and its item is kept in refreshItem for the spinner,
     * which starts now if it was deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    static final int DIALOG_TRACK_INFO = 2;

    /**
     * True for a non-null uri that differs from the last failing one. Example: with lastBadHtml
     * equal to uri U, isNewHtml(U) is false and the stream is not fetched again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's path for it. CacheSyncTask calls this on its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Keeps the item the fetch was started for, so the callback can show the right track.
     */
    private class NewHtmlInfoListener implements TrackInfoCallback {
        final AudioItem trackItem;

        public NewHtmlInfoListener(AudioItem trackItem) {
            this.trackItem = trackItem;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            showTrackInfo(trackItem, StreamInfo.empty());
        }
    }

    /**
     * Text for the info dialog. showTrackInfo fills it, onPrepareDialog reads it, and it is saved
     * and restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * volatile because fetch callbacks write it and the main thread reads it.
     */
    volatile String lastBadHtml;

    /**
     * Clears the fetch state, then posts the dialog work to the main thread. With real stream
     * info, the title gains the stream description, and a status block is built from online or
     * offline, the current and unique listeners, the peak, the maximum and the bitrate, joined
     * with the system line separator. Info that is compared by reference with StreamInfo.empty()
     * leaves the status empty. Artist, album and year are blanked, and the description comes from
     * the item.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getDescription().length() > 0) {
                            trackInfoTitle = trackItem.title
                                    + lineSeparator + lineSeparator
                                    + streamInfo.getDescription();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        trackInfoShoutcast = getString(streamInfo.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                                streamInfo.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * pendingTrackItem is saved as "GettingTrackInfo", so a fetch cut off by recreation starts
     * again through onPrepareDialog.
     */
    int trackInfoScrollY;
    AudioItem pendingTrackItem;

    /**
     * A device with no telephony service is treated as phone-capable. Only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Writes the same keys that onCreate reads. The dialog's scroll offset is captured only while
     * it is showing and its view exists. The refresh flags and statusText let a recreated activity
     * rebuild the menu and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The first call creates the Toast with empty text; later calls replace its text and show it
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio374693.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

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
     * Applies service broadcasts only while the service holds this playlist. STATE_CHANGED maps
     * the state name with valueOf, which throws for a missing or unknown name. Playing redraws
     * fully; Paused shows play and starts the blink; Stopped resets the position and blanks a real
     * title; Preparing shows the new title and the pause button. The rows are redrawn after every
     * state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore the message if this activity's playlist is not playing currently.
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.fennodex.lagulawasindonesia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.STATE");
                intent.getIntExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fennodex.lagulawasindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.fennodex.lagulawasindonesia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.fennodex.lagulawasindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra(
                        "com.fennodex.lagulawasindonesia.extra.NOW_PLAYING_TEXT");
                // An empty title shows the no_track placeholder. While stopped, a real title that
                // was already showing is blanked instead of replaced.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // Keep the title cleared while stopped.
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.fennodex.lagulawasindonesia.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.fennodex.lagulawasindonesia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.fennodex.lagulawasindonesia.extra.ERROR_MESSAGE");
                // Errors replace the title line, so a later no_track check in updatePlaybackUi
                // keeps the message on screen.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text is saved and compared
     * later.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * A swatch colour of -1 leaves the controls background unchanged. darkColor goes to
     * applyThemeColors, where -1 means the colour is taken from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int darkColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(darkColor);
    }

    /**
     * Layout containing the recycler, the controls stub and the ad container that onCreate and the
     * helpers look up by id.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
