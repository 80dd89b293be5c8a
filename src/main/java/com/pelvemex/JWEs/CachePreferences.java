/*
 * Gives the external-storage state check and the fixed path under external storage where
 * downloaded audio goes; getCacheFolder only builds the path and creates nothing.
 */
package com.pelvemex.JWEs;

import android.os.Environment;

import java.io.File;

/**
 * Where the audio cache keeps its files: the app's folder on
 * external storage (the path of Context.getExternalCacheDir()).
 */
public class CachePreferences {
	
	/**
	 * @return true if external storage is mounted and writable.
	 */
	public static boolean isStorageAvailable(){
		// MEDIA_MOUNTED means mounted read-write; a read-only mount reports a state of its own and
		// gives false.
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}
	
	/**
	 * @return the folder that holds the downloaded audio files.
	 */
	public static File getCacheFolder(){
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.pelvemex.JWEs/cache/audio");
	}
}
