// Stand-in for the support library's PreferenceFragmentCompat.
// It hands its work to android.preference.PreferenceFragment, which lists the preferences of the screen.
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {

    /** Message of handler: show the screen of preferenceManager. */
    protected static final int MSG_BIND_PREFERENCES = 1;

    /** Holds the screen to show. */
    protected PreferenceManager preferenceManager;
    /** True once a screen is set. */
    protected boolean havePrefs;
    /** True once the list is there to show it. */
    protected boolean initDone;
    /** The context the preferences are inflated with. */
    protected Context styledContext;
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES)
                bindPreferences();
        }
    };

    /** Creates the preferences (called from onCreate). */
    public abstract void onCreatePreferences();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getPreferenceManager());
        // This is the plain activity context; the library wraps it in the theme's preferenceTheme
        // and throws when the theme sets none.
        styledContext = getActivity();
        // Called with no savedInstanceState or rootKey, both of which the library's
        // onCreatePreferences takes.
        onCreatePreferences();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (havePrefs)
            bindPreferences();
        initDone = true;
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages(MSG_BIND_PREFERENCES);
        initDone = false;
        super.onDestroyView();
    }

    /**
     * The screen shown, or null. (The library's getPreferenceScreen and findPreference are b and a here: the
     * platform fragment this stand-in extends holds those names with its own types.)
     */
    public PreferenceScreen b() {
        return preferenceManager.preferenceScreen;
    }

    /** The preference with this key, or null. */
    public Preference a(CharSequence key) {
        return Preference.of(findPreference(key));
    }

    private void bindPreferences() {
        setPreferenceScreen(preferenceManager.preferenceScreen == null ? null : preferenceManager.preferenceScreen.screen);
    }
}
