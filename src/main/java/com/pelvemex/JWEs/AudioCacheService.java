/*
 * Keeps an audio cache map keyed by uri and acts as both a started and a bound Android service
 * around it. Most BackgroundLoadTask methods pass straight to the map, and each returns a neutral
 * default when the map is null. Downloading, saving and loading are handed to other services
 * through intents. Three inner receivers turn those services' result broadcasts into cache status
 * changes and AudioCache broadcasts. The loadedFile, loadingFile, savingFile and pendingFile
 * fields coordinate switching cache files: the current file is saved first, and the pending one is
 * loaded once the saver reports back. Receivers are registered in onCreate; onDestroy unregisters
 * them, saves the loaded file and drops the map.
 */
package com.pelvemex.JWEs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds the audio cache map and handles downloading,
 * deleting, saving and loading of cached audio files.
 */
public class AudioCacheService
	extends
		Service
	implements
		BackgroundLoadTask {
	
//	DATA INSTANCE
	private BackgroundLoadTask.Listener listener;
	
//	DATA MEMBERS
	private String loadedFile;
	/**
	 * Name of the cache file the loader is working on. loadCache ignores a repeat request for this
	 * name, and the loader receiver only acts on broadcasts whose FILENAME matches it.
	 */
	private String loadingFile;
	private boolean loading;
	/**
	 * File to load once the save of loadedFile finishes; an empty string means no switch is
	 * waiting.
	 */
	private String pendingFile;
	/**
	 * Name of the file the saver is writing. It stops duplicate saves of the same name and lets
	 * the saver receiver ignore results for other files.
	 */
	private String savingFile;
	private boolean saving;
	
//	OBJECTS
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler;
	
	/**
	 * Map that the BackgroundLoadTask methods delegate to. It is null after onDestroy and is
	 * replaced wholesale when a LOADED broadcast arrives.
	 */
	private BackgroundLoadTask cache;
	
	/**
	 * Starts with an empty map, so the delegating methods work before any file is loaded; onCreate
	 * replaces it only if it is null or AudioCacheMap.EMPTY.
	 */
	public AudioCacheService(){
		super();
		loadedFile = "";
		pendingFile = "";
		cache = new AudioCacheMap();
		handler = new Handler();
	}
	
	/**
	 * Falls back to CacheItem.empty() rather than null, so callers need no null check while the
	 * map is missing.
	 */
	@Override
	public final CacheItem getItem(String key){
		if(cache != null){
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}
	
	@Override
	public final String getCachePath(){
		if(cache != null){
			return cache.getCachePath();
		}
		return "";
	}
	
	@Override
	public final void setListener(
			BackgroundLoadTask.Listener listener){
		this.listener = listener;
	}
	
	@Override
	public final void setIndex(String key, int position){
		if(cache != null){
			cache.setIndex(key, position);
		}
	}
	
	@Override
	public final void setStatusAt(
			String key,
			int position,
			CacheItem.CacheStatus status){
		if(cache != null){
			cache.setStatusAt(key, position, status);
		}
	}
	
	@Override
	public final void setStatus(
			String key, CacheItem.CacheStatus status){
		if(cache != null){
			cache.setStatus(
					key, status);
		}
	}
	
	@Override
	public final void setPath(String key, String path){
		if(cache != null){
			cache.setPath(key, path);
		}
	}
	
	@Override
	public final void setDownloaded(
			String key, boolean downloaded){
		if(cache != null){
			cache.setDownloaded(key, downloaded);
		}
	}
	
	/**
	 * Queues up the uri for download unless it's
	 * already cached and its file still exists, in
	 * which case an "already in cache" broadcast is
	 * sent instead.
	 * 
	 * @param fromUriString the uri to download.
	 * @param overwrite whether to download again
	 * 		even if the file is already cached.
	 * @param autoplay whether to start playing upon
	 * 		download, else just set the status as
	 * 		downloaded.
	 * @return true if the uri was already in the
	 * 		cache or the download was queued, else
	 * 		false.
	 */
	public final boolean download(
			String fromUriString,
			boolean overwrite,
			boolean autoplay) {
		if(cache == null || 
				fromUriString == null || 
				fromUriString.length() <= 0){
			return false;
		}
		// A cached entry is reused only while its file is still on disk; if the file is gone,
		// control falls through and the uri is downloaded again.
		if(!overwrite && cache.isCached(fromUriString)){
			String toPath = cache.getFilePath(fromUriString);
			File file = new File(toPath);
			if(file.exists()){
				// READY marks a usable cached copy. The broadcast carries the same FROM_URI,
				// TO_PATH and AUTOPLAY extras as a finished download, so one handler can treat
				// both the same way.
				cache.setStatus(
						fromUriString,
						CacheItem.CacheStatus.READY);
				//hit up any callbacks...
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.pelvemex.JWEs.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.pelvemex.JWEs.extra.FROM_URI",
						fromUriString);
				broadcastIntent.putExtra(
						"com.pelvemex.JWEs.extra.TO_PATH",
						toPath);
				broadcastIntent.putExtra(
						"com.pelvemex.JWEs.extra.AUTOPLAY",
						autoplay);
				sendBroadcast(broadcastIntent);
				return true;
			}
		}
		// When storage is unavailable the method returns false without touching the item's status.
		if(CachePreferences.isStorageAvailable()){
			cache.setStatus(
					fromUriString, CacheItem.CacheStatus.QUEUED);
			// The directory is made before the path is created so the downloader has somewhere to
			// write; mkdirs on an existing directory just returns false, and its result is
			// ignored.
			File cacheDir = new File(
					cache.getCachePath());
			cacheDir.mkdirs();
			// The new path is stored in the map first, and TO_PATH then reads it back through
			// getFilePath, so the downloader writes where the cache expects the file.
			String toPath = cache.createPath(fromUriString);
			cache.setPath(
					fromUriString, toPath);
			Intent downloader =
					new Intent(this, FileDownloader.class);
			downloader.putExtra(
					"com.pelvemex.JWEs.extra.FROM_URI",
					fromUriString);
			downloader.putExtra(
					"com.pelvemex.JWEs.extra.TO_PATH",
					cache.getFilePath(fromUriString));
			downloader.putExtra(
					"com.pelvemex.JWEs.extra.ACCEPT_HEADER",
					"audio/*");
			downloader.putExtra(
					"com.pelvemex.JWEs.extra.AUTOPLAY",
					autoplay);
			downloader.putExtra(
					"com.pelvemex.JWEs.extra.OVERWRITE",
					false);
			//reject html responses such as server error pages
			ArrayList<String> invalid = new ArrayList<String>();
			invalid.add("text/html");
			downloader.putStringArrayListExtra(
					"com.pelvemex.JWEs.extra.UNACCEPTABLE_MIME_TYPES",
					invalid);
			// startService returns at once; progress and the outcome arrive later as
			// FileDownloader broadcasts handled by FileDownloaderReceiver.
			startService(downloader);
			return true;
		}
		return false;
	}
	
	/**
	 * Generic error for saver and loader failures and for download errors that have no message;
	 * FILE is sent as an empty string.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.pelvemex.JWEs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelvemex.JWEs.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	/**
	 * The status goes out as its enum name string, and the uri goes under the FILE extra rather
	 * than FROM_URI.
	 */
	final void broadcastStatusChange(
			String fromUri, 
			CacheItem.CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.pelvemex.JWEs.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.pelvemex.JWEs.extra.STATUS",
				status.name());
		intent.putExtra("com.pelvemex.JWEs.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	@Override
	public final boolean contains(String key){
		if(cache != null){
			return cache.contains(key);
		}
		return false;
	}
	
	@Override
	public final boolean isCached(String key){
		if(cache != null){
			return cache.isCached(key);
		}
		return false;
	}
	
	@Override
	public final int getProgress(String key){
		if(cache != null){
			return cache.getProgress(key);
		}
		// -1 stands for no progress known when there is no map.
		return -1;
	}
	
	@Override
	public final CacheItem.CacheStatus getStatus(String key){
		if(cache != null){
			return cache.getStatus(key);
		}
		return CacheItem.CacheStatus.NONE;
	}
	
	@Override
	public final String getFilePath(String key){
		if(cache != null){
			return cache.getFilePath(key);
		}
		return "";
	}
	
	@Override
	public final String getPartPath(String key){
		if(cache != null){
			return cache.getPartPath(key);
		}
		return "";
	}
	
	@Override
	public final String createPath(String key){
		if(cache != null){
			return cache.createPath(key);
		}
		return "";
	}
	
	/**
	 * Sends the whole map to the saver as a parcelable extra. The cast holds because the field is
	 * only ever assigned AudioCacheMap instances. A request for the file already being saved is
	 * dropped, and an empty name does nothing, such as loadedFile before any load.
	 */
	final void saveCache(String toFileName){
		if(toFileName != null && 
				toFileName.length() > 0 && 
				cache != null){
			if(toFileName.equals(savingFile)){
				return;
			}			
			Intent saver =
					new Intent(this, AudioCacheSaver.class);
			saver.putExtra(
					"com.pelvemex.JWEs.extra.AUDIO_CACHE",
					(AudioCacheMap)cache);
			saver.putExtra(
					"com.pelvemex.JWEs.extra.FILENAME",
					toFileName);
			// These are set before the saver starts so the saver receiver can match its SAVED,
			// CANCELLED or ERROR broadcast to this request.
			saving = true;
			savingFile = toFileName;
			startService(saver);
		}
	}
	
	/**
	 * Only asks the loader to read the file; the map is swapped in later, when the LOADED
	 * broadcast brings back the parceled map.
	 */
	final void loadCache(String fromFileName){
		if(fromFileName != null && 
				fromFileName.length() > 0 && 
				cache != null){
			if(fromFileName.equals(loadingFile)){
				return;
			}
			Intent loader =
					new Intent(this, AudioCacheLoader.class);
			loader.putExtra(
					"com.pelvemex.JWEs.extra.FILENAME",
					fromFileName);
			loading = true;
			loadingFile = fromFileName;
			startService(loader);
			// Loading has started for the file that was waiting, so it no longer counts as
			// pending.
			if(fromFileName.equals(pendingFile)){
				pendingFile = "";
			}
		}
	}
	
	/**
	 * Switches the cache to the given file. If a
	 * different file is currently loaded, it is
	 * saved first and the given file is loaded
	 * once saving has finished.
	 * 
	 * @param fileName the name of the cache file
	 * 		to load.
	 */
	public final void selectFile(String fileName){
		// fileName must not be null, since its length is read first. For example, with loadedFile
		// "a.dat", selectFile("b.dat") sets pendingFile to "b.dat" and saves "a.dat". When the
		// saver reports on "a.dat", its receiver calls loadCache("b.dat"). Selecting "a.dat" again
		// clears pendingFile, which cancels an earlier switch still waiting.
		if(fileName.length() > 0){
			if(loadedFile == null || loadedFile.length() == 0){
				loadCache(fileName);
			}
			else if(!fileName.equals(loadedFile)){
				pendingFile = fileName;
				saveCache(loadedFile);
			}
			else{
				pendingFile = "";
			}
		}
	}

	/**
	 * Cancels the download belonging to the
	 * uri passed if it's downloading at the
	 * moment. Queued downloads are left alone.
	 * 
	 * @param fromUri the uri belonging to the 
	 * 		download attempting to be cancelled.
	 */
	public final void cancelDownload(String fromUri) {
		// A null map, uri or status returns without doing anything.
		if(cache == null || fromUri == null || 
			fromUri.length() <= 0){
			return;
		}
		CacheItem.CacheStatus status =
				cache.getStatus(fromUri);
		if(status == null){
			return;
		}
		// Statuses other than QUEUED and DOWNLOADING fall through the switch untouched.
		switch(status){
			case QUEUED:{
				//can't cancel download that hasn't
				//even started.
				break;
			}
			case DOWNLOADING:{
				// Only the downloader is asked to stop here. The status becomes CANCELLED when
				// FileDownloader answers with its CANCELLED broadcast.
				Intent cancelIntent =
						new Intent(
								"com.pelvemex.JWEs.FileDownloader.action.CANCEL",
								null,
								getApplicationContext(),
								FileDownloader.class);
				cancelIntent.putExtra(
						"com.pelvemex.JWEs.extra.FROM_URI",
						fromUri);
				startService(cancelIntent);
				break;
			}
		}
	}
	
	/**
	 * Attempts to delete the file belonging
	 * to the uri passed and sets the cache 
	 * status to "ready" if it was deleted.
	 * 
	 * @param fromUri the uri belonging to a file
	 * 		that needs to be deleted.
	 * @return true if the uri is in the cache,
	 * 		whether its file is being deleted,
	 * 		was already gone or has no path.
	 * 		returns false if there's no cache,
	 * 		the uri was null or empty, storage
	 * 		isn't available or the uri isn't
	 * 		in the cache.
	 */
	public final boolean deleteFile(final String fromUri) {
		// Returns false before any file work when there is no map, the uri is null or empty,
		// storage is unavailable or the uri is not cached.
		if(cache == null || fromUri == null || 
				fromUri.length() <= 0 || 
				!CachePreferences.isStorageAvailable() ||
				!cache.isCached(fromUri)){
			return false;
		}
		final String path = cache.getFilePath(fromUri);
		// An item with no path returns true with its state unchanged.
		if(path == null || path.length() <= 0){
			return true;
		}
		File file = new File(path);
		if(file.exists()){
			// DeleteFileTask runs with the path, and the callback reports whether the file was
			// removed. Cache state changes only inside the callback, so the method returns before
			// the outcome is known.
			DeleteFileTask deleteTask =
					new DeleteFileTask(
							new DeleteFileTask.DeleteCallback(){
								@Override
								public final void onDeleted(
										boolean result) {
									Intent intent;
									// After a delete the item stays in the map as READY with
									// downloaded cleared, so it can be downloaded again.
									if(result){
										//mark it as no longer downloaded
										cache.setDownloaded(
												fromUri,
												false);
										//indicate to user, no longer cached
										cache.setStatus(
												fromUri, CacheItem.CacheStatus.READY);
										//hit up any callbacks
										intent = new Intent();
										intent.setAction("com.pelvemex.JWEs.AudioCache.broadcast.DELETED");
										intent.addCategory(Intent.CATEGORY_DEFAULT);
										intent.putExtra(
												"com.pelvemex.JWEs.extra.FROM_URI",
												fromUri);
										intent.putExtra(
												"com.pelvemex.JWEs.extra.TO_PATH",
												path);
										sendBroadcast(intent);
									}
									else{
										// The error message is built from the string resource with
										// the path filled in, and the uri is sent along with it.
										intent = new Intent();
										intent.setAction(
												"com.pelvemex.JWEs.AudioCache.broadcast.ERROR");
										intent.addCategory(Intent.CATEGORY_DEFAULT);
										intent.putExtra(
												"com.pelvemex.JWEs.extra.ERROR_MESSAGE",
												getString(
														R.string.unable_to_delete_file,
														path));
										intent.putExtra(
												"com.pelvemex.JWEs.extra.FROM_URI",
												fromUri);
										sendBroadcast(intent);
									}
								}
					});
			deleteTask.execute(path);
		}
		else{
			//the file probably already got deleted, just
			//mark it as no longer downloaded. Don't show
			//a warning to the user.
			cache.setDownloaded(fromUri, false);
			cache.setStatus(
					fromUri, CacheItem.CacheStatus.READY);
		}
		// true means a deletion started or the state was reset, not that the file is already gone.
		return true;
	}
	
	/**
	 * Each of the saver's three outcomes clears the saving state and then starts any pending load,
	 * so a failed or cancelled save does not block a file switch. Broadcasts naming another file
	 * are ignored.
	 */
	public class AudioCacheSaverReceiver
		extends
			BroadcastReceiver{

		@Override
		public void onReceive(
				Context c, Intent intent){
			String action = intent.getAction();
			if("com.pelvemex.JWEs.AudioCacheSaver.broadcast.SAVED".equals(action)){
				String fileName =
						intent.getStringExtra(
								"com.pelvemex.JWEs.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFile)){
					//finished saving file, safe to load up 
					//next file
					Intent msg = new Intent();
					msg.setAction(
							"com.pelvemex.JWEs.AudioCache.broadcast.SAVED");
					msg.addCategory(
							Intent.CATEGORY_DEFAULT);
					msg.putExtra(
							"com.pelvemex.JWEs.extra.FILENAME",
							fileName);
					sendBroadcast(msg);
					saving = false;
					savingFile = "";
					// loadCache also clears pendingFile when the names match; the assignment after
					// it leaves pendingFile empty either way.
					if(pendingFile != null && 
							pendingFile.length() > 0){
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if("com.pelvemex.JWEs.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
				String fileName =
						intent.getStringExtra(
								"com.pelvemex.JWEs.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFile)){
					broadcastCancelled(fileName);
					saving = false;
					savingFile = "";
					if(pendingFile != null && 
							pendingFile.length() > 0){
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if("com.pelvemex.JWEs.AudioCacheSaver.broadcast.ERROR".equals(action)){
				String fileName =
						intent.getStringExtra(
								"com.pelvemex.JWEs.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFile)){
					broadcastError();
					saving = false;
					savingFile = "";
					if(pendingFile != null && 
							pendingFile.length() > 0){
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Only LOADED changes the cache: it sets loadedFile, swaps in the parceled map and
	 * rebroadcasts. CANCELLED and ERROR just clear the loading state and leave the previous map
	 * and loadedFile in place.
	 */
	public class AudioCacheLoaderReceiver
		extends
			BroadcastReceiver{

		@Override
		public void onReceive(
				Context c, Intent intent){
			String action = intent.getAction();
			if("com.pelvemex.JWEs.AudioCacheLoader.broadcast.LOADED".equals(action)){
				String fileName =
						intent.getStringExtra(
								"com.pelvemex.JWEs.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFile)){
					//finished loading file into the audio
					//cache, notify some callbacks
					loadedFile = fileName;
					// The map from the broadcast replaces the current one wholesale. Any status
					// set on the old map since loading began is not carried over.
					cache =
							(AudioCacheMap)intent.
							getParcelableExtra(
									"com.pelvemex.JWEs.extra.AUDIO_CACHE");
					if(fileName.equals(pendingFile)){
						pendingFile = "";
					}
					// The status listener is attached to the new map the same way onCreate does,
					// so its status changes still become STATUS_CHANGE broadcasts and reach the
					// outer listener.
					AudioCacheService.this.cache.setListener(
							new BackgroundLoadTask.Listener(){
						@Override
						public final void onStatusChanged(
								String fromUri, CacheItem.CacheStatus status){
							broadcastStatusChange(fromUri, status);
							if(listener != null){
								listener.onStatusChanged(fromUri, status);
							}
						}
					});
//					successfully loaded up cache, notify listeners
					Intent msg = new Intent();
					msg.setAction(
							"com.pelvemex.JWEs.AudioCache.broadcast.LOADED");
					msg.addCategory(
							Intent.CATEGORY_DEFAULT);
					msg.putExtra(
							"com.pelvemex.JWEs.extra.FILENAME",
							fileName);
					sendBroadcast(msg);
					loading = false;
					loadingFile = "";
				}
			}
			else if("com.pelvemex.JWEs.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
				String fileName =
						intent.getStringExtra(
								"com.pelvemex.JWEs.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFile)){
					broadcastCancelled(fileName);
					loading = false;
					loadingFile = "";
				}
			}
			else if("com.pelvemex.JWEs.AudioCacheLoader.broadcast.ERROR".equals(action)){
				String fileName =
						intent.getStringExtra(
								"com.pelvemex.JWEs.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFile)){
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}
	
	/**
	 * Maps the downloader's DOWNLOADING, DOWNLOADED, CANCELLED and ERROR broadcasts onto the cache
	 * statuses with the same names, then rebroadcasts them under AudioCache actions. Only uris
	 * already in the map are handled.
	 */
	public class FileDownloaderReceiver
		extends
			BroadcastReceiver {
		@Override
		public void onReceive(
				Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.pelvemex.JWEs.FileDownloader.broadcast.DOWNLOADING".
					equals(intentAction)) {
				//since this MIGHT be hit up by something...
				//make sure it's in our queue
				String fromUri = 
						intent.getStringExtra(
								"com.pelvemex.JWEs.extra.FROM_URI");
				// A matching uri is needed because the filter accepts any sender of these actions,
				// not only downloads this service queued.
				if(fromUri != null && fromUri.length() > 0 && 
						AudioCacheService.this.cache.
						contains(fromUri)){
					String toPath =
							intent.getStringExtra(
									"com.pelvemex.JWEs.extra.TO_PATH");
					AudioCacheService.this.cache.setStatus(
							fromUri,
							CacheItem.CacheStatus.DOWNLOADING);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.pelvemex.JWEs.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.pelvemex.JWEs.extra.FROM_URI",
							fromUri);
					broadcastIntent.putExtra(
							"com.pelvemex.JWEs.extra.TO_PATH",
							toPath);
					sendBroadcast(broadcastIntent);
				}
			}
			if ("com.pelvemex.JWEs.FileDownloader.broadcast.DOWNLOADED".
					equals(intentAction)) {
				//since this MIGHT be hit up by something...
				//make sure it's in our queue
				String fromUri = 
						intent.getStringExtra(
								"com.pelvemex.JWEs.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0){
					return;
				}
				// setDownloaded runs before setStatus so that a listener notified of DOWNLOADED
				// sees the item already marked as downloaded.
				if(AudioCacheService.this.cache.contains(fromUri)){
					String toPath =
							intent.getStringExtra("com.pelvemex.JWEs.extra.TO_PATH");
					//mark it as downloaded
					AudioCacheService.this.cache.setDownloaded(
							fromUri, true);
					//indicate to user, downloaded and cached
					AudioCacheService.this.cache.setStatus(
							fromUri, CacheItem.CacheStatus.DOWNLOADED);
					//hit up any callbacks
					boolean autoplay =
							intent.getBooleanExtra(
									"com.pelvemex.JWEs.extra.AUTOPLAY",
									false);
					// AUTOPLAY comes back from the downloader, defaulting to false, and is passed
					// on so a receiver can decide whether to start playback.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.pelvemex.JWEs.AudioCache.broadcast.DOWNLOADED");
					broadcastIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.pelvemex.JWEs.extra.FROM_URI",
							fromUri);
					broadcastIntent.putExtra(
							"com.pelvemex.JWEs.extra.TO_PATH",
							toPath);
					broadcastIntent.putExtra(
							"com.pelvemex.JWEs.extra.AUTOPLAY",
							autoplay);
					sendBroadcast(broadcastIntent);
				}
			}
			else if("com.pelvemex.JWEs.FileDownloader.broadcast.CANCELLED".
					equals(intentAction)){
				String fromUri = 
						intent.getStringExtra(
								"com.pelvemex.JWEs.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0){
					return;
				}
				if(AudioCacheService.this.cache.contains(fromUri)){
					AudioCacheService.this.cache.setStatus(
							fromUri,
							CacheItem.CacheStatus.CANCELLED);
					broadcastCancelled(fromUri);
				}
			}
			else if("com.pelvemex.JWEs.FileDownloader.broadcast.ERROR".
					equals(intentAction)){
				String fromUri = 
						intent.getStringExtra(
								"com.pelvemex.JWEs.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0){
					return;
				}
				if(AudioCacheService.this.cache.contains(fromUri)){
					AudioCacheService.this.cache.setStatus(
							fromUri,
							CacheItem.CacheStatus.ERROR);
					//pass on the message if one was given, else
					//send a generic error.
					String errorMessage = 
							intent.getStringExtra(
									"com.pelvemex.JWEs.extra.ERROR_MESSAGE");
					// The downloader's own message is forwarded with the uri when there is one;
					// otherwise the generic error without a uri is sent.
					if(errorMessage != null && errorMessage.length() > 0){
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.pelvemex.JWEs.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.pelvemex.JWEs.extra.ERROR_MESSAGE",
								errorMessage);
						broadcastIntent.putExtra("com.pelvemex.JWEs.extra.FROM_URI", fromUri);
						sendBroadcast(broadcastIntent);
					}
					else{
						AudioCacheService.this.
						broadcastError();
					}
				}
			}
		}
	}
	
	/**
	 * Clients reach this service through the returned binder; returning true from onUnbind means
	 * Android calls onRebind when a client binds again.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	/**
	 * Used both for download uris and for cache file names from the saver and loader receivers;
	 * both go under the FROM_URI extra.
	 */
	final void broadcastCancelled(String fromUri) {
		Intent intent = new Intent();
		intent.setAction("com.pelvemex.JWEs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelvemex.JWEs.extra.FROM_URI", fromUri);
		sendBroadcast(intent);
	}
	
	@Override
	public void onCreate(){
		// Uses the map from the constructor unless it is missing or the shared EMPTY instance,
		// which gets a fresh map.
		if(cache == null || cache == AudioCacheMap.EMPTY){
			cache = new AudioCacheMap();
		}
		// Status changes in the map become STATUS_CHANGE broadcasts and are also passed to the
		// listener set through setListener, if any.
		AudioCacheService.this.cache.setListener(
				new BackgroundLoadTask.Listener(){
			@Override
			public final void onStatusChanged(
					String fromUri, CacheItem.CacheStatus status){
				broadcastStatusChange(fromUri, status);
				if(listener != null){
					listener.onStatusChanged(fromUri, status);
				}
			}
		});
		if(downloaderReceiver == null) {
			// The default category is added to each filter because every broadcast this code sends
			// adds that category too.
			IntentFilter downloaderFilter =
					new IntentFilter("com.pelvemex.JWEs.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.pelvemex.JWEs.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.pelvemex.JWEs.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.pelvemex.JWEs.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if(saverReceiver == null) {
			IntentFilter saverFilter =
					new IntentFilter("com.pelvemex.JWEs.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.pelvemex.JWEs.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.pelvemex.JWEs.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverFilter);
				// The saving and loading state is reset when each receiver is registered, so a
				// flag left from earlier cannot block the first save or load.
				saving = false;
				savingFile = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter loaderFilter =
					new IntentFilter("com.pelvemex.JWEs.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.pelvemex.JWEs.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.pelvemex.JWEs.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}
	
	/**
	 * From Android 13 (TIRAMISU) on, receivers are registered as not exported, so broadcasts from
	 * other apps are not delivered to them; older versions take no flag.
	 */
	private Intent registerAppReceiver(
			BroadcastReceiver receiver, IntentFilter filter){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			return registerReceiver(
					receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		return registerReceiver(receiver, filter);
	}
	
	/**
	 * The receivers are unregistered before saveCache runs, so the save result broadcast is not
	 * handled here and no pending load follows. After this the map is null, and the delegating
	 * methods return their defaults.
	 */
	@Override
	public void onDestroy(){
		if(downloaderReceiver != null){
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null){
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if(loaderReceiver != null){
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
//		save the currently loaded cache
		saveCache(loadedFile);
		if(cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}
	
	@Override
	public int onStartCommand(
			Intent intent, int flags, int startId){
		// Each start intent must carry an action, since equals is called on it directly.
		final String action = intent.getAction();
		if(action.equals("com.pelvemex.JWEs.AudioCache.action.START")){
			//nothing to do
		} else if(action.equals("com.pelvemex.JWEs.AudioCache.action.SAVE_CACHE")){
			String fileName =
					intent.getStringExtra(
							"com.pelvemex.JWEs.extra.FILENAME");
			if(fileName == null || fileName.length() == 0){
				// SAVE_CACHE and LOAD_CACHE fall back to the same default file name when FILENAME
				// is missing or empty.
				fileName = "com.pelvemex.JWEs_cache.dat";
			}
			this.saveCache(fileName);
		} else if(action.equals("com.pelvemex.JWEs.AudioCache.action.LOAD_CACHE")){
			String fileName =
					intent.getStringExtra(
							"com.pelvemex.JWEs.extra.FILENAME");
			if(fileName == null || fileName.length() == 0){
				fileName = "com.pelvemex.JWEs_cache.dat";
			}
			this.loadCache(fileName);
		} else if(action.equals("com.pelvemex.JWEs.AudioCache.action.SET_ITEM")){
			//nothing to do
		} else if(action.equals("com.pelvemex.JWEs.AudioCache.action.DOWNLOAD")){
			// OVERWRITE defaults to false, so an existing cached file is reused unless the caller
			// asks for a fresh download.
			boolean overwrite =
					intent.getBooleanExtra(
							"com.pelvemex.JWEs.extra.OVERWRITE", false);
			boolean autoplay =
					intent.getBooleanExtra(
							"com.pelvemex.JWEs.extra.AUTOPLAY", false);
			this.download(
					intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI"),
					overwrite,
					autoplay);
		} else if(action.equals("com.pelvemex.JWEs.AudioCache.action.DELETE")){
			this.deleteFile(
					intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI"));
		}
		// START_NOT_STICKY tells Android not to restart the service after it is killed unless
		// start intents are still pending.
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
}
