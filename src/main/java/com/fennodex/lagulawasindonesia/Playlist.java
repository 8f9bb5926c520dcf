/*
 * Holds a screen's tracks in list order, a separate play order of list positions, and a current
 * list position, where -1 means none. shuffle rebuilds the play order, and advance and previous
 * walk it to change the current position. So shuffle must run once the tracks or the shuffle mode
 * are set, as build does. PlaylistBuilder makes a playlist from string arrays, and PlaylistLoader
 * saves one as JSON and restores it together with its play order and current position.
 */
package com.fennodex.lagulawasindonesia;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The ordered tracks of a screen, with the current track, its shuffle and repeat modes, and the
 * order in which the tracks play.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * OFF stops after the last track, ONE_TRACK replays a track that played out, and ALL_TRACKS
     * wraps around at both ends of the play order.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the listener asked for the next track; TRACK_ENDED: the current one played out. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * AUTOMATIC is the only value; it passes from the builder to the playlist but is not written
     * to JSON.
     */
    public enum ExpandMode { AUTOMATIC }

    /** Assets folder that holds the bundled tracks. */
    static final String ASSET_FOLDER = "audio";

    /**
     * One generator shared by every playlist's shuffle.
     */
    private static final Random random = new Random();

    /**
     * Compared by isSamePlaylist with TextUtils.equals, so two null ids match.
     */
    public String id;
    public String name;
    /**
     * fromJson falls back to the same assets folder when the saved JSON has no folder.
     */
    public String folder = ASSET_FOLDER;
    public String ownerClassName;
    public String author;
    public String description;
    public String category;
    public String language;
    public String artwork;
    public String notes;
    public String source;
    public String sortOrder;
    /** The arrays the tracks were built from: files, titles, descriptions and track types. */
    public String[] files, titles, descriptions, types;
    /**
     * Read only by shuffle, so a change takes effect at the next shuffle call.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** Positions of the items in play order. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;

    /**
     * Whether a screen's playlist goes through its PlaylistManager (loaded, expanded from the
     * arrays and saved) rather than being built at once: true when it holds a bundled track.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesResId);
        final String[] files = res.getStringArray(filesResId);
        // Pairs the two arrays by index and stops at the shorter one. With three types and two
        // files, only positions 0 and 1 are checked, and a FILE type counts only when its file
        // name is not empty.
        for (int i = 0; i < Math.min(types.length, files.length); i++) {
            if (AudioItem.TrackType.fromCode(types[i]) == AudioItem.TrackType.FILE && !TextUtils.isEmpty(files[i])) return true;
        }
        return false;
    }

    /** A synchronisation point: playlists set by another thread are seen whole after it. */
    public static synchronized void sync() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for any index outside 0 to size-1, including -1.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Null when the index is out of range or the track has no uri.
     */
    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * With 5 tracks, both 5 and -2 become -1.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check makes asking about -1 false, even when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Matches with AudioItem.areSame rather than object identity and returns the first match.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) return i;
        }
        return -1;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null uri finds the first track whose uri is
     * null.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    /** Makes a new play order: random under SHUFFLE, starting with the current track; else list order. */
    public void shuffle() {
        // Restarts from list order 0 to size-1 each time, so the previous play order is thrown
        // away.
        order.clear();
        for (int i = 0; i < items.size(); i++) order.add(i);
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            Collections.shuffle(order, random);
            if (currentIndex != -1) {
                // The cast makes remove drop the value rather than the element at that position.
                // Order [2,0,1] with current track 0 becomes [0,2,1].
                order.remove((Integer) currentIndex);
                order.add(0, currentIndex);
            }
        }
    }

    /**
     * Moves to the next track in play order. A track that played out repeats under ONE_TRACK; past
     * the last track the list starts again under ALL_TRACKS, a manual step stays on the last track,
     * and a track that played out leaves no current track.
     */
    public void advance(AdvanceReason reason) {
        // An empty list changes nothing, not even the current index.
        if (items.isEmpty()) return;
        if (currentIndex == -1) {
            // With no current track, the first track in play order becomes current whatever the
            // reason; this needs shuffle to have filled the order.
            currentIndex = order.get(0);
            return;
        }
        // The current track is left as it is, so it plays again.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) return;
        // Looks up the position in play order, not in the list. Order [2,0,1] with current 0 gives
        // position 1, so the next track is order.get(2), list position 1. From current 1 (position
        // 2), OFF and a manual step keep track 1.
        final int position = order.indexOf(currentIndex);
        if (position + 1 < order.size()) currentIndex = order.get(position + 1);
        else if (repeatMode == RepeatMode.ALL_TRACKS) currentIndex = order.get(0);
        else if (reason == AdvanceReason.TRACK_ENDED) currentIndex = -1;
    }

    /** Moves to the previous track in play order; from the first, to the last under ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty()) return;
        // No current track, or one missing from the order, counts as the first position. It
        // therefore moves to the last entry under ALL_TRACKS and to the first entry otherwise.
        final int position = Math.max(order.indexOf(currentIndex), 0);
        if (position > 0) currentIndex = order.get(position - 1);
        else if (repeatMode == RepeatMode.ALL_TRACKS) currentIndex = order.get(order.size() - 1);
        else currentIndex = order.get(0);
    }

    /**
     * Checks identity, unlike isSamePlaylist, which compares contents.
     */
    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** Same id and the same tracks in the same list positions. */
    public boolean isSamePlaylist(Playlist other) {
        // Returns false at once for null, a different id or a different track count, before
        // comparing the tracks one by one.
        if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) return false;
        }
        return true;
    }

    /** Same tracks, played in the same order. */
    public boolean isSameOrder(Playlist other) {
        // List.equals compares the play orders entry by entry, so the same tracks shuffled
        // differently are not the same order.
        return isSamePlaylist(other) && order.equals(other.order);
    }

    /**
     * Writes what is needed to rebuild the playlist, including the play order and current index.
     * It leaves out the files, titles, descriptions and types arrays, the expand mode and the
     * playback state, so fromJson leaves those at their defaults. A null value is not stored, and
     * fromJson's optString then reads it back as null.
     */
    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("folder", folder).put("ownerClassName", ownerClassName)
                .put("author", author).put("description", description).put("category", category)
                .put("language", language).put("artwork", artwork).put("notes", notes).put("source", source).put("sortOrder", sortOrder)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex).put("order", new JSONArray(order));
        final JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                    .put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        return json.put("tracks", tracks);
    }

    /**
     * Throws JSONException when shuffleMode, repeatMode, tracks, order, currentIndex or a track's
     * type is missing; an unknown enum name makes valueOf throw IllegalArgumentException instead.
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        final Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", ASSET_FOLDER);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.author = json.optString("author", null);
        playlist.description = json.optString("description", null);
        playlist.category = json.optString("category", null);
        playlist.language = json.optString("language", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.notes = json.optString("notes", null);
        playlist.source = json.optString("source", null);
        playlist.sortOrder = json.optString("sortOrder", null);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        final JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            final JSONObject track = tracks.getJSONObject(i);
            final AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            playlist.items.add(item);
        }
        final JSONArray order = json.getJSONArray("order");
        // Restores the saved play order instead of calling shuffle, so a shuffled playlist keeps
        // the same order across a save and a load.
        for (int i = 0; i < order.length(); i++) playlist.order.add(order.getInt(i));
        // Runs after the tracks are added, so a saved index outside the loaded tracks becomes -1.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Builds a playlist from a screen's four arrays: files, titles, descriptions and track types.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String folder = ASSET_FOLDER;
        public String ownerClassName;
        public String author;
        public String description;
        public String category;
        public String language;
        public String artwork;
        public String notes;
        public String source;
        public String sortOrder;
        /** The arrays the tracks were built from: files, titles, descriptions and track types. */
        public String[] files, titles, descriptions, types;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * pending starts true and addTracks clears it; running is true only while addTracks loops;
         * cancel sets cancelled. Being volatile, a change made on one thread is seen on another.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        /**
         * Ignores the context; id and name stay null until they are set.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Reads the four arrays from resources by id and passes them to the array form.
         */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            final Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /** Adds a track for each file; a missing title, description or type is left empty or taken as a bundled file. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            pending = false;
            running = true;
            try {
                // The number of files sets the track count. Checking cancelled on each pass lets
                // cancel stop the loop part way, and build still uses the tracks added so far.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // With files [a,b,c] and titles [x,y], track c gets a null title from at.
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.fromCode(at(types, i))));
                }
            } finally {
                // Clears running even if making a track throws.
                running = false;
            }
            return this;
        }

        /**
         * A null or too-short array gives null instead of an exception.
         */
        private static String at(String[] values, int index) {
            return (values != null && index < values.length) ? values[index] : null;
        }

        /**
         * Copies the builder's fields and tracks into a new playlist, then calls shuffle so a play
         * order exists before advance or previous run. With no current track yet, a SHUFFLE order
         * is fully random.
         */
        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            playlist.language = language;
            playlist.artwork = artwork;
            playlist.notes = notes;
            playlist.source = source;
            playlist.sortOrder = sortOrder;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.types = types;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expandMode = expandMode;
            playlist.items.addAll(items);
            playlist.shuffle();
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made but not yet given its tracks. */
        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder and loads one back.
     */
    public static class PlaylistLoader {
        /**
         * Only CANCELLED makes isCancelled true and stops load; REQUESTED still counts for
         * hasFailed.
         */
        public enum CancelState { NONE, REQUESTED, CANCELLED }

        /**
         * Set from outside; load checks it once, after the file has been read.
         */
        public volatile CancelState cancelState = CancelState.NONE;
        /** Last-modified time of the loaded file, in milliseconds. */
        public long timestamp;

        /**
         * Set by the constructor for saving or by load, and null until one of them sets it.
         */
        private Playlist playlist;
        private volatile boolean pending = true;
        private volatile boolean running;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the playlist saved under filename; a missing file is a FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            final File file = new File(context.getFilesDir(), filename);
            pending = false;
            // pending is cleared before this check, so a missing file still counts as started,
            // while running stays false.
            if (!file.isFile()) throw new FileNotFoundException(file.getPath());
            running = true;
            try {
                final String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                // A cancel that arrived during the read leaves playlist and timestamp as they
                // were.
                if (isCancelled()) return;
                timestamp = file.lastModified();
                // A JSONException from parsing or from fromJson is rethrown below as an
                // IOException carrying the path.
                playlist = fromJson(new JSONObject(text));
            } catch (JSONException e) {
                throw new IOException("Unreadable playlist " + file.getPath(), e);
            } finally {
                running = false;
            }
        }

        /**
         * Returns the playlist from the constructor or from the last load; the context is not
         * used.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist to filename, replacing the file only once it is written whole. */
        public void save(Context context, String filename) throws IOException {
            final File file = new File(context.getFilesDir(), filename);
            // Writes to the name plus ".tmp" first, so a failed write leaves the previous file as
            // it was.
            final File temp = new File(file.getPath() + ".tmp");
            pending = false;
            running = true;
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("Unwritable playlist " + file.getPath(), e);
            } finally {
                running = false;
            }
            // Reached only when the write finished without an exception and the stream is closed;
            // a false result from renameTo becomes an IOException.
            if (!temp.renameTo(file)) throw new IOException("Cannot replace " + file.getPath());
        }

        public boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        /** Whether a cancel stopped or was asked of the loader. */
        public boolean hasFailed() {
            // True for REQUESTED as well, unlike isCancelled.
            return cancelState != CancelState.NONE;
        }

        /** Made but not yet loading or saving. */
        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
