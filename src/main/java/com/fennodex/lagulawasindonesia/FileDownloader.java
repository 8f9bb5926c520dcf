/*
 * Background service that downloads one URL to a file per queued request and reports each stage
 * through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED, each carrying a
 * copy of the request's extras. Requests run one at a time on the IntentService worker thread in
 * onHandleIntent, which records the current URI and timestamp. onStartCommand runs on the main
 * thread and reads those fields to decide whether a CANCEL intent targets the running download.
 * Cancellation is signalled through volatile flags on the service and on its ProgressListener,
 * which receives the download's progress.
 */
package com.fennodex.lagulawasindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings({"WeakerAccess", "boxing", "PointlessBooleanExpression", "SameParameterValue", "IfMayBeConditional"})
public class FileDownloader extends IntentService {
    // Set by a matching cancel or by onDestroy, and checked after the download returns to pick
    // CANCELLED over DOWNLOADED; volatile because the main thread writes it and the worker thread
    // reads it.
    private volatile boolean cancelled;
    // Replaced for each download, so a cancel reaches the listener of the download currently
    // running.
    ProgressListener progressListener;
    // Obtained in onCreate, which runs before any intent is delivered, so every broadcast method
    // can use it.
    LocalBroadcastManager localBroadcastManager;
    // URI and timestamp of the request being handled, written on the worker thread and compared
    // against incoming cancel intents.
    private volatile String fromUri;
    private volatile long timestamp;


    public FileDownloader() {
        super("FileDownloader");
    }

    // Returns the target file on success or when an existing file is kept, and null when an
    // argument is null or an IOException occurs, after ERROR has been broadcast. A failed
    // file-name guess throws IllegalArgumentException instead.
    private File downloadFile(String fromUri, final String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent intent)
    {
        if ((fromUri == null) || (toPath == null))
            return null;

// if toPath is a folder rather than a file, then append guessed file name to it
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // With no Content-Disposition or MIME type given, the name is guessed from the URI
            // alone.
            final String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, fileName);
        }

// skip the download if the target file already exists and may not be overwritten
        if ((!overwrite) && toFile.exists())
            return toFile;

// keep wifi awake during the download
        final WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        if (wifiLock != null) {
            // Not reference counted, so the single release in finally frees it; a refused acquire
            // is only logged and the download goes ahead without the lock.
            wifiLock.setReferenceCounted(false);
            try { wifiLock.acquire(); } catch (@NonNull UnsupportedOperationException e) { e.printStackTrace(); }
        }

// try to download file
        try {
// notify status of download
            final String absolutePath = toFile.getAbsolutePath();
            @NonNull final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.fennodex.lagulawasindonesia.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Request extras go in first, so the explicit FROM_URI and TO_PATH below overwrite any
            // keys with the same name.
            if (intent != null) broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.fennodex.lagulawasindonesia.extra.TO_PATH", absolutePath);
            localBroadcastManager.sendBroadcast(broadcastIntent);

// download file
            progressListener = new ProgressListener(fromUri, new Intent(intent));
            DownloadHelper.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (@NonNull final IOException exc) {
            exc.printStackTrace();
            broadcastError(fromUri, exc.getMessage(), intent);
            return null;
        } finally {
            // Runs on both success and failure, and releases only if the lock is actually held.
            if ((wifiLock != null) && wifiLock.isHeld()) wifiLock.release();
        }

// return downloaded file
        return toFile;
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        @NonNull final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fennodex.lagulawasindonesia.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) broadcastIntent.putExtras(requestIntent.getExtras());
        broadcastIntent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String message, Intent requestIntent) {
        @NonNull final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fennodex.lagulawasindonesia.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) broadcastIntent.putExtras(requestIntent.getExtras());
        broadcastIntent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.fennodex.lagulawasindonesia.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

// initialise properties with starting values
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set, so a download still in flight sees the cancel when the service is
        // torn down, for example after stopSelf.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; queued here too, it is no download request.
        if ("com.fennodex.lagulawasindonesia.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
// get extras from request intent
        fromUri = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.fennodex.lagulawasindonesia.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.fennodex.lagulawasindonesia.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true; with false and an existing file, DOWNLOADED is broadcast for
        // that file without any network access.
        final boolean overwrite = intent.getBooleanExtra("com.fennodex.lagulawasindonesia.extra.OVERWRITE", true);
        if ((fromUri == null) || (toPath == null)) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

// download file
        final File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel wins even if the file completed; a null result sends nothing more, because
        // downloadFile has already broadcast ERROR.
        if (cancelled) broadcastCancelled(fromUri, intent);
        else if (toFile != null) {
            final String absolutePath = toFile.getAbsolutePath();
            @NonNull final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.fennodex.lagulawasindonesia.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.fennodex.lagulawasindonesia.extra.TO_PATH", absolutePath);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals("com.fennodex.lagulawasindonesia.FileDownloader.action.CANCEL")) {
                String targetUri = intent.getStringExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI");
                final long requestTimestamp = intent.getLongExtra("com.fennodex.lagulawasindonesia.extra.TIMESTAMP", 0);
                // A timestamp of 0 on either side disables the age check. Otherwise a cancel older
                // than the running request is ignored: with a request stamped 200, a cancel
                // stamped 150 is ignored, while 200 or 250 stops it.
                final boolean isLatestRequest = ((requestTimestamp == 0) || (timestamp == 0) || (requestTimestamp >= timestamp));
                // A cancel without FROM_URI stops whatever is running; one with a URI needs it to
                // be non-empty and equal to the current fromUri.
                if ((targetUri == null) || ((targetUri.length() > 0) && targetUri.equals(fromUri) && isLatestRequest)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is still queued for onHandleIntent, which skips CANCEL
        // actions.
        return super.onStartCommand(intent, flags, startId);
    }

    // Receives the total size and progress counts from DownloadHelper and rebroadcasts them as
    // PROGRESS intents.
    private final class ProgressListener implements DownloadHelper.DownloadListener {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getChunkSize() { return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024); }

        @Override
        public final boolean onProgress(long progressBytes)
        {

// notify progress of download (only if not cancelled)
            if (!cancelled) broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            // Returns true once cancelled, and no PROGRESS broadcast is sent after that point.
            return cancelled;
        }

        private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent)
        {
            @NonNull final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.fennodex.lagulawasindonesia.FileDownloader.broadcast.PROGRESS");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) broadcastIntent.putExtras(requestIntent.getExtras());
            broadcastIntent.putExtra("com.fennodex.lagulawasindonesia.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.fennodex.lagulawasindonesia.extra.PROGRESS_BYTES", progressBytes);
            broadcastIntent.putExtra("com.fennodex.lagulawasindonesia.extra.TOTAL_BYTES", totalBytes);
            FileDownloader.this.localBroadcastManager.sendBroadcast(broadcastIntent);
        }

        @Override
        public final void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }
    }
}
