/*
 * Robolectric tests of AudioCacheService against a LocalHttpServer. Each test sends the service
 * intents or calls, then plays the host's part by running the FileDownloader, AudioCacheLoader and
 * AudioCacheSaver services it started. The tests then check the broadcasts BroadcastLog recorded
 * and the cache state. tearDown closes the server and puts null for audio_cache.dat into the
 * static map store through putCacheMap.
 */
package com.fennodex.lagulawasindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE = "com.fennodex.lagulawasindonesia.AudioCache.";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalHttpServer server;
    private BroadcastLog log;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer();
        // The log is registered before the service is created, so broadcasts sent during creation
        // are recorded too.
        log = new BroadcastLog(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.close();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** Does the host's part: runs the services the app started, as Android would, until none is left. */
    private List<Intent> runStartedServices() {
        // Each started service is built with its own intent, and its onHandleIntent runs directly
        // on this thread, so its work is done before the loop goes on. Intents for any other
        // service, such as the autoplay start of AudioService, are collected and returned.
        List<Intent> others = new java.util.ArrayList<>();
        Intent intent;
        // Idling first runs work the service posted to the main looper, which may be what starts
        // the first service.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.endsWith(".FileDownloader")) Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            else if (name.endsWith(".AudioCacheLoader")) Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            else if (name.endsWith(".AudioCacheSaver")) Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            else others.add(intent);
            // Idling after each run delivers that run's broadcasts to the service, which may start
            // further services; this loop then picks those up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }

    /**
     * Polls up to 1000 times at 10 ms, about 10 seconds, idling the main looper each time so
     * results posted from background threads arrive. The test fails if the condition still does
     * not hold.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * EXTRA_AUTOPLAY is true exactly when an autoplay PendingIntent is given.
     */
    private Intent download(String url, PendingIntent autoplay) {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay != null).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay);
    }

    @Test
    public void downloadsIntoTheCacheThenFindsItThereAndDeletesIt() throws Exception {
        String url = server.serve("/songs/lagu.mp3", "audio/mpeg", new byte[] {7, 7, 7});
        // An immutable PendingIntent to AudioService; its action is looked for among the services
        // started after the download.
        PendingIntent play = PendingIntent.getService(app, 0, new Intent("PLAY_AFTER_DOWNLOAD", null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(download(url, play), 0, 1);
        List<Intent> autoplay = runStartedServices();
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), log.names());
        assertTrue(service.isCached(url));
        File file = new File(service.getCachedPath(url));
        // The cached file sits in cacheRoot()/audio_cache and holds exactly the three served
        // bytes.
        assertEquals(new File(AudioCacheMap.cacheRoot(), "audio_cache").getPath(), file.getParent());
        assertEquals(3, file.length());
        assertEquals("PLAY_AFTER_DOWNLOAD", autoplay.get(0).getAction());
        // After the download finishes, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a cached URL starts no service and only broadcasts
        // ALREADY_IN_CACHE, which is the third broadcast after DOWNLOADING and DOWNLOADED.
        service.onStartCommand(download(url, null), 0, 2);
        assertEquals(List.of(), runStartedServices());
        assertEquals("ALREADY_IN_CACHE", log.names().get(2));
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 3);
        // Deletion finishes asynchronously and starts no service, so the test polls for DELETED.
        await(() -> log.names().contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        // requested signals that the server has sent its headers; release holds back the 3 MiB
        // body, so the download is still running when the cancel arrives.
        CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
        String url = server.handle("/big.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3 * 1024 * 1024);
            requested.countDown();
            try (OutputStream out = exchange.getResponseBody()) {
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 * 1024 * 1024]);
            } catch (Exception ignored) {
            }
        });
        BroadcastLog downloader = new BroadcastLog("com.fennodex.lagulawasindonesia.FileDownloader.broadcast.CANCELLED");
        service.enqueueDownload(url);
        Intent request = shadowOf(app).getNextStartedService();
        // The request runs through startCommand instead of onHandleIntent, so the blocking
        // download stays off the test thread, which must remain free to cancel it.
        ServiceController<FileDownloader> running = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        service.cancelDownload(url);
        // cancelDownload starts FileDownloader again with a cancel intent, and the test hands that
        // intent straight to the running instance.
        running.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        running.destroy();
        // The body is released only after cancel and destroy, so the download cannot finish first.
        release.countDown();
        await(() -> downloader.names().contains("CANCELLED"));
        // The item stays in the map with state CANCELLED but does not count as cached.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(service.isCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theMapIsSavedLoadedBackAndAnOldFileMergedIn() throws Exception {
        service.selectFile("audio_cache.dat");
        // Runs the loader that selectFile started, so the map is in place before entries are
        // changed.
        runStartedServices();
        service.setDownloaded("http://host/a.mp3", true);
        service.setProgress("http://host/a.mp3", 1234);
        // ACTION_SAVE_CACHE with the file name starts AudioCacheSaver, which the next
        // runStartedServices runs and which broadcasts SAVED.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat"), 0, 1);
        runStartedServices();
        assertTrue(log.names().contains("SAVED"));

        AudioCacheMap old = new AudioCacheMap(null);
        old.setDownloaded("http://host/b.mp3", true);
        // A second map, holding only b.mp3, is written straight to its own app file for the merge
        // below.
        old.write(app, "Audio374670_cache.dat");

        controller.destroy();
        runStartedServices();
        // With the service destroyed and the static entry cleared, the fresh service can only get
        // a.mp3 and its progress 1234 from the saved file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.selectFile("audio_cache.dat");
        runStartedServices();
        assertTrue(fresh.isCached("http://host/a.mp3"));
        assertEquals(1234, fresh.getCacheItem("http://host/a.mp3").progress);

        // The merge adds b.mp3 and keeps a.mp3; the other file is removed asynchronously, which is
        // why the test awaits its absence.
        fresh.mergeAndDelete("Audio374670_cache.dat");
        runStartedServices();
        assertTrue(fresh.isCached("http://host/a.mp3"));
        assertTrue(fresh.isCached("http://host/b.mp3"));
        await(() -> !app.getFileStreamPath("Audio374670_cache.dat").exists());
    }
}
