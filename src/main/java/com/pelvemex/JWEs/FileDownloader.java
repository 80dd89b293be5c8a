/*
 * An IntentService that downloads one file per intent on its worker thread, in arrival order, and
 * reports each stage by broadcast. onStartCommand runs on the main thread before queueing. It
 * flags a cancel for the download in progress through the volatile currentUri and cancelled
 * fields, which the copy loop polls. Data goes to a ".part" file that replaces the target only
 * after the whole body has arrived, so a half-written body never sits at the target path.
 */
package com.pelvemex.JWEs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a
 * time. The data goes to TO_PATH + ".part", which is renamed to
 * TO_PATH once complete. Broadcasts (category DEFAULT, extra
 * FROM_URI): DOWNLOADING (TO_PATH), PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES as long, total 0 or less when unknown), DOWNLOADED
 * (TO_PATH, AUTOPLAY), CANCELLED, ERROR (ERROR_MESSAGE).
 * The action CANCEL (FROM_URI) stops the running download at once.
 */
public class FileDownloader extends IntentService {
	
	private static final String ACTION_CANCEL = "com.pelvemex.JWEs.FileDownloader.action.CANCEL";
	private static final String BROADCAST_CANCELLED = "com.pelvemex.JWEs.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_DOWNLOADED = "com.pelvemex.JWEs.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_DOWNLOADING = "com.pelvemex.JWEs.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_ERROR = "com.pelvemex.JWEs.FileDownloader.broadcast.ERROR";
	private static final String BROADCAST_PROGRESS = "com.pelvemex.JWEs.FileDownloader.broadcast.PROGRESS";
	private static final String EXTRA_ACCEPT_HEADER = "com.pelvemex.JWEs.extra.ACCEPT_HEADER";
	private static final String EXTRA_AUTOPLAY = "com.pelvemex.JWEs.extra.AUTOPLAY";
	private static final String EXTRA_ERROR_MESSAGE = "com.pelvemex.JWEs.extra.ERROR_MESSAGE";
	private static final String EXTRA_FROM_URI = "com.pelvemex.JWEs.extra.FROM_URI";
	private static final String EXTRA_OVERWRITE = "com.pelvemex.JWEs.extra.OVERWRITE";
	private static final String EXTRA_PROGRESS_BYTES = "com.pelvemex.JWEs.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.pelvemex.JWEs.extra.TOTAL_BYTES";
	private static final String EXTRA_TO_PATH = "com.pelvemex.JWEs.extra.TO_PATH";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.pelvemex.JWEs.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * 250 ms between progress broadcasts, so a fast download does not flood receivers.
	 */
	private static final long PROGRESS_INTERVAL_NANOS = 250000000L;
	
	private volatile String currentUri;
	private volatile boolean cancelled;
	
	public FileDownloader(){
		super("FileDownloader");
	}
	
	/**
	 * A cancel is handled here, on arrival, rather than queued
	 * behind the download it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			// A cancel for any other URI, queued or unknown, does nothing here; it is still
			// queued, and onHandleIntent then drops it.
			if(fromUri != null && fromUri.equals(currentUri)){
				cancelled = true;
			}
		}
		// The superclass queues every intent, cancels included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent){
		if(intent == null || ACTION_CANCEL.equals(intent.getAction())){
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		if(fromUri == null || toPath == null){
			return;
		}
		// Reset first, so a cancel meant for an earlier download cannot stop this one.
		cancelled = false;
		currentUri = fromUri;
		try{
			download(intent, fromUri, toPath);
		}
		finally{
			// Cleared in finally so a later cancel cannot match a download that has ended, even
			// one ended by an exception.
			currentUri = null;
		}
	}
	
	private void download(Intent intent, String fromUri, String toPath){
		File file = new File(toPath);
		File part = new File(toPath + ".part");
		boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
		// An existing file without OVERWRITE counts as downloaded at once, with no request and no
		// DOWNLOADING broadcast.
		if(file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)){
			sendBroadcast(result(BROADCAST_DOWNLOADED, fromUri)
					.putExtra(EXTRA_TO_PATH, toPath)
					.putExtra(EXTRA_AUTOPLAY, autoplay));
			return;
		}
		sendBroadcast(result(BROADCAST_DOWNLOADING, fromUri).putExtra(EXTRA_TO_PATH, toPath));
		HttpURLConnection connection = null;
		try{
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if(accept != null){
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any code outside 200 to 299 is an error, e.g. 404 or 304; 206 passes.
			if(code / 100 != 2){
				error(fromUri, getString(R.string.download_error_http, code, connection.getResponseMessage()));
				return;
			}
			ArrayList<String> unacceptable =
					intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			String type = connection.getContentType();
			if(type != null && unacceptable != null){
				// E.g. "Audio/MPEG; charset=x" becomes "audio/mpeg", so the list's entries must be
				// lower-case types without parameters to match.
				type = type.split(";")[0].trim().toLowerCase(Locale.US);
				if(unacceptable.contains(type)){
					error(fromUri, getString(R.string.download_error_unacceptable_type, type));
					return;
				}
			}
			// -1 when the server sends no length; receivers get it as TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			// From API 30 an app cannot create its folder on external storage itself; asking
			// for it makes the system create it. The cache folder lies inside it.
			getExternalCacheDir();
			// Creates the target's folder chain, which FileOutputStream does not do.
			part.getParentFile().mkdirs();
			long done = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try{
				byte[] buffer = new byte[16384];
				long last = System.nanoTime();
				int n;
				// cancelled is checked before each read, so a cancel takes effect after at most
				// one more buffer; a read stalled on the network waits for the read timeout first.
				while(!cancelled && (n = in.read(buffer)) != -1){
					out.write(buffer, 0, n);
					done += n;
					if(System.nanoTime() - last >= PROGRESS_INTERVAL_NANOS){
						last = System.nanoTime();
						progress(fromUri, done, total);
					}
				}
			}
			finally{
				out.close();
				in.close();
			}
			// The part file is removed so a cancelled download leaves nothing behind.
			if(cancelled){
				part.delete();
				sendBroadcast(result(BROADCAST_CANCELLED, fromUri));
				return;
			}
			// A last progress broadcast with the final count, since the throttled ones may have
			// skipped the end.
			progress(fromUri, done, total);
			// Removes an old copy, present only with OVERWRITE, so the rename does not meet it.
			file.delete();
			if(!part.renameTo(file)){
				throw new IOException("Unable to rename " + part + " to " + file);
			}
			sendBroadcast(result(BROADCAST_DOWNLOADED, fromUri)
					.putExtra(EXTRA_TO_PATH, toPath)
					.putExtra(EXTRA_AUTOPLAY, autoplay));
		}
		catch(IOException e){
			// The half-written part file goes; the target stays as it was unless the step above
			// had already deleted it.
			part.delete();
			// Some IOExceptions have no message, so the exception's own text is sent instead.
			error(fromUri, e.getMessage() != null ? e.getMessage() : e.toString());
		}
		finally{
			if(connection != null){
				connection.disconnect();
			}
		}
	}
	
	private Intent result(String action, String fromUri){
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		return intent;
	}
	
	private void progress(String fromUri, long done, long total){
		sendBroadcast(result(BROADCAST_PROGRESS, fromUri)
				.putExtra(EXTRA_PROGRESS_BYTES, done)
				.putExtra(EXTRA_TOTAL_BYTES, total));
	}
	
	private void error(String fromUri, String message){
		sendBroadcast(result(BROADCAST_ERROR, fromUri).putExtra(EXTRA_ERROR_MESSAGE, message));
	}
}
