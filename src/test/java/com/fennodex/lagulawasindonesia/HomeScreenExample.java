/*
 * Builds HomeActivity through its full create, start and resume lifecycle under Robolectric. It
 * then prints the screen's title and every adapter item of the list, one per line, indented by two
 * spaces.
 */
package com.fennodex.lagulawasindonesia;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does, with Robolectric as the Android host, and prints what the
 * home screen shows. Run it with: mvn -B -q test -Dtest=HomeScreenExample
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenExample {
    @Test
    public void start() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        System.out.println(home.getTitle());
        // The list is found by position, not by id, so it must remain the first child of
        // android.R.id.content or the cast fails.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) System.out.println("  " + list.getAdapter().getItem(i));
    }
}
