package com.fennodex.lagulawasindonesia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.fennodex.lagulawasindonesia.";
    private BroadcastLog log;
    private LocalHttpServer server;
    private FileDownloader downloader;
    private File folder;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer();
        Context app = RuntimeEnvironment.getApplication();
        folder = new File(app.getFilesDir(), "downloads");
        // The folder is created up front, so the download goes into a folder that already exists.
        folder.mkdirs();
        log = new BroadcastLog(PREFIX + "FileDownloader.broadcast.DOWNLOADING", PREFIX + "FileDownloader.broadcast.PROGRESS",
                PREFIX + "FileDownloader.broadcast.DOWNLOADED", PREFIX + "FileDownloader.broadcast.ERROR", PREFIX + "FileDownloader.broadcast.CANCELLED");
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent request(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", url)
                .putExtra(PREFIX + "extra.TO_PATH", folder.getAbsolutePath())
                .putExtra(PREFIX + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
    }

    private List<String> actions() {
        return log.names();
    }

    @Test
    public void downloadsIntoTheFolderUnderTheUrlsFileNameWithProgress() throws Exception {
        byte[] body = {1, 2, 3, 4, 5};
        String[] accept = new String[1];
        String url = server.handle("/music/song.mp3", exchange -> {
            // Records the Accept header the downloader sent, to compare with ACCEPT_HEADER.
            accept[0] = exchange.getRequestHeaders().getFirst("Accept");
            LocalHttpServer.send(exchange, "audio/mpeg", body);
        });
        downloader.onHandleIntent(request(url));
        // The 5-byte body produces exactly one PROGRESS broadcast.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        // The saved file takes the last segment of the URL's path as its name.
        File file = new File(folder, "song.mp3");
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept[0]);
        // Broadcast 1 is PROGRESS, and its TOTAL_BYTES of 5 matches the body.
        assertEquals(5L, log.intents.get(1).getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        // DOWNLOADED reports the full file path, not the folder.
        assertEquals(file.getAbsolutePath(), log.intents.get(2).getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void refusedMimeTypeUnreachableUrlAndMissingPathAreErrors() throws Exception {
        // The type is refused even though it carries a charset parameter.
        String page = server.serve("/page.mp3", "text/html; charset=utf-8", "<html/>".getBytes());
        downloader.onHandleIntent(request(page));
        assertEquals(List.of("DOWNLOADING", "ERROR"), actions());
        // Nothing is left in the folder for a refused type.
        assertFalse(new File(folder, "page.mp3").exists());

        log.intents.clear();
        // A path the server has no handler for also fails after DOWNLOADING.
        downloader.onHandleIntent(request(server.url("/missing.mp3")));
        assertEquals(List.of("DOWNLOADING", "ERROR"), actions());

        log.intents.clear();
        // Without TO_PATH the request fails before DOWNLOADING, with error_invalid_parameters as
        // its message.
        downloader.onHandleIntent(new Intent().putExtra(PREFIX + "extra.FROM_URI", page));
        assertEquals(List.of("ERROR"), actions());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                log.intents.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // cancelled holds back the 3 MiB body until the cancel has been sent.
        CountDownLatch requested = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        String url = server.handle("/big.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3 * 1024 * 1024);
            requested.countDown();
            try (OutputStream out = exchange.getResponseBody()) {
                cancelled.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 * 1024 * 1024]);
            } catch (Exception ignored) {
            }
        });
        // onHandleIntent blocks on the body, so it runs on its own thread while this thread sends
        // the cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request(url)));
        worker.start();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // The cancel goes through onStartCommand, so it is acted on while the download is still
        // running.
        downloader.onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL").putExtra(PREFIX + "extra.FROM_URI", url), 0, 1);
        cancelled.countDown();
        // Waits up to 10 seconds for the worker to finish.
        worker.join(10000);
        List<String> actions = actions();
        assertTrue(actions.toString(), actions.contains("CANCELLED"));
        assertFalse(actions.contains("DOWNLOADED"));
        // A cancelled download leaves no file and sends no DOWNLOADED.
        assertFalse(new File(folder, "big.mp3").exists());

        // A cancel of another download reaches onHandleIntent as any queued intent does, and starts nothing.
        log.intents.clear();
        downloader.onHandleIntent(new Intent(PREFIX + "FileDownloader.action.CANCEL").putExtra(PREFIX + "extra.FROM_URI", server.url("/other.mp3")));
        // Not even DOWNLOADING is broadcast.
        assertEquals(List.of(), actions());
    }
}
