// Stand-in for the support library's ListPreference.
// It hands its work to android.preference.ListPreference: a click shows the entries, the choice is stored in the
// default SharedPreferences under the preference's key.
package android.support.v7.preference;

public class ListPreference extends Preference {

    ListPreference(android.preference.ListPreference preference) {
        super(preference);
    }

    /** The entry (label) of the stored value; null when none is stored. */
    public CharSequence getEntry() {
        return ((android.preference.ListPreference) preference).getEntry();
    }
}
