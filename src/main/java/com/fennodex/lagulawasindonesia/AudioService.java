/*
 * Plays the current track of a Playlist with one MediaPlayer at a time, driven by action intents
 * to onStartCommand and by bound callers. playCurrentTrack releases the old player, loads the
 * track from assets or a URL and prepares it asynchronously; the prepared callback takes the audio
 * focus and starts playback. Every state change goes through setPlaybackState, which mirrors it
 * onto the playlist and broadcasts it, while a one-second tick broadcasts the position.
 * FocusHelper pauses and resumes around focus changes, and the static running reference lets other
 * code keep a reloaded playlist in step.
 */
package com.fennodex.lagulawasindonesia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with MediaPlayer and tells the screens what it is doing through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public enum FocusState { FOCUSED, UNFOCUSED }

    static final String PREFIX = "com.fennodex.lagulawasindonesia.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_URL = PREFIX + "extra.URL";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Weak, so the static hooks can reach the live service without keeping a destroyed one in
     * memory; onDestroy clears it only if it still points at this instance.
     */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /**
     * setPlaybackState mirrors this onto playlist.playbackState and broadcasts it, so change it
     * only through that method.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.UNFOCUSED;
    FocusHelper focusListener;
    PlayerControl playerControl;
    /** Position in milliseconds at which the next prepared track starts. */
    public int startIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * Copied into resumeOnFocusGain when the focus is lost for a while during playback.
     */
    private boolean autoPlay = true;
    private boolean resumeOnFocusGain;

    /**
     * Reposts itself every second only while Playing, so any other state ends the chain at the
     * next tick; startProgressTracking, pause and stop remove pending runs so that only one chain
     * exists.
     */
    private final Runnable progressTracker = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing && player != null) {
                final AudioItem item = getCurrentItem();
                onTrackProgress((item != null) ? item.uri : null, player.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** Keeps a service that plays the playlist with this id in step with the loaded one. */
    static void onPlaylistLoaded(Playlist loaded) {
        final AudioService service = running.get();
        if (service != null) service.keepInStep(loaded);
    }

    /** Keeps a service that plays the playlist with this id in step with the expanded one. */
    static void onPlaylistExpanded(Playlist expanded) {
        final AudioService service = running.get();
        if (service != null) service.keepInStep(expanded);
    }

    private void keepInStep(Playlist other) {
        // Only a different object with the same id is updated; the service goes on playing its own
        // instance.
        if (other == null || playlist == null || other == playlist || !TextUtils.equals(other.id, playlist.id)) return;
        // Copies the current track position and the state onto the new instance so that screens
        // showing it match what is playing; a track missing from it leaves its index unchanged.
        final int index = other.indexOf(getCurrentItem());
        if (index != -1) other.setCurrentIndex(index);
        other.playbackState = playbackState;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        focusListener = new FocusHelper((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        playerControl = new PlayerControl() {
            @Override
            public boolean supports(Command command) {
                // Every command counts as supported while a prepared track exists and is not a
                // live stream.
                final AudioItem item = getCurrentItem();
                return hasTrack() && item != null && !item.type.isLiveStream();
            }

            @Override
            public void seekTo(int positionMillis) {
                AudioService.this.seekTo(positionMillis);
            }
        };
        // Set last, once the fields that keepInStep and the controls use exist.
        running = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        if (running.get() == this) running.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no constant, so nothing happens.
        final String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) onPlayRequested(intent);
        else if (getPauseAction().equals(action)) pausePlayback(true);
        else if (getStopAction().equals(action)) stopPlayback();
        else if (getNextAction().equals(action) || getSkipAction().equals(action)) skipTrack();
        else if (getPrevAction().equals(action)) previousTrack();
        else if (getRewindAction().equals(action)) rewindTrack();
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPrevAction() {
        return PREFIX + "audio.action.PREV";
    }

    /**
     * Same string as NEXT, so both run skipTrack.
     */
    public String getSkipAction() {
        return getNextAction();
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    /** AudioAttributes usage of the sound played. */
    int getSessionType() {
        return AudioAttributes.USAGE_MEDIA;
    }

    /** The audio focus asked for while playing. */
    int getFocusType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(getSessionType()).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest buildAudioFocusRequest() {
        return new AudioFocusRequest.Builder(getFocusType()).setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusListener).build();
    }

    void requestAudioFocus() {
        // Skipped while already focused; focusState changes only when the request is granted.
        if (focusState == FocusState.FOCUSED) return;
        // API 26 and above use an AudioFocusRequest; older releases use the stream-based call.
        final boolean granted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? focusListener.requestFocus(buildAudioFocusRequest())
                : focusListener.requestFocus(getFocusType());
        if (granted) focusState = FocusState.FOCUSED;
    }

    void abandonAudioFocus() {
        // There is nothing to give up unless focused; a refused abandon leaves the state FOCUSED.
        if (focusState != FocusState.FOCUSED) return;
        final boolean abandoned = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? focusListener.abandonFocus(buildAudioFocusRequest())
                : focusListener.abandonFocus();
        if (abandoned) focusState = FocusState.UNFOCUSED;
    }

    /** Plays the TRACK_INDEX track of the playlist, or resumes or starts the current one. */
    void onPlayRequested(Intent intent) {
        if (playlist == null) return;
        // A missing extra gives -1. When the index is not valid the state decides: Paused resumes,
        // Stopped starts the current track, and Preparing or Playing ignore the request.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            playCurrentTrack();
        } else if (playbackState == PlaybackState.Paused) {
            resumePlayback();
        } else if (playbackState == PlaybackState.Stopped) {
            // With no current track, a manual advance picks one before playing.
            if (playlist.getCurrentItem() == null) playlist.advance(Playlist.AdvanceReason.MANUAL);
            playCurrentTrack();
        }
    }

    /** Plays the intent's URL (an asset path in the playlist folder, or a web address) as the only track. */
    void loadUrl(Intent intent) {
        final String url = intent.getStringExtra(EXTRA_URL);
        if (TextUtils.isEmpty(url)) return;
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(url, url);
        final String type = url.contains("://") ? AudioItem.TrackType.URL.code : AudioItem.TrackType.FILE.code;
        setPlaylist(builder.addTracks(new String[] {url}, new String[] {url}, null, new String[] {type}).build());
        playlist.setCurrentIndex(0);
        playCurrentTrack();
    }

    private void playCurrentTrack() {
        final AudioItem item = getCurrentItem();
        // The previous player is released first, so at most one MediaPlayer exists; a null item
        // then stops playback.
        releasePlayer();
        if (item == null) {
            stopPlayback();
            return;
        }
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        // Runs once prepareAsync finishes: the focus is asked for, the track seeks to startIndex
        // when it is positive, playback starts, and onPrepared reports Playing.
        player.setOnPreparedListener(mp -> {
            requestAudioFocus();
            if (startIndex > 0) mp.seekTo(startIndex);
            mp.start();
            onPrepared(mp);
        });
        player.setOnCompletionListener(mp -> onPlaybackComplete());
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener and advance the playlist.
        player.setOnErrorListener((mp, what, extra) -> {
            failPlayback(getString(R.string.error_unable_to_play, item.title));
            return true;
        });
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // Assets sit under the playlist's folder: folder "pop" and uri "a.mp3" open
                // "pop/a.mp3", and an empty folder opens the uri as it is.
                try (AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is broadcast with the track title before preparation starts, so screens
            // show it while a remote track buffers.
            setPlaybackState(PlaybackState.Preparing);
            onUrlChanged(item.uri);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failPlayback(getString(R.string.error_unable_to_play, item.title));
        }
    }

    private void failPlayback(String message) {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        // Screens get ERROR with the message before the subclass hook runs.
        broadcaster.sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
        onPlaybackError();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle());
        startProgressTracking();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) playlist.playbackState = state;
        // Every change is broadcast with the state's constant name, such as "Paused".
        broadcaster.sendBroadcast(broadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
        // The now-playing text changes only on Preparing, to the title, and on Stopped, to "";
        // Playing and Paused keep the text already sent.
        if (state == PlaybackState.Preparing || state == PlaybackState.Stopped) {
            broadcaster.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", (state == PlaybackState.Stopped) ? "" : getTrackTitle()));
        }
    }

    private Intent broadcast(String name) {
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /** Shows the playing notification with this text, keeping the service in the foreground. */
    void updateNotification(String text) {
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel again with an existing id is allowed, so this can run on every
            // update.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        final Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(playbackState == PlaybackState.Playing)
                .build();
        // startForeground runs on every update, which keeps the service in the foreground while a
        // track is playing or paused.
        startForeground(NOTIFICATION_ID, notification);
    }

    void startProgressTracking() {
        // Removing first keeps a restart from running a second chain.
        handler.removeCallbacks(progressTracker);
        handler.post(progressTracker);
    }

    /** Pauses a playing track; releaseFocus also gives up the audio focus. */
    void pausePlayback(boolean releaseFocus) {
        // Does nothing unless Playing.
        if (playbackState != PlaybackState.Playing) return;
        player.pause();
        handler.removeCallbacks(progressTracker);
        setPlaybackState(PlaybackState.Paused);
        // The focus listener passes false, so a focus lost only for a while stays marked as held
        // and a later resume does not ask for it again.
        if (releaseFocus) abandonAudioFocus();
        onPlaybackPause();
    }

    /**
     * Reached only from a Paused state, where player still holds the prepared track.
     */
    private void resumePlayback() {
        requestAudioFocus();
        player.start();
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle());
        startProgressTracking();
        onPlaybackResume();
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) pausePlayback(true);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) onPlayRequested(intent);
    }

    void stopPlayback() {
        handler.removeCallbacks(progressTracker);
        releasePlayer();
        abandonAudioFocus();
        stopForeground(true);
        // The check keeps a second stop from broadcasting Stopped again.
        if (playbackState != PlaybackState.Stopped) setPlaybackState(PlaybackState.Stopped);
    }

    void skipTrack() {
        if (playlist == null) return;
        // When the advance leaves no current track, playCurrentTrack stops playback.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        playCurrentTrack();
    }

    private void previousTrack() {
        if (playlist == null) return;
        playlist.previous();
        playCurrentTrack();
    }

    void rewindTrack() {
        seekTo(0);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** At the end of a track, the playlist's repeat and shuffle modes pick the next one. */
    protected void onPlaybackComplete() {
        // Playback stops when the playlist's modes leave no next track.
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        if (playlist.getCurrentItem() != null) playCurrentTrack();
        else stopPlayback();
    }

    protected void onPlaybackPause() {
        updateNotification(getTrackTitle());
    }

    protected void onPlaybackResume() {
    }

    protected void onPlaybackError() {
    }

    protected void onUrlChanged(String url) {
        broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
    }

    protected void onTrackProgress(String url, long progress) {
        // Progress is cast to int milliseconds to fit the SEEK_POSITION extra.
        broadcaster.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", (int) progress));
    }

    public void seekTo(int positionMillis) {
        // Ignored while Stopped or Preparing; after a seek the new position is broadcast at once
        // instead of at the next tick.
        if (!hasTrack()) return;
        player.seekTo(positionMillis);
        onTrackProgress(getCurrentItem().uri, positionMillis);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    /** The title of the current track, or "" with none. */
    public String getTrackTitle() {
        final AudioItem item = getCurrentItem();
        return (item != null && item.title != null) ? item.title : "";
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /** Whether a track is prepared: playing or paused. */
    public boolean hasTrack() {
        // A player that is still preparing does not count, so position and duration give -1 and
        // seeking does nothing until onPrepared.
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Playing or getting ready to play. */
    public boolean isActive() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
    }

    /** Whether a live stream is playing or being prepared. */
    public boolean isStreaming() {
        final AudioItem item = getCurrentItem();
        return item != null && item.type.isLiveStream() && isActive();
    }

    /** Position in the current track in milliseconds, or -1 with none. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Length of the current track in milliseconds, or -1 with none. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the repeat mode is OFF and the shuffle mode is SEQUENTIAL.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether a track paused by a passing loss of audio focus plays on when the focus returns. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Asks for and gives up the audio focus, and pauses while another app holds it. */
    class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        FocusHelper(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean requestFocus(int focusType) {
            // The form used before API 26, tied to the music stream; each request and abandon
            // method returns true only when granted.
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusType) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int change) {
            // On GAIN, only a pause caused by a passing loss is resumed, and the flag is then
            // cleared.
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.FOCUSED;
                if (resumeOnFocusGain && playbackState == PlaybackState.Paused) resumePlayback();
                resumeOnFocusGain = false;
            } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
                focusState = FocusState.UNFOCUSED;
                pausePlayback(false);
            } else if (playbackState == PlaybackState.Playing) {
                resumeOnFocusGain = autoPlay;
                pausePlayback(false);
            }
        }
    }
}
