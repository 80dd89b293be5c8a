/*
 * Deletes one file on a background thread and passes the outcome of File.delete to an optional
 * callback on the main thread.
 */
package com.pelvemex.JWEs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on
 * the main thread. execute(path).
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	
	public interface DeleteCallback {
		void onDeleted(boolean result);
	}
	
	private final DeleteCallback callback;
	
	public DeleteFileTask(DeleteCallback callback){
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths){
		// False when the file is missing or cannot be deleted; a folder is deleted only when it is
		// empty.
		return new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean result){
		if(callback != null){
			callback.onDeleted(result);
		}
	}
}
