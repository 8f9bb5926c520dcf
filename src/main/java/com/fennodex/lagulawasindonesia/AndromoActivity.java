/*
 * Base screen that takes each subclass through a fixed setup order. onCreate has the subclass lay
 * out the screen through setContentView(), then shows or hides the support action bar and sets its
 * up arrow. onPostCreate resolves the primary colour and the toolbar theme's text colour, passes
 * both to onToolbarSwatchReady, and posts onDelayedAdLoad to run later on the main thread. A home
 * press opens the first class named by getParentClassNamesArray, so the abstract hooks must be
 * able to answer by the time onCreate runs.
 */
package com.fennodex.lagulawasindonesia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen through the setContentView() hook, sets up its
 * toolbar, hands the toolbar colours to the screen, and navigates up to the screen's parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Tells whether a screen can navigate up to its parent. */
    static class ParentHelper {
        /** True when the screen's first parent class is a screen of the app and the navigation style is "material". */
        boolean isReachable(Activity activity, String navigationStyle) {
            // The cast to AndromoActivity happens only for the "material" style, because && stops
            // first; any other style returns false without resolving the parent.
            return "material".equals(navigationStyle) && parentClass((AndromoActivity) activity) != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Class names of the screens above this one, nearest first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Called once the screen is laid out, with the toolbar's background and text colours. */
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    }

    /** Called once the screen is shown, to load its ad. */
    public void onDelayedAdLoad() {
    }

    /**
     * Only the first name in the list is resolved, by reflection. The result is null for a null or
     * empty list, an unknown class name, a class that is not an Activity, or a name that points
     * back at the calling screen's own class, so up navigation can never restart the same screen.
     */
    static Class<?> parentClass(AndromoActivity activity) {
        final String[] parents = activity.getParentClassNamesArray();
        if (parents == null || parents.length == 0) return null;
        try {
            final Class<?> parent = Class.forName(parents[0]);
            return (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) ? parent : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is set before the action bar is looked up, so its visibility and
        // up arrow apply to the bar of the final layout.
        setContentView();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) actionBar.show();
            else actionBar.hide();
            // onOptionsItemSelected checks the same isParentReachable result before it acts on a
            // home press, so the arrow and its handling stay in step.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        if (getHandleCustomWindowColor()) getWindow().setStatusBarColor(primaryColor);
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // When the theme has no toolbar_theme attribute (resource id 0), -1 is passed as the text
        // colour, and Audio374674 reads -1 as no colour supplied.
        onToolbarSwatchReady(primaryColor, (toolbarTheme != 0)
                ? ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1);
        // Posting puts the ad load behind the rest of the current main-thread work, so it runs
        // only after onPostCreate and the startup calls queued with it have returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Finishes the options menu the screen has inflated; addAppItems is for menu items all screens share, of which there are none. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addAppItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP with SINGLE_TOP reuses a running parent and closes the screens above it
            // instead of stacking a new copy, and finish() removes this screen even when the
            // parent was not on the stack.
            startActivity(new Intent(this, parentClass(this)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
