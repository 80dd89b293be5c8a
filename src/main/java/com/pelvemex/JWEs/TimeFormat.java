/*
 * Turns milliseconds or seconds into clock strings through one shared formatter, and inserts byte
 * counts as short sizes into a caller's template.
 */
package com.pelvemex.JWEs;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times ("m:ss", or "h:mm:ss" from one hour) and download byte counts for the
 * player screens.
 */
public class TimeFormat {

	/**
	 * A position or length in milliseconds as "m:ss"; 0 gives "0:00".
	 */
	public static String formatTime(int millis) {
		// Negative values clamp to 0 and the division drops the sub-second part, so 65,999 ms
		// gives 65 seconds and "1:05".
		long seconds = Math.max(0, millis) / 1000L;
		return formatSeconds(seconds);
	}

	/**
	 * A length in seconds, as an episode's duration is stored.
	 */
	public static String formatDuration(int seconds) {
		return formatSeconds(Math.max(0, seconds));
	}

	private static String formatSeconds(long seconds) {
		long hours = seconds / 3600;
		// From one hour on, minutes are zero-padded: 3,725 seconds gives 1 hour, 2 minutes and 5
		// seconds, so "1:02:05".
		if (hours > 0) {
			// Locale.US keeps the digits ASCII whatever the device locale is.
			return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * Fills a template with two sizes, e.g. "Downloading %1$s of %2$s".
	 */
	public static String formatProgress(Context context, long done, long total, String template) {
		return String.format(template, Formatter.formatShortFileSize(context, done),
				Formatter.formatShortFileSize(context, total));
	}

	/**
	 * Fills a template with one size, e.g. "Downloading %1$s", for a download of unknown length.
	 */
	public static String formatDownloadedBytes(Context context, long done, String template) {
		return String.format(template, Formatter.formatShortFileSize(context, done));
	}

	/**
	 * Whole kilobytes, so byte counts of large files fit a ProgressBar's int range.
	 */
	public static int toKilobytes(long bytes) {
		// Integer division rounds down, so 1,023 bytes give 0 and 2,048 bytes give 2.
		return (int) (bytes / 1024L);
	}
}
