/*
 * Keeps per-URL download records (file path, cached flag, progress and state) in a concurrent map
 * and saves them as one JSON object per key in a private app file. Lookups never fail, because
 * getItem and the getters built on it fall back to CacheItem.empty() for unknown keys, while the
 * setters create a record on first use through item(). Only setState notifies statusListener. read
 * builds a fresh map, which AudioCacheLoader registers with the service, and mergeFrom folds one
 * map's records into another.
 */
package com.fennodex.lagulawasindonesia;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by their key, the track's URL; saved to and loaded from a file in the app's
 * files folder.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String cacheKey, String path, boolean success);
    }

    /**
     * Shared map built with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public StatusListener statusListener;
    /**
     * ConcurrentHashMap rejects null keys, so item() and the setters throw on a null key, while
     * contains and getItem check for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The app's cache folder: Android points java.io.tmpdir at it. */
    static String cacheRoot() {
        return System.getProperty("java.io.tmpdir");
    }

    /** Folder the downloaded tracks go to. */
    public String cacheDir() {
        return new File(cacheRoot(), "audio_cache").getPath();
    }

    /** A path in the cache folder for the key's file, named after its URL. */
    public String createTempPath(String key) {
        // The hex hash prefix keeps two URLs that end in the same file name apart, for example two
        // different hosts each serving song.mp3.
        return new File(cacheDir(), Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        // Never returns null: an unknown or null key gives CacheItem.empty(), and nothing is added
        // to the map.
        return (item != null) ? item : CacheItem.empty();
    }

    private CacheItem item(String key) {
        // Creates and stores a record on first use, so every setter adds its key when it is
        // missing.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public String getPath(String key) {
        return getItem(key).fileName;
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setPath(String key, String path) {
        item(key).fileName = path;
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).cached = downloaded;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setState(String key, CacheItem.CacheState state) {
        item(key).state = state;
        // The listener runs after the new state is stored, so it can read it back through
        // getState.
        if (statusListener != null) statusListener.onStatusChanged(key, state);
    }

    /** Takes in the other map's items, which replace this map's items of the same key. */
    public void mergeFrom(AudioCacheMap other) {
        // References are copied, not records, so both maps then share the same CacheItem objects.
        items.putAll(other.items);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole file is read into memory first; a missing file makes openFileInput throw
        // FileNotFoundException, which AudioCacheLoader reports apart from other errors.
        try (InputStream in = context.openFileInput(filename)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
        }
        final AudioCacheMap map = new AudioCacheMap(null);
        try {
            // A missing field or wrong type throws JSONException and an unknown state name makes
            // valueOf throw IllegalArgumentException; both surface as IOException.
            final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                final JSONObject entry = json.getJSONObject(key);
                final CacheItem item = map.item(key);
                item.cached = entry.getBoolean("cached");
                item.fileName = entry.getString("fileName");
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.progress = entry.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
        return map;
    }

    void write(Context context, String filename) throws IOException {
        final JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                // state.name() is stored so that read's valueOf restores the same constant.
                json.put(entry.getKey(), new JSONObject().put("cached", item.cached).put("fileName", item.fileName)
                        .put("state", item.state.name()).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException("Unwritable cache file " + filename, e);
        }
        // The JSON is built in full before the file is opened, so a JSON failure leaves the old
        // file as it was; MODE_PRIVATE replaces its earlier content.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
