// Stand-in for the support library's PreferenceManager.
// It hands its work to android.preference.PreferenceManager.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    /** The screen shown (set by the fragment). */
    public PreferenceScreen preferenceScreen;

    private final android.preference.PreferenceManager manager;

    PreferenceManager(android.preference.PreferenceManager manager) {
        this.manager = manager;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Inflates the preference XML resId into root (a new screen when root is null). */
    public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen root) {
        android.preference.PreferenceScreen screen = manager.inflateFromResource(context, resId,
                root == null ? null : root.screen);
        return root != null && root.screen == screen ? root : new PreferenceScreen(screen);
    }
}
