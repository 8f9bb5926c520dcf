/*
 * Checks several small app pieces under Robolectric. Market269813 opens the store listing, and
 * falls back to the web page once activity checks are on and only a browser handles http links.
 * SlidingPanel reads its duration attribute, TintableImageView applies its tint attribute, and
 * DetachingRecyclerView drops its adapter on detach. The manifest declares one Glide module, which
 * sets the decode format. Private fields are read through the reflective helper at the end.
 */
package com.fennodex.lagulawasindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarketAndViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storeLinkOpensMarketOrFallsBackToTheWebPage() {
        // Activity checks are still off at this point, so the market: intent counts as started
        // even though nothing handles it.
        new Market269813().runIntent(app);
        assertEquals(Uri.parse("market://details?id=com.fennodex.lagulawasindonesia"), shadowOf(app).getNextStartedActivity().getData());

        // From here an intent with no matching activity fails to start, which is what sends the
        // second runIntent to the http URL checked at the end.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser activity with an http VIEW filter, so the web intent resolves and
        // starts while activity checks are on.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "Browser"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("browser", "Browser"), webFilter());
        new Market269813().runIntent(app);
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.fennodex.lagulawasindonesia"), shadowOf(app).getNextStartedActivity().getData());
    }

    /**
     * Matches VIEW intents in the default category with http data, a category that implicit
     * intents must carry to match.
     */
    private static android.content.IntentFilter webFilter() {
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        return filter;
    }

    @Test
    public void slidingPanelReadsItsDurationAndHidesAfterItsAnimation() throws Exception {
        // The duration is given as the string "500" and must come back as the int 500.
        SlidingPanel panel = new SlidingPanel(app, Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build());
        assertEquals(500, field(panel, "duration"));
        assertNotNull(field(panel, "fadeAnimation"));
        // Ending the animation is what hides the panel. The listener is called here with a null
        // animation, so it must not depend on its argument.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
        // Without the attribute, the duration falls back to 300.
        assertEquals(300, field(new SlidingPanel(app, Robolectric.buildAttributeSet().build()), "duration"));
    }

    @Test
    public void tintableImageViewTintsWithItsAttributeAndClears() {
        TintableImageView view = new TintableImageView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.tintColor, "#ffff0000").build());
        // "#ffff0000" is opaque red, so the filter must equal a red SRC_IN PorterDuffColorFilter.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // A null tint list removes the color filter.
        view.setTintList(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        // A plain Activity gives the view a window that it can be attached to and detached from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }

            @Override
            public int getItemCount() {
                return 1;
            }
        };
        list.setAdapter(adapter);
        root.addView(list);
        assertSame(adapter, list.getAdapter());
        // Removing the view from its parent detaches it from the window, and that clears the
        // adapter.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideModuleIsFoundInTheManifestAndPrefersArgb8888() throws Exception {
        // ManifestParser collects the GlideModule entries declared in the app's manifest metadata,
        // and exactly one must be found.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(app);
        modules.get(0).applyOptions(app, builder);
        // applyOptions must leave PREFER_ARGB_8888 in the builder's private decodeFormat field.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, field(builder, "decodeFormat"));
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
