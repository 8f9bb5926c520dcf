/*
 * Opens the store page named by the Market269813_sublink string resource, picking the target by
 * the store StoreUtils reports: Amazon, Samsung, or otherwise Google Play. For each store it
 * passes StoreUtils.openUrl an app-scheme link and a web link, or for Samsung the resolved link
 * twice.
 */
package com.fennodex.lagulawasindonesia;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Toast;

@SuppressWarnings("FieldCanBeLocal")
public class Market269813 {
    @SuppressWarnings({"UnusedParameters", "unused"})
    public void runIntent(Context context)
    {
        final Context applicationContext = context.getApplicationContext();
        final String sublink = applicationContext.getResources().getString(R.string.Market269813_sublink);
        if (StoreUtils.isAmazonStore()) {
            @NonNull final String appId = StoreUtils.resolveAmazonId(sublink);
            // An empty Amazon id means the sublink could not be resolved, so a toast is shown
            // instead of a link.
            if (appId.length() > 0)
                StoreUtils.openUrl(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
        else if (StoreUtils.isSamsungStore()) {
            final String resolved = StoreUtils.resolveSamsungId(context, sublink);
            // A null or empty result means nothing is opened, and unlike the Amazon case no
            // message is shown.
            if ((resolved != null) && !resolved.equals("")) StoreUtils.openUrl(context, resolved, resolved);
        }
        else {
            final String marketIntent = "market://" + sublink;
            final String marketWeb;
            // details? and developer? sublinks go under the store's apps path over http, dev?
            // sublinks under the same path over https, and any other sublink directly under the
            // store path.
            if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
                marketWeb = "http://play.google.com/store/apps/" + sublink;
            else if (sublink.startsWith("dev?"))
                marketWeb = "https://play.google.com/store/apps/" + sublink;
            else
                marketWeb = "http://play.google.com/store/" + sublink;
            StoreUtils.openUrl(context, marketIntent, marketWeb);
        }
    }
}
