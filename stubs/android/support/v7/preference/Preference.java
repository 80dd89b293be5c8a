// Stand-in for the support library's Preference.
// It hands its work to the android.preference.Preference it stands for.
package android.support.v7.preference;

public class Preference {

    final android.preference.Preference preference;

    Preference(android.preference.Preference preference) {
        this.preference = preference;
    }

    /** Null for null; a ListPreference for a platform ListPreference. */
    static Preference of(android.preference.Preference preference) {
        if (preference == null)
            return null;
        if (preference instanceof android.preference.ListPreference)
            return new ListPreference((android.preference.ListPreference) preference);
        // A new wrapper is made on every call; the library returns the same object for repeated
        // lookups.
        return new Preference(preference);
    }

    /** Sets the summary. */
    public void setSummary(CharSequence summary) {
        preference.setSummary(summary);
    }
}
