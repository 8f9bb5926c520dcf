/*
 * Test receiver that registers with the LocalBroadcastManager for the given actions, keeps each
 * intent in arrival order and offers name and extra views of them. The reset happens once per
 * application object: resetFor remembers the last application seen, and the static mInstance field
 * is cleared by reflection so getInstance builds a new manager.
 */
package com.fennodex.lagulawasindonesia;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the app's local broadcasts of the given actions, in order. The first log of a test starts
 * a fresh LocalBroadcastManager, so receivers left registered by earlier tests hear nothing.
 */
final class BroadcastLog extends BroadcastReceiver {
    private static Context resetFor;
    final List<Intent> intents = new ArrayList<>();

    BroadcastLog(String... actions) {
        if (resetFor != RuntimeEnvironment.getApplication()) {
            resetFor = RuntimeEnvironment.getApplication();
            try {
                java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                // A missing field fails the test instead of silently keeping the old manager and
                // its receivers.
                throw new AssertionError(e);
            }
        }
        IntentFilter filter = new IntentFilter();
        // Adding CATEGORY_DEFAULT lets broadcasts that carry that category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) filter.addAction(action);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intents.add(intent);
    }

    /** Runs what is due on the main looper, then lists the actions, each without the text up to its last dot. */
    List<String> names() {
        // Idling first delivers broadcasts that are still queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        // An action such as "...FileDownloader.broadcast.DOWNLOADED" is listed as "DOWNLOADED".
        for (Intent intent : intents) names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return names;
    }

    /** Values of the extra in the broadcasts of the action (without the text up to its last dot). */
    List<String> extras(String name, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : intents) {
            // Matching on "." + name keeps ERROR from matching an action ending in, say,
            // CACHE_ERROR. This method does not idle, and a missing extra is listed as "null".
            if (intent.getAction().endsWith("." + name)) values.add(String.valueOf(intent.getExtras().get(extra)));
        }
        return values;
    }
}
