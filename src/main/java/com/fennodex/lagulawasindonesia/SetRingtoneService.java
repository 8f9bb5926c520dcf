/*
 * Handles one request per intent on the IntentService worker thread. It takes the track, its
 * assets folder and the sound kind from extras, copies the bundled asset into shared storage, adds
 * it to the MediaStore and makes it the default sound of that kind. The result goes out over
 * LocalBroadcastManager as RINGTONE_SET or ERROR with the kind, and ERROR also carries the
 * exception message. From Android Q the copy goes through a MediaStore insert; before that, a file
 * is written into the public folder and any old row for its path is replaced.
 */
package com.fennodex.lagulawasindonesia;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a bundled track the phone's ringtone, notification sound or alarm sound: copies it into
 * the shared Ringtones, Notifications or Alarms folder, adds it to the MediaStore and sets it as
 * the default of that kind.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Starts every extra name and broadcast action used here, so senders and receivers must build
     * names the same way.
     */
    static final String PREFIX = "com.fennodex.lagulawasindonesia.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Falls back to the ringtone when no kind is given.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        try {
            // Only bundled assets can be copied. A missing or non-asset item goes through the
            // catch below as an ERROR broadcast.
            if (item == null || !item.isAsset()) throw new IOException(getString(R.string.error_could_not_get_selected_item));
            // Joins folder and uri into the asset path, so folder "audio" and uri "song.mp3" give
            // "audio/song.mp3"; with no folder, the uri alone is the path.
            final Uri uri = addToMediaStore(item, TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri, type);
            // Without permission to write system settings this throws a SecurityException, which
            // the catch turns into an ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcaster.sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(PREFIX + "RINGTONE_TYPE", type));
        } catch (IOException | RuntimeException e) {
            // getMessage can be null, and then the ERROR_MESSAGE extra is null.
            broadcaster.sendBroadcast(new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(PREFIX + "RINGTONE_TYPE", type).putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage()));
        }
    }

    private Uri addToMediaStore(AudioItem item, String asset, int type) throws IOException {
        // Any kind other than notification or alarm goes to the Ringtones folder.
        final String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // Only the last part of the uri names the copy, so two tracks with the same file name in
        // different asset folders get the same target name.
        final String fileName = new File(item.uri).getName();
        final ContentValues values = new ContentValues();
        // Falls back to the file name when the track has no title.
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? fileName : item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // Only a lowercase ".wav" ending gives the wav type; every other name is labelled
        // audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, fileName.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
        // For the three known kinds exactly one of these flags is true. Any other value leaves all
        // three false while the file still goes to Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();
        // Opens the asset before any storage work, so a missing asset fails before a MediaStore
        // row or a file is made.
        try (InputStream in = getAssets().open(asset)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH is read only from Q onward, which is why this branch is limited to
                // Q and later.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert returns null when no row could be made, and that becomes an error naming
                // the folder.
                if (uri == null) throw new IOException(getString(R.string.unable_to_set_no_external_storage, directory));
                // Writes the asset bytes into the new row's file through the resolver.
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
                return uri;
            }
            // Before Q the copy goes straight into the public folder, which needs permission to
            // write external storage.
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            final File file = new File(dir, fileName);
            // mkdirs runs only when the folder is missing.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException(getString(R.string.unable_to_set_no_external_storage, directory));
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            // DATA tells the MediaStore where the copy written before Q lives.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // Removes any earlier row for the same path first, so setting the same track twice
            // does not leave two rows.
            resolver.delete(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()),
                    MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
    }

    /**
     * Copies to end of stream in reads of up to 8192 bytes; the caller closes both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
    }
}
