/*
 * Reads the title, artist, album and year tags of a track at a URL in the background with
 * MediaMetadataRetriever. It then hands them to the callback on the main thread, or reports an
 * error when the source could not be read.
 */
package com.fennodex.lagulawasindonesia;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track file from its URL.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {
    private final TrackInfoCallback callback;

    public RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Passes an empty header map. A RuntimeException from an unreadable source becomes a
            // null result, and the finally still releases the retriever.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return tags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /**
     * Each field is null when the file has no such tag.
     */
    static TrackInfo tags(MediaMetadataRetriever retriever) {
        final TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * Ignores any failure of release, so a result read before it still reaches onPostExecute.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        // The null from a failed read selects onTrackInfoError.
        if (info != null) callback.onTrackInfo((TrackInfo) info);
        else callback.onTrackInfoError();
    }
}
