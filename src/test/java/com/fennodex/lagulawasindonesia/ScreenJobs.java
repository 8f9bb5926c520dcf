/*
 * Abstract JUnit base that each playlist screen's test extends. setUp opens the screen through
 * ScreenHost the way the home screen does, and tearDown pauses and stops it. Each test clicks
 * rows, buttons or menu items, then calls host.settle so started services and posted work run.
 * Only then does it check text, button visibility, preferences, files, dialogs, toasts and started
 * intents. The abstract methods and the two overridable defaults carry what differs between
 * screens.
 */
package com.fennodex.lagulawasindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs every playlist screen does, each started from the home screen as the app starts it.
 * A subclass names the screen and what it shows where screens differ.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobs<T extends AndromoActivity> {
    /** The screen's class and its title, and the file of its first track. */
    abstract Class<T> screenClass();

    abstract int titleResId();

    abstract String firstFile();

    /** What the track-info dialog shows as the artist of a tagged bundled track ("" for none). */
    String taggedArtist() {
        // Screens that override this with "" also make the info tests expect an empty album and
        // year.
        return "Gesang";
    }

    /**
     * The toast shown when a track cannot be read, null when the screen then shows the track without
     * tags, or "" when it only closes the progress dialog.
     */
    String unreadableToast() {
        // The default names the second track, and the info test compares it exactly once await
        // succeeds.
        return "Unable to read the track Lagu Dua.";
    }

    /**
     * Built fresh in every setUp; the recreation tests replace screen with the rebuilt activity.
     */
    private ScreenHost host;
    private ActivityController<T> controller;
    private T screen;

    @Before
    public void setUp() {
        host = new ScreenHost();
        controller = host.open(screenClass(), titleResId());
        screen = controller.get();
    }

    /** The screen stops as Android stops it, so its receivers hear nothing of the next test. */
    @After
    public void tearDown() {
        controller.pause().stop();
    }

    /**
     * A RecyclerView has no children until it is measured and laid out, so each call forces a
     * 480×800 layout first. getChildAt(i) is then row i while all rows fit.
     */
    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private boolean isCurrentRow(int position) {
        TextView title = (TextView) list().getChildAt(position).findViewById(R.id.title_text);
        // The current row shows its title in bold; a null typeface counts as not current.
        return title.getTypeface() != null && title.getTypeface().isBold();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracks() {
        // The title must equal the string the home entry was matched on, and with no current track
        // the bar reads "No track".
        assertEquals(host.app.getString(titleResId()), screen.getTitle().toString());
        RecyclerView list = list();
        assertTrue(list.getAdapter().getItemCount() >= 2);
        assertEquals("Lagu Satu", ((TextView) list.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysIt() {
        // Clicking row 1 starts "Lagu Dua". settle runs the AudioService command, so playback is
        // on, pause is shown and play is hidden.
        list().getChildAt(1).performClick();
        host.settle();
        assertTrue(host.audio.isPlaying());
        assertEquals("Lagu Dua", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The total is the 60000 ms every shadow player reports, shown as 1:00.
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void playPauseStopPreviousAndNextButtons() {
        // With no track chosen yet, play starts the first track.
        screen.findViewById(R.id.play).performClick();
        host.settle();
        assertEquals("Lagu Satu", text(R.id.track_title));
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        host.settle();
        screen.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals("Lagu Dua", text(R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        host.settle();
        assertEquals("Lagu Satu", text(R.id.track_title));
        // Stop is a menu item, not a button, so it is clicked through the shadow activity.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(host.audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekingWithTheSeekBar() {
        list().getChildAt(0).performClick();
        host.settle();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The bar's maximum is the duration in milliseconds, so progress 30000 is halfway and
        // shows as 0:30.
        assertEquals(60000, seekBar.getMax());
        // fromUser is passed as true, as for a drag by the user.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertEquals(30000, host.audio.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    private SharedPreferences prefs() {
        // The tests read modes from this fixed preference file name, whichever screen class runs.
        return screen.getSharedPreferences("com.fennodex.lagulawasindonesia.AudioActivity", Context.MODE_PRIVATE);
    }

    private int drawableOf(int id) {
        // Gives the resource id the button's drawable was created from, so the icon can be
        // compared by id.
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuItems() {
        // The shuffle indicator turns shuffle on with a toast and saves the enum name SHUFFLE
        // under PLAYLIST_MODE; the off menu item saves SEQUENTIAL.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));

        // The repeat indicator cycles from off to one track, then to all tracks. Each step shows
        // its own icon and toast, and the service's repeat mode follows.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
    }

    @Test
    public void refreshExpandsThePlaylistWithProgressOnTheItem() throws Exception {
        android.view.MenuItem refresh = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
        // While the expansion runs, the refresh item's action view is expanded as progress. It
        // collapses once settle has run the started services.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // The expanded playlist is saved under the screen's simple class name plus
        // "_playlist.json" in the files directory.
        assertTrue(new java.io.File(screen.getFilesDir(), screenClass().getSimpleName() + "_playlist.json").isFile());
        assertTrue(list().getAdapter().getItemCount() >= 2);

        // The expanded playlist is saved at the track that plays.
        list().getChildAt(1).performClick();
        host.settle();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.settle();
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(screen, screenClass().getSimpleName() + "_playlist.json");
        assertEquals(1, saved.getPlaylist(screen).getCurrentIndex());
    }

    /**
     * Makes MediaMetadataRetriever return the given tags for a bundled asset. File descriptors map
     * to "asset@" plus their start offset, so the source registered here matches the one the app
     * builds from the same asset. When failure is given, it is thrown for that source.
     */
    private static void tagTrack(Context context, String file, String artist, RuntimeException failure) throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = context.getAssets().openFd("audio/" + file)) {
            DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
            if (failure != null) ShadowMediaMetadataRetriever.addException(source, failure);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Lagu Satu");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Keroncong");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1940");
        }
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoOfABundledTrack() throws Exception {
        tagTrack(screen, firstFile(), "Gesang", null);
        // Group 6 of the row menu asks for track info, and it must report the item as handled. The
        // AlertDialog appears only after the background read, hence the await.
        assertTrue(ScreenHost.pickFromRowMenu(screen, list().getChildAt(0), 6));
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Lagu Satu", dialogText(R.id.title_text));
        assertEquals(taggedArtist(), dialogText(R.id.artist_text));
        assertEquals(taggedArtist().isEmpty() ? "" : "Keroncong", dialogText(R.id.album_text));
        assertEquals(taggedArtist().isEmpty() ? "" : "1940", dialogText(R.id.year_text));
        // A bundled track is not a stream, so the shoutcast heading stays gone.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void trackInfoOfATrackThatCannotBeRead() throws Exception {
        // The second track's file is the first's with "_1." changed to "_2.", and its source
        // throws when read. The branches follow unreadableToast: "" means only the progress dialog
        // closes, a text means that toast, and null means the dialog with the title and an empty
        // artist.
        tagTrack(screen, firstFile().replace("_1.", "_2."), "-", new IllegalArgumentException("unreadable"));
        ScreenHost.pickFromRowMenu(screen, list().getChildAt(1), 6);
        if ("".equals(unreadableToast())) {
            // Dialog id 3 is the progress dialog; once it is gone, no info AlertDialog may be the
            // latest dialog.
            host.await(() -> shadowOf(screen).getDialogById(3) == null);
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } else if (unreadableToast() != null) {
            host.await(() -> unreadableToast().equals(ShadowToast.getTextOfLatestToast()));
        } else {
            host.await(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertEquals("Lagu Dua", dialogText(R.id.title_text));
            assertEquals("", dialogText(R.id.artist_text));
        }
    }

    private void allowWriteSettings(boolean allowed) {
        // Writing settings is gated by app ops; MODE_ERRORED reports the op as not allowed.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void pickAndAllow(int group) {
        ScreenHost.pickFromRowMenu(screen, list().getChildAt(0), group);
        host.settle();
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        // Group 1 sets the ringtone. With write settings refused, a dialog asks first, and its
        // positive button opens the system write-settings screen for this package.
        pickAndAllow(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        // Other activities may have been recorded first, so intents are skipped until the
        // write-settings one appears.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.getAction())) settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("package:com.fennodex.lagulawasindonesia", settings.getDataString());
        allowWriteSettings(true);
        // Allowing the op and returning RESULT_OK moves the flow on to request
        // WRITE_EXTERNAL_STORAGE. Granting it and delivering the result with request code 1 lets
        // the ringtone be set.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

        // With both permissions in place, groups 2 and 3 set the notification and alarm sounds
        // without further prompts.
        pickAndAllow(2);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        pickAndAllow(3);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void shareATrackAndShareWhatIsPlaying() {
        // Group 4 sends the row's track as ACTION_SEND with "Listening to" plus its title, and the
        // share menu item does the same for the playing track.
        ScreenHost.pickFromRowMenu(screen, list().getChildAt(1), 4);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Lagu Dua", send.getStringExtra(Intent.EXTRA_TEXT));

        list().getChildAt(0).performClick();
        host.settle();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Lagu Satu", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theTrackInfoDialogIsKeptAcrossRecreation() throws Exception {
        tagTrack(screen, firstFile(), "Gesang", null);
        ScreenHost.pickFromRowMenu(screen, list().getChildAt(0), 6);
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // recreate destroys and rebuilds the activity, so screen must be read again. The info
        // dialog must still show the same artist, and the list must be filled again.
        controller.recreate();
        host.settle();
        screen = controller.get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(taggedArtist(), dialogText(R.id.artist_text));
        assertTrue(list().getAdapter().getItemCount() >= 2);
    }

    @Test
    public void recreationWhileTrackInfoIsFetchedBeforeThePlaylistArrives() throws Exception {
        tagTrack(screen, firstFile(), "Gesang", null);
        ScreenHost.pickFromRowMenu(screen, list().getChildAt(0), 6);
        // Recreating right after the pick, before any await, lets the info fetch finish against
        // the new activity.
        controller.recreate();
        screen = controller.get();
        // Android restores the showing progress dialog and prepares it again, before the playlist arrives.
        screen.showDialog(3);
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(taggedArtist(), dialogText(R.id.artist_text));
        assertTrue(list().getAdapter().getItemCount() >= 2);
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        // Up, android.R.id.home, must start HomeActivity and finish this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
