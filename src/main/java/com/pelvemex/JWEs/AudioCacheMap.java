/*
 * Keeps entries in a LinkedHashMap guarded by the object's own monitor, so toJson writes them in
 * insertion order. Every setter goes through entry(), which creates an empty item on first use,
 * while readers return defaults for unknown keys. Status setters compare the old and new status
 * under the lock and notify only on a real change. Saving to a file and parceling share one
 * format: toJson's text, which fromJson rebuilds.
 */
package com.pelvemex.JWEs;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: episode uri -> CacheItem. Safe to use from
 * several threads; the listener is called outside the lock, on
 * the thread that changed the status. Travels in intents to the
 * saver and back from the loader (never with its listener).
 */
public class AudioCacheMap implements BackgroundLoadTask, Parcelable {
	
	/**
	 * A shared instance that starts with no entries. Like any other map it can be changed, and
	 * every holder sees the change.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	/**
	 * volatile, so that notifyListener, which runs outside the lock, sees a listener set from
	 * another thread.
	 */
	private volatile BackgroundLoadTask.Listener listener;
	
	public AudioCacheMap(){
	}
	
	/**
	 * Callers hold the lock, or own the map outright as fromJson does. An unknown key gets an
	 * empty item inserted, so any write grows the map.
	 */
	private CacheItem entry(String key){
		CacheItem item = items.get(key);
		if(item == null){
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}
	
	private void notifyListener(String key, CacheItem.CacheStatus status){
		// The field is read once into a local, so a concurrent setListener(null) cannot clear it
		// between the check and the call.
		BackgroundLoadTask.Listener l = listener;
		if(l != null){
			l.onStatusChanged(key, status);
		}
	}
	
	@Override
	public synchronized CacheItem getItem(String key){
		CacheItem item = items.get(key);
		// Returns a copy, so callers cannot change the stored item outside the lock.
		return item != null ? item.copy() : CacheItem.empty();
	}
	
	@Override
	public String getCachePath(){
		// Not locked, because the folder comes from CachePreferences and not from the map.
		return CachePreferences.getCacheFolder().getPath();
	}
	
	@Override
	public void setListener(BackgroundLoadTask.Listener listener){
		this.listener = listener;
	}
	
	@Override
	public synchronized void setIndex(String key, int position){
		entry(key).position = position;
	}
	
	@Override
	public void setStatusAt(String key, int position, CacheItem.CacheStatus status){
		boolean changed;
		synchronized(this){
			CacheItem item = entry(key);
			item.position = position;
			// Whether the status changed is decided under the lock, and the listener is called
			// only after the block ends, so it never runs while this map's lock is held.
			changed = item.status != status;
			item.status = status;
		}
		if(changed){
			notifyListener(key, status);
		}
	}
	
	@Override
	public void setStatus(String key, CacheItem.CacheStatus status){
		boolean changed;
		synchronized(this){
			CacheItem item = entry(key);
			changed = item.status != status;
			item.status = status;
		}
		if(changed){
			notifyListener(key, status);
		}
	}
	
	@Override
	public synchronized void setPath(String key, String path){
		// null is stored as an empty string, the same value getFilePath returns for an unknown
		// key.
		entry(key).path = path != null ? path : "";
	}
	
	@Override
	public synchronized void setDownloaded(String key, boolean downloaded){
		entry(key).downloaded = downloaded;
	}
	
	@Override
	public synchronized boolean contains(String key){
		return items.containsKey(key);
	}
	
	@Override
	public synchronized boolean isCached(String key){
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}
	
	@Override
	public synchronized int getProgress(String key){
		CacheItem item = items.get(key);
		return item != null ? item.position : 0;
	}
	
	@Override
	public synchronized CacheItem.CacheStatus getStatus(String key){
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.CacheStatus.NONE;
	}
	
	@Override
	public synchronized String getFilePath(String key){
		CacheItem item = items.get(key);
		return item != null ? item.path : "";
	}
	
	@Override
	public synchronized String getPartPath(String key){
		// The monitor is reentrant, so calling the locked getFilePath from this locked method is
		// allowed.
		String path = getFilePath(key);
		// Example: /cache/1a2b_0.mp3 gives /cache/1a2b_0.mp3.part, while an entry without a path
		// gives "" rather than ".part".
		return path.length() > 0 ? path + ".part" : "";
	}
	
	/**
	 * The name is the uri's hash plus a counter, keeping the uri's
	 * file extension; the first name that no entry holds and no
	 * file (or part file) uses is taken.
	 */
	@Override
	public synchronized String createPath(String key){
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		// An empty extension or one longer than five characters is dropped. Example: a uri ending
		// in ep.mp3 gives ".mp3".
		extension = extension.length() > 0 && extension.length() <= 5 ? "." + extension : "";
		// hashCode may be negative, and toHexString prints its two's-complement form, so the name
		// never holds a minus sign.
		String base = Integer.toHexString(key.hashCode());
		// Counts up from 0 with no upper bound and stops at the first free name. Example: if
		// base_0.mp3 exists or is held by an entry, base_1.mp3 is tried next.
		for(int n = 0; ; n++){
			File file = new File(getCachePath(), base + "_" + n + extension);
			if(!file.exists() && !new File(file.getPath() + ".part").exists() && !holdsPath(file.getPath())){
				return file.getPath();
			}
		}
	}
	
	/**
	 * Scans every entry in turn. It is only called from createPath, which already holds the lock.
	 */
	private boolean holdsPath(String path){
		for(CacheItem item : items.values()){
			if(path.equals(item.path)){
				return true;
			}
		}
		return false;
	}
	
	/** @return every entry as JSON: uri -> {status, downloaded, path, position} */
	final synchronized String toJson(){
		try{
			JSONObject json = new JSONObject();
			for(Map.Entry<String, CacheItem> e : items.entrySet()){
				CacheItem item = e.getValue();
				json.put(e.getKey(), new JSONObject()
						.put("status", item.status.name())
						.put("downloaded", item.downloaded)
						.put("path", item.path)
						.put("position", item.position));
			}
			return json.toString();
		}
		catch(JSONException e){
			// A JSONException is rethrown unchecked, so toJson declares no checked exception.
			throw new IllegalStateException(e);
		}
	}
	
	static AudioCacheMap fromJson(String text) throws JSONException{
		AudioCacheMap map = new AudioCacheMap();
		// Malformed text, or a value that is not an object, throws JSONException and no map is
		// returned.
		JSONObject json = new JSONObject(text);
		for(Iterator<String> keys = json.keys(); keys.hasNext(); ){
			String key = keys.next();
			JSONObject o = json.getJSONObject(key);
			CacheItem item = map.entry(key);
			// A missing status reads as NONE, a missing downloaded as false and a missing position
			// as 0. An unknown status name makes valueOf throw IllegalArgumentException.
			item.status = CacheItem.CacheStatus.valueOf(o.optString("status", "NONE"));
			item.downloaded = o.optBoolean("downloaded");
			item.path = o.optString("path", "");
			item.position = o.optInt("position");
		}
		return map;
	}
	
	@Override
	public int describeContents(){
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags){
		// The whole map travels as one JSON string, built under toJson's lock.
		dest.writeString(toJson());
	}
	
	public static final Parcelable.Creator<AudioCacheMap> CREATOR =
			new Parcelable.Creator<AudioCacheMap>(){
		@Override
		public AudioCacheMap createFromParcel(Parcel source){
			try{
				return fromJson(source.readString());
			}
			catch(JSONException e){
				// Wrapped unchecked because createFromParcel cannot throw checked exceptions.
				throw new IllegalArgumentException(e);
			}
		}
		
		@Override
		public AudioCacheMap[] newArray(int size){
			return new AudioCacheMap[size];
		}
	};
}
