/*
 * Specialises AudioService for the soundboard. It supplies its own action strings and reports
 * media usage with transient focus. It routes start intents to the base class playback methods. It
 * registers a receiver for the audio-becoming-noisy broadcast in onCreate and removes it in
 * onDestroy, so that unplugged output pauses playback. Audio focus is requested and abandoned
 * through the base class focusListener. The inherited focusState guards these calls so that each
 * request or abandon runs only when the state says it is needed.
 */
package com.fennodex.lagulawasindonesia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    // Pauses playback when the audio output is about to become noisy (e.g. headphones unplugged)
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // This intent is never sent through the system. It is handed straight to this
                // service's onStartCommand, where its pause action routes it to
                // pausePlayback(true).
                final Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
                pauseIntent.putExtra("com.fennodex.lagulawasindonesia.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    /**
     * Built lazily by buildAudioFocusRequest and then reused, so the request used to gain focus is
     * the same object later passed when abandoning it.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final int getSessionType() {
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    final int getFocusType() {
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    }

    @Override
    public final String getPlayAction() {
        return "com.fennodex.lagulawasindonesia.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.fennodex.lagulawasindonesia.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.fennodex.lagulawasindonesia.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.fennodex.lagulawasindonesia.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.fennodex.lagulawasindonesia.soundboard.action.REWIND";
    }

    @Override
    protected final void onPlaybackResume() { }

    @Override
    protected final void onPlaybackPause() { }

    @Override
    protected final void onPlaybackComplete() { }

    @Override
    protected final void onPlaybackError() { }

    @Override
    protected final void onUrlChanged(String url) { }

    @Override
    protected final void onTrackProgress(String url, long progress) { }

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        // After the first call this returns the cached request, which keeps request and abandon
        // matched on one object.
        if (this.audioFocusRequest == null) {
            // AudioFocusRequest only exists on API 26+, so this must only be reached from the
            // SDK_INT >= O branches.
            this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return this.audioFocusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is abandoned only while the state is FOCUSED. The state changes only if the
            // listener reports success, so a failed abandon leaves FOCUSED and a later call tries
            // again.
            if (this.focusState == FocusState.FOCUSED && this.focusListener != null) {
                if (this.focusListener.abandonFocus(buildAudioFocusRequest())) {
                    this.focusState = FocusState.UNFOCUSED;
                }
            }
        } else if (this.focusState == FocusState.FOCUSED && this.focusListener != null) {
            if (this.focusListener.abandonFocus()) {
                this.focusState = FocusState.UNFOCUSED;
            }
        }
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Calls made while already FOCUSED do nothing. A failed request leaves the state
            // unchanged so the next call retries.
            if (this.focusState != FocusState.FOCUSED && focusListener != null) {
                if (focusListener.requestFocus(buildAudioFocusRequest())) {
                    this.focusState = FocusState.FOCUSED;
                }
            }
        } else if (this.focusState != FocusState.FOCUSED && focusListener != null) {
            // Below API 26 there is no request object, so the focus gain constant is passed
            // directly.
            if (this.focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                this.focusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context, and any failure to register is swallowed.
            getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ignored) { }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // If registration failed earlier, unregistering throws, and that exception is ignored
            // here.
            getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception ignored) { }
    }

    // Restarts the current track from the beginning when play is requested while already playing
    @Override
    final void onPlayRequested(Intent intent) {
        if (this.playbackState == PlaybackState.Playing && playerControl != null) {
            // The rewind happens only when the controller supports SEEK_TO. Either way, the base
            // play handling below still runs.
            if (playerControl.supports(PlayerControl.Command.SEEK_TO)) {
                playerControl.seekTo(0);
            }
        }

        super.onPlayRequested(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.setPlaybackState(PlaybackState.Playing);
        // The notification text is the track title followed by the localized "playing" string in
        // parentheses, for example "Title (playing)".
        this.updateNotification(this.getTrackTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        this.startProgressTracking();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped without any action.
        if (intent != null) {
            final String intentAction = intent.getAction();

            // Each comparison calls equals on the known string, so a null action matches no branch
            // and the intent is ignored, as is any unrecognised action.
            if (this.getPlayAction().equals(intentAction)) {
                this.onPlayRequested(intent);
            } else if (this.getPauseAction().equals(intentAction)) {
                this.pausePlayback(true);
            } else if (this.getSkipAction().equals(intentAction)) {
                this.skipTrack();
            } else if (this.getStopAction().equals(intentAction)) {
                this.stopPlayback();
            } else if (this.getRewindAction().equals(intentAction)) {
                this.rewindTrack();
            } else if ("com.fennodex.lagulawasindonesia.soundboard.action.URL".equals(intentAction)) {
                loadUrl(intent);
            } else if ("com.fennodex.lagulawasindonesia.soundboard.action.PAUSE_IF_PLAYING".equals(intentAction)) {
                this.pauseIfPlaying();
            } else if ("com.fennodex.lagulawasindonesia.soundboard.action.PLAY_IF_PAUSED".equals(intentAction)) {
                this.playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it, unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }
}
