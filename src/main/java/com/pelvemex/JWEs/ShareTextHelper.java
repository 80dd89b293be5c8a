/*
 * Maps an activity class name to its index in R.array.activity_000_classes, and maps an index back
 * to that activity's manifest label, falling back to the application label.
 */
package com.pelvemex.JWEs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names the app's podcast screens in texts: a screen is found by its class name in
 * R.array.activity_000_classes and named by its label in the manifest.
 */
public class ShareTextHelper {

	/**
	 * The position of the class in R.array.activity_000_classes, or -1 when it is not listed.
	 */
	public static int getAnalyticsCode(Context context, String className) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		for (int i = 0; i < classes.length; i++) {
			// The first match wins, so a duplicated class name always yields its first index, and
			// a null className matches nothing.
			if (classes[i].equals(className)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The manifest label of the screen at that position; the app's name for -1 or for a screen
	 * the app does not declare.
	 */
	public static String getText(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		PackageManager pm = context.getPackageManager();
		if (index >= 0 && index < classes.length) {
			try {
				// The component is looked up in the context's own package; a class that package
				// does not declare throws NameNotFoundException.
				return pm.getActivityInfo(new ComponentName(context, classes[index]), 0).loadLabel(pm).toString();
			}
			catch (PackageManager.NameNotFoundException e) {
				// the app's name below
			}
		}
		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
