/*
 * Checks Playlist built from the three-track Audio374140 string arrays. The tests cover moving the
 * current index under each repeat and shuffle mode, saving and loading through PlaylistLoader, and
 * the Parcel round trip of AudioItem. screenPlaylist builds a fresh playlist on every call, so
 * tests that compare modes share no state.
 */
package com.fennodex.lagulawasindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The four arrays are read together by index: files, titles, descriptions and track types.
     */
    private Playlist screenPlaylist(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio374140/playlist_842391_671315_374140";
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        return builder.addTracks(context, R.array.Audio374140_track_files, R.array.Audio374140_track_titles,
                R.array.Audio374140_track_descriptions, R.array.Audio374140_track_types).build();
    }

    @Test
    public void builtFromAScreensArraysHoldsItsBundledTracksInOrder() {
        Playlist playlist = screenPlaylist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertEquals(3, playlist.size());
        // Index 1 is the second track, titled "Lagu Dua"; getUri gives back the bare file name of
        // a bundled asset.
        assertEquals("audio374140_2.wav", playlist.getUri(1));
        assertEquals("Lagu Dua", playlist.getItem(1).title);
        assertTrue(playlist.getItem(0).isAsset());
        // A new playlist has no current track: the index is -1 until the first advance or
        // setCurrentIndex.
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(Playlist.isExpandable(context, R.array.Audio374140_track_types, R.array.Audio374140_track_files));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatModeAtBothEnds() {
        Playlist off = screenPlaylist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // With repeat OFF, advancing from -1 goes to 0 and previous at 0 stays at 0. A manual
        // advance at the last index, 2, stays at 2, but TRACK_ENDED there gives -1.
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, off.getCurrentIndex());
        off.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(-1, off.getCurrentIndex());

        Playlist one = screenPlaylist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK keeps the same index only when the track ended; a manual advance still moves
        // from 1 to 2.
        one.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(1, one.getCurrentIndex());
        one.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());

        Playlist all = screenPlaylist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: TRACK_ENDED at 2 goes to 0, and previous from 0 goes back to
        // 2.
        all.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndVisitsEveryTrackOnce() {
        Playlist playlist = screenPlaylist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        // shuffle() keeps the current index 1 first in the shuffled order. Two manual advances
        // then reach the other two tracks, so the set holds 0, 1 and 2.
        playlist.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        seen.add(playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        seen.add(playlist.getCurrentIndex());
        assertEquals(Set.of(0, 1, 2), seen);
        // Two steps back from the third shuffled track return to the first, index 1. Two manual
        // advances reach the last track, and TRACK_ENDED there with repeat OFF gives -1.
        playlist.previous();
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void aSavedPlaylistLoadsBackEqualAndAMissingFileIsNotFound() throws Exception {
        Playlist saved = screenPlaylist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        saved.setCurrentIndex(2);
        // An artist set on one item must survive the save, so per-item fields are written as well
        // as the track list.
        saved.getItem(0).artist = "Artist";
        new Playlist.PlaylistLoader(saved).save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        Playlist loaded = loader.getPlaylist(context);
        // Loading restores the track order, current index 2, the repeat mode and the item's
        // artist, and it sets the loader's timestamp.
        assertTrue(loaded.isSameOrder(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Artist", loaded.getItem(0).artist);
        assertTrue(loader.timestamp > 0);

        // A missing file makes load throw FileNotFoundException, so reaching the next line fails
        // the test.
        try {
            new Playlist.PlaylistLoader().load(context, "no_such_playlist.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void anAudioItemComesBackWholeFromAParcel() {
        // A URL-type item must come back downloadable and not a live stream.
        AudioItem item = new AudioItem("http://host/song.mp3", "Song", "About it", AudioItem.TrackType.URL);
        item.artist = "Artist";
        item.year = "1975";
        // Without rewinding to 0 after writing, createFromParcel would start reading at the end of
        // the data.
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertEquals("About it", copy.description);
        assertEquals("Artist", copy.artist);
        // album was never set, and it must come back null.
        assertNull(copy.album);
        assertEquals("1975", copy.year);
        assertTrue(copy.isDownloadable());
        assertFalse(copy.type.isLiveStream());
    }
}
