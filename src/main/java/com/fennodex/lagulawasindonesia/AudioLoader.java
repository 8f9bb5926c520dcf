/*
 * Fetches the Shoutcast /7.html status page of a stream's server and hands the result to a
 * FetchCallback. doInBackground makes the request, keeps the page text and an error status in
 * fields, and returns what StreamInfo.parse makes of the page. onPostExecute calls onFetched for a
 * non-null result and otherwise onError with the kept page and status.
 */
package com.fennodex.lagulawasindonesia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's status from its Shoutcast server's /7.html page.
 */
public class AudioLoader extends TrackInfoTask<String> {
    /** The page was not in the 7.html form; the page is handed on. */
    public static final int ERROR_UNREADABLE_PAGE = -1;
    /** The server could not be reached. */
    public static final int ERROR_NETWORK = -2;
    /** The server answered with an HTTP error; its page is handed on. */
    public static final int ERROR_HTTP = -3;

    public interface FetchCallback {
        void onFetched(StreamInfo info);

        void onError(String htmlPage, int status);
    }

    private final FetchCallback callback;
    private String page;
    private int status;

    public AudioLoader(FetchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // Shoutcast servers answer /7.html only to a browser-like client.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            final int code = connection.getResponseCode();
            // A 2xx code reads the body; any other code reads the error body. The status set for
            // 2xx is reported only if parse returns null.
            final boolean ok = code >= 200 && code < 300;
            page = read(ok ? connection.getInputStream() : connection.getErrorStream());
            status = ok ? ERROR_UNREADABLE_PAGE : ERROR_HTTP;
            return ok ? StreamInfo.parse(page) : null;
        } catch (IOException e) {
            // When the server is unreachable, including when getResponseCode fails, the exception
            // message is handed on in place of a page.
            page = e.getMessage();
            status = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can be null when there is no error body, which gives "".
        if (in == null) return "";
        try (InputStream stream = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) out.write(buffer, 0, count);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result != null) callback.onFetched((StreamInfo) result);
        else callback.onError(page, status);
    }
}
