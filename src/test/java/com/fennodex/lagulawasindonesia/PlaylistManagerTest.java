/*
 * Calls Audio374670_PlaylistManager's onHandleIntent directly on the test thread. It checks the
 * broadcasts recorded by BroadcastLog, the status extras they carry, and the status that
 * readStatus reports. Requests are built from the prefixes below. The static current playlist is
 * set or cleared before each request, because expand and save work on it and load replaces it.
 */
package com.fennodex.lagulawasindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Each name is one of these prefixes plus a suffix. The extra prefix lacks the Audio374670
     * part that the other two have.
     */
    private static final String ACTION = "com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.action.";
    private static final String BROADCAST = "com.fennodex.lagulawasindonesia.Audio374670.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.fennodex.lagulawasindonesia.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private BroadcastLog log;
    private Audio374670_PlaylistManager manager;

    @Before
    public void setUp() {
        // The log is given the five full broadcast names, and names() lists what arrived without
        // the prefix, in order.
        log = new BroadcastLog(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_SAVED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "ERROR");
        manager = Robolectric.buildService(Audio374670_PlaylistManager.class).create().get();
    }

    /**
     * Every request names the same file in the app's files directory, so a later load reads what
     * an earlier save wrote.
     */
    private Intent request(String action) {
        return new Intent(ACTION + action, null, context, Audio374670_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio374670_playlist.json");
    }

    private Intent expand() {
        return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio374670_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio374670_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio374670_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio374670_track_types);
    }

    /**
     * A playlist with an id and no tracks; expanding fills it from the string arrays and keeps the
     * id.
     */
    private static Playlist empty() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = "Audio374670/playlist_842391_671315_374670";
        return builder.build();
    }

    @Test
    public void loadingAMissingFileIsNotLoadedWithNotFound() {
        manager.onHandleIntent(request("LOAD"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), log.names());
        // A missing file reports NOT_FOUND both in the broadcast's status extra and through
        // readStatus.
        assertEquals(List.of("NOT_FOUND"), log.extras("PLAYLIST_NOT_LOADED", EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio374670_PlaylistManager.readStatus(manager));
    }

    @Test
    public void expandBuildsFromTheArraysThenSavesAndLoadsBack() {
        Audio374670_PlaylistManager.setCurrentPlaylist(empty());
        // With SAVE_AFTER_EXPANDING, PLAYLIST_EXPANDED is followed by PLAYLIST_SAVED, as the log
        // check below shows.
        manager.onHandleIntent(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        Playlist expanded = Audio374670_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.size());
        assertEquals("Audio374670/playlist_842391_671315_374670", expanded.id);

        // Clearing the current playlist means only the load below can supply the playlist that is
        // compared.
        Audio374670_PlaylistManager.setCurrentPlaylist(null);
        // The load is given a MAX_AGE_MILLISECS of 0 and still reports FRESH for the file just
        // saved.
        manager.onHandleIntent(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), log.names());
        assertTrue(Audio374670_PlaylistManager.getCurrentPlaylist().isSamePlaylist(expanded));
        assertEquals(PlaylistStatus.FRESH, Audio374670_PlaylistManager.readStatus(manager));
    }

    @Test
    public void aStalePlaylistIsNotLoaded() throws Exception {
        Audio374670_PlaylistManager.setCurrentPlaylist(empty());
        manager.onHandleIntent(request("SAVE"));
        // Backdating the file by two days (2 × 86400000 ms) makes a load without a max-age extra
        // report STALE.
        new java.io.File(context.getFilesDir(), "Audio374670_playlist.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        manager.onHandleIntent(request("LOAD"));
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED"), log.names());
        assertEquals(List.of("STALE"), log.extras("PLAYLIST_NOT_LOADED", EXTRA + "STATUS"));
    }

    @Test
    public void cancelCancelsTheWork() {
        Audio374670_PlaylistManager.setCurrentPlaylist(empty());
        // CANCEL arrives through onStartCommand, not onHandleIntent. After it, the save still
        // reports PLAYLIST_SAVED, but the load ends in ERROR with CANCELLED_LOADING.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        manager.onHandleIntent(request("SAVE"));
        manager.onHandleIntent(request("LOAD"));
        assertEquals(List.of("PLAYLIST_SAVED", "ERROR"), log.names());
        assertEquals(List.of("CANCELLED_LOADING"), log.extras("ERROR", EXTRA + "STATUS"));
    }
}
