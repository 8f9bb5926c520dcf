package com.fennodex.lagulawasindonesia;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens show banners from: it shows no ad and leaves the ad
 * layout empty.
 */
public final class AdManager {
    /** Would load a banner into the screen's contentAdLayout; shows none. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would resume the ads of a screen coming back to the front; there are none. */
    public static void resume() {
    }
}
