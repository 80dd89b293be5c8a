/*
 * Preferences screen activity: it places the preferences fragment in its layout, sets the toolbar
 * up as an action bar with an up arrow, and offers a static reader for the default play mode.
 */
package com.pelvemex.JWEs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    public PodcastPreferences() {
    }

    /**
     * Returns STREAM when the key has not been stored; a stored name that matches no PlayMode
     * constant makes valueOf throw.
     */
    public static PlayMode getPlayMode(Context context) {
        PlayMode pm = PlayMode.STREAM;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

       if(sp != null) {
           pm = PlayMode.valueOf(sp.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
       }

        return pm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if(toolbar != null)
            setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();

        if(ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen instead of going to a parent activity.
        if(item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Notifies AdLoader every time this activity stops.
        AdLoader.onActivityStopped(this);
    }

}
