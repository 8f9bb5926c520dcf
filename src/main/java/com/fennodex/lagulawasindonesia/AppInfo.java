/*
 * Finds the app's display name, preferring an explicit string resource and otherwise using the
 * label the package manager loads for the application.
 */
package com.fennodex.lagulawasindonesia;

import android.content.Context;

/**
 * The app's name.
 */
public final class AppInfo {
    /** The string resource of the app's label, or 0. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name, from the given string resource or else from its label. */
    public static String getAppName(Context context, int nameResId) {
        // Any id of 0 or below, including the -1 that callers use for unresolved, skips getString
        // and falls back to the loaded label.
        return (nameResId > 0) ? context.getString(nameResId) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
