/*
 * Background task that takes one asset file descriptor, reads the track's tags with
 * MediaMetadataRetriever through RemoteInfoTask.tags, and reports back on the main thread with
 * either a TrackInfo or an error callback.
 */
package com.fennodex.lagulawasindonesia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track bundled in the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used. try-with-resources closes it whether or not reading
        // works, and any exception becomes a null result that onPostExecute turns into
        // onTrackInfoError.
        try (AssetFileDescriptor afd = files[0]) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return RemoteInfoTask.tags(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            RemoteInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        if (info != null) callback.onTrackInfo((TrackInfo) info);
        else callback.onTrackInfoError();
    }
}
