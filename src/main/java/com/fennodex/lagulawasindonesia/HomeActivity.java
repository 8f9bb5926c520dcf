/*
 * Builds the home list in code: one row per entry of SCREENS, titled by the string at the same
 * index of TITLES, then a last row for the store. A tap on a screen row starts that activity; a
 * tap on the last row goes to Market269813.runIntent.
 */
package com.fennodex.lagulawasindonesia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the playlist screens and the store link.
 */
public class HomeActivity extends AppCompatActivity {
    /**
     * Must keep the same length and order as TITLES, because onCreate reads both arrays with one
     * index.
     */
    static final Class<?>[] SCREENS = {Audio374140.class, Audio374670.class, Audio374674.class, Audio374675.class, Audio374679.class, Audio374690.class, Audio374693.class, Audio376355.class, Audio376358.class, Audio376359.class};
    static final int[] TITLES = {R.string.Audio374140_activity_title, R.string.Audio374670_activity_title, R.string.Audio374674_activity_title, R.string.Audio374675_activity_title, R.string.Audio374679_activity_title, R.string.Audio374690_activity_title, R.string.Audio374693_activity_title, R.string.Audio376355_activity_title, R.string.Audio376358_activity_title, R.string.Audio376359_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.home_title);
        // Has one slot more than SCREENS for the store row, so with 10 screens, rows 0 to 9 open
        // screens and row 10 opens the store.
        final String[] entries = new String[SCREENS.length + 1];
        for (int i = 0; i < SCREENS.length; i++) entries[i] = getString(TITLES[i]);
        entries[SCREENS.length] = getString(R.string.Market269813_title);
        final ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions below SCREENS.length map straight to the activity class at that index.
                if (position < SCREENS.length) startActivity(new Intent(HomeActivity.this, SCREENS[position]));
                else new Market269813().runIntent(HomeActivity.this);
            }
        });
        setContentView(list);
    }
}
