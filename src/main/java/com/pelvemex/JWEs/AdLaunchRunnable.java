/*
 * Holds an activity and an intent so that opening a screen can be put off and run later as a plain
 * Runnable; run only starts the stored intent from the stored activity.
 */
package com.pelvemex.JWEs;

import android.app.Activity;
import android.content.Intent;

/**
 * The step AdLoader.runAfterAd takes once the ad is done: it opens the screen the user chose.
 */
public class AdLaunchRunnable implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public AdLaunchRunnable(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
