/*
 * Takes Android's part for the screen tests. A single AudioService instance answers every bind,
 * and screens are reached by tapping their title on the home list. settle runs each service the
 * app starts inline, draining the main looper between them until no started service is left. await
 * polls a condition with a settle between tries. pickFromRowMenu builds a row's context menu
 * without a long press and hands the chosen item to the screen.
 */
package com.fennodex.lagulawasindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part for the screen tests: starts a screen from the home screen, binds
 * it to the playback service, and runs the services the app starts, as Android would.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;

    ScreenHost() {
        // Every media source reports a duration of 60000 ms and no preparation delay, so players
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        // Every bind to AudioService gets this instance's binder, so the screen and host.audio
        // drive one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    /** Opens the home screen, taps the entry with this title and starts the screen it asks for. */
    <T extends Activity> ActivityController<T> open(Class<T> screen, int titleResId) {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        String title = app.getString(titleResId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // performItemClick gets a null view; the matching title only records the intent for
            // the next screen, and nothing is launched.
            if (title.equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the recorded intent, so it gets the same extras the home screen
        // sent.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /** Runs what is due on the main thread and every service the app started, until none is left. */
    void settle() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // AudioService is the single bound instance, so it receives the command directly
                // instead of being rebuilt.
                audio.onStartCommand(intent, 0, 1);
            } else {
                try {
                    // Any other started service must be an IntentService. It is created fresh, and
                    // its protected onHandleIntent runs on this thread instead of the service's
                    // worker thread.
                    Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
                    IntentService service = Robolectric.buildService(type, intent).create().get();
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
            // Handling a service can post callbacks or start further services, so the looper is
            // drained again before the queue is checked.
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for background work, such as a track-info task, until the condition holds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries 10 ms apart, about five seconds, with a settle each time so results
        // posted back to the main thread are delivered.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Long-presses the row and picks the context menu entry of the group. */
    static boolean pickFromRowMenu(Activity screen, View row, int group) {
        // The row's own context-menu creation fills the menu as a long press would. Only the first
        // item of the group is picked, and false means no item had that group.
        ContextMenu menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) return screen.onContextItemSelected(item);
        }
        return false;
    }
}
