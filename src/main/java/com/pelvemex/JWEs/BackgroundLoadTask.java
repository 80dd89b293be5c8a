/*
 * An AudioCache that reports each item's status change, with the item's source URI, to one
 * listener at a time.
 */
package com.pelvemex.JWEs;

/**
 * An audio cache that tells a listener of each status change.
 */
public interface BackgroundLoadTask extends AudioCache {
	
	interface Listener {
		void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
	}
	
	/** @param listener the listener, or null to detach it */
	void setListener(BackgroundLoadTask.Listener listener);
}
