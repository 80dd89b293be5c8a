/*
 * An IntentService whose worker thread turns the map into JSON with toJson and writes it through
 * AtomicFile. AtomicFile writes the new content aside and swaps it in only on finishWrite, so a
 * failed write leaves the earlier file in place. The outcome goes out as a broadcast whose action
 * ends in the result name.
 */
package com.pelvemex.JWEs;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE to the file FILENAME in
 * the app's files folder. Broadcasts SAVED, CANCELLED (no map was
 * given) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	
	public AudioCacheSaver(){
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(Intent intent){
		String fileName = intent != null ? intent.getStringExtra("com.pelvemex.JWEs.extra.FILENAME") : null;
		if(fileName == null){
			return;
		}
		AudioCacheMap map = intent.getParcelableExtra("com.pelvemex.JWEs.extra.AUDIO_CACHE");
		String result = "SAVED";
		if(map == null){
			result = "CANCELLED";
		}
		else{
			AtomicFile file = new AtomicFile(getFileStreamPath(fileName));
			FileOutputStream out = null;
			try{
				out = file.startWrite();
				out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
				file.finishWrite(out);
			}
			catch(IOException e){
				// failWrite drops the partial new content, so the previous file stays readable.
				file.failWrite(out);
				result = "ERROR";
			}
		}
		// The action is built from result. Example: a failed write sends
		// ...AudioCacheSaver.broadcast.ERROR.
		Intent broadcast = new Intent("com.pelvemex.JWEs.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.pelvemex.JWEs.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
