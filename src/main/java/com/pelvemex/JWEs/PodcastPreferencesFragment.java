package com.pelvemex.JWEs;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps ListPreference summaries matching the stored values while resumed.
 */
public  class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The list preference for the default play mode.
     */
    private ListPreference playModePreference;

    @Override public final void a() {
        // super.onCreate must run first; until then a_4 is null and this throws.
        if(this.a_4 == null)
            throw new RuntimeException("This should be called after super.onCreate.");

        PreferenceScreen preferenceScreen = this.a_4.a(d_3, b());
        PreferenceManager preferenceManager = this.a_4;
        boolean screenChanged;

        // Swap in the inflated screen and schedule binding of its preferences
        if(preferenceScreen != preferenceManager.c_3) {
            if(preferenceManager.c_3 != null)
                preferenceManager.c_3.l();
            preferenceManager.c_3 = preferenceScreen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }

        // Message 1 is posted only when the screen changed, and never while one is already
        // pending.
        if(screenChanged && preferenceScreen != null) {
            b = true;
            if(c && !e.hasMessages(1))
                e.obtainMessage(1).sendToTarget();
        }

        // The DEFAULT_PLAY_MODE key must name a ListPreference. The cast fails otherwise, and
        // onResume dereferences this field.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    /**
     * The listener is registered only between onResume and onPause.
     */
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

        // Refreshes the summary once on resume, because changes made while paused reached no
        // listener.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if(sp != null)
            sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Keys that match no preference, or match one that is not a ListPreference, are ignored.
        Preference p = a(key);

        if(p instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) p;

            p.a(listPreference.f());
        }
    }
}
