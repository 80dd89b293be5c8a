/*
 * A contract keyed by episode uri. Setters create a missing entry, while getters return defaults
 * for unknown keys, so callers need not check contains first.
 */
package com.pelvemex.JWEs;

/**
 * The audio cache as the screens and the episode list read and
 * change it: one CacheItem per episode uri. AudioCacheService
 * (through BackgroundLoadTask) and AudioCacheMap are audio caches.
 */
public interface AudioCache {
	
	/** @return a copy of the entry for key, or an empty item */
	CacheItem getItem(String key);
	
	/** @return the folder that holds the cached files */
	String getCachePath();
	
	/** Stores the play position (ms), adding the entry if absent. */
	void setIndex(String key, int position);
	
	/**
	 * Sets the play position and the status in one step, adding the entry if absent.
	 */
	void setStatusAt(String key, int position, CacheItem.CacheStatus status);
	
	/** Sets the status, adding the entry if absent. */
	void setStatus(String key, CacheItem.CacheStatus status);
	
	/**
	 * Stores the file path of the entry for key, adding the entry if absent.
	 */
	void setPath(String key, String path);
	
	/**
	 * Stores whether the entry's file counts as downloaded, which isCached reports.
	 */
	void setDownloaded(String key, boolean downloaded);
	
	boolean contains(String key);
	
	/** @return true if the entry exists and its file was downloaded */
	boolean isCached(String key);
	
	/** @return the saved play position in ms, 0 or less for none */
	int getProgress(String key);
	
	/** @return the status, NONE for an unknown key */
	CacheItem.CacheStatus getStatus(String key);
	
	/** @return the stored file path, "" for none */
	String getFilePath(String key);
	
	/** @return the path of the unfinished download of the file */
	String getPartPath(String key);
	
	/** @return a new, unused file path in the cache folder for key (not stored) */
	String createPath(String key);
}
