/*
 * Preference fragment that fills itself from the podcast_preferences XML and keeps each list
 * preference's summary showing its chosen entry. It listens for preference changes only between
 * onResume and onPause. The play-mode preference it keeps uses the same key that
 * PodcastPreferences.getPlayMode reads.
 */
package com.pelvemex.JWEs;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public  class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The list preference for the default play mode.
     */
    private ListPreference playModePreference;

    @Override public final void onCreatePreferences() {
        // super.onCreate must run first; until then preferenceManager is null and this throws.
        if(this.preferenceManager == null)
            throw new RuntimeException("This should be called after super.onCreate.");

        // A new screen replaces the current one, which is detached first, and binding is requested
        // only when the screen changed.
        PreferenceScreen preferenceScreen = this.preferenceManager.inflateFromResource(styledContext, R.xml.podcast_preferences, b());
        boolean screenChanged;

        // Swap in the inflated screen and schedule binding of its preferences
        if(preferenceScreen != preferenceManager.preferenceScreen) {
            if(preferenceManager.preferenceScreen != null)
                preferenceManager.preferenceScreen.onDetached();
            preferenceManager.preferenceScreen = preferenceScreen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }

        // The bind message is posted only when the screen changed, and never while one is already
        // pending.
        if(screenChanged && preferenceScreen != null) {
            // Records that preferences exist; if setup is not done yet, no bind message is posted
            // here.
            havePrefs = true;
            if(initDone && !handler.hasMessages(MSG_BIND_PREFERENCES))
                handler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
        }

        // Kept so onResume can refresh its summary directly.
        playModePreference = (ListPreference) b().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if(sp != null)
            sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The summary is refreshed on resume because changes made while paused are not delivered
        // to the listener.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Registered here and removed in onPause, so the listener is active only while the
        // fragment is resumed.
        if(sp != null)
            sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        Preference p = a(key);

        // Only list preferences get their summary updated; changes to other kinds leave the
        // summary unchanged.
        if(p instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) p;

            p.setSummary(listPreference.getEntry());
        }
    }
}
