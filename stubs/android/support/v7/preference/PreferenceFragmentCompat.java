// Stand-in for the support library's PreferenceFragmentCompat (obfuscated build, names as the app calls them).
// It hands its work to android.preference.PreferenceFragment, which lists the preferences of the screen.
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {

    /** Message of e: show the screen of a_4. */
    private static final int MSG_BIND_PREFERENCES = 1;

    /** Holds the screen to show. */
    protected PreferenceManager a_4;
    /** True once a screen is set. */
    protected boolean b;
    /** True once the list is there to show it. */
    protected boolean c;
    /** The context the preferences are inflated with. */
    protected Context d_3;
    protected Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES)
                bindPreferences();
        }
    };

    /** Creates the preferences (called from onCreate). */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a_4 = new PreferenceManager(getPreferenceManager());
        d_3 = getActivity();
        a();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (b)
            bindPreferences();
        c = true;
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(MSG_BIND_PREFERENCES);
        c = false;
        super.onDestroyView();
    }

    /** The screen shown, or null. */
    public PreferenceScreen b() {
        return a_4.c_3;
    }

    /** The preference with this key, or null. */
    public Preference a(CharSequence key) {
        return Preference.of(findPreference(key));
    }

    private void bindPreferences() {
        setPreferenceScreen(a_4.c_3 == null ? null : a_4.c_3.screen);
    }
}
