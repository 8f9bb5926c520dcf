/*
 * Chooses store-specific behaviour from the fixed STORE constant and builds store links.
 * resolveSamsungId reuses the id parsing in resolveAmazonId. openUrl tries a second link when no
 * activity can view the first.
 */
package com.fennodex.lagulawasindonesia;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The app store this build is published in, and opening its links.
 */
public final class StoreUtils {
    /** Store this build is made for: "google", "amazon" or "samsung". */
    static final String STORE = "google";

    public static boolean isAmazonStore() {
        return STORE.equals("amazon");
    }

    public static boolean isSamsungStore() {
        return STORE.equals("samsung");
    }

    /** The package id in a "details?id=..." sub-link, or "" when it names none. */
    public static String resolveAmazonId(String sublink) {
        final String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return (id != null) ? id : "";
    }

    /** The Samsung store link for the package a sub-link names, or null when it names none. */
    public static String resolveSamsungId(Context context, String sublink) {
        final String id = resolveAmazonId(sublink);
        // An empty id, from a missing id parameter, gives null instead of a link.
        return (id.length() > 0) ? "samsungapps://ProductDetail/" + id : null;
    }

    /** Views url, or fallbackUrl when no app handles url. */
    public static void openUrl(Context context, String url, String fallbackUrl) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets this start from any context, not only an activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // If no app handles fallbackUrl either, this second ActivityNotFoundException reaches
            // the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
