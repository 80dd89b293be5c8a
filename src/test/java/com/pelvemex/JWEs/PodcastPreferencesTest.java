/*
 * Robolectric tests of the podcast play mode setting: one changes it through the
 * PodcastPreferences screen as a user would and checks the row's summary and the value getPlayMode
 * reads back, the other checks the default. The main looper is idled after each step so that work
 * posted to it has run before the next step or check.
 */
package com.pelvemex.JWEs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void chosenPlayModeIsStoredShownAndReadBack() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ListView list = ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.podcast_pref_content)).getListView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stream", summaryOf(list));

        // The user taps the play mode row, then "Download, then play" in the dialog it opens.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(activity));
        assertEquals("Download, then play", summaryOf(list));
    }

    @Test
    public void playModeIsStreamWhenNothingIsStored() {
        // Robolectric gives each test a fresh application, so a value stored by the other test is
        // never seen here, whatever order the tests run in.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(RuntimeEnvironment.getApplication()));
    }

    /** The summary shown in the play mode row. */
    private static String summaryOf(ListView list) {
        // Assumes the play mode row is the list's first child and shows the standard
        // android.R.id.summary view.
        return ((TextView) list.getChildAt(0).findViewById(android.R.id.summary)).getText().toString();
    }
}
