/*
 * An IntentService that handles each request on its worker thread. It reads the whole file through
 * AtomicFile, which falls back to its backup copy if one is left over. It parses the JSON into a
 * map and reports the result by broadcast. A missing file counts as success, so the first run
 * starts with an empty cache.
 */
package com.pelvemex.JWEs;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the AudioCacheMap from the file FILENAME in the app's
 * files folder (as written by AudioCacheSaver). Broadcasts LOADED
 * with FILENAME and AUDIO_CACHE (an empty map when the file does
 * not exist yet), or ERROR with FILENAME when it cannot be read.
 */
public class AudioCacheLoader extends IntentService {
	
	public AudioCacheLoader(){
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent){
		String fileName = intent != null ? intent.getStringExtra("com.pelvemex.JWEs.extra.FILENAME") : null;
		// Without a file name there is nothing to report against, so no broadcast is sent at all.
		if(fileName == null){
			return;
		}
		Intent broadcast = new Intent("com.pelvemex.JWEs.AudioCacheLoader.broadcast.LOADED");
		AudioCacheMap map;
		try{
			byte[] data = new AtomicFile(getFileStreamPath(fileName)).readFully();
			map = AudioCacheMap.fromJson(new String(data, StandardCharsets.UTF_8));
		}
		catch(FileNotFoundException e){
			map = new AudioCacheMap();
		}
		catch(IOException | JSONException | IllegalArgumentException e){
			map = null;
			broadcast.setAction("com.pelvemex.JWEs.AudioCacheLoader.broadcast.ERROR");
		}
		// The DEFAULT category is added so that receivers whose filters list it can match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.pelvemex.JWEs.extra.FILENAME", fileName);
		// On error the map extra is left out, so receivers find only FILENAME.
		if(map != null){
			broadcast.putExtra("com.pelvemex.JWEs.extra.AUDIO_CACHE", map);
		}
		sendBroadcast(broadcast);
	}
}
