/*
 * An Android screen that lists one fixed set of audio tracks in a RecyclerView, with a transport
 * bar (play, pause, previous, next), a seek bar, a time display and shuffle and repeat indicators.
 * Playback is delegated to a bound AudioService. Local broadcasts from that service, from
 * Audio374140_PlaylistManager and from SetRingtoneService drive the view updates. The playlist is
 * built at once from resource arrays, or for expandable lists is loaded or expanded by the
 * playlist manager, which answers with broadcasts that swap in the new list and hand it to the
 * service. Shuffle and repeat modes persist in a named preferences file and are mirrored into both
 * the local list and the service's copy. A per-track context menu offers track info dialogs,
 * sharing, cache actions, and setting a track as a system sound through a chain of write-settings
 * and storage permission requests.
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
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the transport buttons. It is also the item-click and
 * context-menu listener of the PlaylistAdapter it creates in refreshList, which is why it passes
 * itself to the adapter three times. Most state lives in fields shared between the lifecycle
 * callbacks, the two service connections and three broadcast receivers, and all of them run on the
 * main thread except CacheUpdateTask.doInBackground.
 */
public class Audio374140 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {

    /**
     * Pending sound file creation permission request
     */
    private int pendingRequestCode = -1;
    /**
     * Despite the name, this holds the playlist position of the track to be set as a sound, while
     * pendingRequestCode holds the sound kind (1 ringtone, 2 notification, 3 alarm). Both are -1
     * when nothing is pending. They are cleared on cancel, on denial and after the permission
     * result, and they survive only while the activity instance lives.
     */
    private int pendingRequestType = -1;

    /**
     * App name string resource, resolved on creation when -1
     */
    int appNameResId = -1;

    /**
     * Current Playlist
     */
    private Playlist playlist;

    /**
     * Player type
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Audio item list recycler view
     */
    protected RecyclerView recyclerView;
    /**
     * Kept in a field so savePreferences can read the first fully visible row and refreshList can
     * scroll back to the stored row after the adapter's data is replaced.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Timer to control the blinking
     * of the current time view
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // On each timer tick the current-time view flips between visible and invisible.
        // blinkVisible holds the visibility to apply on this tick, so with its initial false the
        // first tick hides the view and the next one shows it again.
        @Override
        public final void run() {
            // currentTimeView is found lazily by setCurrentTime. Ticks that arrive before that
            // lookup do nothing and leave blinkVisible unchanged.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);

                // The flag is flipped only after it is applied. The sequence is therefore hidden,
                // shown, hidden, and so on, starting from whatever startTitleBlink left visible.
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler binds to the Looper of the thread that creates the activity, which is
     * the main thread. Runnables posted through it in the track-info code therefore run where
     * dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Reusable toast
     */
    private Toast toast = null;

    /**
     * Control button colors
     */
    private int activeColor = -536870913;
    /**
     * Both colors start from the same fixed value and are replaced by applyThemeColors at the end
     * of onCreate, and again when onToolbarSwatchReady delivers a swatch. The indicator update
     * methods read them each time they tint.
     */
    private int inactiveColor = -536870913;

    /**
     * Holds the last swatch color used as the background of the controls bar. It is written only
     * when onToolbarSwatchReady receives a value other than -1.
     */
    private int toolbarColor;

    /**
     * Audio service that handles playback.
     */
    private AudioService audioService;
    /**
     * Set to true only in onServiceConnected. Together with serviceStartRequested it decides
     * whether onStart binds again, whether playTrack binds or just refreshes, and whether onStop
     * unbinds.
     */
    private boolean serviceBound = false;

    /**
     * Set ringtone
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Playlist manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Created and registered in onStart and unregistered and nulled in onStop, so each start
     * registers exactly one instance.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean retainingConfig;

    // Whether the playlist has to be expanded asynchronously
    private boolean playlistExpandable;

    // Whether the first track should be played once the playlist is ready
    private boolean restorePending;

    /**
     * Track index taken from the launch intent's AutoPlayTrack extra, or -1 when there is none. It
     * is consumed once, by whichever of onServiceConnected and refreshList first has both a
     * playlist and a service, and then reset to -1 so the track does not start a second time.
     */
    private int autoPlayTrack = -1;

    /**
     * Audio cache service that handles metadata retrieval and cache management.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AsyncLoader cacheServiceRef;
    /**
     * Background reconciliation task. onStop cancels and drops it, and the task reaches the
     * playlist and both services through its own activity field.
     */
    private Audio374140.CacheUpdateTask cacheUpdateTask;

    /**
     * Audio Service Receiver receives from Audio Service and updates views
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Toolbar controls and text
     */
    private ImageButton playButton;
    /**
     * updatePlayPauseButtons keeps these two buttons mutually exclusive: exactly one is visible
     * whenever both exist in the layout.
     */
    private ImageButton pauseButton;


    /**
     * Display rotation
     */
    private int displayRotation = -1;

    /**
     * Seekbar and times and progress
     */
    private SeekBar seekBar;
    /**
     * Also the view that the blink timer toggles. It stays null until setCurrentTime first finds
     * it in the layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide when the title may be replaced or blanked.
     */
    private String statusText;

    /**
     * Toast helper
     */
    private void showToast(String msg)
                                           {
        // Null or empty messages show nothing. A single Toast is created on first use and then
        // reused, so a new message replaces the text already on screen instead of queuing another
        // toast behind it.
        if (msg != null && msg.length() > 0) {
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
     * Helpers to manage shuffle and repeat indicators
     */
    private SharedPreferences getPrefs() {
        // A named, private preferences file that holds the shuffle and repeat modes. The list
        // position and player state are stored separately through getPreferences, whose file
        // belongs to this activity class.
        return getSharedPreferences("com.fennodex.lagulawasindonesia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preferences are the source of truth. When nothing is stored, the default name OFF is read
     * back. The stored string must name a RepeatMode constant, because valueOf throws
     * IllegalArgumentException otherwise.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPref = getPrefs();

        if (sharedPref != null) {
            // Example: after the user cycles to ONE_TRACK, setRepeatMode has stored "ONE_TRACK",
            // and this call maps it back to RepeatMode.ONE_TRACK.
            repeatMode = Playlist.RepeatMode.valueOf(
                sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // valueOf never returns null, so this fallback runs only when no preferences object is
        // available. It then prefers the local playlist's mode, then the service's mode, and
        // finally OFF.
        if (repeatMode == null) {
            repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default
     * when nothing has been stored yet.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPref = getPrefs();

        if (sharedPref != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                sharedPref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Reached only without a preferences object. The local playlist's mode wins over the
        // service's mode, and SEQUENTIAL is used when neither exists.
        if (shuffleMode == null) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
        }

        return shuffleMode;
    }

    /**
     * Tints the shuffle button from the mode. SEQUENTIAL resets the icon and uses inactiveColor.
     * SHUFFLE keeps the current icon and uses activeColor. Any other value also resets the icon
     * and tints it inactive, but returns before the shared tint at the end.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            int color = inactiveColor;

            // mode must not be null, because switching on a null enum throws. Every caller passes
            // either getShuffleMode or a constant.
            switch (mode) {
                case SEQUENTIAL:
                    Drawable dr = getResources().
                                    getDrawable(R.drawable.ic_shuffle_black_24dp);

                    indicator.setImageDrawable(dr);

                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    Drawable dr2 = getResources().
                                    getDrawable(R.drawable.ic_shuffle_black_24dp);

                    indicator.setImageDrawable(dr2);
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: the local playlist, the service's playlist, the
     * indicator and the preferences file. A non-empty message is toasted last. Selecting SHUFFLE
     * reshuffles the local list each time, even when it was already shuffled.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service may hold the very same instance after onServiceConnected adopted it, or a
        // separate copy. The mode is set on the service's copy in either case.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when isSameOrder reports that its order
            // differs from the just-shuffled local list, or when there is no local list to compare
            // against.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.isSameOrder(playlist) : true)) {

                servicePlaylist.shuffle();
            }
        }

        // The indicator is updated before persisting, so the screen reflects the new mode even if
        // no preferences object is returned.
        updateShuffleIndicator(shuffleMode);

        // Update sharedPreferences
        SharedPreferences sharedPref = getPrefs();

        if (sharedPref != null) {

            // commit writes synchronously. The value is read back by getShuffleMode on the very
            // next toggle click or menu preparation, so it has to be stored before control
            // returns.
            SharedPreferences.Editor editor = sharedPref.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Notify the user
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon, while ALL_TRACKS and OFF show the plain repeat icon.
     * OFF returns early with the inactive tint. Both active modes end with the activeColor SRC_IN
     * tint applied at the bottom of the method.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int color = inactiveColor;

            switch (mode) {
                case ONE_TRACK:
                    Drawable dr = getResources().
                                    getDrawable(R.drawable.ic_repeat_one_black_24dp);

                    indicator.setImageDrawable(dr);

                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    Drawable dr2 = getResources().
                                    getDrawable(R.drawable.ic_repeat_black_24dp);

                    indicator.setImageDrawable(dr2);

                    // The final SRC_IN filter after the switch replaces this filter, so ALL_TRACKS
                    // is shown in activeColor just like ONE_TRACK.
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(color);

                    color = activeColor;
                    break;

                // OFF and any unknown mode use the plain icon, tinted with color, which still
                // holds inactiveColor at this point.
                case OFF:
                default:
                    Drawable dr3 = getResources().
                                    getDrawable(R.drawable.ic_repeat_black_24dp);

                    indicator.setImageDrawable(dr3);
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat needs no reordering. The service is told through its setter, the local playlist field
     * is set directly, the indicator is retinted, and the mode is committed under REPEAT_MODE
     * before any toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Update the sharedPreferences
        SharedPreferences sharedPref = getPrefs();

        if (sharedPref != null) {

            SharedPreferences.Editor editor = sharedPref.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Notify the user
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Helper to set up a user confirmation dialog
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                               DialogInterface.OnCancelListener cancelListener) {

        // One listener receives both buttons and tells them apart by its which argument. The
        // cancel listener covers the back key or a tap outside the dialog, which fire neither
        // button. The dialog is shown at once and the method returns before the user answers.
        new AlertDialog.Builder(this).setMessage(msg).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Second step of the set-sound flow. It makes sure WRITE_EXTERNAL_STORAGE is granted and then
     * starts SetRingtoneService. reqCode (1 ringtone, 2 notification, 3 alarm) doubles as the
     * runtime permission request code, so onRequestPermissionsResult can tell which sound type to
     * set. pos is the track position in the playlist.
     */
    private void requestSoundPermission(final int reqCode, final int pos) {

        // Keep a reference to the original request
        pendingRequestCode = reqCode;
        // Stored first because a grant arrives later in onRequestPermissionsResult, which only has
        // the request code and must read the track position from this field.
        pendingRequestType = pos;

        // Should we get the WRITE_EXTERNAL_STORAGE permission ?
        if (ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                           ) != PackageManager.PERMISSION_GRANTED) {

            // When the user has denied the permission before, an explanation dialog comes first.
            // OK then asks the system, while Cancel or dismissal clears the pending request so a
            // later result cannot act on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                                this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )) {
                // Show an explanation to the user *asynchronously*
                // -- don't block this thread waiting for the user's response!
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),

                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {

                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Passes the stored pendingRequestCode rather than reqCode.
                                    // The two are equal unless another request replaced the
                                    // pending values while this dialog was open.
                                    ActivityCompat.requestPermissions(
                                            Audio374140.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // The negative button and any other button end the flow
                                    // without asking the system, so nothing waits in
                                    // onRequestPermissionsResult.
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    }
                );
            } else {
                // No rationale is needed, so the system is asked directly. The answer, granted or
                // denied, arrives in onRequestPermissionsResult with pendingRequestCode as its
                // request code.
                ActivityCompat.requestPermissions(
                        Audio374140.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
        } else {
            // Permission is already available
            switch (reqCode) {
                // Already granted, so the sound is set immediately by mapping the request code to
                // its RingtoneManager type. An unknown code sets nothing but still clears the
                // pending request below.
                case 1: // RingTone
                    startSetRingtoneService(pos, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // Notification
                    startSetRingtoneService(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // Alarm
                    startSetRingtoneService(pos, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clearing here keeps a stale position from being reused by a later onActivityResult
            // or permission result.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * First step when canWriteSettings is false. After the user confirms, the system screen for
     * this package's write-settings access opens with request code 50. onActivityResult checks
     * again and, if access is now granted, continues with requestSoundPermission using the stored
     * code and position.
     */
    private void requestWriteSettingsPermission(final int reqCode, final int pos) {

        // Keep a reference to the original request
        pendingRequestCode = reqCode;
        pendingRequestType = pos;

        // Show user confirmation dialog
        showConfirmDialog(

            getString(R.string.write_settings_permission_request),

            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(
                        DialogInterface dialog,
                        int which) {

                    // Only the positive button leaves the pending values set, because
                    // onActivityResult needs them to resume. Every other outcome clears them right
                    // away.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            // The package URI scheme makes the settings screen open directly on
                            // this app's toggle instead of a list of all apps.
                            intent.setData(Uri.parse("package:" + "com.fennodex.lagulawasindonesia"));
                            // The result returns to onActivityResult under code 50. That handler
                            // does not read the result code; it checks canWriteSettings instead.
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                    }
                }
            },

            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            }
        );
    }

    /**
     * Audio item list adapter listeners
     */
    @Override
    public void onItemClick(int position) {

        // Negative positions are ignored. Any other row starts playing through playTrack, which
        // also binds the service when it is not yet bound.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        // Each entry encodes the action in its group id (6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and the track position in its item id, and onContextItemSelected decodes
        // both. A missing playlist or an invalid position produces no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists. A null item still gets the
                // generic header and whatever sound and share entries are enabled.
                menu.add(6,
                         position,
                         0,
                         R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // hasTelephony also returns true when no TelephonyManager is available, so ringtone
            // entries disappear only on devices that report PHONE_TYPE_NONE.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1,
                         position,
                         0,
                         R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2,
                         position,
                         0,
                         R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3,
                         position,
                         0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4,
                         position,
                         0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Context menu selections
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is a track position, not a resource id. -1 marks items that were not built
        // with a position, and those go straight to the superclass.
        int position = item.getItemId();

        // Returned before the group is read, so a position of -1 in any group never reaches the
        // handlers below.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group 6 remembers the item and shows progress dialog 3. onPrepareDialog for 3 starts the
        // loader for pendingTrackItem, and the loaded result replaces it with dialog 2.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 4 and 11 to 19 are handled here. A handled group that cannot act breaks out
        // of the switch and still returns true, so the selection counts as consumed.
        switch (groupId) {

            // Setting a sound needs write-settings access first (API 23 and later) and then the
            // storage permission. Each case returns true as soon as the request chain starts,
            // although the sound is set later.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            // Shares the track as plain text, built by buildNowPlayingText from the title, any
            // artist, album and year, and the URL. A missing item or playlist shows an error
            // toast, and the case then breaks to the final return true without sharing.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String musicText = buildNowPlayingText(audioItem);

                            // Falls back to naming the app when the built text is empty.
                            if (musicText.length() == 0) {
                                musicText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, musicText);

                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Download-then-play. A PLAY intent for the service is wrapped in a PendingIntent that
            // the cache service receives with the download request. A second PendingIntent, for
            // the manager's load of the saved playlist file, travels inside the PLAY intent.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    // Only downloadable, non-stream items qualify. Other items fall through to
                    // break and the final return true.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code for each PendingIntent matters: with flags 0,
                        // getService returns an existing matching PendingIntent unchanged, which
                        // would keep the extras (track index, title) of an earlier request.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.fennodex.lagulawasindonesia.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio374140_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.TITLE", title);
                        }

                        // The load intent names the same JSON file that savePlaylist and
                        // expandPlaylist write, so it reads the list saved for this activity.
                        Intent loadIntent = Audio374140_PlaylistManager.createLoadIntent(this,
                                "Audio374140_playlist.json");
                        playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // The PLAY intent's extras (track index, playlist id, manager prefix,
                        // title) are fixed at this point. Changes to playIntent after this line
                        // would not reach the PendingIntent.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null) {
                            // With the cache service bound, the request goes through a direct
                            // call. Otherwise the same request travels in a DOWNLOAD intent that
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);

                            } else {
                                Intent downloadIntent = new Intent("com.fennodex.lagulawasindonesia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.fennodex.lagulawasindonesia.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.fennodex.lagulawasindonesia.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // getService returned null: the failure is reported, and the selection is
                        // still consumed.
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // A plain download only queues the file. Live streams, non-downloadable items and a
            // missing playlist fall through to the final return true.
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.fennodex.lagulawasindonesia.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI",
                                audioItem.uri);
                        downloadIntent.putExtra("com.fennodex.lagulawasindonesia.extra.AUTOPLAY",
                                false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service. Unlike download and delete, there is no
            // intent fallback, so nothing happens while the service is unbound.
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the selected track, exactly as a row click does.
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the menu's track is the one the service is on, within
            // this same playlist. Any other case breaks and is still consumed.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {

                    // startIndex and auto-play are reset before each command, matching what
                    // playTrack and the connection callback do before they hand over the list.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // Rewind. For the current track in this list, the player seeks to 0 and the stored
            // progress is reset. For any other track, only the stored progress in the cache
            // service is reset. Without the cache service, other tracks cannot be rewound.
            case 18:
                // Rewind
                if (audioService != null && playlist != null) {
                    boolean handled = false;

                    // Example: the service plays this list at index 2. Rewinding row 2 seeks to 0,
                    // while rewinding row 5 only resets row 5's saved progress.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        handled = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        handled = true;
                    }

                    // The whole list is redrawn so the row shows the reset progress. Without an
                    // adapter the case breaks and still returns true.
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached copy: a direct call when the cache service is bound, otherwise a
            // DELETE intent that starts the service.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.fennodex.lagulawasindonesia.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI",
                                audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            // Unknown groups go to the superclass. Known groups that decline to act skip this
            // branch and return true below.
            default:
                return super.onContextItemSelected(item);
        }

        // Reached by every known group that broke out of the switch without acting.
        return true;
    }

    /**
     * Static and shared by all instances of this activity. In this class it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentHelper compatHelper = new AndromoActivity.ParentHelper();

    /**
     * Asynchronous track information loading
     */
    String trackInfoTitle;
    /**
     * These fields are filled by fillTrackInfo or by the tag callback in onPrepareDialog and read
     * when dialog 2 is prepared. onSaveInstanceState saves them and onCreate restores them, so a
     * recreated dialog shows the same text.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Vertical scroll of the dialog's ScrollView. It is reset to 0 for each new result and
     * restored after layout when the description is shown.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * True while dialog 2 is up. Its OK and cancel handlers clear it. After recreation it makes
     * onCreate load the playlist with a max age of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is set from the context menu, cleared when a result
     * arrives or the fetch is cancelled, and parcelled across recreation so the fetch can start
     * again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running loader, kept so that cancelling progress dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Saved and restored under the LastBad7Html key. isNewHtml compares a stream URI against it: a
     * live stream whose URI equals this value skips the network fetch and shows empty stream info.
     */
    volatile String lastHtml;

    /**
     * A null URI never counts as new, so such stream items also skip the fetch.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Turns stream statistics into the dialog fields. The title gets the stream description
     * appended after a blank line. The stats text lists online state, current and unique
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are emptied so
     * the dialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast = "";

        // A null info or the object returned by empty(), compared by reference, yields just the
        // item title and an empty stats text, so the stats section is hidden.
        if (info != null && info != StreamInfo.empty()) {
            String sep = System.getProperty("line.separator");

            // Example: title "Radio" with description "Live" gives "Radio", a blank line, then
            // "Live". An empty description leaves just "Radio".
            trackInfoTitle = info.getDescription().length() > 0 ?
                                    item.title + sep + sep +
                                    info.getDescription() : item.title;

            // Any non-zero online value selects the online string. Every line but the last ends
            // with the platform line separator.
            shoutcast = getString(info.online != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + sep;

            shoutcast += getString(R.string.metadata_current_listeners,
                                    info.currentListeners,
                                    info.uniqueListeners) + sep;

            shoutcast += getString(R.string.metadata_peak_listeners,
                                    info.peakListeners) + sep;

            shoutcast += getString(R.string.metadata_max_listeners,
                                    info.maxListeners) + sep;

            shoutcast += getString(R.string.metadata_bitrate,
                                    info.bitrate);

        } else {
            trackInfoTitle = item.title;
        }

        // The description comes from the playlist item, not from the stream, in both branches.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Callback from the stream loader. It clears the task and the pending item at once, then posts
     * the dialog swap through the main-thread handler so it runs in a later message.
     */
    private void onTrackInfoLoaded(final AudioItem item, final StreamInfo info) {

        // Cleared before posting so a cancel of dialog 3 arriving in between finds no task to
        // cancel.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {

            // removeDialog drops managed dialog 3 completely, so the next request recreates it in
            // onCreateDialog. showDialog(2) then calls onPrepareDialog to fill the info view.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Background task to update the state of the cached tracks
     */
    final class CacheUpdateTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground dereferences it with no null check.
         */
        Audio374140 activity;

        /**
         * Runs off the main thread. It reconciles each tracked item's cache state with the files
         * on disk and with what the player is doing, and returns true when any state was written
         * so onPostExecute redraws the list.
         */
        @Override
        protected final Object doInBackground(Object[] nothing) {

            boolean rVal = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // Storage readiness gates the file checks. When storage is not ready, every cached
                // or downloaded item is treated as missing.
                boolean cachingAllowed = NetworkPolicy.isStorageReady();
                // Download permission matters only for QUEUED items, which are resubmitted for
                // download.
                boolean queueingAllowed = NetworkPolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service plays another list, songItem is an empty item, and isSameAs
                    // against it decides currSong.
                    boolean currListMatches = activity.playlist.
                                                isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem songItem = currListMatches ?
                                                activity.audioService.getCurrentItem() :
                                                AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    // isCancelled is checked on each pass, so cancel(true) from onStop ends the
                    // loop early; the interrupt alone does not stop it.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String path = item.uri;
                            // Computed before the tracked check because the play-state update
                            // below also applies to untracked items.
                            boolean currSong = item.isSameAs(songItem);

                            // Check to see whether this item is one we track
                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                CacheItem.CacheState state = cacheItem.state;

                                // A cached entry whose file cannot be found is marked not
                                // downloaded. An entry whose file exists is left as it is and does
                                // not count as a change.
                                if (cacheItem.cached) {
                                    // If a file was once used, and now the
                                    // cache is cleared,
                                    //  then set the report accordingly
                                    boolean saveStatus = false;

                                    if (cachingAllowed && activity.audioCacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        File file = null;

                                        if (fileName != null && fileName.length() > 0) {
                                            file = new File(activity.audioCacheService.
                                                                        getCachedPath(fileName));
                                        }

                                        if (file != null && file.exists()) {
                                            saveStatus = true;
                                        }
                                    }

                                    // Only a missing file changes anything here. Example: fileName
                                    // "a.dat" with no such file under getCachedPath means
                                    // setDownloaded(path, false) and a redraw.
                                    if (!saveStatus) {
                                        activity.audioCacheService.setDownloaded(path, saveStatus);
                                        rVal = true;
                                    }

                                } else if (state == CacheItem.CacheState.DOWNLOADED) {
                                    // If files were removed from the cache
                                    // then set the report accordingly
                                    boolean saveStatus = false;

                                    if (cachingAllowed && activity.audioCacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        File file = null;

                                        if (fileName != null && fileName.length() > 0) {
                                            file = new File(activity.audioCacheService.
                                                                        getCachedPath(fileName));
                                        }

                                        if (file != null && file.exists()) {
                                            saveStatus = true;
                                        }
                                    }

                                    // Unlike the cached branch, a DOWNLOADED item always has a
                                    // state written and always counts as a change. A file that is
                                    // present is confirmed as downloaded, and a missing file drops
                                    // the state to NONE.
                                    if (saveStatus) {
                                        activity.audioCacheService.setDownloaded(path, saveStatus);
                                    } else {
                                        activity.audioCacheService.
                                                        setStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    rVal = true;
                                }

                                // Read again after the writes above, in case they changed this
                                // item's state before the queue and play checks.
                                state = cacheItem.state;

                                // QUEUED items are resubmitted only when downloads are currently
                                // allowed, and never for live streams or non-downloadable items.
                                if (queueingAllowed && state == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                        // Start a download for this file
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }

                                } else if (state == CacheItem.CacheState.PLAYING ||
                                           state == CacheItem.CacheState.STREAMING) {

                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current track in this list is stale and becomes
                                    // STOPPED.
                                    if (!currListMatches || !currSong) {
                                        activity.audioCacheService.
                                            setStatus(path, CacheItem.CacheState.STOPPED);
                                        rVal = true;
                                    }
                                }
                            }

                            // If the user is currently playing this song
                            // report the current play state
                            if (currListMatches && currSong) {

                                // The current row follows the player: STREAMING or PLAYING while
                                // playing, PAUSED when paused. Any other player state leaves the
                                // row's state as it was.
                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                                path,
                                                                CacheItem.CacheState.STREAMING);
                                        rVal = true;

                                    } else {
                                        activity.audioCacheService.setStatus(
                                                                path,
                                                                CacheItem.CacheState.PLAYING);
                                        rVal = true;
                                    }

                                } else if (activity.audioService.isPaused()) {

                                    activity.audioCacheService.setStatus(
                                            path, CacheItem.CacheState.PAUSED);

                                    rVal = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the player service, only the file checks run. QUEUED items are not
                    // resubmitted and play-state marks are left alone.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String path = item.uri;

                            // Check to see whether this item is one we track
                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.audioCacheService.
                                                                getCacheItem(path);

                                if (cacheItem.cached) {

                                    // If a file was once used, and now the cache is cleared,
                                    // then set the report accordingly
                                    boolean saveStatus = false;

                                    if (cachingAllowed && activity.audioCacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        File file = null;

                                        if (fileName != null && fileName.length() > 0) {
                                            file = new File(activity.audioCacheService.
                                                                        getCachedPath(fileName));
                                        }

                                        if (file != null && file.exists()) {
                                            saveStatus = true;
                                        }
                                    }

                                    if (!saveStatus) {
                                        activity.audioCacheService.setDownloaded(path, saveStatus);
                                        rVal = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If files were removed from the cache then
                                    // set the report accordingly
                                    boolean saveStatus = false;

                                    if (cachingAllowed && activity.audioCacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        File file = null;

                                        if (fileName != null && fileName.length() > 0) {
                                            file = new File(activity.audioCacheService.
                                                                        getCachedPath(fileName));
                                        }

                                        if (file != null && file.exists()) {
                                            saveStatus = true;
                                        }
                                    }

                                    if (saveStatus) {
                                        activity.audioCacheService.setDownloaded(path, saveStatus);
                                    } else {
                                        activity.audioCacheService.
                                                            setStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    rVal = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean, which onPostExecute unboxes.
            return rVal;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {

            // Process the result
            Boolean update = (Boolean)result;

            // The list is redrawn only when a state was written and the task was not cancelled.
            // notifyDataSetChanged runs on the main thread, as onPostExecute does.
            if (!isCancelled() && update) {

                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * If the device has a telephony subsystem
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
        // hides the ringtone option and blocks setting a ringtone.
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * So we can restart the progress animation
     * once the refresh menu item exists
     */
    private boolean startProgressWhenReady;

    /**
     * If we should display the refresh action
     */
    private boolean needRefresh;

    /**
     * So we can trigger refreshes
     */
    private MenuItem refreshMenuItem;

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the menu is not built
     * yet, the request is remembered in startProgressWhenReady, and onCreateOptionsMenu replays
     * it.
     */
    private void updateRefreshState() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;

        } else {
            // Don't start the progress animation until we have a menu item
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one, and always clears the remembered request, so a
     * menu built later does not start progress again.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Service connections and callbacks
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder carries the service through a serviceRef, which yields the service object
            // itself; no interface proxy is involved.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            // Update the ui
            refreshPlayerUi();

            // A paused track of this list keeps the time view steady instead of blinking.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                // Stop the title blinking
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // Check if a new playlist needs to be stored
            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();

                // A service holding a non-empty playlist keeps it. Only an empty or missing
                // service playlist is replaced by the local list, with its current index ready.
                if (otherPlaylist != null && otherPlaylist.size() != 0) {

                    // When the service already holds this same playlist, the activity adopts the
                    // service's instance. Both then share one object, and the adapter shows the
                    // service's current index and order.
                    if (playlist.isSamePlaylist(otherPlaylist)) {
                        playlist = otherPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }

                } else {
                    // Set the queue, with the current track ready to play
                    audioService.setPlaylist(playlist);

                    // Simplifies the playlist management required
                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);
                }

                // Simulate the autoplay controls
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;

                    // Make sure not to auto restore afterwards
                    restorePending = false;

                } else if (restorePending) {
                    playTrack(0);

                    restorePending = false;
                }
            }

            // The indicators are refreshed from preferences, which stay authoritative over
            // whatever modes the service's list carries.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Selects the shared file audio_cache.dat, then calls mergeAndDelete with this
            // activity's own cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();

            cacheBound = true;

            // Runs as soon as the connection exists, before any cache call from this activity.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio374140_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheServiceRef = null;
        }
    };

    /**
     * Playlist loaded, saved, expanded, etc receiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Messages from the playlist manager. LOADED and EXPANDED swap in the manager's
            // current playlist, NOT_LOADED falls back to expansion, and ERROR stops the refresh
            // animation only for expansion errors.
            String action = intent.getAction();

            if ("com.fennodex.lagulawasindonesia.Audio374140.PlaylistManager.broadcast.PLAYLIST_LOADED".
                                                                    equals(action)) {

                boolean storePlaylist = true;

                // storePlaylist is false when there is no service, or when the service holds a
                // different playlist, so loading this list never takes over another list's
                // playback.
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                            !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    storePlaylist = false;
                }

                // Retrieve the repeat/shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Restore the playlist
                Playlist updatedPlaylist =
                            Audio374140_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keeps the service's current track in the reloaded list and hands the list to
                    // the service, unless the service holds some other playlist.
                    restorePlaylistPosition(playlist);

                    // The adapter is given the new list, the saved scroll position is restored,
                    // and any pending auto-play runs. The loaded list is then saved back through
                    // the manager.
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // Set the queue, with the current track ready to play
                    if (storePlaylist) {
                        // startIndex is reset with every hand-over, as everywhere else in this
                        // class.
                        audioService.setPlaylist(playlist);

                        // Simplifies the playlist management required
                        audioService.startIndex = 0;
                    }

                    // Update the Ui
                    refreshPlayerUi();

                    // As on connect, a paused track of this list stops the blinking that
                    // refreshPlayerUi may have left running.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                        // Stop the title blinking
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }

            } else if ("com.fennodex.lagulawasindonesia.Audio374140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                                                                    equals(action)) {
                // The manager found no usable saved list, so the playlist is rebuilt by expansion
                // from the resource arrays, and the result arrives as EXPANDED.
                expandPlaylist();

            } else if ("com.fennodex.lagulawasindonesia.Audio374140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                                                                    equals(action)) {

                // Same swap as LOADED, but without saving, since expandPlaylist already asked the
                // manager to save after expanding, and without refreshing the player UI. The
                // refresh animation stops whether or not a playlist came back.
                boolean storePlaylist = true;

                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                            !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    storePlaylist = false;
                }

                // Retrieve the repeat/shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Restore the playlist
                Playlist updatedPlaylist = Audio374140_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restorePlaylistPosition(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Set the queue, with the current track ready to play
                    if (storePlaylist) {
                        audioService.setPlaylist(playlist);

                        // Simplifies the playlist management required
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when getCurrentPlaylist returned null, so the progress indicator never
                // stays on after an expansion broadcast.
                stopRefreshAnimation();

            } else if ("com.fennodex.lagulawasindonesia.Audio374140.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing

            } else if ("com.fennodex.lagulawasindonesia.Audio374140.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries the name of a PlaylistStatus constant. A null status is ignored,
                // while a name that matches no constant makes valueOf throw.
                String status = intent.getStringExtra(
                        "com.fennodex.lagulawasindonesia.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Save and load errors need no UI change here. Only an expansion error stops
                    // the refresh progress.
                    PlaylistStatus errStatus = PlaylistStatus.valueOf(status);

                    switch (errStatus) {

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the playlist to the audio service, keeping the track
     * that the service is currently on
     */
    private void restorePlaylistPosition(Playlist newPlaylist) {

        // Keeps the service on the same track when a reloaded copy of its playlist arrives, by
        // finding that track again in the new list. When the service holds a different playlist,
        // the method returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.sync();

                // When the service already holds the very instance in the playlist field, there is
                // nothing to re-map. Only the playback state is copied before the hand-over.
                if (!servicePlaylist.isSameInstance(playlist)) {

                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // If the service's index is -1 or no longer points at its current item, that
                    // item is searched for in the new list, first as an item and then by URI.
                    // Example: the service index is -1 and its item sits at position 2 of the new
                    // list, so index 2 is used.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                                                           audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }

                        } else {
                            index = -1;
                        }
                    }

                    // An index outside the new list, including -1, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list reports the service's playback state, so whatever reads it sees the
                // real player status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service has no playlist at all. In that case the new list is
            // installed without any index mapping.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON file, passing timeThreshold as the maximum
     * age in milliseconds. onCreate passes 0 when track info was showing, and 86400000 (24 hours)
     * otherwise. The answer arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long timeThreshold) {
        // Load the playlist if one has been saved
        Intent intent = new Intent("com.fennodex.lagulawasindonesia.Audio374140.PlaylistManager.action.LOAD",null,this,Audio374140_PlaylistManager.class);

        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME", "Audio374140_playlist.json");

        // The age limit travels as a long extra, so callers must pass a long value.
        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", timeThreshold);
        startService(intent);
    }

    /**
     * The list is handed over through the manager's static current-playlist slot rather than the
     * intent, so that slot must be filled before startService.
     */
    private void savePlaylist() {

        String action = "com.fennodex.lagulawasindonesia.Audio374140.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, this, Audio374140_PlaylistManager.class);

        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME", "Audio374140_playlist.json");
        // When playlist is null, the slot is set to null before the save request is sent.
        Audio374140_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Refresh the list
     */
    private void refreshList() {

        // Without a RecyclerView nothing happens, not even the auto-play handling below.
        if (recyclerView == null) {
            // Current content view doesn't support this operation
            return;
        }

        // Restore the recycler view
        if (recyclerView.getAdapter() == null) {
            // The RecyclerView was just created
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                        R.layout.audio_list_row_audio374140));

        } else {
            // Update the dataset seen by the adapter
            PlaylistAdapter adapter =
                (PlaylistAdapter)(recyclerView.getAdapter());

            // Replacing the dataset keeps the existing adapter. Only its playlist changes.
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);

        // The row stored by savePreferences in the per-activity preferences file; 0 scrolls to the
        // top when nothing was saved.
        if (sharedPref != null) {
            int listIndex = sharedPref.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Handle requested autoplay
        if (playlist != null && audioService != null) {

            // Auto-play runs only when both the list and the service exist. The request is then
            // consumed whether or not playback starts.
            if (autoPlayTrack >= 0) {
                boolean pQueueLoaded = playlist.
                                    isSamePlaylist(audioService.getPlaylist());

                // Playback starts when the service reports isActive, or when it is paused on a
                // different list. When it is paused on this very list, the request is dropped so
                // the user's pause stands.
                if (audioService.isActive() ||
                        (audioService.isPaused() && !pQueueLoaded)) {

                    // Start the playlist
                    playTrack(autoPlayTrack);
                }

                // Reset the pending request
                autoPlayTrack = -1;

            } else {
                // Without a restore request the method returns here, and restorePending stays
                // false.
                if (!restorePending) {
                    return;
                }

                boolean pQueueLoaded = playlist.
                                    isSamePlaylist(audioService.getPlaylist());

                // Same condition as for auto-play, but playback starts from the first track.
                if (audioService.isActive() ||
                        (audioService.isPaused() && !pQueueLoaded)) {

                    playTrack(0);
                }
            }

            // Reset the pending request
            restorePending = false;
        }
    }

    /**
     * Fills the manager's static slot with a playlist built without tracks and carrying the
     * current modes, then asks the manager to expand the four resource arrays into it and save the
     * result. The refresh animation runs until an EXPANDED or expansion ERROR broadcast arrives.
     */
    private void expandPlaylist() {

        String action = "com.fennodex.lagulawasindonesia.Audio374140.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(action,null,getApplicationContext(),Audio374140_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Uses the same id as the default playlist built in onCreate, so an expanded list and a
        // list built from resources carry one id.
        builder.id = "Audio374140/playlist_842391_671315_374140";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Must be set before startService, because the manager expands into this slot.
        Audio374140_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio374140_track_files);

        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio374140_track_titles);

        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio374140_track_descriptions);

        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio374140_track_types);

        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME",
                "Audio374140_playlist.json");

        // Asks the manager to write the expanded list to the JSON file afterwards, which is why
        // the EXPANDED handler does not save it again.
        intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts progress now, or on the next menu build if the refresh item does not exist yet.
        updateRefreshState();
    }

    /**
     * Start the timer
     */
    private void startTitleBlink() {
        // The view is forced visible after start, so the first tick hides it and the blinking
        // begins from a shown state.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing. The chain ends by not
     * reposting once playback stops, the service is gone or the seek bar is null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means there is no position. The time then shows 0:00, and
                    // the progress of -1 is clamped to the bar's minimum by SeekBar.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        // Set the progress text view
                        setCurrentTime(TimeFormatter.format(position));

                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Keep updating only while playing
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the callback to that view. onStop
                        // nulls the field, so the next tick skips the update and the chain ends.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Update the seek bar time views
     */
    private void setCurrentTime(String time) {
        // Looked up lazily because the controls come from the inflated stub and references are
        // dropped in onStop.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Update the track title view
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so saved state and the
        // no_track comparisons stay in step with what was requested.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * UI helpers
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // The pause button shows only when the service plays this activity's list. Another list's
        // playback leaves the play button visible here.
        boolean playing = isPlaying && isPlayingThisPlaylist() ? true : false;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Marks the track as current locally. If the adapter has that item and the service exists, the
     * whole list goes to the service and a PLAY intent carries the index. Without a bound service
     * it binds with that same intent; otherwise it refreshes the UI at once.
     */
    private void playTrack(int currentItemIndex) {

        if (playlist != null) {
            // Save the current Item index
            playlist.setCurrentIndex(currentItemIndex);
        }

        // Get the selected item
        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ?
                            (AudioItem)adapter.getItem(currentItemIndex) :
                            null;

        // No service means no playback, but the current index has already moved, so the next play
        // click starts from this track.
        if (item != null && audioService != null) {

            // Set the queue, with the track ready to play
            audioService.setPlaylist(playlist);

            // Simplifies the playlist management required
            audioService.startIndex = 0;

            audioService.setAutoPlay(false);

            // Start playback
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());

            // The service resolves the track from the playlist it was just given plus this index.
            intent.putExtra("com.fennodex.lagulawasindonesia.extra.TRACK_INDEX", currentItemIndex);
            startService(intent);

            // Clearing titleView makes the next refreshPlayerUi take the title from the service
            // and look the view up again.
            titleView = null;

            // Connect to the service for live updates
            if (!serviceBound) {

                // Recorded before binding so onStart does not bind a second time and onStop
                // unbinds even if the connection has not completed.
                serviceStartRequested = true;
                bindService(
                        intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE
                );

            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * OnClickListener implementation
     */
    @Override
    public void onClick(View view) {

        // Dispatches by view id. Play, pause and stop need the service; previous and next fall
        // back to moving the local cursor; the two indicators cycle their modes.
        if (view == null)
            return;

        int id = view.getId();

        // Play hands the current list to the service and resumes at the list's current index, or
        // at 0 when there is no list.
        if (id == R.id.play) {
            if (audioService != null) {

                // Set current Playlist to the service
                audioService.setPlaylist(playlist);

                // Simplifies playlist management with a single queue
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                // The index is read after setPlaylist, from the local list, which is the object
                // the service just received.
                int pos = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.fennodex.lagulawasindonesia.extra.TRACK_INDEX", pos);
                intent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }

        } else if (id == R.id.prev) {
            // When the service is on this list the service moves to the previous track. Otherwise
            // only the local cursor moves and the rows redraw, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);

            } else if (playlist != null) {
                // Moves only the local cursor. The next play click starts from the new index.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {

            // Same scheme as previous: the service advances, or else only the local list advances,
            // with MANUAL as the reason.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);

            } else if (playlist != null) {
                // Advancing locally uses the list's own shuffle and repeat rules for the next
                // index.
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // Toggles between the two shuffle modes, based on the persisted value.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));

            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each new
            // mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {

                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * SeekBar reporting
     */
    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a playlist that isSamePlaylist matches, whether it is
        // playing, paused or stopped.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void refreshPlayerUi() {

        // Found again on each call because onStop nulls the field. Without a seek bar in the
        // layout, none of the controls are updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Set the status information
                if (audioService.hasTrack()) {
                    int pos, duration;

                    // The track duration becomes the bar's maximum, so positions from getPosition
                    // can be used as progress directly.
                    pos = audioService.getDuration();
                    seekBar.setMax(pos);

                    // The title is taken from the service only when no title view is cached, no
                    // title is known, or the title still shows no_track. Now-playing and error
                    // texts set earlier therefore stay.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // Restore the seek position
                    pos = audioService.getPosition();
                    String newTime;

                    // -1 from getPosition shows 0:00 at the start of the bar.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        newTime = TimeFormatter.format(pos);

                    } else {
                        seekBar.setProgress(0);
                        newTime = "0:00";
                    }

                    // Set the times views and start the progress timer
                    setCurrentTime(newTime);

                    duration = audioService.getDuration();
                    newTime = duration != -1 ?
                        TimeFormatter.format(duration) : "0:00";

                    setTotalTime(newTime);

                    // Starts the one-second updater only while playing. A paused track shows a
                    // fixed position.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);

                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on every refresh. Only user drags act on it, and
                // code-driven progress changes are ignored.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                                         boolean fromUser) {
                                // Dragging always updates the time text, but it seeks only while
                                // the service is on this list.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist())
                                        audioService.seekTo(progress);

                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // Update the play/pause controls
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Set the status
                seekBar.setEnabled(false);
                // The idle state: disabled bar at 0, play button, 0:00 times, the no_track title
                // and a blinking time. The rows are redrawn to drop any playing mark.
                seekBar.setProgress(0);

                // Set the controls accordingly
                updatePlayPauseButtons(false);

                // Reset the timer views
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                // Blinks only once currentTimeView is known; setCurrentTime above has just looked
                // it up.
                startTitleBlink();

                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Broadcast receiver for AudioService to update UI
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Make sure it's relevant to this activity
            String action = intent.getAction();

            // Broadcasts are ignored while the service is on another list, so another list's
            // playback never changes these views.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.fennodex.lagulawasindonesia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.STATE");
                intent.getIntExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);

                // STATE carries a PlaybackState name. A missing value or an unknown name makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // While preparing, the pause button shows, the time blinks and progress is
                    // back at 0:00 until playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        // Update the play/pause button states
                        updatePlayPauseButtons(true);

                        startTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing: {
                        refreshPlayerUi();

                        // Update the play/pause button states
                        updatePlayPauseButtons(true);

                        startTitleBlink();
                        break;
                    }

                    // Pausing shows the play button and stops the blinking.
                    case Paused: {
                        // Update the play/pause button states
                        updatePlayPauseButtons(false);

                        // Stop the timer
                        if (blinkTimer != null)
                            blinkTimer.stop();
                        break;
                    }

                    // Stopped resets the bar and time and shows the play button. The title is
                    // blanked only if it shows something other than no_track.
                    case Stopped: {
                        // Reset all playback information, if necessary
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        // Update the play/pause button states
                        updatePlayPauseButtons(false);

                        startTitleBlink();

                        // Compared with no_track so the idle title set by refreshPlayerUi is not
                        // erased.
                        if (statusText != null && !statusText.
                                    equals(getString(R.string.no_track))) {

                            // Reset the top controls
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the rows so play marks follow the service.
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.fennodex.lagulawasindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The service's position broadcasts move the bar and time even when the
                    // one-second updater is not running. A missing extra gives 0.
                    int position = intent.getIntExtra("com.fennodex.lagulawasindonesia.extra.SEEK_POSITION", 0);

                    // Set the seek bar and progress views
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.fennodex.lagulawasindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped, a real text is replaced
                // by an empty title unless no_track is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);

                } else if (audioService != null) {

                    // Example: the service is stopped, the title shows "Song", and "Song" arrives
                    // again, so the title becomes empty.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.
                                    equals(getString(R.string.no_track))) {

                        text = "";
                    }
                }

                // Restore the title view
                setTrackTitle(text);

            } else if ("com.fennodex.lagulawasindonesia.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing

            } else if ("com.fennodex.lagulawasindonesia.broadcast.ERROR".equals(action)) {
                // The error text replaces the title and stays until another title is set.
                String message = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.ERROR_MESSAGE");

                if (message != null) {
                    // Set the error status to the header
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     *  Receiver for audio cache service broadcasts
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     *  Establish the content view
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Whether binding to the audio service has been requested
     */
    private boolean serviceStartRequested = false;

    /**
     * Inflates the controls, wires the buttons and the list, restores saved dialog and refresh
     * state, then either builds the playlist from resources or asks the manager to load it.
     * Binding and receiver registration happen later in onStart, so the list and the service meet
     * in onServiceConnected or in the manager's broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Initialize any local and shared variables here
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The title comes from this activity's string resource, the same string used for
        // analytics.
        setToolbarTitle(R.string.Audio374140_activity_title);

        // Establish the controls
        ViewStub stub =
                (ViewStub)findViewById(R.id.music_controls);

        // The stub is replaced by the music_controls layout. With NO_ID, the inflated root keeps
        // the id from that layout, which onToolbarSwatchReady looks up as a LinearLayout.
        if (stub != null) {
            // Set the layout then inflate the view
            stub.setLayoutResource(R.layout.music_controls);
            // If inflate returns null the stub is hidden, and every later lookup of a control
            // finds nothing and is skipped.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Setup the click handlers
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);

        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);

        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat =
            (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Set up the recyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, so it can skip remeasuring
        // itself when the data changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 means not resolved yet.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Whether track info was shown or being fetched before the restart
        boolean showingTrackInfo = false;

        // Restore the old configuration
        if (savedInstanceState != null) {
            // Restore the playlist track info requests
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The local copy also becomes true when a fetch was in flight, which the field does
            // not. The two together choose the load's max age below.
            this.showingTrackInfo = showingTrackInfo;

            lastHtml = savedInstanceState.getString("LastBad7Html");

            // Restored so that managed dialog 3, brought back by the framework, can start the
            // fetch again in onPrepareDialog.
            pendingTrackItem =
                (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
                showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Also shown at once, before the service connects, so the title survives rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Audio item list restore any temporary state
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            // Restored so onRestart and onStop still know the list is expandable, even when no new
            // load is started below.
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the track to play (if any)
        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra.
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        restorePending = false;

        // Restore the playlist
        if (!Audio374140_PlaylistManager.isLoading(this)) {
            // Expandable playlists must be loaded asynchronously
            playlistExpandable = Playlist.
                    isExpandable(this,
                            R.array.Audio374140_track_types,
                            R.array.Audio374140_track_files);

            // Expandable lists come from the saved file. needRefresh makes onCreateOptionsMenu
            // keep the refresh item.
            if (playlistExpandable) {
                // Set the refresh state
                needRefresh = true;

                // 86400000 ms is 24 hours. Both flags must be false to use it; otherwise 0 is
                // passed.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ?
                        86400000L :
                        0L);

            } else {
                // Load the default playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Non-expandable lists are built synchronously from the four parallel resource
                // arrays and shown at once.
                builder.id = "Audio374140/playlist_842391_671315_374140";

                Playlist.PlaylistBuilder resourceBuilder = builder.
                        addTracks(this,
                                R.array.Audio374140_track_files,
                                R.array.Audio374140_track_titles,
                                R.array.Audio374140_track_descriptions,
                                R.array.Audio374140_track_types);

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                // The modes come from preferences, so the first build already reflects the user's
                // last choice.
                playlist = resourceBuilder.build();

                refreshList();
            }

        } else {
            // The playlist is being loaded
            if (savedInstanceState == null) {
                // A load is already running. On a fresh start only the flags are recomputed, and
                // the manager's broadcast will deliver the list.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio374140_track_types,
                        R.array.Audio374140_track_files);

                needRefresh = playlistExpandable;
            }

            // An expansion in flight shows refresh progress; its end arrives as PLAYLIST_EXPANDED.
            if (Audio374140_PlaylistManager.isExpanding(this)) {
                updateRefreshState();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the page ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means there is no swatch color yet, so the colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items that end with false, including both shuffle items, are offered to the superclass,
        // which may still claim them.
        boolean rVal = true;

        switch (item.getItemId()) {

            // The shuffle items apply the mode without a toast and still fall through to the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                rVal = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                rVal = false;
                break;

            // The repeat items need a playlist. Without one, the choice is ignored and passed to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    rVal = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    rVal = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    rVal = false;
                }
                break;

            case R.id.refresh:

                // The list position is saved before the manager rebuilds the list, so refreshList
                // can scroll back to it.
                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                String musicText = "";

                // The service's track is preferred: listening_to with its title, then its URL if
                // it has one. Otherwise the list's current item is used, and finally the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String status = audioService.getTrackTitle();

                    if (status != null && status.length() > 0 && !status.
                            equals(getString(R.string.no_track))) {
                        musicText = getString(R.string.listening_to, status);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    // Example: title "Song" and a URL item give the listening_to text for "Song",
                    // a space, then the URL.
                    if (audioItem != null && audioItem.hasUrl()) {

                        if (musicText.length() > 0)
                            musicText += " ";

                        musicText += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    musicText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (musicText.length() == 0) {
                    musicText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, musicText);
                startActivity(shareIntent);
                break;

            case R.id.goto_current_track:

                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                break;

            default:
                rVal = false;
                break;
        }

        // The superclass gets a chance only for items not handled above.
        if (!rVal && super.onOptionsItemSelected(item)) {
            rVal = true;
        }

        return rVal;
    }

    /**
     *  Save the list state
     */
    @Override
    protected void onPause() {
        // Saves the list position, play state and current track each time the screen leaves the
        // foreground.
        super.onPause();

        // Save whatever needs to be saved
        savePreferences();

        // Clear the retainConfig flag
        retainingConfig = false;
    }

    /**
     *  Called when the activity has been stopped and is restarting again
     */
    @Override
    protected void onRestart() {
        // Coming back from stopped, an expandable list is refreshed from the manager's last
        // status. EXPANDED expands again, SAVED reloads with the 24-hour limit, and any other
        // status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            // Refresh the page ad
            AdManager.resume();

            // Start load service to refresh the playlist
            PlaylistStatus status =
                Audio374140_PlaylistManager.
                        readStatus(this);

            // The status is read from the manager, not from this activity, so it reflects the last
            // operation of any instance.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Releases what onStart set up. It saves an expandable list unless a save is running, cancels
     * the cache task, unbinds the service, unregisters the three receivers and drops view
     * references so the next start finds them again.
     */
    @Override
    protected void onStop() {
        // Call superclass implementation first
        super.onStop();

        // Save the current playlist
        if (playlistExpandable &&
                !Audio374140_PlaylistManager.
                            isSaving(this)) {

            // Skipped while the manager is saving, so two saves of the same file do not overlap.
            savePlaylist();
        }

        // Stop the cache update task
        if (cacheUpdateTask != null) {
            // cancel(true) sets the flag that the task's loop checks and stops its redraw.
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbind from audio playback service
        if (serviceBound || serviceStartRequested) {
            // serviceStartRequested covers a bind that has not connected yet. Unbinding also
            // releases that pending connection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // Unregister the audio service receiver
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled, so onStart registers a fresh one.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the set Ringtone service receiver
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlist manager receiver
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulled so the lookups are repeated after the views may have changed, and so the progress
        // updater chain ends.
        titleView = null;
        seekBar = null;

        // Stop the queue refresh animation
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Stop any pending asynchronous activity
        if (trackInfoTask != null) {
            // Cancels any track-info loader before the activity goes away, so its result is not
            // used to show a dialog on this instance.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        // The timer is stopped only here; onStop leaves it running.
        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Save the list position and player state to preferences
     */
    private void savePreferences() {
        // Stores the first fully visible row (0 when none), the playlist's playback state name and
        // its current index. Nothing is saved when the layout manager is absent.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 comes back when no row is fully visible, for example with an empty list.
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);

            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Written only when a playlist exists; otherwise only the list position is
                        // stored.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Code 50 is the write-settings screen. Below API 23, or with access now granted, the stored
     * request continues to the storage permission; a denial clears it. Every code, including 50,
     * is then passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check which request we're responding to
        if (requestCode == 50) {

            // The result code is not used. The permission state is checked again instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    canWriteSettings()) {

                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    // Request the sound creation permission
                    requestSoundPermission(pendingRequestCode, pendingRequestType);
                }

            } else {
                // The request was denied
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        // Called for all request codes after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {

        // Before API 23 writing system settings needs no separate grant, so the method returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);

        } else {
            return true;
        }
    }

    /**
     * Request codes 1 to 3 are the sound types from requestSoundPermission. A grant starts
     * SetRingtoneService for the stored position, while a denial or an empty result does nothing.
     * Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty results array happens when the permission interaction was interrupted;
                // it is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including ones passed to the superclass.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Bind to the audio service and register the receivers
     */
    @Override
    protected void onStart() {
        // Binds to AudioService with a START intent unless it is already bound or binding,
        // registers the three local receivers once, then shows the current player state.
        // onServiceConnected completes the setup later.
        super.onStart();

        // Retrieve the playerType
        playerType = PodcastPreferences.getPlayerType(this);

        // Prevents a second bind while a first one is still pending or connected.
        if (!serviceBound && !serviceStartRequested) {

            // Start the media playback service or restart if already running
            serviceStartRequested = true;
            // The START action sent along with the bind intent.
            Intent intent = new Intent(
                                    "com.fennodex.lagulawasindonesia.audio.action.START",
                                    null,
                                    this,
                                    AudioService.class);

            intent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);

            bindService(
                    intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE
            );
        }

        // Registered once per start, for the five service broadcasts that AudioServiceReceiver
        // handles.
        if (audioServiceReceiver == null) {
            // Establish the intent filter
            IntentFilter intentFilter =
                new IntentFilter("com.fennodex.lagulawasindonesia.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.fennodex.lagulawasindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");

            intentFilter.addAction("com.fennodex.lagulawasindonesia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fennodex.lagulawasindonesia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fennodex.lagulawasindonesia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register for these local broadcast events
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                                               intentFilter);
            }
        }

            // Set up the SetRingtoneService receiver
            if (setRingtoneReceiver == null) {
                // Establish the intent filter
                IntentFilter intentFilter =
                        new IntentFilter("com.fennodex.lagulawasindonesia.SetRingtoneService.RINGTONE_SET");

                intentFilter.addAction("com.fennodex.lagulawasindonesia.SetRingtoneService.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                // Register for these local broadcast events
                setRingtoneReceiver = new SetRingtoneReceiver();
                if (setRingtoneReceiver != null) {

                    broadcastManager.registerReceiver(setRingtoneReceiver,
                            intentFilter);
                }
            }

            // Set up the receiver for the playlist manager
            if (playlistManagerReceiver == null) {
                // Establish the intent filter
                IntentFilter intentFilter =
                        new IntentFilter("com.fennodex.lagulawasindonesia.Audio374140.PlaylistManager.broadcast.PLAYLIST_LOADED");

                intentFilter.addAction("com.fennodex.lagulawasindonesia.Audio374140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

                intentFilter.addAction("com.fennodex.lagulawasindonesia.Audio374140.PlaylistManager.broadcast.PLAYLIST_SAVED");

                intentFilter.addAction("com.fennodex.lagulawasindonesia.Audio374140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

                intentFilter.addAction("com.fennodex.lagulawasindonesia.Audio374140.PlaylistManager.broadcast.ERROR");

                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                // Register for these local broadcast events
                playlistManagerReceiver = new PlaylistManagerReceiver();
                if (playlistManagerReceiver != null) {

                    broadcastManager.registerReceiver(playlistManagerReceiver,
                            intentFilter);
                }
            }

            // Shows the idle state until the service connects and refreshes the UI again.
            refreshPlayerUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Flags that the instance is being kept for a configuration change; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Set the retainingConfig flag
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the dialog's scroll position while it is shown, the refresh
     * flags and the title text. onCreate reads all of them back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Call superclass implementation first
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(
                                     "GettingTrackInfo", pendingTrackItem);
        }

        // Save the playlist track info requests
        savedInstanceState.putString("LastBad7Html", lastHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll key is written only while the dialog shows and its view exists. Otherwise it
        // is absent, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll bar position
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Audio item list save any temporary state
        savedInstanceState.putBoolean(
                                "StartProgressWhenActionReady",
                                startProgressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

        savedInstanceState.putBoolean(
                                "PlaylistIsExpandable",
                                playlistExpandable);

        // Lets onCreate show the same title before the service connects.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
         return false;
    }

    /**
     *  If an ad was loaded after some delay, add it to the UI
     */
    @Override
    public void onDelayedAdLoad() {

        // A late ad goes into the same contentAdLayout used in onCreate.
        super.onDelayedAdLoad();

        // Refresh the ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Applies the toolbar colors to the music controls
     */
    @Override
    protected void onToolbarSwatchReady(int overallColor, int swatchTitleColor) {

        // -1 means there is no swatch: the controls background is left alone and the colors fall
        // back to the toolbar theme.
        if (overallColor != -1) {
            toolbarColor = overallColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the theme colors
        applyThemeColors(swatchTitleColor);
    }

    /**
     * Helper to tint the music controls
     */
    private void applyThemeColors(int titleTextColor) {

        // activeColor comes from the swatch title color, or from the toolbar theme's primary text
        // color. inactiveColor starts equal to it and is replaced by the theme's secondary text
        // color when the theme exists. The transport buttons and times use activeColor.
        if (titleTextColor != -1) {
            activeColor = titleTextColor;

        } else {
            // When the theme attribute resolves to 0, activeColor keeps its previous value.
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (resId != 0) {

                // Pick the text color from the theme
                activeColor = ThemeUtils.getPrimaryTextColor(
                                                ThemeUtils.getThemedContext(this, resId));
            }
        }

        // Without a toolbar theme both colors stay equal, and the shuffle and repeat states then
        // look the same.
        inactiveColor = activeColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (resId != 0) {

            // Pick the tint color from the theme
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        ImageView imageView =
                (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView =
            (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView =
            (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView =
            (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            // The indicators start in the inactive tint. updateShuffleIndicator and
            // updateRepeatIndicator retint them when the service connects or a mode changes.
            imageView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView =
            (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Back button override
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Starts the service that sets the selected track as a system sound
     */
    private void startSetRingtoneService(int pos, int type) {

        // To do this, we must have access to the external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Final step of the set-sound flow. It needs mounted external storage, a valid
            // position, an item that is not a live stream and, for ringtones, telephony. Each
            // failure shows a toast. On success the item, the list's folder and the type go to
            // SetRingtoneService.
            Playlist thisPlaylist = playlist;
            AudioItem item = null;

            if (thisPlaylist != null) {

                // An invalid position leaves item null and shows the selected-item error.
                if (thisPlaylist.isValidIndex(pos))
                    item = thisPlaylist.getItem(pos);

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        // A live stream can't be used as a sound
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getTypeLabel(type)),
                                       Toast.LENGTH_LONG).
                                        show();
                        return;
                    }

                    // Notification and alarm sounds are still allowed without telephony.
                    if (!hasTelephony() &&
                                type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_ringtone_on_wifi),
                                Toast.LENGTH_LONG).
                                show();
                        return;
                    }

                    // The service does the work. Its result comes back as a RINGTONE_SET or ERROR
                    // broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.fennodex.lagulawasindonesia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fennodex.lagulawasindonesia.SetRingtoneService.AUDIO_FOLDER", thisPlaylist.folder);
                    intent.putExtra("com.fennodex.lagulawasindonesia.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);

                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).
                            show();
                }

            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).
                        show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)),
                    Toast.LENGTH_LONG).
                    show();
        }
    }

    /**
     * Flag to check whether ringtones are allowed
     */
    private boolean ringtoneAllowed = true;

    /**
     * Flag to check whether notifications are allowed
     */
    private boolean notificationAllowed = true;

    /**
     * Flag to check whether alarms are allowed.
     */
    private boolean alarmAllowed = true;

    /**
     * Flag to check if the share context menu option should be available
     */
    private boolean shareAllowed = true;

    /**
     * Flag to check whether the share options menu option is shown
     */
    private boolean showShareAction = true;

    /**
     * Registered in onStart for both of the service's result broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Both actions are received and dropped, with no toast shown for success or failure.
            if ("com.fennodex.lagulawasindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to report

            } else if ("com.fennodex.lagulawasindonesia.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to report
            }
        }
    }
    /**
     * Helper to display the user messages for the type of sound they set
     */
    private String getTypeLabel(int type) {
        // Maps a RingtoneManager type to its display name. Only the three types used in this class
        // are accepted.
        int resId;

        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                // Any other type throws, so callers must pass one of the three RingtoneManager
                // constants.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Name of the event reported for analytics
     */
    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Helper to provide an activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio374140_activity_title);
    }

    /**
     * Helper to report the activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Helper to report parent activities
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent classes come from a string array resource rather than from code.
        return getResources().
                getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return compatHelper.isReachable( this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called on startup to create the top toolbar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the toolbar menu. Share is pinned as an always-visible icon or removed. Refresh
        // is kept only for expandable lists, and its item is remembered so progress requested
        // earlier can start now.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // showShareAction is initialized to true and not changed in this class, so the share item
        // is normally pinned.
        if (showShareAction) {
             MenuItem item =
                 menu.findItem(R.id.share);

             if (item != null) {
                 item.setShowAsAction(
                     MenuItem.SHOW_AS_ACTION_ALWAYS
                 );

                 if (item != null) {
                     item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                     item.setIcon(R.drawable.ic_share_black_24dp);
                 }
            }

        } else {
            // Remove the share action menu item
            menu.removeItem(R.id.share);
        }

        // needRefresh is true only for expandable lists, because only they can be refreshed from
        // the manager.
        if (needRefresh) {
            refreshMenuItem =
                menu.findItem(R.id.refresh);

            // Replays an updateRefreshState request that came before the menu existed.
            if (startProgressWhenReady)
                updateRefreshState();

        } else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Fired right before the options menu is displayed
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs each time the menu opens. It checks the submenu items matching the persisted
        // shuffle and repeat modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                             R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem sel = subMenu.findItem(id);

                if (sel != null) {
                    sel.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                // OFF and any unknown repeat mode check repeat_mode_off.
                int id = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem sel = subMenu.findItem(id);

                if (sel != null) {
                    sel.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     *  Creates the track info and progress dialogs
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info view from audio_track_info, kept in trackInfoView for
        // onPrepareDialog. Dialog 3 is an indeterminate progress dialog whose cancel stops the
        // loader. Other ids go to the superclass.
        Dialog dialog = null;

        switch (id) {

            case 2: // Track info

                LayoutInflater inflater = LayoutInflater.from(Audio374140.this);

                // Kept in a field because onPrepareDialog and onSaveInstanceState read its child
                // views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                dialog = builder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(
                            android.R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int whichButton)
                                {

                                    // Closing the dialog by OK or cancel clears the flag, so the
                                    // dialog is not treated as showing on the next save.
                                    showingTrackInfo = false;
                                }
                            }
                        ).
                        setOnCancelListener(
                            new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog)
                                {

                                    showingTrackInfo = false;
                                }
                            }
                        ).create();
                break;

            case 3: // Getting track info

                // Cancelable by the back key. Cancelling ends the fetch through the listener
                // below.
                ProgressDialog progressDialog =
                        new ProgressDialog(Audio374140.this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Clear any pending requests
                            if (trackInfoTask != null) {
                                // With a task running, the fetch is cancelled and the dialog
                                // removed, so it is rebuilt fresh next time. Without a task, the
                                // cancel only dismisses the dialog.
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;

                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );
                dialog = progressDialog;
                break;

            default:
                    dialog = super.onCreateDialog(id);
                    break;
        }

        return dialog;
    }

    /**
     *  Fills the track info dialog, or starts loading the track info
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. For 2 it fills five sections and hides the
        // heading, divider and text of each empty one. For 3 it starts the right loader for
        // pendingTrackItem: stream statistics, asset tags or remote tags.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // Filled only while showingTrackInfo is true. Otherwise the view keeps its previous
            // contents.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty or missing title shows track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // The artist, album, year, stream-stats and description sections follow the same
                // rule: a non-empty value shows the heading, divider and text; an empty or null
                // value hides all three.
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                // The stats text comes from fillTrackInfo and is empty for files, so this section
                // appears only for live streams.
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                // The scroll position is restored only when a description is shown.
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

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // Posted so the scroll runs after layout, once the content has a height to
                        // scroll within.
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
            }

        } else if (id == 3) {
            // Copied into a final local so the callbacks still have the item after the field is
            // cleared.
            final AudioItem item = pendingTrackItem;

            if (item != null) {

                // Live streams get stream statistics instead of tags.
                if (item.type.isLiveStream()) {

                    // Fetched only for a URI that differs from lastHtml. Otherwise empty stream
                    // info is shown without any network access.
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;

                        // Both outcomes end in onTrackInfoLoaded. An error passes null, which
                        // still shows the title and description.
                        AudioLoader streamTask = new AudioLoader(new AudioLoader.FetchCallback() {
                            @Override
                            public void onFetched(StreamInfo info) {
                                onTrackInfoLoaded(item, info);
                            }

                            @Override
                            public void onError(String htmlPage, int status) {
                                onTrackInfoLoaded(item, null);
                            }
                        });

                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    // Shows the dialog with the title and description only.
                    onTrackInfoLoaded(item, StreamInfo.empty());
                    return;
                }

                pendingTrackItem = item;

                // Missing tags fall back to an empty TrackInfo, and an empty tag title falls back
                // to the playlist title. The stats text is cleared so only tag fields show.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null info is replaced, so the tag fields below can be read without
                        // null checks; each may still be null.
                        final TrackInfo tags = (info != null) ? info : new TrackInfo();
                        final String title = tags.title, artist = tags.artist, album = tags.album, year = tags.year;
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);

                        // Example: a tag title "Intro" wins over the item title, while an empty
                        // tag title keeps the item title.
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                // Assets are read from an AssetFileDescriptor opened here on the calling thread.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;

                    try {
                        String location = item.uri;
                        // Without a playlist the default asset folder is used.
                        String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                        // An empty or null folder uses the URI as the whole path. Example: folder
                        // "music" and URI "a.mp3" give "music/a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ?
                                folder + "/" + location : location;

                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a file descriptor, for example when it is stored compressed.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

                    } catch (IOException e) {
                        // When the asset cannot be opened, the dialog still appears, with the
                        // title and description only.
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                    return;
                }

                // Any other item has its tags read from its URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // No pending item: dialog 3 is removed in a posted runnable instead of staying up with
            // nothing to wait for.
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

    /**
     * Formats "title (artist, album, year)" using only the parts present, appends the URL when
     * hasUrl is true, and wraps the result in listening_to. Without a title the URI alone is used,
     * and a null track gives listening_to with an empty string.
     */
    private String buildNowPlayingText(AudioItem currTrack) {
        String musicText = "";

        if (currTrack != null) {
            String itemTitle = currTrack.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = currTrack.artist;
                String album = currTrack.album;
                String year = currTrack.year;

                boolean artistAvailable = artist != null &&
                        artist.length() > 0 ? true : false;

                boolean albumAvailable = album != null &&
                        album.length() > 0 ? true : false;

                boolean yearAvailable = year != null &&
                        year.length() > 0 ? true : false;

                // Example: title "Song", no artist, album "Hits", year "1990" give "Song (Hits,
                // 1990)". Only a year gives "Song (1990)".
                if (artistAvailable || albumAvailable || yearAvailable) {
                    // Build the parenthetic
                    String parenthetic = "(";

                    if (artistAvailable) {
                        // Add artist
                        parenthetic += artist;

                        if (albumAvailable) {
                            // Add album
                            parenthetic += ", " + album;
                        }

                        if (yearAvailable) {
                            parenthetic += ", " + year;
                        }

                    } else if (albumAvailable) {
                        // Add album
                        parenthetic += album;

                        if (yearAvailable) {
                            parenthetic += ", " + year;
                        }

                    } else if (yearAvailable) {
                        // Add year
                        parenthetic += year;
                    }

                    // Close the parenthetic and append it to the title
                    if (parenthetic.length() > 0) {
                        parenthetic += ")";
                        itemTitle += " " + parenthetic;
                    }
                }

                musicText = itemTitle;

                String itemPath = currTrack.uri;

                // The URL is separated from the title by one space.
                if (currTrack.hasUrl()) {
                    if (musicText.length() > 0)
                        musicText += " ";

                    musicText += itemPath;
                }

            } else {
                // Without a title only a non-empty URI is used; otherwise the text stays empty.
                String itemPath = currTrack.uri;

                if (itemPath != null && itemPath.length() > 0) {
                    musicText = currTrack.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format, even when musicText is empty.
        return getString(R.string.listening_to, musicText);
    }
}
