/*
 * Holds one cached episode's status, download flag, file path and play position. The status enum
 * maps each state to a string resource for its on-screen label, and copy gives a snapshot that
 * later changes to the original do not reach.
 */
package com.pelvemex.JWEs;

import android.content.Context;

/**
 * One entry of the audio cache: the state of an episode's
 * download, the path of its file and the saved play position.
 */
public class CacheItem {
	
	public enum CacheStatus {
		NONE(0),
		READY(R.string.cache_status_ready),
		QUEUED(R.string.cache_status_queued),
		DOWNLOADING(R.string.cache_status_downloading),
		DOWNLOADED(R.string.cache_status_downloaded),
		PLAYING(R.string.cache_status_playing),
		STREAMING(R.string.cache_status_streaming),
		PAUSED(R.string.cache_status_paused),
		STOPPED(R.string.cache_status_stopped),
		CANCELLED(R.string.cache_status_cancelled),
		ERROR(R.string.cache_status_error);
		
		/**
		 * 0 stands for no resource, which getLabel turns into the empty label.
		 */
		private final int labelId;
		
		CacheStatus(int labelId){
			this.labelId = labelId;
		}
		
		/**
		 * @return the status text shown to the user, empty for NONE.
		 */
		public CharSequence getLabel(Context context){
			return labelId == 0 ? "" : context.getText(labelId);
		}
	}
	
	public CacheStatus status = CacheStatus.NONE;
	public boolean downloaded;
	public String path = "";
	/** saved play position in ms */
	public int position;
	
	public static CacheItem empty(){
		return new CacheItem();
	}
	
	/**
	 * All fields are primitives, an enum or a String, so copying them field by field makes a fully
	 * independent item.
	 */
	final CacheItem copy(){
		CacheItem item = new CacheItem();
		item.status = status;
		item.downloaded = downloaded;
		item.path = path;
		item.position = position;
		return item;
	}
}
