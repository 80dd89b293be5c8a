// Stand-in for the support library's PreferenceManager (obfuscated build, names as the app calls them).
// It hands its work to android.preference.PreferenceManager.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvemex.JWEs.R;

public class PreferenceManager {

    /** The screen shown (set by the fragment). */
    public PreferenceScreen c_3;

    private final android.preference.PreferenceManager manager;

    PreferenceManager(android.preference.PreferenceManager manager) {
        this.manager = manager;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Inflates the app's preference XML into root (a new screen when root is null). The app's call passes no XML
     * id (the build fixed its only one here), so it is R.xml.podcast_preferences.
     */
    public PreferenceScreen a(Context context, PreferenceScreen root) {
        android.preference.PreferenceScreen screen = manager.inflateFromResource(context, R.xml.podcast_preferences,
                root == null ? null : root.screen);
        return root != null && root.screen == screen ? root : new PreferenceScreen(screen);
    }
}
