/*
 * Ends a failed stream-status lookup on the Podcast32297 screen. StreamStatusListener runs it
 * through runOnUiThread, since it removes a dialog and shows a toast.
 */
package com.pelvemex.JWEs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Podcast32297 activity;

    TrackInfoErrorRunnable(Podcast32297 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
        this.activity.removeDialog(3);
        android.widget.Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
