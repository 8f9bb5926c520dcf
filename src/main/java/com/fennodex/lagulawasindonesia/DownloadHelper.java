/*
 * Downloads one URL to a file over HttpURLConnection. It first checks the status and content type,
 * then copies the body in reads of up to 8192 bytes and reports progress in chunks whose size the
 * listener sets. The listener gets the total length before any byte is written and can stop the
 * copy from any progress call; a stopped or failed copy deletes the partial file. The connection
 * is disconnected on every path.
 */
package com.fennodex.lagulawasindonesia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a listener.
 */
public final class DownloadHelper {
    /**
     * Called on the thread that runs download: setTotalBytes once, then onProgress with growing
     * byte counts.
     */
    public interface DownloadListener {
        /** Bytes to read between two onProgress calls. */
        int getChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Throws IOException on an HTTP error, a refused MIME type or a failed transfer; a stopped or
     * failed download leaves no file behind.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            final int code = connection.getResponseCode();
            // Only 2xx counts as success, so a 304 or 404 throws before any file or folder is
            // made.
            if ((code < 200) || (code >= 300))
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            final String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                // Parameters are dropped before comparing, so "audio/mpeg; charset=x" is matched
                // as "audio/mpeg", ignoring case.
                final String mimeType = contentType.split(";")[0].trim();
                for (String refused : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(refused))
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLength gives -1 when the server sends no length, and the listener receives
            // that value unchanged.
            listener.setTotalBytes(connection.getContentLength());
            final File parent = toFile.getParentFile();
            if (parent != null) parent.mkdirs();
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                final byte[] buffer = new byte[8192];
                final long chunkSize = listener.getChunkSize();
                long total = 0, reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // Reports once at least chunkSize bytes have arrived since the last report.
                    // With a chunk of 100000 and full 8192-byte reads, the reports come at 106496
                    // and then 212992. Returning here leaves complete false, so the inner finally
                    // deletes the file.
                    if ((total - reported >= chunkSize) && listener.onProgress(reported = total)) return;
                }
                // Sends the final count when the last bytes fell short of a chunk, so the listener
                // always sees the full total; stopping here still deletes the file.
                if ((total != reported) && listener.onProgress(total)) return;
                complete = true;
            } finally {
                // Runs after both streams are closed, for an early return and for an exception
                // alike.
                if (!complete) toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
