/*
 * Tests run under Robolectric and check three background jobs: reading a stream server's status
 * page, reading the tags of a bundled audio asset, and setting a bundled track as a default
 * ringtone. Each background test starts the task, waits for it with get, then idles the main
 * Looper so the result reaches the callback before the asserts read it.
 */
package com.fennodex.lagulawasindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {
    /**
     * Prefix shared by the service's intent extras and broadcast actions; the extra or action name
     * is appended to it.
     */
    private static final String RINGTONE = "com.fennodex.lagulawasindonesia.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Records whichever callback ran, so a test can tell success from failure: info stays null
     * after onError, and page and status stay unset after onFetched.
     */
    private static final class Fetched implements AudioLoader.FetchCallback {
        StreamInfo info;
        String page;
        int status;

        @Override
        public void onFetched(StreamInfo info) {
            this.info = info;
        }

        @Override
        public void onError(String htmlPage, int status) {
            this.page = htmlPage;
            this.status = status;
        }
    }

    private static Fetched fetch(String url) throws Exception {
        Fetched fetched = new Fetched();
        AudioLoader loader = new AudioLoader(fetched);
        loader.execute(url);
        // get only waits for the background work; the callback still has to run on the main
        // Looper, which the idle on the next line drives.
        loader.get();
        shadowOf(Looper.getMainLooper()).idle();
        return fetched;
    }

    @Test
    public void streamTaskReadsTheServersSevenHtmlPage() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The URL asked for is /stream, yet the data comes from /7.html on the same host. The
            // first six comma fields are read as numbers in order (12 current, 1 online, 30 peak,
            // 100 max, 25 unique, 128 bitrate); the rest, comma included, becomes the description.
            server.serve("/7.html", "text/html", "<html><body>12,1,30,100,25,128,Bengawan Solo, Gesang</body></html>".getBytes());
            Fetched fetched = fetch(server.url("/stream"));
            assertEquals(12, fetched.info.currentListeners);
            assertEquals(1, fetched.info.online);
            assertEquals(30, fetched.info.peakListeners);
            assertEquals(100, fetched.info.maxListeners);
            assertEquals(25, fetched.info.uniqueListeners);
            assertEquals(128, fetched.info.bitrate);
            assertEquals("Bengawan Solo, Gesang", fetched.info.getDescription());
        }
    }

    @Test
    public void streamTaskHandsOnAPageItCannotReadOrAnUnreachableServer() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.serve("/7.html", "text/html", "<html><body>Server full</body></html>".getBytes());
            // The body has no numeric fields, so the raw page comes back with
            // ERROR_UNREADABLE_PAGE and no StreamInfo.
            Fetched fetched = fetch(server.url("/"));
            assertNull(fetched.info);
            assertEquals(AudioLoader.ERROR_UNREADABLE_PAGE, fetched.status);
            assertEquals("<html><body>Server full</body></html>", fetched.page);
            // The URL is taken before close, so the second fetch targets a port with nothing
            // listening and must fail with ERROR_NETWORK.
            String unreachable = server.url("/");
            server.close();
            assertEquals(AudioLoader.ERROR_NETWORK, fetch(unreachable).status);
        }
    }

    @Test
    public void assetTaskGivesABundledTracksTags() throws Exception {
        // The shadow retriever matches metadata by data source, so each file descriptor is turned
        // into a key built from its offset; the source below is built the same way from the
        // asset's start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = context.getAssets().openFd("audio/audio374670_1.wav");
        DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Gesang");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Keroncong");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1940");
        // A one-element array lets the lambda store its result.
        TrackInfo[] result = new TrackInfo[1];
        AssetInfoTask task = new AssetInfoTask(info -> result[0] = info);
        task.execute(afd);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Gesang", result[0].artist);
        assertEquals("Keroncong", result[0].album);
        assertEquals("1940", result[0].year);
    }

    private Intent ringtone(String file, int type) {
        AudioItem item = new AudioItem(file, "Lagu Satu", null, AudioItem.TrackType.FILE);
        return new Intent(context, SetRingtoneService.class).putExtra(RINGTONE + "AUDIO_ITEM", item)
                .putExtra(RINGTONE + "AUDIO_FOLDER", "audio").putExtra(RINGTONE + "RINGTONE_TYPE", type);
    }

    @Test
    public void setRingtoneMakesABundledTrackTheDefaultOrReportsAnError() {
        // Collects the service's broadcasts in the order they are sent.
        BroadcastLog log = new BroadcastLog(RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR");
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        // onHandleIntent is called directly, so both intents are handled in order on this thread.
        service.onHandleIntent(ringtone("audio374670_1.wav", RingtoneManager.TYPE_RINGTONE));
        service.onHandleIntent(ringtone("missing.wav", RingtoneManager.TYPE_ALARM));
        assertEquals(List.of("RINGTONE_SET", "ERROR"), log.names());
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // A found track is set as the default through a media content URI; the missing file leaves
        // the alarm default unset.
        assertEquals("media", set.getAuthority());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
