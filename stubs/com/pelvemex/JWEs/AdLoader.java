// Stand-in for the ad service: it shows no ad, and an action meant to run after an ad runs at once.
package com.pelvemex.JWEs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdLoader {

    /** The banner space of a screen (may be null) stays hidden: there is no ad to show. */
    public static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    /** Runs the action (e.g. opening a screen) that would follow an interstitial ad. */
    public static void runAfterAd(Activity activity, Runnable afterAd) {
        afterAd.run();
    }

    /** A screen was restarted; with no ads there is nothing to refresh. */
    public static void trackRestart() {
    }

    /** A screen stopped; with no ads there is nothing to pause. */
    public static void onActivityStopped(Activity activity) {
    }
}
