/*
 * Repeats a task on the main thread's handler every 500 ms. start posts the first tick one
 * interval later, each tick runs the task and reposts itself, and stop removes the pending tick.
 */
package com.pelvemex.JWEs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop, e.g. to make a time
 * label blink.
 */
public class Blinker {

	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			// Reposting itself keeps the cycle going; only removeCallbacks in stop ends it.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public Blinker(Runnable task) {
		this.task = task;
	}

	/**
	 * Calling it again while running changes nothing.
	 */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
