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
import android.graphics.Color;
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

public class Audio374675 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /** Main Color */
  private int mainColor = -536870913;
  /** Secondary Color */
  private int secondaryColor = -536870913;
  /** Color of music controls */
  private int toolbarColor;
  /** App name string resource */
  protected int appNameResId = -1;
  private static boolean enabled = true;
  /** Parent Resolver */
  private static AndromoActivity.ParentHelper parentResolver = new AndromoActivity.ParentHelper();

  /** The Audio Service */
  private AudioService audioService;
  /** Receiver used for monitoring broadcasts from the Audio Service */
  private AudioServiceReceiver audioReceiver;
  /** The Audio Cache Service */
  private AudioCacheService cacheService;
  /** Is the Audio Cache Service bound? */
  private boolean cacheBound;
  /** Used to indicate the file type to save as a pending permission is granted */
  private int pendingType = -1;
  /** Used for tracking which track to use as a pending permission is granted */
  private int pendingTrackIndex = -1;
  /** Type of player currently being used */
  private PlayerType playerType = PlayerType.STREAM;
  /** Current Playlist */
  private Playlist currentPlaylist;
  /** Task used to get additional track info */
  TrackInfoTask trackInfoTask;
  /** AsyncLoader, cleared when the cache service disconnects */
  private AsyncLoader asyncLoader;
  /** Receiver used for monitoring broadcasts from the Ringtone setter */
  private SetRingtoneReceiver ringtoneReceiver;
  /** Receiver used for monitoring broadcasts from the Playlist Manager */
  private PlaylistManagerReceiver playlistReceiver;
  /** Broadcast manager to registering for local broadcasts */
  private LocalBroadcastManager broadcastManager;
  /** Last location whose page was found to be bad HTML */
  volatile String lastBadHtml;
  /** Can we auto-expand the playlist (not a custom playlist) */
  private boolean playlistExpandable;
  /** Start playback of the first track once the playlist is ready */
  private boolean autoPlayPending;
  /** Task used to sync cache to playlist */
  private CacheSyncTask cacheSyncTask;
  /** True if retaining instance state */
  private boolean retainingInstance;
  /** Track info title */
  String trackInfoTitle;
  /** Track info album */
  String trackInfoAlbum;
  /** Track info artist */
  String trackInfoArtist;
  /** Track info year */
  String trackInfoYear;
  /** Track info Shoutcast status */
  String trackInfoShoutcast;
  /** Track info description */
  String trackInfoDescription;
  /** Track info view */
  private View trackInfoView;
  /** Track item we are getting info on */
  AudioItem trackInfoItem;
  /** RecyclerView used to display the playlist */
  protected RecyclerView recyclerView;
  /** Layout manager used to layout the rows of the RecyclerView */
  protected LinearLayoutManager layoutManager;
  /** Track info scroll Y */
  int trackInfoScrollY;
  /** The refresh menu item */
  private MenuItem refreshItem;
  /** Start progress spinner when action item becomes ready */
  private boolean startProgressWhenReady;
  /** We need a refresh action item */
  private boolean needRefreshAction;
  /** True if showing track info dialog */
  boolean showingTrackInfo;
  /** Handler for posting work to the UI thread */
  private final Handler handler = new Handler();
  /** Screen rotation at creation */
  private int rotation = -1;
  /** Status text */
  private String statusText;
  /** Track to play when service is done binding */
  private int autoPlayTrack = -1;
  /** Seek bar */
  private SeekBar seekBar;
  /** Current time */
  private TextView currentTimeView;
  /** Total time */
  private TextView totalTimeView;
  /** Track title */
  private TextView titleView;
  /** Play button */
  private ImageButton playButton;
  /** Pause button */
  private ImageButton pauseButton;
  /** True if service is bound */
  private boolean serviceBound = false;
  /** True if service is binding or bound */
  private boolean serviceBinding = false;
  /** True if Ringtones are enabled */
  private boolean ringtoneEnabled = true;
  /** True if Notifications are enabled */
  private boolean notificationEnabled = true;
  /** True if Alarms are enabled */
  private boolean alarmEnabled = true;
  /** True if Share is enabled */
  private boolean shareEnabled = true;
  /** True if Share menu option is enabled */
  private boolean shareMenuEnabled = true;
  /** Is the blink indicator in the visible state? */
  private boolean blinkVisible = false;
  /** Toast */
  private Toast toast = null;

  /**
   * Connection with the Audio Cache Service
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;
      // Set on every connect, so a reconnect uses the same files.
      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio374675_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      asyncLoader = null;
    }
  };

  /** Used for blinking the pause indicator */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick flips visibility; because blinkVisible starts false, the first tick hides the
      // time and the second shows it again.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Play the audio track indicated by the track index.
   * @param trackIndex Index of track.
   */
  private void playTrack(int trackIndex) {

    if (currentPlaylist != null) {
      // The playlist index moves even when the adapter has no item there and playback does not
      // start.
      currentPlaylist.setCurrentIndex(trackIndex);
    }

    // Get a reference to our Adapter so can ensure highlighting is updated
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
    if (item == null) {
      return;
    }

    if (audioService != null) {
      audioService.setPlaylist(currentPlaylist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.fennodex.lagulawasindonesia.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Drop the cached title view so it is looked up again
      titleView = null;
      // startService keeps the service running after this activity unbinds; a binding is added
      // only when not already bound.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    // Set the toolbar title
    setToolbarTitle(R.string.Audio374675_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // The inflated view keeps the id set in its own layout instead of taking one from the stub.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        // Hide the stub if can't inflate the view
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

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1) {
      appNameResId = AppInfo.getAppNameResId(this);
    }

    boolean needPlaylistLoad = false;
    if (savedInstanceState != null) {

      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      needPlaylistLoad = showingTrackInfo;
      // The key "LastBad7Html" must stay identical to the one written in onSaveInstanceState, or
      // the value is lost across recreation.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // Check for track info item in progress
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A restored item means a track info fetch was pending; like an open info dialog, it makes
      // the playlist load below use a max age of 0.
      if (trackInfoItem != null) {
        needPlaylistLoad = true;
      }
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

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;
    // A load from an earlier instance is still running, so no second one is requested; its result
    // arrives through PlaylistManagerReceiver. The expandable flag is recomputed only on a fresh
    // start, otherwise it comes from the saved state.
    if (Audio374675_PlaylistManager.isLoading(this)) {
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio374675_track_types, R.array.Audio374675_track_files);
      }
      if (Audio374675_PlaylistManager.isExpanding(this)) {
        // An expand still in progress keeps the refresh item in its busy form; if the menu does
        // not exist yet the request is only remembered.
        collapseRefreshItem();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio374675_track_types, R.array.Audio374675_track_files);
      if (playlistExpandable) {
        // Flag that we need the refresh button
        needRefreshAction = true;
        // Load the playlist, forcing a reload while track info is shown or pending
        long millis = (showingTrackInfo || needPlaylistLoad ? 0 : 86400000);
        // 86400000 ms = 24 × 60 × 60 × 1000, one day: the Playlist Manager is told to accept a
        // saved playlist up to that age, or any age limit of 0 when track info is involved.
        requestPlaylistLoad(millis);
      } else {
        // A playlist that cannot be expanded is built directly from the resource arrays and shown
        // at once, without the Playlist Manager.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio374675/playlist_842391_671315_374675";
        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio374675_track_files,
            R.array.Audio374675_track_titles, R.array.Audio374675_track_descriptions,
            R.array.Audio374675_track_types);
        trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackBuilder.shuffleMode = loadShuffleMode();
        trackBuilder.repeatMode = loadRepeatMode();
        trackBuilder.ownerClassName = this.getClass().getName();
        currentPlaylist = trackBuilder.build();
        refreshList();
      }
    }

    // Configure volume controls to adjust music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load ad
    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);

    // Get initial rotation
    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // Apply color theme
    applyThemeColor(Color.WHITE);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio374675_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Save current state
    savePlaybackState();
    // Reset after every pause; onRetainCustomNonConfigurationInstance sets it again during a
    // configuration change.
    retainingInstance = false;
  }

  @Override
  protected void onDestroy() {
    // The track info fetch is cancelled and the pending item dropped, so nothing is kept for this
    // instance.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    blinkTimer.stop();
    audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Nothing to do for now.
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Managed dialogs: id 2 shows the collected track info, id 3 is the progress dialog while it
    // is being fetched. These ids must match every showDialog and removeDialog call in this class.
    switch (id) {
      case 2:
        // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read
        // its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Both ways of closing clear the flag, so a saved state or a later prepare does
                // not treat the dialog as open.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      case 3: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the spinner stops the fetch and drops the pending item, so
            // onSaveInstanceState no longer records it.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              // removeDialog discards the managed instance, so the next showDialog(3) goes through
              // onCreateDialog again.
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

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Each optional field hides its heading, divider line and text together when the value is
      // null or empty, so no empty label is left on screen.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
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
            // Restore the previous scroll position
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after the dialog has laid out the description; before
              // layout the content has no height to scroll into.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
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
        return;
      }
    } else if (id == 3) {
      // Id 3 only makes sense with a pending trackInfoItem. The fetch depends on the item kind:
      // live streams use AudioLoader, assets AssetInfoTask, everything else
      // RemoteInfoTask.
      final AudioItem item = trackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A live stream whose location equals lastBadHtml is not queried again; its dialog gets
          // the empty result and shows only the title.
          if (isNewBadHtml(item.uri)) {
            trackInfoItem = item;
            AudioLoader streamTask = new AudioLoader(new AudioLoader.FetchCallback() {
              @Override
              public void onFetched(StreamInfo result) {
                showTrackInfo(item, result);
              }

              @Override
              public void onError(String htmlPage, int status) {
                showTrackInfo(item, null);
              }
            });
            trackInfoTask = streamTask;
            streamTask.execute(new String[] {item.uri});
            return;
          }
          showTrackInfo(item, StreamInfo.empty());
          return;
        }
        trackInfoItem = item;
        TrackInfoCallback listener = new TrackInfoCallback() {
          @Override
          public void onTrackInfo(TrackInfo result) {
            showTrackInfo(item, null);
          }
        };
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          trackInfoTask = assetTask;
          try {
            String file = item.uri;
            String folder = currentPlaylist != null ? currentPlaylist.folder : Playlist.ASSET_FOLDER;
            // Assets are opened relative to the playlist folder when one is set, e.g. folder
            // "music" and file "a.mp3" give "music/a.mp3"; a null or empty folder uses the file
            // name alone.
            String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            // openFd failed: the pending fetch is cleared and the dialog is shown with a null
            // result, which gives the title and description without stream data.
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  showTrackInfo(item, null);
                }
              });
            }
            return;
          }
        }
        RemoteInfoTask urlTask = new RemoteInfoTask(listener);
        trackInfoTask = urlTask;
        urlTask.execute(new String[] {item.uri});
        return;
      }
      // No item to fetch: the spinner is removed after this prepare call returns instead of
      // staying up with nothing behind it.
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    // Add or remove the Share action
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Add or remove the Refresh action
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      // Applies a request made before the menu existed.
      if (startProgressWhenReady) {
        collapseRefreshItem();
      }
    } else {
      // With refreshItem null, collapseRefreshItem and expandRefreshItem only update the flag.
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu,false);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // Ensure selected shuffle mode is checked in the menu
    MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
    if (modeItem != null) {
      SubMenu modeMenu = modeItem.getSubMenu();
      if (modeMenu != null) {
        int id;
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        MenuItem shuffleItem;
        if ((shuffleItem = modeMenu.findItem(id)) != null) {
          shuffleItem.setChecked(true);
        }
      }
    }

    // Ensure selected repeat mode is checked in the menu
    modeItem = menu.findItem(R.id.repeat_mode);
    if (modeItem != null) {
      SubMenu modeMenu = modeItem.getSubMenu();
      if (modeMenu != null) {
        int id;
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        switch (repeatMode) {
          // default shares the OFF branch, so any other value checks the off item.
          default:
          case OFF:
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }
        MenuItem repeatItem;
        if ((repeatItem = modeMenu.findItem(id)) != null) {
          repeatItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    Intent intent;
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.refresh: {
        // Force reload of the playlist
        savePlaybackState();
        startExpand();
        getEventAction();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.repeat_mode_off: {
        // Repeat items count as handled only when a playlist exists; otherwise the superclass sees
        // them.
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.share: {

        String shareText = "";

        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getTrackTitle();
          // The "no track" placeholder is never shared as a title.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            if (audioItem.hasUrl()) {
              if (shareText.length() > 0) {
                shareText += " ";
              }
              shareText += audioItem.uri;
            }
          }
        } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
          // We are not playing, so describe the currently selected track
          shareText = describeItem(currentPlaylist.getCurrentItem());
        }

        if (shareText.length() == 0) {
          // Nothing describable was found: fall back to the app name.
          shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);

        handled = true;
        break;
      }
      case R.id.shuffle_mode_off: {
        // The shuffle items leave handled false, so super.onOptionsItemSelected decides the return
        // value.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          // Stop playback
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    } else {
      return true;
    }
  }

  @Override
  public void onClick(View view) {

    Intent intent;

    if (view != null) {
      switch (view.getId()) {

        case R.id.play: {
          if (audioService != null) {

            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Plays the playlist's current index; the service receives this playlist first.
            int trackIndex = (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
            intent.putExtra("com.fennodex.lagulawasindonesia.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventAction();
            getActivityTitleForAnalytics();
          }
          break;
        }
        case R.id.pause: {
          if (audioService != null) {
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case R.id.stop: {
          if (audioService != null) {
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case R.id.prev: {
          // When the service plays this playlist it moves tracks; otherwise only the playlist's
          // selection moves and the list is redrawn.
          if (isPlayingThisPlaylist()) {
            intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(intent);
          } else if (currentPlaylist != null) {
            currentPlaylist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        }
        case R.id.next: {
          if (isPlayingThisPlaylist()) {
            intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
          } else if (currentPlaylist != null) {
            currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        }
        case R.id.indicator_shuffle: {
          Playlist.ShuffleMode shuffleMode = loadShuffleMode();
          if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            String strMessage = getString(R.string.audio_shuffle_is_on);
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, strMessage);
          } else {
            String strMessage = getString(R.string.audio_shuffle_is_off);
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, strMessage);
          }
          break;
        }
        case R.id.indicator_repeat: {
          String strMessage;
          Playlist.RepeatMode repeatMode = loadRepeatMode();
          // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and names the new mode in a toast.
          switch (repeatMode) {
            case OFF: {
              strMessage = getString(R.string.repeating_current_song);
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, strMessage);
              break;
            }
            case ONE_TRACK: {
              strMessage = getString(R.string.repeating_all_songs);
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, strMessage);
              break;
            }
            case ALL_TRACKS: {
              strMessage = getString(R.string.repeat_is_off);
              setRepeatMode(Playlist.RepeatMode.OFF, strMessage);
              break;
            }
          }
          break;
        }
      }
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
      // After a restart, an EXPANDED status is expanded again and a SAVED one is reloaded if
      // younger than 86400000 ms (one day).
      PlaylistStatus playlistStatus = Audio374675_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        startExpand();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        requestPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onStart() {

    super.onStart();

    // Get the player type to use
    playerType = PodcastPreferences.getPlayerType(this);
    // Bind to the Audio Service (binding will cause the Audio Service to start)
    if (!serviceBound && !serviceBinding) {
      // Bind to the Audio Service
      serviceBinding = true;
      Intent intent = new Intent("com.fennodex.lagulawasindonesia.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Create and register the AudioServiceReceiver to monitor broadcasts that indicate
    // the player state changed
    if (audioReceiver == null) {
      // Each receiver is registered only while its field is null and is unregistered and nulled in
      // onStop, so registration stays paired across start and stop cycles.
      IntentFilter filter = new IntentFilter("com.fennodex.lagulawasindonesia.broadcast.STATE_CHANGED");
      filter.addAction("com.fennodex.lagulawasindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.fennodex.lagulawasindonesia.broadcast.POSITION_CHANGED");
      filter.addAction("com.fennodex.lagulawasindonesia.broadcast.TRACK_CHANGED");
      filter.addAction("com.fennodex.lagulawasindonesia.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    // Create and register the SetRingtoneReceiver to monitor broadcasts that indicate
    // when work on setting a ringtone is complete
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.fennodex.lagulawasindonesia.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.fennodex.lagulawasindonesia.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    // Create and register the PlaylistManagerReceiver to monitor broadcasts that indicate
    // when work on the playlist is complete
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.fennodex.lagulawasindonesia.Audio374675.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.fennodex.lagulawasindonesia.Audio374675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.fennodex.lagulawasindonesia.Audio374675.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.fennodex.lagulawasindonesia.Audio374675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.fennodex.lagulawasindonesia.Audio374675.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // With no service connected yet this shows the idle state; onServiceConnected refreshes again
    // once bound.
    refreshPlaybackUi();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Nothing to do for now.
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Save track info dialog state
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read only while the info dialog is open; otherwise nothing is written
    // and onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    // Progress
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    // Refresh
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    // Playlist status
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    // Status text
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStop() {

    super.onStop();

    // If this is a playlist that needs to be saved, queue it for save
    if (playlistExpandable && !Audio374675_PlaylistManager.isSaving(this)) {
      // A save is queued only when none is already running.
      requestSave();
    }

    // Stop the sync playlist to cache task
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Disconnect from the Audio Service
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // Unregister the AudioServiceReceiver
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    // Unregister the SetRingtoneReceiver
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    // Unregister the PlaylistManagerReceiver
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Invalidate references to seek bar and title
    titleView = null;
    seekBar = null;

    // Also clears any remembered startProgressWhenReady request.
    expandRefreshItem();
  }

  // Progress runnable to update progress and time views. Also responsible
  // for restarting itself at appropriate times.
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int seekPosition = audioService.getPosition();
        // -1 means no position is available; the time then shows 0:00.
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        } else {
          seekBar.setProgress(seekPosition);
          setCurrentTime("0:00");
        }
        // Reschedule while the player is playing
        if (audioService.isPlaying()) {
          // Rescheduled every 1000 ms only while playing; the chain ends after a pause or stop, or
          // once onStop has cleared seekBar.
          seekBar.postDelayed(progressRunnable, 1000);
        }
      }
    }
  };

  /**
   * Connection with the Audio Service
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Get the AudioService instance from the binder
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;
      // Initialize playback UI from audio service
      refreshPlaybackUi();
      // If in the paused state, start the blink timer
      if (audioService != null) {
        if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }
      // Was a playlist previously played with the service?
      if (currentPlaylist != null && audioService != null) {
        // A service already holding this playlist (by isSamePlaylist) keeps its instance and
        // position and the list switches to it. A missing or empty service playlist receives ours.
        // A different non-empty playlist in the service keeps playing and ours is not handed over.
        Playlist playlist = audioService.getPlaylist();
        if (playlist != null && playlist.size() != 0) {
          if (currentPlaylist.isSamePlaylist(playlist)) {
            // Same playlist, so adopt the one from the audio service
            currentPlaylist = playlist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // Update the RecyclerView to show the current playlist
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlist);
            }
          }
        } else {
          // Put our playlist in the AudioService so it can play it
          audioService.setPlaylist(currentPlaylist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // A track requested by the launching intent wins over the pending first-track autoplay;
        // each is consumed once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          // If autoplay is pending, start playback of the first track
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Set the initial icon for the shuffle and repeat buttons
      updateShuffleIcon(loadShuffleMode());
      updateRepeatIcon(loadRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only serviceBound is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Update the playback UI from the Audio Service state.
   */
  private void refreshPlaybackUi() {

    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The seek bar and controls are live only when the service plays this playlist; every other
      // case resets them to the idle state.
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // Set maximum of seek bar
          seekBar.setMax(audioService.getDuration());
          // Set title if situation warrants it
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            // The title is replaced only when the view was dropped (playTrack and onStop clear
            // it), when no status is set, or when the status is the "no track" text, so an error
            // message stays visible otherwise.
            setTrackTitle(audioService.getTrackTitle());
          }
          // Resume updating progress and time
          int currentPosition = audioService.getPosition();
          String currentTime;
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            currentTime = TimeFormatter.format(currentPosition);
          } else {
            seekBar.setProgress(0);
            currentTime = "0:00";
          }
          // Set current time
          setCurrentTime(currentTime);
          // Set the total time string. Non-zero if we have a valid duration.
          int duration = audioService.getDuration();
          String totalTime = "0:00";
          // -1 means the duration is unknown, shown as 0:00.
          if (duration != -1) {
            totalTime = TimeFormatter.format(duration);
          }
          setTotalTime(totalTime);

          // Restart the progress timer if playing
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }

        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          public void onStopTrackingTouch(SeekBar seekBar) {
            // Not needed
          }
          public void onStartTrackingTouch(SeekBar seekBar) {
            // Not needed
          }
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                // Seek only when this playlist is the one playing
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(progress);
                }
                // The time text follows the thumb whenever a service is bound, even when no seek
                // is sent.
                setCurrentTime(TimeFormatter.format(progress));
              }
            }
          }
        });

        updateControls(audioService.isPlaying());

      } else {

        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updateControls(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));

        // Clear the blinking pause indicator
        resetBlink();
        // Update the RecyclerView to show the current playlist
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Reset the blink behavior.
   */
  private void resetBlink() {
    // Stopping the timer can leave the time hidden mid-blink, so visibility is forced back on.
    if (blinkTimer != null && currentTimeView != null) {
      // Make certain blink timer is reset to a clean state
      blinkTimer.stop();
      // Ensure that the current time view is visible
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Audio Service Receiver Class
   */
  public class AudioServiceReceiver extends BroadcastReceiver  {

    public AudioServiceReceiver() {
      // No initialization required for this class
    }

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      // Broadcasts from a service playing another playlist would overwrite this screen's controls,
      // so all of them are dropped.
      if (!isPlayingThisPlaylist()) {
        // We are not hooked up with the playing playlist, so ignore this response
        return;
      }

      if ("com.fennodex.lagulawasindonesia.broadcast.STATE_CHANGED".equals(action)) {
        // Server playback state changed
        String stateString = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.STATE");
        intent.getIntExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
        // valueOf throws for a null or unknown state name, so the extra must carry a PlaybackState
        // constant name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updateControls(false);
            resetBlink();
            // Update the now playing text if it does not contain something specific
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              // A null status and the "no track" text are kept; any other title is blanked while
              // stopped.
              setTrackTitle("");
            }
            break;
          }
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }
            updateControls(true);
            // Make certain that blink timer is in the right state
            resetBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }
          case Playing: {
            refreshPlaybackUi();
            updateControls(true);
            // Make certain that blink timer is in the right state
            resetBlink();
            break;
          }
          case Paused: {
            updateControls(false);
            // Turn on the pause indicator blinking
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          }
        }
        // Refresh the list to show the new state
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.fennodex.lagulawasindonesia.broadcast.POSITION_CHANGED".equals(action)) {
        // Current track position changed. Update the seek bar.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.fennodex.lagulawasindonesia.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      } else if ("com.fennodex.lagulawasindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Now playing text changed
        String statusText = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.NOW_PLAYING_TEXT");
        // The local statusText shadows the field; Audio374675.this.statusText below is the text
        // currently shown.
        if (statusText == null || statusText.length() == 0) {
          statusText = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (Audio374675.this.statusText != null && !Audio374675.this.statusText.equals(getString(R.string.no_track))) {
              // Blank out status text while stopped, but leave "No track" if it is currently displayed
              statusText = "";
            }
          }
        }
        setTrackTitle(statusText);
      } else if ("com.fennodex.lagulawasindonesia.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.fennodex.lagulawasindonesia.broadcast.ERROR".equals(action)) {
        // Error message, update the control UI
        String msg = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }

  }

  /**
   * The Cache Service Receiver class
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    public AudioCacheServiceReceiver() {
      // No initialization required for this class
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Set Ringtone Receiver Class
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    public SetRingtoneReceiver() {
      // No initialization required for this class
    }

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.fennodex.lagulawasindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.fennodex.lagulawasindonesia.SetRingtoneService.ERROR".equals(action)) {
        // Do nothing for now. The user will have been notified of an error.
      }
    }

  }

  /**
   * Receiver used with the Playlist Manager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    public PlaylistManagerReceiver() {
      // No initialization required for this class
    }

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.fennodex.lagulawasindonesia.Audio374675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // Check whether the service plays the current playlist before replacing it
        boolean samePlaylist = false;
        // Computed before currentPlaylist is replaced, since the comparison must be against the
        // playlist shown until now. A service without a playlist counts as the same. samePlaylist
        // is only ever true with a non-null audioService, which the setPlaylist call below relies
        // on.
        if (audioService != null) {
          samePlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
        }
        // The modes stored in preferences override whatever the loaded playlist carried.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        // Retrieve the cached playlist if there is one.
        Playlist cachedPlaylist = Audio374675_PlaylistManager.getCurrentPlaylist();

        if (cachedPlaylist != null) {
          // Assume ownership of the playlist
          currentPlaylist = cachedPlaylist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;

          attachPlaylistToService(currentPlaylist);

          // If we got a cached playlist display it in the list
          refreshList();
          // Update the shuffle and repeat buttons
          updateShuffleIcon(loadShuffleMode());
          updateRepeatIcon(loadRepeatMode());

          // Tell the PlaylistManager to save our playlist
          requestSave();

          // If the service was playing the current playlist, give it the new one
          if (samePlaylist) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
          }

          refreshPlaybackUi();
          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }

        }

      } else if ("com.fennodex.lagulawasindonesia.Audio374675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

        // Start expanding the playlist right away
        startExpand();

      } else if ("com.fennodex.lagulawasindonesia.Audio374675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        // Check whether the service plays the current playlist before replacing it
        boolean samePlaylist = false;
        // Same rule as for PLAYLIST_LOADED: compare before the playlist is replaced.
        if (audioService != null) {
          samePlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
        }
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        // Retrieve the expanded playlist if there is one.
        Playlist expandedPlaylist = Audio374675_PlaylistManager.getCurrentPlaylist();

        if (expandedPlaylist != null) {
          // Assume ownership of the playlist
          currentPlaylist = expandedPlaylist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;

          attachPlaylistToService(currentPlaylist);

          // Display the expanded playlist in the list
          refreshList();
          // Update the shuffle and repeat buttons
          updateShuffleIcon(loadShuffleMode());
          updateRepeatIcon(loadRepeatMode());

          // If the service was playing the current playlist, give it the new one
          if (samePlaylist) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
          }

        }
        // Runs even when no expanded playlist is available, undoing the collapseRefreshItem call
        // made when the expand started.
        expandRefreshItem();

      } else if ("com.fennodex.lagulawasindonesia.Audio374675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

        // Nothing to do for now

      } else if ("com.fennodex.lagulawasindonesia.Audio374675.PlaylistManager.broadcast.ERROR".equals(action)) {

        String statusString = intent.getStringExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws for a status name that is not a PlaylistStatus constant. Only
          // ERROR_EXPANDING restores the refresh item, matching the collapse made when an expand
          // starts.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
          switch (playlistStatus) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              expandRefreshItem();
              break;
          }
        }
      }

    }
  }

  /**
   * Hand a new instance of the playlist to the Audio Service, keeping the track the
   * service is positioned on.
   * @param playlist New playlist instance.
   */
  private void attachPlaylistToService(Playlist playlist) {
    // Callers assign currentPlaylist to the new instance before calling, so the instance check
    // below compares the service playlist with that new instance. When the service holds a
    // different playlist, this returns early and leaves the service untouched. Otherwise the new
    // instance is handed over with startPosition reset to 0.
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.sync();
        // Make sure we are not seeing the same playlist instance
        if (!servicePlaylist.isSameInstance(currentPlaylist)) {
          // A different playlist is left alone: no index remap, no playback state copy and no
          // setPlaylist call.
          if (!servicePlaylist.isSamePlaylist(playlist)) {
            return;
          }
          int trackIndex = servicePlaylist.getCurrentIndex();
          // The service's index is kept only while it still points at the item the service is
          // playing. Otherwise the item is searched in the new instance, first as an item and then
          // by file, so a track whose item id changed across a reload is still found. A track that
          // is not found leaves the new playlist's own index as it was.
          if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            // Find the playing track in the new playlist
            AudioItem trackToFind = audioService.getCurrentItem();
            if (trackToFind != null) {
              trackIndex = playlist.indexOf(trackToFind);
              // Fall back to the file in case item ids changed
              if (trackIndex == -1) {
                trackIndex = playlist.indexOfUri(trackToFind.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
          }
        }
        // Copied even when both instances are the same object, so the playlist always reports the
        // state the service is in.
        playlist.playbackState = audioService.getPlaybackState();
      }
      // Reached only when the service has no playlist, holds this very instance, or holds the same
      // playlist under another instance.
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Start the expansion of the base playlist
   */
  private void startExpand() {

    Intent intent = new Intent("com.fennodex.lagulawasindonesia.Audio374675.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio374675_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio374675/playlist_842391_671315_374675";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.ownerClassName = this.getClass().getName();
    // The manager starts from a playlist built without tracks but with the same id, modes and
    // owner as the static one, and expands it from the resource arrays passed below.
    Audio374675_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio374675_track_files);
    intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio374675_track_titles);
    intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio374675_track_descriptions);
    intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio374675_track_types);
    // This file name must match the one in requestPlaylistLoad, requestSave and the load intent of
    // the download-and-play menu item, or loads do not find the saved expansion.
    intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME", "Audio374675_playlist.json");
    intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // PLAYLIST_EXPANDED and ERROR_EXPANDING call expandRefreshItem to undo this.
    collapseRefreshItem();

  }

  /**
   * Request playlist load.
   * @param milliseconds Maximum age of the saved playlist in milliseconds.
   */
  private void requestPlaylistLoad(long milliseconds) {

    Intent intent = new Intent("com.fennodex.lagulawasindonesia.Audio374675.PlaylistManager.action.LOAD", null, this, Audio374675_PlaylistManager.class);
    intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME", "Audio374675_playlist.json");
    // A PLAYLIST_NOT_LOADED answer, handled in PlaylistManagerReceiver, starts an expand instead.
    intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
    startService(intent);

  }

  /**
   * Request playlist save.
   */
  private void requestSave() {

    Intent intent = new Intent("com.fennodex.lagulawasindonesia.Audio374675.PlaylistManager.action.SAVE", null, this, Audio374675_PlaylistManager.class);
    intent.putExtra("com.fennodex.lagulawasindonesia.PlaylistManager.extra.FILENAME", "Audio374675_playlist.json");
    // The SAVE intent carries only the file name; the playlist itself travels through the
    // manager's static current playlist, so it must be set before the service starts.
    Audio374675_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    // Ask the Playlist Manager to save the current playlist
    startService(intent);

  }

  /**
   * Refresh list from the current playlist.
   */
  private void refreshList() {

    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio374675));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(currentPlaylist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Without a bound service nothing is consumed here; onServiceConnected performs the same
    // autoplay once the binding completes.
    if (currentPlaylist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        // refreshList() can be called multiple times, so only do the autoplay once
        boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so this plays when the service is stopped, or when it is
        // paused on a different playlist. A paused track of this playlist stays paused.
        if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
          playTrack(autoPlayTrack);
        }
        // Cleared whether or not playback started, so a later refreshList call cannot start the
        // track a second time; autoPlayPending is cleared at the end as well.
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        // Same rule as above: stopped, or paused on another playlist.
        if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Save the list position and playback state.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 when no row is fully visible, e.g. an empty list; stored as 0.
      if (listIndex == -1) {
        listIndex = 0;
      }
      // These values go to the activity's own preferences, while shuffle and repeat go to the
      // named preferences from getPrefs.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (currentPlaylist != null) {
            // playbackState must be non-null here, since name() is called on it.
            editor.putString("playerState", currentPlaylist.playbackState.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Get a handle to the global shared preferences.
   * @return A handle to the global shared preferences.
   */
  private SharedPreferences getPrefs() {

    // Named preferences: any code opening this name reads and writes the same shuffle and repeat
    // modes.
    return getSharedPreferences("com.fennodex.lagulawasindonesia.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Load repeat mode
   * @return Repeat mode
   */
  private Playlist.RepeatMode loadRepeatMode() {

    Playlist.RepeatMode repeatMode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String strRepeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode name,
      // so this key may only hold values written by setRepeatMode.
      repeatMode = Playlist.RepeatMode.valueOf(strRepeatMode);
    }

    // The fallbacks apply only when no preferences were available: the playlist's mode, then the
    // service's, then OFF.
    if (repeatMode == null && currentPlaylist != null) {
      repeatMode = currentPlaylist.repeatMode;
    } else if (repeatMode == null && audioService != null) {
      repeatMode = audioService.getRepeatMode();
    } else if (repeatMode == null) {
      repeatMode = Playlist.RepeatMode.OFF;
    }

    return repeatMode;
  }

  /**
   * Load shuffle mode
   * @return Shuffle mode
   */
  private Playlist.ShuffleMode loadShuffleMode() {

    Playlist.ShuffleMode shuffleMode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String strShuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      // Same rules as loadRepeatMode: the key may only hold ShuffleMode names, and the fallback
      // ends at SEQUENTIAL.
      shuffleMode = Playlist.ShuffleMode.valueOf(strShuffleMode);
    }

    if (shuffleMode == null && currentPlaylist != null) {
      shuffleMode = currentPlaylist.shuffleMode;
    } else if (shuffleMode == null && audioService != null) {
      shuffleMode = audioService.getShuffleMode();
    } else if (shuffleMode == null) {
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  /**
   * Set the repeat mode and update the UI accordingly.
   * @param repeatMode Desired repeat mode.
   * @param strMessage Message to display on change.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String strMessage) {

    if (audioService != null) {
      // Service, playlist, icon and stored value are all updated, so the next loadRepeatMode
      // agrees with what is playing.
      audioService.setRepeatMode(repeatMode);
    }

    if (currentPlaylist != null) {
      currentPlaylist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    // Save the repeat mode so we can retain the value across sessions
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (strMessage != null && strMessage.length() > 0) {
      showToast(strMessage);
    }
  }

  /**
   * Set the shuffle mode and update the UI accordingly.
   * @param shuffleMode Desired shuffle mode.
   * @param strMessage Message to display on change.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String strMessage) {

    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = shuffleMode;
      // Only SHUFFLE reorders; switching back to SEQUENTIAL just sets the mode.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        currentPlaylist.shuffle();
      }
    }

    Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // If both the current playlist and the service playlist are not equivalent, shuffle
        // the service playlist. Otherwise, the service playlist has been already shuffled.
        boolean shuffle = true;
        if (currentPlaylist != null) {
          shuffle = !audioServicePlaylist.isSameOrder(currentPlaylist);
        }
        if (shuffle) {
          audioServicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    // Save the shuffle mode so we can retain the value across sessions
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (strMessage != null && strMessage.length() > 0) {
      showToast(strMessage);
    }
  }

  /**
   * Update the pause button based on the current playback state.
   * @param isPlaying True if playing, false if not playing.
   */
  private void updateControls(boolean isPlaying) {
    // Determine if we are actually playing the current track
    isPlaying = (isPlaying && isPlayingThisPlaylist());
    // Play and pause are never visible together, and a playing service counts as playing only when
    // it plays this playlist.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Set the indicator image and color for the specified shuffle mode.
   * @param shuffleMode Desired shuffle mode.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button == null)
      return;

    switch (shuffleMode) {

      // SHUFFLE only recolours the current drawable, while SEQUENTIAL also sets it.
      case SHUFFLE:
        button.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        break;

      case SEQUENTIAL:
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  /**
   * Set the indicator image and color for the specified repeat mode.
   * @param repeatMode Desired repeat mode.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton == null)
      return;

    switch (repeatMode) {

      case ONE_TRACK:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        break;

      case ALL_TRACKS:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        repeatButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        break;

      case OFF:
      default:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  /**
   * Get the total time TextView and set the time specified by time argument.
   * @param time String containing Total time.
   */
  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Get the current time TextView and set the time specified by time argument.
   * @param time String containing current time.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Set the TextView used to display the title of the track or status to the text provided.
   * @param text Text that should be displayed for the now playing text.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Indicates whether or not this playlist is active or not.
   * @return True if active, false if not.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Indicates whether the app may modify system settings.
   * @return True if settings can be written.
   */
  private boolean canWriteSettings() {
    // Settings.System.canWrite exists from API 23; earlier releases are treated as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Check whether the cached file exists on storage.
   * @param fileName Name of the cached file.
   * @return True if the cached file exists.
   */
  private boolean isCachedFileAvailable(String fileName) {
    // False when the cache service is not bound or the name is null or empty; otherwise the file
    // must exist at the path the service reports.
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getCachedPath(fileName)).exists();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {

    // Create context menu
    if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) {
      return;
    } else {
      AudioItem item = currentPlaylist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // The group id selects the action and the item id carries the track position;
        // onContextItemSelected decodes both, so the groups 1, 2, 3, 4 and 6 must stay in step
        // with its cases.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Set ringtone as current ringtone option
      if (ringtoneEnabled && hasCellular()) {
        // Offered only on devices with a phone radio; applyRingtone refuses ringtones without one
        // as well.
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      // Set track to play when a notification occurs
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      // Set track to play when an alarm occurs
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      // Share option
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean onContextItemSelected(MenuItem item) {

    int trackIndex = item.getItemId();
    // An item id of -1 carries no track position and goes to the superclass.
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }

    Intent intent = null;
    int type = item.getGroupId();
    switch (type) {

      case 1:
        // Set ringtone
        if (ringtoneEnabled) {
          // Write-settings access is asked for first; setTrackWithPermission then asks for storage
          // access.
          if (this.canWriteSettings()) {
            setTrackWithPermission(1, trackIndex);
            return true;
          } else {
            setTrackWithSettingsPermission(1, trackIndex);
            return true;
          }
        }
        break;

      case 2:
        // Set notification sound
        if (notificationEnabled) {
          if (this.canWriteSettings()) {
            setTrackWithPermission(2, trackIndex);
            return true;
          } else {
            setTrackWithSettingsPermission(2, trackIndex);
            return true;
          }
        }
        break;

      case 3:
        // Set alarm tone
        if (alarmEnabled) {
          if (this.canWriteSettings()) {
            setTrackWithPermission(3, trackIndex);
            return true;
          } else {
            setTrackWithSettingsPermission(3, trackIndex);
            return true;
          }
        }
        break;

      case 4:
        if (shareEnabled) {
          // Share option
          if (currentPlaylist != null) {
            AudioItem audioItem = currentPlaylist.getItem(trackIndex);
            if (audioItem != null) {
              String msg = describeItem(audioItem);
              if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, msg);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;

      case 6: {
        // Track info
        if (currentPlaylist != null) {
          AudioItem audioItem = currentPlaylist.getItem(trackIndex);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            trackInfoItem = audioItem;
            showDialog(3);
          }
        }
        return true;
      }
      case 11: {
        // Download and play
        if (currentPlaylist != null) {
          AudioItem audioItem = currentPlaylist.getItem(trackIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            Intent playIntent;
            // Each PendingIntent gets its own request code from RequestCodes, so the play and load
            // intents are never matched as one pending intent.
            int requestCode = RequestCodes.next();
            Playlist playlist = currentPlaylist;
            String title = audioItem.title;
            playIntent = new Intent("com.fennodex.lagulawasindonesia.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYLIST_MANAGER_PREFIX", Audio374675_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.TITLE", title);
            }
            // Intent that makes the Playlist Manager reload the cached playlist
            Intent loadIntent = Audio374675_PlaylistManager.createLoadIntent(this, "Audio374675_playlist.json");
            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
            playIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
            PendingIntent contentIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (contentIntent != null) {
              // With the cache service bound the download starts directly; otherwise the same
              // request goes out as a DOWNLOAD intent with the play PendingIntent as autoplay
              // target.
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true, contentIntent);
              } else {
                intent = new Intent("com.fennodex.lagulawasindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.fennodex.lagulawasindonesia.extra.AUTOPLAY", true);
                intent.putExtra("com.fennodex.lagulawasindonesia.extra.AUTOPLAY_INTENT", contentIntent);
                startService(intent);
              }
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            getEventAction();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      }
      case 12:
        // Download to cache
        if (currentPlaylist != null) {
          AudioItem audioItem = currentPlaylist.getItem(trackIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Either start queued job or queue new job
            if (cacheService != null) {
              cacheService.enqueueDownload(audioItem.uri);
            } else {
              intent = new Intent("com.fennodex.lagulawasindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.fennodex.lagulawasindonesia.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        return true;
      case 13:
        // Stop Download
        if (currentPlaylist != null && cacheService != null) {
          AudioItem audioItem = currentPlaylist.getItem(trackIndex);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        return true;
      case 14:
        // Play from current menu
        playTrack(trackIndex);
        getEventAction();
        getActivityTitleForAnalytics();
        return true;
      case 15:
        // Play from not current menu
        playTrack(trackIndex);
        getEventAction();
        getActivityTitleForAnalytics();
        return true;
      case 16:
        // Pause from current menu
        if (audioService != null && currentPlaylist != null) {
          // Acts only on the track the service is currently playing from this playlist; for any
          // other track the break still ends in return true.
          if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;
      case 17:
        // Stop from current menu
        if (audioService != null && currentPlaylist != null) {
          if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;
      case 18:
        // Reset the track to its start
        if (audioService != null && currentPlaylist != null) {
          boolean playlistChanged = false;
          // The stored cache position is reset even for a track that is not playing, while the
          // service seeks only for the current one; the list is redrawn to show the new position.
          boolean isCurrent = (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex));
          if (isCurrent) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(currentPlaylist.getUri(trackIndex), 0);
            }
            playlistChanged = true;
          } else {
            if (cacheService != null) {
              cacheService.setProgress(currentPlaylist.getUri(trackIndex), 0);
              playlistChanged = true;
            }
          }
          if (playlistChanged) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      case 19: {
        // Delete from cache
        if (currentPlaylist != null) {
          AudioItem audioItem = currentPlaylist.getItem(trackIndex);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteFile(audioItem.uri);
            } else {
              intent = new Intent("com.fennodex.lagulawasindonesia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        return true;
      }
      default:
        return super.onContextItemSelected(item);
    }

    // Groups 1 to 4 whose option is disabled arrive here and are still reported as handled.
    return true;
  }

  @Override
  public void onItemClick(int position) {

    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }

    // Play the selected item
    playTrack(position);
    getEventAction();
    getActivityTitleForAnalytics();
  }

  /**
   * Request ringtone setting for the specified item and type.
   * @param trackIndex Index of item to be set into ringtone.
   * @param type Ringtone type to set.
   */
  private void setTrackWithPermission(final int type, final int trackIndex) {

    // Remember what the user requested in case we need to ask for permission to complete it
    pendingType = type;
    // The type 1, 2 or 3 doubles as the permission request code, so onRequestPermissionsResult
    // maps it back with the same numbers. -1 in both fields means nothing is pending.
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // With a rationale due, permission is requested only after the user confirms; any other
      // outcome drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Request permission
                  ActivityCompat.requestPermissions(Audio374675.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingType = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              pendingType = -1;
              pendingTrackIndex = -1;
            }
          });
        return;
      } else {
        // No explanation need, we can request the permission
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        return;
      }
    }

    // Apply what the callback would have applied if we had received the permission response
    switch (type) {
      case 1:
        applyRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        applyRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        applyRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
    }
    pendingType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Request ringtone setting for the specified item and type.
   * @param trackIndex Index of item to be set into ringtone.
   * @param type Ringtone type to set.
   */
  private void setTrackWithSettingsPermission(final int type, final int trackIndex) {

    // Remember what the user requested in case we need to ask for permission to complete it
    pendingType = type;
    pendingTrackIndex = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // Manage Write Settings
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.fennodex.lagulawasindonesia"));
              // Request code 50 is matched in onActivityResult, which rechecks access and then
              // continues with the storage permission step.
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingType = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          pendingType = -1;
          pendingTrackIndex = -1;
        }
      }
    );
  }

  /**
   * Show a confirmation dialog with OK and Cancel buttons.
   * @param message Message to display.
   * @param listener Listener for both buttons.
   * @param cancelListener Listener called when the dialog is cancelled.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by its which argument.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Ask the SetRingtoneService to set the given track as a ringtone of the given type.
   * @param trackIndex Index of the track.
   * @param type RingtoneManager type.
   */
  private void applyRingtone(int trackIndex, int type) {
    // Checks run in order: external storage mounted, playlist present, valid index, not a live
    // stream, and for TYPE_RINGTONE a phone radio; each failure shows its own toast.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (currentPlaylist != null) {
        AudioItem item;
        if (currentPlaylist.isValidIndex(trackIndex)) {
          item = currentPlaylist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.fennodex.lagulawasindonesia.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.fennodex.lagulawasindonesia.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
          intent.putExtra("com.fennodex.lagulawasindonesia.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // The pending values live only in fields; if the activity was recreated while the settings
        // screen was open they are back at -1 and nothing is applied.
        if (pendingType != -1 && pendingTrackIndex != -1) {
          setTrackWithPermission(pendingType, pendingTrackIndex);
        }
      } else {
        pendingType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // A denied or empty result applies nothing, and the pending values are cleared for every
    // request code afterwards.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {

    if (!parentResolver.isReachable(this, "material")) {
      return false;
    }

    return true;
  }

  /**
   * Returns the event name to use for tracking with
   * @return Event name
   */
  private static String getEventAction() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    // A white background counts as no swatch: the controls keep their background and
    // applyThemeColor falls back to the theme.
    if (backgroundColor != Color.WHITE) {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColor(textColor);
  }

  /**
   * Apply the current theme color to the music controls.
   *
   * @param pureColor   Color to apply
   */
  private void applyThemeColor(int pureColor) {

    // Parameter will be -1 if was not able to extract color from image. In that case,
    // get color from attribute
    if (pureColor == Color.WHITE) {
      // Color.WHITE is 0xFFFFFFFF, which as an int is -1, the value the comment above refers to,
      // so a genuinely white color also takes the theme path. When no toolbar theme is found,
      // mainColor keeps its previous value.
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        mainColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      mainColor = pureColor;
    }
    // The secondary color starts as mainColor and is derived from the toolbar theme when one
    // exists; it tints the shuffle and repeat indicators.
    secondaryColor = mainColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), mainColor);
    }

    // Get views
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(mainColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(mainColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(mainColor);
    }
  }

  /** Convert a media type Id into a string
   *  @param id Id of type
   *  @return String it may convert into
   */
  private String getTypeLabel(int id) {

    String label;

    switch (id) {
      case RingtoneManager.TYPE_RINGTONE:
        label = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        label = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        label = getString(R.string.alarm_sound);
        break;
      default:
        // Only the three RingtoneManager types passed by applyRingtone are accepted.
        throw new IllegalArgumentException("Invalid type: " + id);
    }

    return label;
  }

  /**
   * Show a short toast with the given text.
   * @param text Text to show
   */
  private void showToast(String text) {

    if (text == null || text.length() == 0) {
      return;
    }

    // A single Toast is reused, so rapid mode changes replace the text instead of queueing one
    // toast per tap.
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    if (toast != null) {
      toast.setText(text);
      toast.show();
    }
  }

  /**
   * Indicates whether cellular capability is available or not.
   *
   * @return                    True if cellular capability is available, false if not.
   */
  private boolean hasCellular() {

    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    // Without a TelephonyManager the device counts as having cellular, so the ringtone option
    // stays available.
    return true;
  }

  /**
   * Collapse the refresh action item, or remember to do so once the menu exists.
   */
  private void collapseRefreshItem() {
    // When refreshItem exists the call is made now and the flag cleared; otherwise
    // startProgressWhenReady records the request and onCreateOptionsMenu repeats this once the
    // item is found.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Expand the refresh action item and clear the pending flag.
   */
  private void expandRefreshItem() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    // Cleared in every case, so a remembered request is dropped as well.
    startProgressWhenReady = false;
  }

  /**
   * Show the track info dialog for the given item.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo result) {

    // Cleared before posting, so from here on the fetch no longer counts as pending for
    // onSaveInstanceState or onDestroy.
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {

          // Both dialog calls run through the handler on the UI thread, the spinner going away
          // before the info dialog appears.
          removeDialog(3);
          String strDisplay = "";
          String strTrackInfo = "";

          // A null result and StreamInfo.empty() both show only the title and leave the
          // Shoutcast text empty, which hides its row. Otherwise a non-zero status reads as
          // online, zero as offline, followed by listener counts and bitrate.
          if (result != null && result != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Display the track info extracted for the item
            if (result.getDescription().length() > 0) {
              strDisplay = item.title + lineSeparator + lineSeparator + result.getDescription();
            } else {
              strDisplay = item.title;
            }
            // Append Shoutcast information
            strTrackInfo = getString((result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            strTrackInfo += lineSeparator +
              getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
              getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
              getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
              getString(R.string.metadata_bitrate, result.bitrate);
          } else {
            strDisplay = item.title;
          }

          trackInfoTitle = strDisplay;
          trackInfoShoutcast = strTrackInfo;
          // Empty strings make onPrepareDialog hide the artist, album and year rows.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          // Set scroll Y position to top of dialog
          trackInfoScrollY = 0;

          // Show the track info dialog
          showingTrackInfo = true;
          showDialog(2);

          isNewBadHtml(item.uri);

        }
      });
    }
  }

  /**
   * Test whether the location differs from the last one found to be bad HTML.
   * @param html Location of the track.
   */
  private boolean isNewBadHtml(String html) {
    // A null location is never new, so a live stream without a file goes straight to the empty
    // info. While lastBadHtml is null, every non-null location counts as new.
    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * Build a share description of an item.
   * @param item Item to be described.
   * @return Description text.
   */
  private String describeItem(AudioItem item) {

    String chosenText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String shoutcast = item.year;
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveShoutcast = (shoutcast != null && shoutcast.length() > 0);
        // Example: title "A", album "B", no artist, year "C" gives "A (B, C)"; a title alone
        // gives "A". A web URL item then gets its file appended after a space.
        if (haveAlbum || haveArtist || haveShoutcast) {
          chosenText = title + " (";
          if (haveAlbum) {
            chosenText += album;
            if (haveArtist) {
              chosenText += ", " + artist;
            }
            if (haveShoutcast) {
              chosenText += ", " + shoutcast;
            }
          } else if (haveArtist) {
            chosenText += artist;
            if (haveShoutcast) {
              chosenText += ", " + shoutcast;
            }
          } else {
            if (haveShoutcast) {
              chosenText += shoutcast;
            }
          }
          chosenText += ")";
        } else {
          chosenText = title;
        }
        if (item.hasUrl()) {
          if (chosenText.length() > 0) {
            chosenText += " ";
          }
          chosenText += item.uri;
        }
      } else if (item.uri != null && item.uri.length() > 0) {
        // Without a title the file itself is used; with neither, the text stays empty.
        chosenText = item.uri;
      }
    }

    // Always wrapped in the listening_to text, even when no title or file was found.
    return getString(R.string.listening_to, chosenText);
  }

  /**
   * Task that syncs the cache state with the playlist.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be assigned before execute; doInBackground dereferences it without a check.
     */
    Audio374675 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.currentPlaylist;
      boolean changed = false;
      // Nothing changes while the playlist or cache service is missing; the result is then false
      // and the list is not redrawn.
      if (playlist != null && activity.cacheService != null) {
        boolean storageReady = NetworkPolicy.isStorageReady();
        boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean playingThis = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another playlist is playing the current item is AudioItem.empty(); isCurrent is
          // only acted on together with playingThis.
          AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.currentPlaylist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem trackItem = activity.currentPlaylist.getItem(i);
            if (trackItem != null) {
              String file = trackItem.uri;
              boolean isCurrent = trackItem.isSameAs(currentItem);
              if (activity.cacheService.isTracked(file)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(file);
                if (cacheItem.cached) {
                  // A cached entry stays cached only while storage is ready and its file exists.
                  if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.cacheService.setDownloaded(file, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A finished download becomes cached when its file exists, otherwise it goes
                  // back to NONE.
                  if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setDownloaded(file, true);
                  } else {
                    activity.cacheService.setStatus(file, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued downloads resume only when downloading is allowed and the track is
                // downloadable and not a live stream.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    activity.cacheService.enqueueDownload(trackItem.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                  // A PLAYING or STREAMING mark on any track other than the one this playlist is
                  // playing becomes STOPPED.
                  activity.cacheService.setStatus(file, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (playingThis && isCurrent) {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  // A service that is neither playing nor paused leaves the current item's state
                  // as it is.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setStatus(file, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a bound audio service only the cache flags are reconciled; playback states are
          // left untouched.
          int count = activity.currentPlaylist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem trackItem = activity.currentPlaylist.getItem(i);
            if (trackItem != null) {
              String file = trackItem.uri;
              if (activity.cacheService.isTracked(file)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(file);
                if (cacheItem.cached) {
                  if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setDownloaded(file, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setDownloaded(file, true);
                  } else {
                    activity.cacheService.setStatus(file, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // The list is redrawn only when some entry changed and the task was not cancelled.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

}
