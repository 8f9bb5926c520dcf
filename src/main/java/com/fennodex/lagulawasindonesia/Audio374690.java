/*
 * Runs an audio-playlist screen. It gets a Playlist either built directly from track resource
 * arrays or loaded and expanded by the Audio374690_PlaylistManager service, shows it in a
 * RecyclerView through PlaylistAdapter, and mirrors and controls playback in a bound AudioService.
 * onStart binds the player service and registers three local broadcast receivers, and onStop
 * unregisters and unbinds them. When the service connects, playerConnection reconciles the
 * activity's playlist with the service's and may start a queued track. Shuffle and repeat modes
 * persist in shared preferences. Context-menu actions set sounds through a write-settings and
 * storage permission flow, share tracks, drive cache downloads or open the track-info dialogs 3
 * (progress) and 2 (details).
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
 * Acts as the click listener for the transport buttons and mode indicators, and as
 * PlaylistAdapter's item-click and context-menu listener, so taps on rows, long-presses and
 * control buttons all end in methods of this class.
 */
public class Audio374690 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance of the activity; isParentReachable asks it whether the "material"
	 * parent can be reached from here.
	 */
	private static AndromoActivity.ParentHelper themeHelper = new AndromoActivity.ParentHelper();

	/**
	 * Background colour of the music controls, kept from the last onToolbarSwatchReady call whose
	 * swatch was not -1.
	 */
	private int swatchColor;
	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing. Other code
	 * compares it with the no_track string to decide whether a real title is showing, and it is
	 * saved and restored across recreation.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
	 * service after a disconnect; nearly every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * When non-null, cache actions call the service directly; when null, the context-menu handlers
	 * start AudioCacheService with DOWNLOAD or DELETE intents instead.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop so a running cache reconciliation does not outlive the
	 * visible activity.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;

	/**
	 * Contents of the track-info dialog (id 2). fillTrackInfo or the TrackInfoCallback fill them,
	 * onPrepareDialog reads them, and onSaveInstanceState stores them so the dialog shows the same
	 * text after recreation.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Track whose info is being fetched for the progress dialog (id 3); saved under
	 * "GettingTrackInfo", and when restored it makes onCreate reload the playlist with a max age
	 * of 0.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it; cleared when results arrive.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URI of the last live stream whose info fetch returned nothing, which isNewHtml compares
	 * against so that stream is not fetched again. It is volatile so writes are visible across
	 * threads.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need the playlist manager to expand them; decides in onCreate
	 * whether to load or build the playlist, and gates saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are ready; refreshList
	 * and onServiceConnected clear it after acting on it.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set true when a non-configuration instance is retained and reset to false in every onPause.
	 */
	private boolean retainedInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item, non-null only when needRefreshAction kept it in the menu; expanding its
	 * action view shows progress while the playlist expands.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that showRefreshItem ran before the menu existed, so onCreateOptionsMenu expands the
	 * refresh item once it is created; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set in onCreate when the playlist is
	 * expandable and saved in instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the details dialog should be on screen; OK and cancel clear it, and it is saved
	 * so the dialog is prepared again after recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheLoader loader;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * String resource for the app name, resolved once in onCreate and used for share text when no
	 * track text is available.
	 */
	int fallbackResId = -1;
	/**
	 * Sound request waiting for a permission answer: the type (1 ringtone, 2 notification, 3
	 * alarm) and the track index. -1 means none, and every denial, cancel or completed request
	 * resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestTrack = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created once and reused, so a new message replaces the text of the toast already on screen
	 * instead of queueing another.
	 */
	private Toast toast = null;

	/**
	 * Starting values only; applyColorTheme in onCreate replaces both. accentColor tints controls
	 * and active mode indicators, indicatorColor tints inactive ones.
	 */
	private int accentColor = -536870913;
	private int indicatorColor = -536870913;

	/**
	 * bindRequested is set as soon as bindService is called, so onStart does not bind a second
	 * time before the connection arrives; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Switches for the context-menu actions; each gates both adding the menu entry and handling
	 * its selection.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareItem = true;
	/**
	 * Visibility that the blink runnable applies next to the current-time label; it flips on every
	 * tick.
	 */
	private boolean blinkOn = false;

	/**
	 * Created with the activity, so posted work runs on the thread that built it; used to move
	 * dialog changes out of fetch callbacks and dialog preparation.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; stays -1 if the default display is null.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 when none; played once the
	 * service and playlist are ready, then reset to -1 so it does not replay.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService, used by onStart's binding and by playTrack's rebinding.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The binder exposes the service through serviceRef; get() may return null, which the
			// null checks that follow tolerate.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			isDebugMode();

			// Restarts the blinking time label when the activity reattaches to a service that is
			// paused on this activity's playlist.
			if (audioService != null && isPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service already holds a non-empty copy of the same playlist, the activity
				// adopts the service's instance so the current index and playback state stay
				// shared. If the service holds nothing, it receives the activity's list. A
				// different non-empty playlist is left in the service untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// isCachingEnabled always returns false, so auto-play is switched off here
						// and in the other branch.
						audioService.startIndex = 0;
						audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isCachingEnabled());
				}
				isCachingEnabled();

				// A track requested by the launch intent takes precedence over autoPlayFirst. Both
				// are cleared after one use so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. On connect it selects the shared cache file and hands the
	 * per-activity file to mergeAndDelete in that order. On disconnect it drops the cache loader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio374690_cache.dat");
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			loader = null;
			isCachingEnabled();
		}
	};

	// Toggles the current time label while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Alternates the label between visible and invisible on each tick; BlinkTimer decides when
		// ticks happen.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Moves the seek bar and time label to the service position and reposts itself every 1000 ms
	 * only while the service is playing, so the loop ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;
			if (seekBar == null) {
				isDebugMode();
				return;
			}
			int pos = audioService.getPosition();
			// A position of -1 means none is known. The SeekBar clamps the -1 progress to its
			// minimum, and the label shows 0:00.
			if (pos != -1) {
				seekBar.setProgress(pos);
				Audio374690.this.setCurrentTime(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(pos);
				Audio374690.this.setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * Builds the "listening to" line for sharing. The title gets the non-empty artist, album and
	 * year in parentheses, separated by commas. An item without a title falls back to its URI.
	 */
	private String getNowPlayingText(AudioItem item) {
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
				// Examples: artist "X", no album, year "1990" gives "A (X, 1990)"; no artist,
				// album "B", year "1990" gives "A (B, 1990)"; only year "1990" gives "A (1990)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					} else if (!hasAlbum) {
						if (hasYear)
							details = details + year;
					} else {
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					title = details + ")";
				}
				// Items with a URL get their URI appended after a space; the title is non-empty at
				// this point, so the space is always added.
				text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The text, which may be empty, is wrapped by the listening_to format string.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Second permission stage for setting a sound, after write-settings is confirmed. It records
	 * the pending request, and if storage writing is not granted it asks for it with the request
	 * type as request code, so onRequestPermissionsResult can map codes 1 to 3 back to sound
	 * types.
	 */
	private void setSoundWithPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingRequestTrack = trackIndex;
		// Without the grant, storage writing still has to be requested.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale should be shown, a dialog explains first. OK asks
			// for the permission, while Cancel or dismissing the dialog drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestType = -1;
									pendingRequestTrack = -1;
									return;
								case DialogInterface.BUTTON_POSITIVE:
									// The pending type is used as request code, so the result
									// callback gets 1, 2 or 3.
									ActivityCompat.requestPermissions(Audio374690.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestType);
									return;
								default:
									pendingRequestType = -1;
									pendingRequestTrack = -1;
									return;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingRequestTrack = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestType);
			return;
		}
		// The request type becomes the RingtoneManager sound type passed to setSoundAs; request 3 is
		// the alarm. getSoundTypeName throws for any other sound type.
		switch (requestType) {
		// Reached only with the permission granted: the sound is set at once.
		case 1:
			setSoundAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setSoundAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setSoundAs(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// The request finished in this call, so nothing stays pending.
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * Asks the playlist manager service to load the playlist from the JSON file. The answer comes
	 * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 * onCreate passes 0 as the max age when track info is pending or showing, and one day
	 * otherwise.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager.action.LOAD",
				null, this, Audio374690_PlaylistManager.class);
		intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME",
				"Audio374690_playlist.json");
		intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Prepares the details dialog for a live stream.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcastText;
		// With real stream info, the title is the item title, a blank line and the stream
		// description. The stream block lists status, current and unique listeners, peak, maximum
		// and bitrate, one per line. Null or StreamInfo.empty() gives the plain title and an empty
		// block, which onPrepareDialog hides.
		if (info != null && info != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			trackTitle = info.getDescription().length() > 0
					? item.title + newline + newline + info.getDescription()
					: item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		} else {
			trackTitle = item.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		// Live streams have no tag metadata, so artist, album and year are always cleared and
		// their rows hidden.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Called from fetch callbacks. The pending fetch is cleared at once, and the dialog work is
	 * posted to the handler, which removes the progress dialog, fills the fields, resets the
	 * scroll and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed rather than dismissed so the next
					// showDialog(3) creates it again and onPrepareDialog starts a fresh fetch.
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
	 * Shuffle is tinted with the accent colour and sequential with the indicator colour. Only
	 * sequential and unknown modes reset the drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button == null)
			return;
		int color;
		switch (mode) {
		case SEQUENTIAL:
			button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = indicatorColor;
			break;
		case SHUFFLE:
			color = accentColor;
			break;
		default:
			button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies a shuffle mode to the activity's list, then to the service's list, refreshes the
	 * indicator, persists the mode and optionally shows a toast.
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
		// The service list is shuffled only when isSameOrder says it does not already match the
		// freshly shuffled activity list, so a list that matches is not shuffled into a second
		// order.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.isSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE with commit, so getShuffleMode reads the new value
				// straight away.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain icon in the indicator colour, ONE_TRACK the repeat-one icon in the
	 * accent colour, and ALL_TRACKS the plain icon in the accent colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view == null)
			return;
		int color;
		switch (mode) {
		case OFF:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = indicatorColor;
			break;
		case ONE_TRACK:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			color = accentColor;
			break;
		case ALL_TRACKS:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			color = accentColor;
			break;
		default:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Mirrors setShuffleMode for repeat: service first, then the activity list, indicator, the
	 * REPEAT_MODE preference and an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissal goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * The pause button is shown only when the caller reports playback and the service plays this
	 * activity's playlist; otherwise the play button is shown. Buttons are looked up lazily and
	 * cached.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPause = playing && isPlaying();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private static boolean shouldUpdatePlayer() {
		return true;
	}

	/**
	 * False when there is no cache service or the path is null or empty; otherwise checks the file
	 * at the cache service's path for it.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachedPath(path)).exists();
	}

	/**
	 * False for a null URI and for the URI whose last fetch failed; true for any other URI.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * First permission stage for setting a sound. It records the request and explains why
	 * system-settings write access is needed. OK opens the system screen for this package with
	 * request code 50, and onActivityResult resumes from there.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingRequestTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingRequestTrack = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.fennodex.lagulawasindonesia"));
							// Request code 50 is the value onActivityResult matches to resume the
							// pending sound request.
							startActivityForResult(intent, 50);
							return;
						}
						default:
							pendingRequestType = -1;
							pendingRequestTrack = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				});
	}

	// Hands the loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			// An empty service keeps no position to carry over, so the new list goes straight to
			// the service.
			if (current != null) {
				Playlist.sync();
				// When the service already holds the activity's own playlist instance, its current
				// index needs no mapping.
				if (!current.isSameInstance(playlist)) {
					// A different playlist in the service is left alone, and the method returns
					// without calling setPlaylist.
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept only if it still points at the playing item.
					// Otherwise the item is searched for in the new list, first by equality and
					// then by URI. For example, a track moved from index 4 to 6 by an expansion is
					// found at 6.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
					// An index that cannot be mapped leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state so the rows show the right
				// play or pause marker.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty messages are ignored.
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

	private static boolean isDebugMode() {
		return false;
	}

	/**
	 * A colour of -1 asks for the toolbar theme's primary text colour. If the theme attribute
	 * cannot be resolved, accentColor keeps its previous value. indicatorColor is the toolbar
	 * theme's secondary text colour derived from the accent, or the accent itself without a theme.
	 */
	private void applyColorTheme(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		indicatorColor = accentColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId),
					accentColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(accentColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(accentColor);
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(accentColor);
	}

	/**
	 * Checks, in this order, that external storage is mounted, that a playlist exists, that the
	 * index gives an item, that the item is not a live stream, and that a ringtone is only set on
	 * a phone. It then hands the item, folder and type to SetRingtoneService.
	 */
	private void setSoundAs(int trackIndex, int soundType) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item;
		if (playlist.isValidIndex(trackIndex)) {
			item = playlist.getItem(trackIndex);
		} else {
			item = null;
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		// Only the ringtone case needs telephony; notification and alarm sounds pass on any
		// device.
		if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.fennodex.lagulawasindonesia.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.fennodex.lagulawasindonesia.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		intent.putExtra("com.fennodex.lagulawasindonesia.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	/**
	 * Marks the index current, then starts the service's play action for it, but only if the
	 * adapter has an item there and the service reference exists.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The list is handed to the service before the play intent, so TRACK_INDEX refers to this
		// list.
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fennodex.lagulawasindonesia.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes the next setTrackTitle look the view up again.
			trackTitleView = null;
			// If the binding was lost, the service is bound again and the UI refresh is left to
			// onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Always false, so every setAutoPlay(isCachingEnabled()) call passes false.
	 */
	private static boolean isCachingEnabled() {
		return false;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager sound type to its display name for error toasts.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		// Only the ringtone, notification and alarm types have names. Request type 3 must become
		// TYPE_ALARM before it is passed here.
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	private void setTrackTitle(String text) {
		// Stored first, so the text survives even when the title view is not in the layout.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Starts a full expansion of the track resources. A fresh playlist carrying the stored modes
	 * is registered as the manager's current one before the EXPAND intent is sent. The manager
	 * saves the result to the JSON file and broadcasts PLAYLIST_EXPANDED or an ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio374690_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio374690/playlist_842391_671315_374690";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// Must come before startService, because the manager works on its current playlist.
		Audio374690_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio374690_track_files);
		intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio374690_track_titles);
		intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio374690_track_descriptions);
		intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio374690_track_types);
		intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME",
				"Audio374690_playlist.json");
		// The refresh item shows progress until the EXPANDED broadcast or an ERROR_EXPANDING
		// status hides it.
		intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Binds the current playlist to the list, restores the saved scroll position, then plays any
	 * queued track.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;
		// The adapter is created on the first call; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio374690));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// "listIndex" comes from savePlaylistState, in the activity's own preferences; 0 scrolls
		// to the top.
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as isStopped() || (isPaused() && !samePlaylist): a service paused on this
				// same playlist keeps its paused track instead of being replaced by the auto-play
				// track.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst)
					return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			// Reached only when a queued track or autoPlayFirst was handled, so both are cleared
			// after one attempt.
			autoPlayFirst = false;
		}
	}

	/**
	 * Mode settings live in a preferences file named after AudioActivity, not after this
	 * activity's id.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.fennodex.lagulawasindonesia.AudioActivity", 0);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF when nothing is stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getModePreferences();
		Playlist.RepeatMode mode;
		if (preferences != null) {
			// valueOf throws IllegalArgumentException for a stored name that is not a constant,
			// and never returns null.
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		// Because valueOf never yields null, this fallback to the playlist or service runs only
		// when getSharedPreferences returned null.
		if (mode == null) {
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same pattern as getRepeatMode, for the shuffle mode stored under PLAYLIST_MODE with
	 * SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getModePreferences();
		Playlist.ShuffleMode mode;
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the scroll position and, if a playlist exists, its playback state name and current
	 * index to the activity's own preferences; onPause and the refresh action call it.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example while the list is empty, and is stored
			// as 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
				firstVisible = 0;
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// True when the service is playing from this activity's playlist
	private boolean isPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so older devices
	 * always pass.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isPhone() {
		// Devices that report PHONE_TYPE_NONE, such as tablets without telephony, count as not
		// phones.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing manager counts as a phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the refresh item's action view shows progress. Without a menu yet, the request is
	 * remembered in startProgressWhenReady.
	 */
	private void showRefreshItem() {
		boolean startLater;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startLater = false;
		} else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	/**
	 * Puts the seek bar at 0 and the label at 0:00.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Also clears startProgressWhenReady, so a menu created later does not show progress again.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the service. It has an active branch when
	 * the service plays this activity's playlist and an idle branch otherwise.
	 */
	private void updatePlayerUi() {
		// Looked up on every call because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService != null && isPlaying()) {
			seekBar.setEnabled(true);
			// Without a loaded track, only the bar is reset.
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The service's title is written only when no title is shown yet or the
				// placeholder is shown, so now-playing text already on screen is kept.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getTrackTitle());
				}
				int pos = audioService.getPosition();
				String posStr;
				// -1 is the service's "no position" value and is shown as 0 and 0:00.
				if (pos != -1) {
					seekBar.setProgress(pos);
					posStr = TimeFormatter.format(pos);
				} else {
					seekBar.setProgress(0);
					posStr = "0:00";
				}
				setCurrentTime(posStr);
				int duration = audioService.getDuration();
				setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				// Starts the one-second progress loop, which stops once playback stops.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// User drags update the label. They seek the service only while it plays this
			// playlist; changes made in code, where fromUser is false, are ignored.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
				}
			});
			updatePlayButtons(audioService.isPlaying());
			return;
		}
		// Idle state: disabled bar, both times at 0:00, the no_track title, and no blinking.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayButtons(false);
		setCurrentTime("0:00");
		setTotalTime("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopBlinking();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Saves the activity's playlist to the JSON file through the manager; the manager's current
	 * playlist is set first because SAVE works on it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager.action.SAVE",
				null, this, Audio374690_PlaylistManager.class);
		intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME",
				"Audio374690_playlist.json");
		Audio374690_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Makes the current-time label blink, which marks paused playback.
	 */
	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * The label is forced visible because the blink may have stopped while it was hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Plays the tapped row.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position;
	 * onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 is the track-info entry, offered only when the row's item exists.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the switch and telephony, matching the check in
			// setSoundAs.
			if (allowRingtone && isPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio374690_activity_title);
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
	 * Class names of the parent activities, from the activity_000_classes array resource.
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
	 * Delegates to the shared themeHelper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return Audio374690.themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the write-settings screen opened with code 50; every other code only
	 * reaches super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The grant is read from canWriteSettings, not from resultCode. If granted and a request
		// is still pending, the storage-permission stage runs; otherwise the pending request is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestTrack != -1) {
					setSoundWithPermission(pendingRequestType, pendingRequestTrack);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches control-button taps by view id. Null views and unknown ids do nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int viewId = v.getId();

		// Play hands this activity's list to the service and plays its current index, or index 0
		// when there is no playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fennodex.lagulawasindonesia.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			return;
		}

		if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return;
		}

		if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return;
		}

		// Prev and next go to the service only when it plays this playlist. Otherwise only the
		// activity list's cursor moves and the rows are redrawn, with no playback.
		if (viewId == R.id.prev) {
			// isPlaying() also guarantees audioService is non-null for the line below.
			if (isPlaying()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return;
		}

		if (viewId == R.id.next) {
			if (isPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return;
		}

		// Toggles between sequential and shuffle and confirms the new mode with a toast.
		if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		}

		// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each.
		if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				return;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				return;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Handles context-menu choices. The group id picks the action and the item id is the track
	 * index; an item id of -1 or an unknown group goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		// Groups 1 to 3 set sounds, 4 shares, 6 opens track info, 11 downloads and plays, 12
		// queues a download, 13 cancels it, 14 and 15 play, 16 pauses, 17 stops, 18 resets
		// progress, and 19 deletes the cached file.
		int group = item.getGroupId();
		Intent shareIntent = null;

		switch (group) {
		// Sound groups run write-settings first, then storage permission; each step may detour
		// through a dialog and resume later with the same type and index.
		case 1: {
			if (!allowRingtone)
				break;
			if (canWriteSettings()) {
				setSoundWithPermission(1, trackIndex);
			} else {
				requestWriteSettingsPermission(1, trackIndex);
			}
			break;
		}
		case 2: {
			if (!allowNotificationSound)
				break;
			if (canWriteSettings()) {
				setSoundWithPermission(2, trackIndex);
			} else {
				requestWriteSettingsPermission(2, trackIndex);
			}
			break;
		}
		case 3: {
			if (!allowAlarmSound)
				break;
			if (canWriteSettings()) {
				setSoundWithPermission(3, trackIndex);
			} else {
				requestWriteSettingsPermission(3, trackIndex);
			}
			break;
		}
		// Sharing sends the track's listening_to text as plain text; the app-name fallback applies
		// only when that text is empty.
		case 4: {
			if (!allowShare)
				break;
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String trackText = getNowPlayingText(audioItem);
					if (trackText.length() == 0) {
						String appName = AppInfo.getAppName(this, fallbackResId);
						trackText = getString(R.string.listening_to, appName);
					}
					shareIntent = new Intent("android.intent.action.SEND");
					shareIntent.setType("text/plain");
					shareIntent.putExtra("android.intent.extra.TEXT", trackText);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (shareIntent != null) {
				startActivity(shareIntent);
			}
			break;
		}
		case 6: {
			if (playlist == null)
				break;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				audioItem.type.isLiveStream();
				pendingItem = audioItem;
				// showDialog(3) leads to onPrepareDialog, which starts the info fetch for
				// pendingItem.
				showDialog(3);
			}
			break;
		}
		// Downloads a non-live, downloadable track and then plays it. A play PendingIntent carries
		// the track index, owner id, manager action prefix, title and a PendingIntent that reloads
		// the playlist file, so the service can rebuild the list when the download finishes.
		case 11: {
			if (playlist == null)
				break;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
				break;
			// Each PendingIntent gets its own request code from RequestCodes.next(). As long
			// as the codes differ, the play and load intents are not merged with earlier
			// PendingIntents built from matching intents.
			int playCode = RequestCodes.next();
			Playlist playlistCopy = playlist;
			String title = audioItem.title;
			Intent audioIntent = new Intent("com.fennodex.lagulawasindonesia.audio.action.PLAY",
					null, this, AudioService.class);
			audioIntent.putExtra("com.fennodex.lagulawasindonesia.extra.TRACK_INDEX", trackIndex);
			audioIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
			if (playlistCopy != null) {
				audioIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYLIST_ID",
						playlistCopy.ownerClassName);
			}
			audioIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYLIST_MANAGER_PREFIX",
					Audio374690_PlaylistManager.getActionPrefix());
			if (title != null && !title.isEmpty()) {
				audioIntent.putExtra("com.fennodex.lagulawasindonesia.extra.TITLE", title);
			}
			// The load intent's PendingIntent gets its own request code, separate from the play
			// intent's.
			Intent loadIntent = Audio374690_PlaylistManager.createLoadIntent(this, "Audio374690_playlist.json");
			audioIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
			PendingIntent playPending = PendingIntent.getService(this, playCode, audioIntent, 0);
			// Without a play PendingIntent nothing is downloaded and an error toast is shown.
			if (playPending == null) {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				break;
			}
			// A bound cache service gets the request directly; otherwise an AUTOPLAY DOWNLOAD
			// intent carrying the same PendingIntent is started.
			if (cacheService != null) {
				cacheService.download(audioItem.uri, false, true, playPending);
			} else {
				Intent downloadIntent = new Intent("com.fennodex.lagulawasindonesia.AudioCache.action.DOWNLOAD",
						null, this.getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI", audioItem.uri);
				downloadIntent.putExtra("com.fennodex.lagulawasindonesia.extra.AUTOPLAY", true);
				downloadIntent.putExtra("com.fennodex.lagulawasindonesia.extra.AUTOPLAY_INTENT", playPending);
				startService(downloadIntent);
			}
			getEventName();
			getActivityTitleForAnalytics();
			break;
		}
		// Queues a download without playing; live streams and non-downloadable items are skipped.
		case 12: {
			if (playlist == null)
				break;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isDownloadable()) {
				if (audioItem.type.isLiveStream())
					break;
				if (cacheService != null) {
					cacheService.enqueueDownload(audioItem.uri);
				} else {
					Intent downloadIntent = new Intent("com.fennodex.lagulawasindonesia.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.fennodex.lagulawasindonesia.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			break;
		}
		// Cancelling works only through a bound cache service; without one nothing happens.
		case 13: {
			if (playlist == null)
				break;
			if (cacheService == null)
				break;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				cacheService.cancelDownload(audioItem.uri);
			}
			break;
		}
		// Both groups simply play the chosen track.
		case 14:
		case 15: {
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		}
		// Pause and stop act only when the chosen row is the current track of the list the service
		// is playing.
		case 16: {
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		}
		case 17: {
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		}
		// Resets a track to its start. The current service track is sought to 0 and its saved
		// cache progress zeroed; for any other track only the cache progress is zeroed. Rows are
		// redrawn only if something changed.
		case 18: {
			boolean updated = false;
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
					}
					updated = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(trackIndex), 0);
					updated = true;
				}
				if (updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case 19: {
			if (playlist == null)
				break;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				if (cacheService != null) {
					cacheService.deleteFile(audioItem.uri);
				} else {
					Intent deleteIntent = new Intent("com.fennodex.lagulawasindonesia.AudioCache.action.DELETE",
							null, this.getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI", audioItem.uri);
					startService(deleteIntent);
				}
			}
			break;
		}
		default: {
			return super.onContextItemSelected(item);
		}
		}
		// Handled groups return true even when a guard broke out early, so the choice never falls
		// through to super.
		return true;
	}

	/**
	 * Sets up the screen and then gets a playlist. With the manager idle, an expandable playlist
	 * is loaded and a plain one is built directly from the resource arrays. With the manager busy,
	 * the activity waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio374690_activity_title);

		// The stub is replaced by the shared music-controls layout.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps the id from its own layout file.
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// A fixed-size list lets RecyclerView skip relayout of the list itself when adapter
		// contents change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved once; a value restored or set earlier is kept.
		if (fallbackResId == -1)
			fallbackResId = AppInfo.getAppNameResId(this);

		boolean needTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The same "LastBad7Html" key is written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				needTrackInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// A restored status text is shown at once, before any service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// "AutoPlayTrack" queues a track to play once the service and playlist are ready; without
		// the extra it is -1.
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		// The first track is never auto-played on create; only an explicit AutoPlayTrack plays.
		autoPlayFirst = false;

		// Starts a load or build only when the manager is neither loading nor expanding; otherwise
		// its broadcast will deliver the playlist.
		if (!Audio374690_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio374690_track_types, R.array.Audio374690_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 is used when track info is pending or showing, and one day
				// (86400000 ms) otherwise.
				loadPlaylist(needTrackInfo || showingTrackInfo ? 0L : 86400000L);
			} else {
				// Non-expandable tracks are built in memory with the stored modes and shown right
				// away, without the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio374690/playlist_842391_671315_374690";
				Playlist.PlaylistBuilder filled = builder.addTracks(this,
						R.array.Audio374690_track_files,
						R.array.Audio374690_track_titles,
						R.array.Audio374690_track_descriptions,
						R.array.Audio374690_track_types);
				filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.ownerClassName = getClass().getName();
				playlist = filled.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes expandability; after recreation the saved flags are
			// kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio374690_track_types, R.array.Audio374690_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio374690_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Lets the volume keys change the music stream while the screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, container);

		// getDefaultDisplay can return null, which leaves rotation at -1.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		// -1 asks applyColorTheme for the toolbar theme's colours until onToolbarSwatchReady
		// supplies an accent.
		applyColorTheme(-1);
	}

	/**
	 * Creates dialog 2, the details view, and dialog 3, the indeterminate progress shown while
	 * fetching; their content is set in onPrepareDialog each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
		// The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
		// can reach its fields and scroll position.
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			Dialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			return dialog;
		}
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the fetch and removes the dialog so the next request builds a fresh
			// one. If no task is pending, nothing happens.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		default:
			return super.onCreateDialog(dialogId);
		}
	}

	/**
	 * Share is always shown as an action with an icon when enabled. The refresh item is kept only
	 * when needed, and it shows progress straight away if an expansion started before the menu
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, container);
	}

	/**
	 * Cancels any running info fetch, stops the blinker and drops the service reference; unbinding
	 * is left to onStop.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Options handled here return true. Shuffle items and unknown ids also reach super, because
	 * handled stays false for them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// Always answers with the no_current_track toast.
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		// Saves the scroll position before the expansion replaces the list.
		case R.id.refresh: {
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		// Repeat choices apply only with a playlist; without one the item goes to super.
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			break;
		}
		// Share text comes from the service's current track title plus its URL if it has one,
		// otherwise from the playlist's current item, and otherwise from the app name.
		case R.id.share: {
			String shareText = "";
			// Titles equal to the no_track placeholder are not shared.
			if (audioService != null && audioService.hasTrack()) {
				String trackName = audioService.getTrackTitle();
				if (trackName != null && trackName.length() > 0
						&& !trackName.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackName);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUrl()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Reached only when the service has no track and the playlist has a current index.
				shareText = getNowPlayingText(playlist.getCurrentItem());
			}

			// For example, with no service track and no current index, the text is listening_to
			// with the app name.
			if (shareText.length() == 0) {
				String appName = AppInfo.getAppName(this, fallbackResId);
				shareText = getString(R.string.listening_to, appName);
			}

			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}
		default: {
			break;
		}
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Saves the scroll position every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainedInstance = false;
	}

	/**
	 * Dialog 2 is filled from the stored fields; dialog 3 starts the info fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section has a heading, a divider line and a text view; empty or null values
			// hide all three so no empty row is shown.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing or empty title shows the track_has_no_title text.
					String titleStr = (trackTitle != null && trackTitle.length() > 0)
							? trackTitle
							: getString(R.string.track_has_no_title);
					titleText.setText(titleStr);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the description's
						// height is known; it returns to the offset saved before recreation, or 0
						// for a new dialog.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// The item is copied into a final local so callbacks use this item even if pendingItem
			// changes later.
			final AudioItem snapshotItem = pendingItem;
			// With no item to fetch, the removal is posted rather than done while the dialog is
			// being prepared.
			if (snapshotItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
				return;
			}

			// Live streams fetch stream info from their URI, except when that URI failed last
			// time; then the dialog opens at once with empty info.
			if (snapshotItem.type.isLiveStream()) {
				if (isNewHtml(snapshotItem.uri)) {
					pendingItem = snapshotItem;
					// Errors are treated as an empty result. An empty or null result marks the URI
					// as bad before the dialog opens, so the next request for it skips the fetch.
					AudioLoader.FetchCallback streamListener = new AudioLoader.FetchCallback() {
						@Override
						public void onError(String htmlPage, int status) {
							onFetched(null);
						}

						@Override
						public void onFetched(StreamInfo info) {
							if (info == null || info == StreamInfo.empty())
								lastBadHtml = snapshotItem.uri;
							showTrackInfo(snapshotItem, info);
						}
					};
					AudioLoader streamTask = new AudioLoader(streamListener);
					pendingTask = streamTask;
					streamTask.execute(new String[] { snapshotItem.uri });
					return;
				}
				showTrackInfo(snapshotItem, StreamInfo.empty());
				return;
			}

			pendingItem = snapshotItem;
			// Files and assets read their tags. The callback fills title, album, artist and year
			// from the metadata, or uses the item title with blank tags when none come back; the
			// stream block is always empty.
			TrackInfoCallback infoListener = new TrackInfoCallback() {
				@Override
				public void onTrackInfo(TrackInfo metadata) {
					pendingTask = null;
					pendingItem = null;
					removeDialog(3);
					if (metadata != null) {
						trackTitle = metadata.title;
						trackAlbum = metadata.album;
						trackArtist = metadata.artist;
						trackYear = metadata.year;
					} else {
						trackTitle = snapshotItem.title;
						trackAlbum = "";
						trackArtist = "";
						trackYear = "";
					}
					trackShoutcast = "";
					trackDescription = snapshotItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			};
			// Assets are opened from the playlist's folder, or Playlist.ASSET_FOLDER without a
			// playlist; an empty folder uses the URI as the whole path.
			if (snapshotItem.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(infoListener);
				pendingTask = assetTask;
				try {
					String uri = snapshotItem.uri;
					String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
					String assetPath;
					if (folder != null && !"".equals(folder)) {
						assetPath = folder + "/" + uri;
					} else {
						assetPath = uri;
					}
					// openFd throws IOException when the asset is missing or stored compressed;
					// then the dialog opens with the item title and empty info.
					assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
				} catch (IOException e) {
					e.printStackTrace();
					pendingTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								showTrackInfo(snapshotItem, StreamInfo.empty());
							}
						});
					}
				}
				return;
			}
			// Any other item is treated as remote and its tags are read from its URI in the
			// background.
			RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
			pendingTask = remoteTask;
			remoteTask.execute(new String[] { snapshotItem.uri });
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		MenuItem item;
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int selectedShuffleId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					selectedShuffleId = R.id.shuffle_mode_off;
				} else {
					selectedShuffleId = R.id.shuffle_mode_on;
				}
				item = shuffleSubMenu.findItem(selectedShuffleId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selectedRepeatId;
				// An unknown repeat mode checks the "off" entry.
				switch (repeatMode) {
				case OFF:
					selectedRepeatId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					selectedRepeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					selectedRepeatId = R.id.repeat_mode_all;
					break;
				default:
					selectedRepeatId = R.id.repeat_mode_off;
					break;
				}
				item = repeatSubMenu.findItem(selectedRepeatId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types from setSoundWithPermission; a grant sets the sound
	 * for the pending track. Any other code goes to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// A denial for codes 1 to 3 does nothing beyond clearing the pending request below.
		switch (requestCode) {
		case 1:
			// grantResults can be empty when the request is interrupted, so the length is checked
			// before index 0.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundAs(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundAs(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Request code 3 is the alarm request and maps to TYPE_ALARM, matching
				// setSoundWithPermission.
				setSoundAs(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared for every code, so no request stays pending after an answer.
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * After the activity was stopped, an expandable playlist is refreshed from the manager's last
	 * status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Non-expandable playlists are built in memory and need nothing here.
		if (!playlistExpandable)
			return;
		AdManager.resume();

		// EXPANDED starts a new expansion; SAVED reloads the file with a one-day max age; other
		// statuses do nothing.
		PlaylistStatus status = Audio374690_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
			return;
		}

		if (status == PlaylistStatus.SAVED) {
			loadPlaylist(86400000L);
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

	/**
	 * Flags that the instance is retained across a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the track-info state and menu flags that onCreate restores.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is stored only when a fetch is under way; its presence makes onCreate
		// reload the playlist with max age 0.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, so a restored dialog reopens at the
		// same place.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service and registers the three local receivers. Each is registered only
	 * while its field is null, and onStop unregisters it and nulls the field, so every start pairs
	 * with one stop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Refreshed on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while the first is still connecting.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.fennodex.lagulawasindonesia.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fennodex.lagulawasindonesia.broadcast.STATE_CHANGED");
			filter.addAction("com.fennodex.lagulawasindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fennodex.lagulawasindonesia.broadcast.POSITION_CHANGED");
			filter.addAction("com.fennodex.lagulawasindonesia.broadcast.TRACK_CHANGED");
			filter.addAction("com.fennodex.lagulawasindonesia.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			// The receiver was created just above, so this check always passes.
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fennodex.lagulawasindonesia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fennodex.lagulawasindonesia.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Runs again from onServiceConnected once the binding completes.
		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * background work, unbinds the service, unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// A save while the manager is busy is skipped, so it is not queued behind or mixed with
		// the running operation.
		if (playlistExpandable && !Audio374690_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even when only the request was made; both flags are then cleared so the next
		// onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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
		// The views are looked up again after restart, since the layout may have changed.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * A swatch of -1 leaves the music controls' background unchanged; the accent colour is applied
	 * in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int accentColor) {
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(swatchColor);
			}
		}
		applyColorTheme(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts registered in onStart; it
	 * only inspects the action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.fennodex.lagulawasindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.fennodex.lagulawasindonesia.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies results from the playlist manager. Loaded and expanded lists replace the activity's
	 * playlist and are pushed to the service. A missing file starts an expansion. An expansion
	 * error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean restartPlayback;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist loaded;
			String action = intent.getAction();
			// restartPlayback is computed before the playlist is replaced. A null service gives
			// false; a service with no list, or with the old activity list, gives true; a service
			// playing a different list gives false.
			if ("com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				restartPlayback = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				// The manager's current playlist is the loaded one; the stored modes are reapplied
				// because they live in preferences, not in the file.
				loaded = Audio374690_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Sync runs before refreshList so the service's track position is carried over
					// before the list is redrawn.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// The loaded list is written back through the manager.
					savePlaylist();
					// Only a service that was empty or on this playlist gets the new list here.
					if (restartPlayback) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					shouldUpdatePlayer();
					updatePlayerUi();
					isDebugMode();
					if (audioService != null && isPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCachingEnabled();
				}
				return;
			}
			// No saved file to load, so the resources are expanded from scratch.
			if ("com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}
			// Same handling as a load, without saving again or refreshing the player UI; the
			// refresh progress is hidden even when no playlist came back.
			if ("com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				restartPlayback = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				loaded = Audio374690_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (restartPlayback) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isCachingEnabled();
				}
				// Reached whether or not a playlist arrived.
				hideRefreshItem();
				return;
			}
			// Reads as "ERROR and not SAVED". PLAYLIST_SAVED needs no handling, and an ERROR
			// without a status extra is ignored.
			if (!"com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.fennodex.lagulawasindonesia.Audio374690.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				String statusStr = intent.getStringExtra(
						"com.fennodex.lagulawasindonesia.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException for an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						return;
					case ERROR_EXPANDING:
						hideRefreshItem();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	/**
	 * Its handler only calls isCachingEnabled, which returns false.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the controls, but only while the service plays this
	 * activity's playlist; broadcasts about any other list are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every action below depends on this check.
			if (!isPlaying()) {
				return;
			}

			if ("com.fennodex.lagulawasindonesia.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.STATE");
				intent.getIntExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
				// The state extra must hold a PlaybackState constant name; valueOf throws on
				// anything else, including null.
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Stop resets the bar and buttons and clears a shown title, leaving the no_track
				// placeholder in place.
				case Stopped:
					resetSeekBar();
					updatePlayButtons(false);
					stopBlinking();
					// For example, "Song A" becomes an empty title, while no_track stays.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					shouldUpdatePlayer();
					updatePlayerUi();
					updatePlayButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change so each row's play marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}

			// Jumps the bar and label to the position the service reports; 0 is used when the
			// extra is missing.
			if ("com.fennodex.lagulawasindonesia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.fennodex.lagulawasindonesia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
					return;
				}
				isDebugMode();
				return;
			}

			// Shows the service's now-playing text, or no_track when the text is empty or missing.
			if ("com.fennodex.lagulawasindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				String text = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.NOW_PLAYING_TEXT");
				// When the service is stopped and a real title is shown, non-empty text is blanked
				// so a stopped player does not show stale text.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}

			// Reads as "ERROR and not TRACK_CHANGED"; an error message replaces the title, and
			// TRACK_CHANGED itself is not handled here.
			if (!"com.fennodex.lagulawasindonesia.broadcast.TRACK_CHANGED".equals(action)
					&& "com.fennodex.lagulawasindonesia.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	// Reconciles the cache service's per-track state with the playlist and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground and onPostExecute read every piece of state
		 * through it.
		 */
		Audio374690 activity;

		/**
		 * Runs in the background over the whole playlist, correcting the cache service's records
		 * against files on disk and the player. It returns true when any record changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Without a playlist or cache service the result is false and nothing changes.
			if (currentPlaylist != null && activity.cacheService != null) {
				// allowDownload comes from NetworkPolicy.isStorageReady and allowQueue from
				// NetworkPolicy.isDownloadAllowed; cached entries count as present only when
				// allowDownload is true.
				boolean allowDownload = NetworkPolicy.isStorageReady();
				boolean allowQueue = NetworkPolicy.isDownloadAllowed();

				// With a service, download records are reconciled and playback statuses are also
				// aligned with the player.
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Comparing against AudioItem.empty() keeps isCurrent from matching a track of
					// another playlist that happens to be playing.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					// The loop checks isCancelled each step, so onStop's cancel ends it between
					// items.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);

						// Untracked URIs skip the download fixes but can still receive a playback
						// status below.
						if (activity.cacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// An entry marked cached whose file is gone, or whose storage is not
							// ready, is marked not downloaded.
							if (cacheItem.cached) {
								if (!(allowDownload && activity.cachedFileExists(cacheItem.fileName))) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (allowDownload && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// QUEUED entries are queued again when downloads are allowed and the
							// item is a downloadable non-live track. A PLAYING or STREAMING entry
							// that is no longer the service's current track becomes STOPPED.
							CacheItem.CacheState state = cacheItem.state;
							if (allowQueue && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.enqueueDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!samePlaylist || !isCurrent)) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track gets STREAMING or PLAYING while it plays, or PAUSED
						// while paused; a stopped service leaves its status unchanged.
						if (samePlaylist && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the download records are reconciled; playback
					// statuses are left as they are.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
						if (!activity.cacheService.isTracked(uri))
							continue;

						CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
						// For example, a cached entry with a present file and ready storage is
						// skipped; with the file gone it is marked not downloaded and counted as a
						// change.
						if (cacheItem.cached) {
							if (allowDownload && activity.cachedFileExists(cacheItem.fileName))
								continue;
							activity.cacheService.setDownloaded(uri, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								continue;
							if (allowDownload && activity.cachedFileExists(cacheItem.fileName)) {
								activity.cacheService.setDownloaded(uri, true);
							} else {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only when the run was not cancelled, something changed and the list
		 * still exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
