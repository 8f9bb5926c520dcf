/*
 * Runs one audio playlist screen. It builds or loads the track list, shows it in a RecyclerView,
 * and passes play, pause, seek, shuffle and repeat requests to a bound AudioService by starting it
 * with action intents. Results come back as local broadcasts: the audio service reports playback
 * state, position and now-playing text, and the playlist manager service reports loaded, expanded
 * or failed playlists, which are installed here and synced to the audio service. Shuffle and
 * repeat modes are stored in a named SharedPreferences file and read back from it on demand. The
 * service is bound and the three receivers are registered in onStart, and all of them are released
 * in onStop.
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
 * Acts as the PlaylistAdapter row click and row context-menu listener, because refreshPlaylistView
 * passes this activity for both. It is also the View.OnClickListener for the transport and mode
 * buttons wired in onCreate.
 */
public class Audio376358 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		           PlaylistAdapter.ContextMenuListener {

    /**
     * Ids of the two managed dialogs. Showing the "getting" dialog makes onPrepareDialog start the
     * info fetch, and the other dialog displays the result.
     */
    final static int TRACK_INFO_DIALOG_ID = 0x02;
    final static int GETTING_TRACK_INFO_DIALOG_ID = 0x03;
    private static boolean defaultEnabled = true;
    /**
     * Resource id of the app name, resolved once in onCreate while it is still -1. Share texts use
     * it as the fallback "listening to" subject.
     */
    int appSourceId = -1;
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so broadcasts reach this activity only between those two calls.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Copies the item and the fetched stream data into the trackInfo fields and opens the result
     * dialog. Callers are fetch callbacks, so the UI work is posted to the handler. Clearing
     * trackInfoTask and trackInfoItem first marks the fetch as finished, so onSaveInstanceState
     * stops saving the item and a recreated activity won't start the fetch again.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the managed progress dialog, rather than only dismissing it, also
                    // keeps the activity from restoring it after recreation.
                    Audio376358.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    String shoutcastStatus;
                    // StreamInfo.empty() is compared by identity and means "no stream data". It is
                    // passed when a fetch is skipped or a non-stream track is shown, and it leads
                    // to the title-only branch with no status text.
                    if (info != null && info != StreamInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        String description = info.getDescription();
                        // Example: title "Evening Radio" with description "Live now" becomes
                        // "Evening Radio", two line separators, then "Live now", all stored in the
                        // title field.
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + sep + sep + description;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five status lines, joined by the platform line separator: online
                        // or offline (any non-zero online value counts as online), current and
                        // unique listeners, peak listeners, maximum listeners, and bitrate. Each
                        // line comes from its own format resource.
                        shoutcastStatus = Audio376358.this.getString(info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                Audio376358.this.getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + sep +
                                Audio376358.this.getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                sep +
                                Audio376358.this.getString(R.string.metadata_max_listeners, info.maxListeners) +
                                sep +
                                Audio376358.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        // Without stream data the title is used alone and the status text stays
                        // empty, which makes onPrepareDialog hide the status section.
                        trackInfoTitle = item.title;
                        shoutcastStatus = "";
                    }

                    trackInfoShoutcast = shoutcastStatus;
                    // Artist, album and year are blanked here, so their sections are hidden in
                    // every dialog opened by this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts at the top. Only a dialog restored after recreation
                    // reuses a saved scroll offset.
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the view only while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Recolors the shuffle button for the given mode. SHUFFLE keeps the current drawable and
     * switches it to the primary color. Every other value, through the default label, restores the
     * shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color = secondaryColor;

            switch (mode) {
                default:
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;
            }

            // SRC_IN tints only the drawable's opaque pixels, so the icon shape stays and only its
            // color changes.
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlist copies, updates the indicator, stores the mode and
     * shows msg as a toast unless msg is null or empty. The local playlist is reshuffled on every
     * switch to SHUFFLE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        // The service's copy is reshuffled only when isSameOrder reports that it differs from the
        // local playlist. With no local playlist it is always reshuffled.
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!audioPlaylist.isSameOrder(playlist)) {
                        audioPlaylist.shuffle();
                    }
                }
                else {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode name goes under PLAYLIST_MODE_KEY, and getShuffleMode parses it back with
        // valueOf, so this key must only ever hold an exact ShuffleMode constant name. commit
        // writes synchronously before the toast is shown.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
     * primary color. OFF and any other value show the plain icon in the secondary color; the final
     * SRC_IN filter decides the tint in each case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            int color = secondaryColor;

            switch (mode) {
                case ONE_TRACK:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                default:
                case OFF:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ALL_TRACKS:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = primaryColor;

                    final int attrColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imgView.setColorFilter(attrColor);

                    break;
            }

            imgView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the repeat mode reaches the service through its setRepeatMode method rather
     * than through its playlist. It is then stored on the local playlist, shown on the indicator
     * and saved under REPEAT_MODE_KEY.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shows a two-button dialog that uses one click listener for both buttons, so callers tell the
     * buttons apart by the which argument. The cancel listener covers back presses and outside
     * taps, so callers can reset the pending request whichever way the dialog closes.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service is
     * playing this activity's playlist. Example: the service plays another screen's playlist, so
     * playing=true still leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        // Both buttons are looked up on first use and cached in their fields.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when the string is non-null and differs from the one recorded by the last
     * failed stream-info fetch; null returns false. onPrepareDialog uses it to avoid refetching
     * from a stream uri that already failed.
     */
    private boolean differsFromLastBadHtml(final String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Returns true only when the cache service is bound, the path is non-empty and a file exists
     * at the service's cached path for it. Any missing piece returns false before the file system
     * is touched.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getCachedPath(filePath)).exists();
    }

    /**
     * Id given to the playlist built in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Audio376358/playlist_842391_671315_376358";
    /**
     * File name that the playlist manager loads from and saves to.
     */
    private static final String PLAYLIST_FILENAME = "Audio376358_playlist.json";
    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat modes; see getPrefs.
     */
    private static final String PLAYLIST_ID = "com.fennodex.lagulawasindonesia.AudioActivity";
    /**
     * Passed to mergeAndDelete when the cache service connects.
     */
    private static final String CACHE_NAME = "Audio376358_cache.dat";
    /**
     * Key under which savePlaylistState stores the current track index, next to "listIndex" and
     * "playerState".
     */
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * The three ringtone codes serve as the runtime permission request codes and as
     * permissionRequestCode values. onRequestPermissionsResult maps them back to RingtoneManager
     * types. WRITE_SETTINGS_REQUEST_CODE is the result code used for the system write-settings
     * screen.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper reachabilityChecker = new AndromoActivity.ParentHelper();
    /**
     * permissionRequestCode and pendingTrackIndex hold a ringtone request while a permission
     * dialog or the settings screen is open. A value of -1 means nothing is pending, and both are
     * reset to -1 once the request completes or is dropped.
     */
    private int permissionRequestCode = -1;
    /**
     * Reused by showToast so that a new message replaces the one on screen.
     */
    private Toast toast = null;
    private Playlist playlist;
    /**
     * Tint colors for the controls and the mode indicators. updateControlColors replaces them from
     * the toolbar theme or palette, and the indicators use primary for an active mode and
     * secondary for an inactive one.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Switches that gate the context and options menu entries. When a switch is false, its entry
     * is left out of the menu and its handler does nothing.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility that the blink timer applies to the current-time view on its next tick; it flips
     * on every tick.
     */
    private boolean statusBlinkVisible = false;
    /**
     * serviceBound becomes true only when the connection callback runs. serviceStartRequested is
     * set as soon as a bind is requested, so onStart won't bind twice while the connection is
     * pending, and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Connection to AudioService, bound from onStart and playTrack. On connect it takes the
     * service from the reference held by the binder, refreshes the controls and restarts the blink
     * if the service is paused on this playlist. It then reconciles the two playlists and runs any
     * pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the service to return a ServiceBinder from onBind.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = ((AudioService) binder.serviceRef.get());
            serviceBound = true;

            refreshPlayerControls();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes the local playlist without
                // starting playback.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When both describe the same playlist, the service's instance becomes the
                    // local one, so the list shows the service's current index and state. A
                    // service holding any other playlist is left alone.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // A track requested by the launching intent takes priority over playFirstOnStart.
                // Both requests are consumed here, so a later connect or refresh won't replay
                // them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnStart = false;
                }
                else if (playFirstOnStart) {
                    playTrack(0);
                    playFirstOnStart = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until the next
            // connect or onDestroy.
            serviceBound = false;
        }
    };
    private boolean cacheServiceBound;
    /**
     * Blinks the current-time view while playback is paused: each tick applies statusBlinkVisible
     * and then flips it. Example: starting from false, the first tick hides the time and the
     * second shows it again. stopStatusBlink stops the timer and forces the view visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (statusBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });
    /**
     * Connection to AudioCacheService. On connect it selects the cache file "audio_cache.dat" and
     * then calls mergeAndDelete with this screen's CACHE_NAME, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = ((AudioCacheService) binder.serviceRef.get());
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A disconnect also drops the stored pendingTask reference.
            pendingTask = null;
        }
    };
    /**
     * Created while the activity is constructed, which happens on the main thread, so runnables
     * posted from fetch callbacks run there.
     */
    private final Handler handler = new Handler();
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether the title may be overwritten or cleared, and it is saved across recreation.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Updates the seek bar and the current time once from the service position, then reposts
     * itself after 1000 ms for as long as the service reports playing. When playback stops it is
     * simply not reposted. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * View inflated for the track info dialog. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are kept in fields so that onSaveInstanceState can
     * save them and onCreate can restore them for a recreated dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the context menu choice until the
     * fetch ends, and it is saved so that a recreated activity restarts the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set from fetch error callbacks, which may run off the main thread. It is saved across
     * recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the info dialog, saved with the instance state and applied again
     * after layout.
     */
    int trackInfoScrollY;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Audio376358.CacheSyncTask cacheTask;
    private AudioCacheService audioCacheService;
    /**
     * Index of the track waiting for a ringtone permission decision; -1 when none is waiting.
     */
    private int pendingTrackIndex = -1;
    /**
     * The refresh action item. It is null before the menu exists and whenever refreshNeeded
     * removes the item from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the menu exists; onCreateOptionsMenu starts
     * the animation then.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It follows playlistExpandable
     * when computed in onCreate and is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True when the track resources describe a playlist that must be expanded through the playlist
     * manager instead of being built directly.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0 once the service and the playlist are ready. onCreate sets
     * it to false.
     */
    private boolean playFirstOnStart;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when absent. It is
     * consumed by onServiceConnected or by refreshPlaylistView, whichever runs first with both
     * pieces ready.
     */
    private int autoPlayTrack = -1;
    private boolean configChanging;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AsyncLoader pendingTask;
    /**
     * True while the track info dialog should be showing. Its OK button and cancel clear it.
     */
    boolean showingTrackInfo;

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the RingtoneManager ringtone, notification and alarm types are accepted and anything
     * else throws. Every caller passes one of those three values.
     */
    private String getSetRingtoneTypeLabel(int type) {
        int resId = 0;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }

        // resId is always set when this line runs, because the default label throws first.
        return getString(resId);
    }

    /**
     * Applies the audio service's broadcasts to the controls, but only while the service is
     * playing this activity's playlist. Broadcasts about any other playlist are ignored, and the
     * controls then stay in the idle state set by refreshPlayerControls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean samePlaylist = isPlayingCurrentPlaylist();

            if (!samePlaylist) {
                return;
            }

            // The state extra must be the exact name of a PlaybackState constant, because valueOf
            // throws for any other string.
            if ("com.fennodex.lagulawasindonesia.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra(
                        "com.fennodex.lagulawasindonesia.extra.STATE");
                intent.getIntExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new track's title and the pause button early, and resets
                    // the position to zero before the first POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopStatusBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing refreshes the whole control set, which also reads the new
                        // duration and starts the once-per-second progress updates.
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;

                    case Paused:
                        // Paused blinks the time display until a later state stops it.
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    case Stopped:
                        // seekBar may have been released by onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopStatusBlink();

                        // After a stop the title is cleared, unless it already shows the no-track
                        // text, which is kept.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the row indicators follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fennodex.lagulawasindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped when there is no seek bar. A missing extra reads as
                // 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.fennodex.lagulawasindonesia.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.fennodex.lagulawasindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.fennodex.lagulawasindonesia.extra.NOW_PLAYING_TEXT");

                // Empty text falls back to the no-track string. Non-empty text that arrives after
                // the service has stopped blanks the title instead, unless the no-track text is
                // showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.fennodex.lagulawasindonesia.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            }
            else if ("com.fennodex.lagulawasindonesia.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title; the play and pause buttons
                // are left to the state broadcasts.
                String errorMessage = intent.getStringExtra(
                        "com.fennodex.lagulawasindonesia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fennodex.lagulawasindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            }
            else if ("com.fennodex.lagulawasindonesia.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    /**
     * Handles results from the playlist manager service. A loaded or expanded playlist replaces
     * the local one, keeps the stored shuffle and repeat modes, is synced to the audio service and
     * is shown in the list. A failed load starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fennodex.lagulawasindonesia.Audio376358.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // pushToService is computed before playlist is replaced. It is true when the
                // service exists and either has no playlist or holds the same playlist as the old
                // local one, so a service playing another screen's list is not taken over.
                // Example: the service plays another activity's playlist, so the result is false.
                boolean pushToService = !((audioService == null) ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));

                // The stored modes are applied to the new playlist so the user's last choice
                // survives a reload.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio376358_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist returns early when the service holds a different
                    // playlist, and pushToService is false in that case too, so that playlist
                    // stays untouched.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    // Only the loaded case saves right away. An expansion asks the manager to save
                    // through the SAVE_AFTER_EXPANDING extra set in expandPlaylist.
                    savePlaylist();

                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerControls();

                    // If the service is paused on this playlist, the time display starts blinking
                    // again.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.fennodex.lagulawasindonesia.Audio376358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist that could not be loaded from its saved file is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.fennodex.lagulawasindonesia.Audio376358.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean pushToService = !((audioService == null) ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio376358_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh animation stops whether or not an expanded playlist was available.
                stopRefreshAnimation();
            }
            else if ("com.fennodex.lagulawasindonesia.Audio376358.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                ;
            }
            else if ("com.fennodex.lagulawasindonesia.Audio376358.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusString = intent.getStringExtra(
                        "com.fennodex.lagulawasindonesia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be an exact PlaylistStatus name. Only an expansion
                    // error needs action here: it ends the refresh animation that expandPlaylist
                    // started.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the track the service is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a connected service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.sync();
                // When the service holds a different instance of the same playlist, its current
                // track position is carried over to the new instance. When the service holds
                // another playlist, the method returns early and changes nothing.
                if (!audioPlaylist.isSameInstance(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is kept only when its item matches the item the
                    // service is actually on. Otherwise the service's current item is looked up in
                    // the new playlist, first with indexOf and then by uri. Example: the service
                    // is on item X at index 3, X sits at index 5 in the new list, so index 5
                    // becomes current.
                    int playIndex = audioPlaylist.getCurrentIndex();
                    if (playIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(playIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playIndex = newPlaylist.indexOf(item);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            playIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new playlist, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }

                // The new playlist takes over the service's playback state so the rows show
                // playing or paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Redraws both indicators from the stored modes, not from either playlist.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Second step of setting a sound, which needs external storage write permission. The code and
     * the track are stored first so that the asynchronous permission result can resume the
     * request. Without the permission it shows a rationale dialog when the system recommends one,
     * otherwise it requests the permission directly, and then returns. With the permission it
     * starts the ringtone service at once and clears the pending state.
     */
    private void checkPermissionThenSave(final int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        final String permissionWriteExt = "android.permission.WRITE_EXTERNAL_STORAGE";

        if (ContextCompat.checkSelfPermission(this, permissionWriteExt)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionWriteExt)) {
                // OK requests the permission with permissionRequestCode as its request code, so
                // onRequestPermissionsResult receives the same 1, 2 or 3. Cancel, any other button
                // and dismissing the dialog all clear the pending state.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio376358.this,
                                        new String[]{permissionWriteExt}, permissionRequestCode);
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else {
                // The ringtone code itself is the request code. pendingTrackIndex stays set until
                // onRequestPermissionsResult reads and clears it.
                ActivityCompat.requestPermissions(this,
                        new String[]{permissionWriteExt}, ringtoneType);
            }

            return;
        }

        // Maps the code to its RingtoneManager type. An unknown code starts nothing, but the
        // pending state is still cleared.
        switch (ringtoneType) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_PERMISSION_REQUEST_CODE:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step when the app may not yet modify system settings. It stores the pending request
     * and offers to open the system write-settings screen. The answer arrives in onActivityResult
     * under WRITE_SETTINGS_REQUEST_CODE, which checks canWriteSettings again and continues with
     * checkPermissionThenSave.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.fennodex.lagulawasindonesia"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Checks one track and hands it to SetRingtoneService. The checks run in order, each with its
     * own long toast: external storage mounted, a playlist present, a valid index with an item,
     * not a live stream, and telephony present when the type is ringtone. Only after all of them
     * pass is the service started with the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // Live streams are refused for every type, and the message names the requested
                    // type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSetRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone needs telephony. Notification and alarm sounds are still allowed
                    // without telephony.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fennodex.lagulawasindonesia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fennodex.lagulawasindonesia.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.fennodex.lagulawasindonesia.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSetRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, with maxAge in milliseconds.
     * The result arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.fennodex.lagulawasindonesia.Audio376358.PlaylistManager.action.LOAD", null,
                this, Audio376358_PlaylistManager.class);

        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    /**
     * A row tap plays that track; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Each entry's item id is the row index and its group id picks the
     * action, which onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share. Example: long-pressing row 5 and choosing the alarm entry delivers
     * group 3 with id 5. An invalid index or a missing playlist adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            // Track info is offered only when the row has an item; otherwise a generic header is
            // used.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in
            // startSetRingtoneService.
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, index, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio376358_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Decodes the row menu: the group id picks the action and the item id is the playlist index.
     * An item id of -1 or an unknown group goes to the superclass. Every group handled here
     * returns true, even when its checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        final int menuId = item.getItemId();

        if (menuId != -1) {
            final int index = menuId;
            final int groupId = item.getGroupId();

            switch (groupId) {
                default:
                    handled = super.onContextItemSelected(item);
                    break;

                // Each sound entry first checks whether the app may write system settings. If it
                // may not, the settings flow runs and resumes later from onActivityResult.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSave(
                                    RINGTONE_PERMISSION_REQUEST_CODE, index);
                        }
                        else {
                            requestWriteSettingsPermission(
                                    RINGTONE_PERMISSION_REQUEST_CODE, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSave(
                                    NOTIFICATION_PERMISSION_REQUEST_CODE, index);
                        }
                        else {
                            requestWriteSettingsPermission(
                                    NOTIFICATION_PERMISSION_REQUEST_CODE, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSave(
                                    ALARM_PERMISSION_REQUEST_CODE, index);
                        }
                        else {
                            requestWriteSettingsPermission(
                                    ALARM_PERMISSION_REQUEST_CODE, index);
                        }
                    }
                    break;

                // Share builds a plain-text "listening to" message for the selected item and opens
                // the system chooser. A missing playlist or item shows an error toast instead.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        int errorMsgId = 0;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);

                            if (selectedItem != null) {
                                String shareMsg = buildNowPlayingText(selectedItem);

                                if (shareMsg.length() == 0) {
                                    shareMsg = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appSourceId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                final String key = Intent.EXTRA_TEXT;
                                intent.putExtra(key, shareMsg);
                            }
                            else {
                                errorMsgId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            errorMsgId = R.string.error_no_playlist;
                        }

                        if (errorMsgId != 0) {
                            int toastDuration = Toast.LENGTH_LONG;
                            Toast.makeText(this, errorMsgId, toastDuration).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Info only stores the item and opens the progress dialog; onPrepareDialog for
                // that dialog starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();

                            trackInfoItem = selectedItem;

                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }

                    break;

                // Group 11 downloads a track and then plays it. It builds a PLAY PendingIntent for
                // AudioService carrying the index, the playlist owner, the manager action prefix
                // and the title, adds a PendingIntent that reloads the saved playlist, and gives
                // both to the cache service. Items that are not downloadable and live streams are
                // skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if ((selectedItem == null) || !selectedItem.isDownloadable() ||
                                selectedItem.type.isLiveStream()) {
                            break;
                        }

                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        // Otherwise a matching earlier PendingIntent would be returned with its
                        // old extras.
                        final int requestCode = RequestCodes.next();
                        final int listIndex = index;
                        final Playlist trackList = playlist;
                        final String trackTitle = selectedItem.title;

                        final Intent playIntent = new Intent(
                                "com.fennodex.lagulawasindonesia.audio.action.PLAY", null,
                                this, AudioService.class);

                        playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.TRACK_INDEX",
                                listIndex);
                        playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
                        if (trackList != null) {
                            String playlistId = trackList.ownerClassName;
                            playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYLIST_ID",
                                    playlistId);
                        }

                        final String managerPrefix = Audio376358_PlaylistManager.getActionPrefix();
                        playIntent.putExtra(
                                "com.fennodex.lagulawasindonesia.extra.PLAYLIST_MANAGER_PREFIX",
                                managerPrefix);

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.TITLE",
                                    trackTitle);
                        }

                        final Intent playlistLoadIntent = Audio376358_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);

                        final int managerRequestCode = RequestCodes.next();
                        final PendingIntent playlistLoadPendingIntent =
                                PendingIntent.getService(this, managerRequestCode,
                                        playlistLoadIntent, 0);
                        playIntent.putExtra(
                                "com.fennodex.lagulawasindonesia.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoadPendingIntent);

                        final PendingIntent playPendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise the service is started with a DOWNLOAD intent carrying the
                            // same uri, the autoplay flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false,
                                        true, playPendingIntent);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.fennodex.lagulawasindonesia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra("com.fennodex.lagulawasindonesia.extra.AUTOPLAY", true);
                                intent.putExtra("com.fennodex.lagulawasindonesia.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);

                                startService(intent);
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();

                            break;
                        }
                    }
                    else {
                        break;
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Group 12 only queues a download, without autoplay, under the same item checks.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if ((selectedItem == null) || !selectedItem.isDownloadable() ||
                                selectedItem.type.isLiveStream()) {
                            break;
                        }

                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.fennodex.lagulawasindonesia.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI",
                                    selectedItem.uri);
                            intent.putExtra("com.fennodex.lagulawasindonesia.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                    break;

                // Group 13 cancels a download. It needs the bound cache service and has no intent
                // fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem == null) {
                            break;
                        }

                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                    break;

                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop apply only when the row is the current track of the playlist the
                // service holds. They are sent as service intents.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // Group 18 restarts a track from the beginning. For the current track of the
                // service's playlist it seeks to 0 and clears the saved progress. For any other
                // row it only clears the saved progress, which needs the cache service. The list
                // is redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updatePlaylist = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }

                            updatePlaylist = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                updatePlaylist = true;
                            }
                        }

                        if (updatePlaylist) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Group 19 deletes the cached file, either directly or through a DELETE intent
                // when the cache service isn't bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(selectedItem.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.fennodex.lagulawasindonesia.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Plays a track of this playlist. It marks the track current locally, takes the item at that
     * position from the adapter, pushes the whole playlist to the service and sends PLAY with the
     * index. Nothing is sent when the adapter has no item there or the service isn't connected,
     * but the local current index has already moved by then.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(position);
        }

        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.TRACK_INDEX", position);

                startService(playIntent);

                // Clearing the cached title view makes setTrackTitle look it up again.
                trackTitleView = null;

                // Binding with the play intent when not yet bound lets the connection callback
                // refresh the controls. When already bound, they are refreshed at once.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerControls();
                }
            }
        }
    }

    /**
     * Routes the transport and mode buttons. With the service connected, play first hands over the
     * local playlist, so pressing play switches the service to this screen's playlist at its
     * current index, or at 0 without a playlist. Pause and stop go to the service whatever it is
     * playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));

                    playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return;
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next control the service only while it plays this playlist.
                // Otherwise they just move the local current track and redraw the list, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, taking the stored mode as the
                // current one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores the saved dialog and
     * title state, and then builds the playlist or requests it. The service is not bound here;
     * that waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio376358_activity_title);

        // The controls layout is inflated through the stub, and the stub is hidden if inflation
        // returns nothing. NO_ID keeps the inflated root's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the list skip re-measuring itself when its rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appSourceId == -1) {
            appSourceId = AppInfo.getAppNameResId(this);
        }

        boolean restoringDialog;
        if (savedInstanceState != null) {
            // A saved item means a fetch was in progress, so the dialog counts as being restored
            // even when no info dialog was showing.
            restoringDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown right away, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringDialog = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The requested track is played once the service and the playlist are ready; -1 means
            // no request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnStart = false;

        // While the manager is already loading, no new request is sent; its result still arrives
        // through the receiver.
        if (!Audio376358_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio376358_track_types,
                    R.array.Audio376358_track_files);

            // Expandable playlists come from the manager. The saved file is accepted if it is at
            // most one day old, but while a track info dialog is showing or being restored the age
            // limit passed is 0.
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !restoringDialog ? 86400000L : 0L);
            }
            else {
                // Otherwise the playlist is built here from the four track resource arrays, using
                // the stored modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_KEY;

                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio376358_track_files,
                        R.array.Audio376358_track_titles,
                        R.array.Audio376358_track_descriptions,
                        R.array.Audio376358_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh start recomputes the flags; a recreated activity keeps the restored
            // values.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio376358_track_types, R.array.Audio376358_track_files);
            }

            // If an expansion is under way, the refresh animation resumes, and it waits for the
            // menu if needed.
            if (Audio376358_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes updateControlColors take its colors from the toolbar theme until a palette
        // color arrives.
        updateControlColors(-1);
    }

    /**
     * Creates the two managed dialogs; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;

        switch (id) {
            default:
                dlg = super.onCreateDialog(id);
                break;

            case TRACK_INFO_DIALOG_ID:
                // The view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                dlg = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            // Cancelling the progress dialog cancels the running fetch, drops the pending item and
            // removes the dialog.
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog pdlg = new ProgressDialog(this);

                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });

                dlg = pdlg;
                break;
        }

        return dlg;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it copies the trackInfo fields
     * into the view and hides each optional section whose text is empty. For the progress dialog
     * it starts the fetch that suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && (trackInfoView != null)) {
                    View v;
                    TextView detailTextView;

                    detailTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (detailTextView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        String titleText =
                                (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                                        getString(R.string.track_has_no_title);

                        detailTextView.setText(titleText);
                    }

                    v = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    detailTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section toggles three views together: heading, divider line and text.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (detailTextView != null) {
                            detailTextView.setText(trackInfoArtist);
                            detailTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (detailTextView != null) {
                            detailTextView.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    detailTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (detailTextView != null) {
                            detailTextView.setText(trackInfoAlbum);
                            detailTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (detailTextView != null) {
                            detailTextView.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    detailTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (detailTextView != null) {
                            detailTextView.setText(trackInfoYear);
                            detailTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (detailTextView != null) {
                            detailTextView.setVisibility(View.GONE);
                        }
                    }

                    v =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    detailTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (detailTextView != null) {
                            detailTextView.setText(trackInfoShoutcast);
                            detailTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (detailTextView != null) {
                            detailTextView.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    detailTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (detailTextView != null) {
                            detailTextView.setText(trackInfoDescription);
                            detailTextView.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, after layout,
                            // because ScrollView clamps the offset to its content height.
                            ScrollView sv = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (sv != null) {
                                final ScrollView scrollview = sv;

                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                };

                                sv.post(r);
                            }
                        }
                    }
                    else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (detailTextView != null) {
                            detailTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG_ID:
                // Live streams are queried with AudioLoader unless their uri is the one that
                // failed last time. In that case the dialog opens at once with no stream data.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;

                    if (item.type.isLiveStream()) {
                        String html = item.uri;

                        if (differsFromLastBadHtml(html)) {
                            trackInfoItem = item;

                            AudioLoader.FetchCallback listener = new AudioLoader.FetchCallback() {

                                @Override
                                public void onFetched(StreamInfo info) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(final String html, int status) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (html != null) {
                                        lastBadHtml = html;
                                    }

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                                Audio376358.this.showToast(Audio376358.this
                                                        .getString(
                                                                R.string.no_track_info_found));
                                            }
                                        });
                                    }
                                }
                            };

                            // The task is stored before it runs so that cancelling the progress
                            // dialog can stop it.
                            AudioLoader task = new AudioLoader(listener);

                            trackInfoTask = task;
                            task.execute(new String[]{html});
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;

                        // Other tracks fetch their own info, but on success the dialog still
                        // receives StreamInfo.empty(), so it shows the item's title and
                        // description.
                        TrackInfoCallback listener = new TrackInfoCallback() {

                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                trackInfoTask = null;
                                trackInfoItem = null;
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
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                            showToast(Audio376358.this.getString(
                                                    R.string.no_track_info_found));
                                        }
                                    });
                                }
                            }
                        };

                        // Asset tracks are opened from the playlist's folder inside the app
                        // assets, or from Playlist.ASSET_FOLDER when there is no playlist. An
                        // empty folder means the uri is itself the asset path. Example: folder
                        // "music" and uri "a.mp3" give "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask t = new AssetInfoTask(listener);

                            trackInfoTask = t;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                                String path = url;

                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + "/" + url;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(path);
                                t.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened ends the fetch the same way an
                                // error callback does: state cleared, progress dialog removed, and
                                // a no-info toast.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                            Audio376358.this.showToast(Audio376358.this.getString(
                                                    R.string.no_track_info_found));
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Tracks that are neither streams nor assets are fetched remotely from
                            // their uri.
                            RemoteInfoTask t = new RemoteInfoTask(listener);

                            trackInfoTask = t;
                            t.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Without a pending item, the dialog is removed with a toast saying the track
                    // has no info.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                Audio376358.this.trackInfoItem = null;
                                Audio376358.this.trackInfoTask = null;
                                Audio376358.this.showToast(
                                        Audio376358.this.getString(R.string.selected_track_has_no_info));
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();

                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is pinned to the bar with its icon when enabled, and removed otherwise. The
     * refresh item is kept only while refreshNeeded is set, and a refresh requested before the
     * menu existed starts its animation now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track info fetch and stops the blink timer before the activity goes away.
     * audioService is dropped so that later callbacks see no service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        blinkController.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Return from the write-settings screen. If the permission is now granted and a request is
     * still pending, continue to the storage permission step; otherwise forget the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionThenSave(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Handles the options menu; items left unhandled go to the superclass. The repeat entries do
     * nothing without a playlist and then fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share prefers what the service is playing: its title as "listening to" text, unless
            // that is the no-track text, followed by the current item's uri when it has one.
            // Without a service track it uses the local current item, and with nothing at all it
            // uses the app name.
            case R.id.share:
                String shareText = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();

                    if (title != null && title.length() > 0) {
                        String notTitle = getString(R.string.no_track);
                        if (!title.equals(notTitle)) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(audioItem);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(
                            R.string.listening_to, AppInfo.getAppName(this, appSourceId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Finishes a storage permission request started by checkPermissionThenSave. The request code
     * is the ringtone code, which picks the RingtoneManager type, and pendingTrackIndex gives the
     * track. A denial or empty result starts nothing, and the pending state is cleared for every
     * request code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case RINGTONE_PERMISSION_REQUEST_CODE:
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
            case ALARM_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final int index = pendingTrackIndex;

                    switch (requestCode) {
                        default:
                            break;
                        case RINGTONE_PERMISSION_REQUEST_CODE:
                            startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                            break;

                        case NOTIFICATION_PERMISSION_REQUEST_CODE:
                            startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                            break;

                        case ALARM_PERMISSION_REQUEST_CODE:
                            startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves the list scroll position, playback state and current index whenever the activity
     * leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * On return from the stopped state, an expandable playlist is updated according to the
     * manager's status. EXPANDED triggers a new expansion, SAVED reloads the file if it is at most
     * one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Audio376358_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // 60 * 60 * 24 * 1000 = 86,400,000 ms, the same one-day limit onCreate uses. It
                // fits in an int before widening to long.
                final long MILLISECS_PER_DAY = (60 * 60 * 24) * 1000;
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything that onCreate restores, so the keys must match exactly on both sides,
     * including "LastBad7Html". The scroll offset is written only while the dialog is showing;
     * otherwise it is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once per start, registers the three local receivers if needed, and
     * refreshes the controls from whatever the service reports.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStartRequested is set before binding, so a second onStart or a playTrack call
        // won't bind again before the connection callback arrives.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent intent = new Intent("com.fennodex.lagulawasindonesia.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fennodex.lagulawasindonesia.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fennodex.lagulawasindonesia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fennodex.lagulawasindonesia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fennodex.lagulawasindonesia.Audio376358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.fennodex.lagulawasindonesia.Audio376358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.fennodex.lagulawasindonesia.Audio376358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.fennodex.lagulawasindonesia.Audio376358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.fennodex.lagulawasindonesia.Audio376358.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerControls();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache task, unbinds, unregisters the receivers, and drops the cached seek bar and title
     * views so the next refresh looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio376358_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also happens when a bind was only requested, because bindService registers the
        // connection before it connects.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Receives colors from the toolbar palette. A background other than -1 colors the controls
     * bar, and the foreground color, or -1 for the theme default, goes to updateControlColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        updateControlColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * onCreate's view lookups after super.onCreate depend on this layout, which contains the
     * music_controls stub and the list.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets primaryColor to the given color, or to the toolbar theme's primary text color when
     * color is -1, and derives secondaryColor from the theme and primaryColor. Play, pause,
     * previous, next, title and both times use primary; the two mode indicators use secondary.
     * With -1 and no toolbar theme, primaryColor keeps its previous value.
     */
    private void updateControlColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, for
     * refreshPlaylistView. It also stores the playlist's playback state name and current index,
     * all in the activity's own private preferences, a different file from the one getPrefs opens.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        String stateName = playlist.playbackState.name();

                        editor.putString("playerState", stateName);
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Opens the named preferences file that every instance of this screen shares for the modes.
     */
    private SharedPreferences getPrefs() {
        int prefsMode = MODE_PRIVATE;
        return getSharedPreferences(PLAYLIST_ID, prefsMode);
    }

    /**
     * Returns true only when the service and the local playlist both exist and describe the same
     * playlist. Most control paths use it to decide whether the service's state belongs to this
     * screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean samePlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return samePlaylist;
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a device that reports
     * PHONE_TYPE_NONE fails.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh animation by expanding the refresh item's action view.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            // The menu isn't ready yet; start once it has been created.
            pending = true;
        }

        startProgressWhenReady = pending;
    }

    /**
     * Collapses the refresh action view and cancels any pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Ends the blink and leaves the time visible. It does nothing if the time view was never
     * looked up.
     */
    private void stopStatusBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar again and makes all controls match the service. If the service plays
     * this playlist, it enables seeking, sets max, position, times and title, and starts the
     * progress updates. Otherwise it shows the idle state. Without a seek bar in the layout,
     * nothing changes.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only if no title view is cached, nothing
                    // has been shown yet, or the no-track text is showing, so a title from a newer
                    // broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int seekPosition = audioService.getPosition();
                    String positionText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        positionText = TimeFormatter.format(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-per-second updates; progressRunnable keeps reposting itself
                    // while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only when it plays this playlist, and the time
                // text follows the drag either way. Changes made by setProgress fail the fromUser
                // check and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Idle state when the service is absent or plays another playlist: disabled bar, zero
            // times, the play button and the no-track title.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopStatusBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Creates the adapter on first use, passing this activity as context and as both listeners, or
     * gives the playlist to the existing adapter. It then scrolls to the row saved by
     * savePlaylistState.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio376358));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int firstVisiblePosition = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }

        // A pending autoplay runs here only if the service is active, or paused on another
        // playlist, but the request is consumed in every case. Example: the service is paused on
        // this same playlist, so an autoplay request for track 2 is dropped and the paused track
        // stays.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioServicePlaylist);

                if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                playFirstOnStart = false;
            }
            else if (playFirstOnStart) {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioServicePlaylist);

                if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }

                playFirstOnStart = false;
            }
        }
    }

    /**
     * Gives the manager a playlist built without tracks but carrying this screen's id, modes and
     * owner. It then asks the manager to expand the four track resource arrays, save the result to
     * PLAYLIST_FILENAME and broadcast PLAYLIST_EXPANDED or ERROR, both handled by
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.fennodex.lagulawasindonesia.Audio376358.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio376358_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio376358_PlaylistManager.setLoadedPlaylist(builder.build());

        int arrayId = R.array.Audio376358_track_files;
        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILES_RES_ID", arrayId);

        arrayId = R.array.Audio376358_track_titles;
        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.TITLES_RES_ID", arrayId);

        arrayId = R.array.Audio376358_track_descriptions;
        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                arrayId);

        arrayId = R.array.Audio376358_track_types;
        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                arrayId);

        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Both time setters cache their view on first lookup; the current-time view is also the one
     * the blink timer toggles.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The text is stored in statusText even when no title view exists, so the checks against the
     * no-track string still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds the share subject: the title, then whichever of artist, album and year exist, in
     * parentheses and separated by commas, then the uri when the item has one. Example: title
     * "Song", artist "A", year "1970", no album, with a uri gives "Song (A, 1970)", a space and
     * the uri. Without a title the uri alone is used, and the result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingMsg = "";
        if (audioItem != null) {
            String t = audioItem.title;

            if (t != null && t.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    t += " (";

                    if (hasArtist) {
                        t += artist;

                        if (hasAlbum) {
                            t += ", " + album;
                        }

                        if (hasYear) {
                            t += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        t += album;

                        if (hasYear) {
                            t += ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            t += year;
                        }
                    }

                    t += ")";
                }

                if (audioItem.hasUrl()) {
                    if (t.length() > 0) {
                        t += " ";
                    }

                    t += audioItem.uri;
                }

                nowPlayingMsg = t;
            }
            else {
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    nowPlayingMsg = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingMsg);
    }

    /**
     * Reads the stored mode, which defaults to OFF when nothing is stored. valueOf never returns
     * null and throws on an unknown name, so the fallbacks to the playlist, the service and OFF
     * run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Follows the same scheme as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The manager saves the playlist it currently holds, so the current playlist is handed to it
     * before the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.fennodex.lagulawasindonesia.Audio376358.PlaylistManager.action.SAVE", null,
                this, Audio376358_PlaylistManager.class);
        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio376358_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * A single Toast is created on first use and reused, so a new message replaces the current one
     * instead of queuing behind it. Null or empty messages are skipped.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Background pass that brings the cache service's record for each playlist item in line with
     * the files on disk and, when the service plays this playlist, with the playback state. The
     * activity field must be set before execute. It returns true when any record changed, and
     * onPostExecute then redraws the list. Cancelling, as onStop does, stops the loops before the
     * next item.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio376358 activity;

        @Override
        protected final Object doInBackground(Object args[]) {
            boolean listDirty = false;

            // Returns false when there is no playlist or no cache service.
            if (activity.playlist == null || activity.audioCacheService == null) {

                return listDirty;
            }

            // Storage readiness gates every file check: when storage isn't ready, every cached
            // file counts as missing.
            final boolean cacheEnabled = NetworkPolicy.isStorageReady();
            final boolean downloadEnabled = NetworkPolicy.isDownloadAllowed();

            if (activity.audioService != null) {
                final boolean samePlaylist = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());

                // When the service plays another playlist, AudioItem.empty() is used so that no
                // row counts as the current item.
                AudioItem audioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                final int len = activity.playlist.size();

                for (int i = 0; (i < len) && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    final String url = item.uri;
                    final boolean isCurrentItem = item.isSameAs(audioItem);

                    if (activity.audioCacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                        // A record marked cached whose file is gone is marked as not downloaded. A
                        // DOWNLOADED record is confirmed as cached if its file exists, or reset to
                        // NONE if not, and either way counts as a change.
                        if (cacheItem.cached) {
                            boolean fileExists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);

                            if (!fileExists) {
                                activity.audioCacheService.setDownloaded(url, false);
                                listDirty = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);

                            if (fileExists) {
                                activity.audioCacheService.setDownloaded(url, true);
                            }
                            else {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }

                            listDirty = true;
                        }

                        CacheItem.CacheState status = cacheItem.state;

                        // With downloads allowed, QUEUED records of downloadable items that are
                        // not live streams are queued again. Records left PLAYING or STREAMING for
                        // any track other than the service's current one are set to STOPPED.
                        if (downloadEnabled && (status == CacheItem.CacheState.QUEUED)) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.enqueueDownload(item.uri);
                            }
                        }
                        else if (((status == CacheItem.CacheState.PLAYING)
                                || (status == CacheItem.CacheState.STREAMING))
                                && (!samePlaylist || (!isCurrentItem))) {
                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                            listDirty = true;
                        }
                    }

                    // The service's current item gets STREAMING, PLAYING or PAUSED from the
                    // service. In any other service state the item is skipped and its record is
                    // left as it is.
                    if (samePlaylist) {
                        if (isCurrentItem) {
                            AudioCacheService service = null;
                            CacheItem.CacheState state = CacheItem.CacheState.NONE;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    service = activity.audioCacheService;
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    service = activity.audioCacheService;
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                service = activity.audioCacheService;
                                state = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }

                            service.setStatus(url, state);
                            listDirty = true;
                        }
                    }
                }
            }
            else {
                // Without the audio service only the file checks run, and playback states are left
                // untouched.
                final int len = activity.playlist.size();

                for (int i = 0; (i < len) && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    final String url = item.uri;

                    if (activity.audioCacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                        if (cacheItem.cached) {
                            boolean fileExists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);

                            if (!fileExists) {
                                activity.audioCacheService.setDownloaded(url, false);

                                listDirty = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);

                            if (fileExists) {
                                activity.audioCacheService.setDownloaded(url, true);
                            }
                            else {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }

                            listDirty = true;
                        }
                    }
                }
            }

            return listDirty;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the screen unchanged.
            if (isCancelled()) {
                return;
            }

            // The result is the Boolean returned by doInBackground.
            Boolean listChanged = (Boolean) result;

            if (listChanged) {
                if ((activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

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

}
