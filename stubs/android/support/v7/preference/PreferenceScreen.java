// Stand-in for the support library's PreferenceScreen.
// It hands its work to android.preference.PreferenceScreen.
package android.support.v7.preference;

import android.app.Dialog;

public class PreferenceScreen extends Preference {

    final android.preference.PreferenceScreen screen;

    PreferenceScreen(android.preference.PreferenceScreen screen) {
        super(screen);
        this.screen = screen;
    }

    /** The preference with this key, or null. */
    public Preference findPreference(CharSequence key) {
        return Preference.of(screen.findPreference(key));
    }

    /** Detaches the screen when another replaces it: it no longer shows. */
    public void onDetached() {
        // The library's onDetached dismisses nothing; dismissing the screen's dialog is extra
        // here.
        Dialog dialog = screen.getDialog();
        if (dialog != null)
            dialog.dismiss();
    }
}
