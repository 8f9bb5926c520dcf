/*
 * Robolectric tests of AudioService commands and of SoundboardService, sent through onStartCommand
 * with the main looper idled so ShadowMediaPlayer's preparation and completion run. setUp gives
 * every data source a 1000 ms duration and records it in sources. It also logs state, now-playing
 * and error broadcasts. The playlist comes from the Audio374670 resource arrays, whose first two
 * titles the tests expect to be Lagu Satu and Lagu Dua.
 */
package com.fennodex.lagulawasindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.fennodex.lagulawasindonesia.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<DataSource> sources = new ArrayList<>();
    private BroadcastLog log;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // MediaInfo(1000, 0) means a 1000 ms duration and no preparation delay, so idling 1100
            // ms passes the end of a track.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        log = new BroadcastLog(P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "broadcast.ERROR");
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = new Playlist.PlaylistBuilder(context).addTracks(context, R.array.Audio374670_track_files,
                R.array.Audio374670_track_titles, R.array.Audio374670_track_descriptions, R.array.Audio374670_track_types).build();
        service.setPlaylist(playlist);
    }

    /**
     * Commands that name no track pass -1 as the index.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        // names() is called for its main-looper idle, so pending broadcasts land before the STATE
        // extras are read.
        log.names();
        return log.extras("STATE_CHANGED", P + "extra.STATE");
    }

    @Test
    public void playWithATrackIndexPlaysThatBundledTrack() {
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(List.of("Lagu Dua"), log.extras("NOW_PLAYING_TEXT_CHANGED", P + "extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getDuration());
        // Playing one track sets exactly one data source on the player.
        assertEquals(1, sources.size());
    }

    @Test
    public void pauseResumeNextPreviousAndStop() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        send(service.getNextAction(), -1);
        assertEquals("Lagu Dua", service.getTrackTitle());
        send(service.getPrevAction(), -1);
        assertEquals("Lagu Satu", service.getTrackTitle());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        // Next and previous each pass through Preparing again, and stop leaves the position at -1.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Stopped"), states());
    }

    private void playToTheEnd() {
        // Moves the main-looper clock 1100 ms, past the 1000 ms track, so the completion callback
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        playToTheEnd();
        // With repeat OFF, the end of track 1 stops playback.
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        playToTheEnd();
        // ONE_TRACK restarts the same index after it ends.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToTheEnd();
        // ALL_TRACKS wraps from index 1 to 0, which shows that index 1 is the playlist's last
        // track.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardPlaysAUrlAndPausesOnlyWhilePlaying() {
        SoundboardService board = Robolectric.buildService(SoundboardService.class).create().get();
        board.onStartCommand(new Intent(P + "soundboard.action.PAUSE_IF_PLAYING"), 0, 1);
        // PAUSE_IF_PLAYING does nothing while nothing is playing.
        assertFalse(board.isPaused());
        board.onStartCommand(new Intent(P + "soundboard.action.URL").putExtra(AudioService.EXTRA_URL, "audio374140_1.wav"), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(board.isPlaying());
        // The reported title is the URL string itself.
        assertEquals("audio374140_1.wav", board.getTrackTitle());
        board.onStartCommand(new Intent(P + "soundboard.action.PAUSE_IF_PLAYING"), 0, 1);
        assertTrue(board.isPaused());
        board.onStartCommand(new Intent(P + "soundboard.action.PLAY_IF_PAUSED"), 0, 1);
        assertTrue(board.isPlaying());
    }
}
