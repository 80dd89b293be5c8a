/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through a broadcast and a status string stored in shared preferences.
 * onHandleIntent sends each request action to loadPlaylist, the expand branch or savePlaylist, and
 * each step records progress with writeStatus before any broadcast. The result is kept in a static
 * field that outlives the service instance, so expand and save act on whatever the last load or
 * expand stored there. Cancel requests are handled in onStartCommand on the main thread, which
 * reaches the running worker only through the volatile fields.
 */
package com.pelvemex.JWEs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast32297_PlaylistManager extends IntentService {
	public Podcast32297_PlaylistManager(){
		super("Podcast32297_PlaylistManager");
	}

	public static final String
			BROADCAST_PLAYLIST_LOADED = "com.pelvemex.JWEs.Podcast32297.PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = "com.pelvemex.JWEs.Podcast32297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_SAVED = "com.pelvemex.JWEs.Podcast32297.PlaylistManager.broadcast.PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_EXPANDED = "com.pelvemex.JWEs.Podcast32297.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			BROADCAST_ERROR = "com.pelvemex.JWEs.Podcast32297.PlaylistManager.broadcast.ERROR";

	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent carries no max-age
	 * extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECONDS = 24L * 60L * 60L * 1000L;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and change these objects.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.Builder expander;
	/**
	 * Set only by a cancel intent in onStartCommand; the load branch checks it after loading and
	 * the expand branch checks it before building.
	 */
	private volatile boolean cancelled;

	public static final String
			EXTRA_FILENAME = "com.pelvemex.JWEs.PlaylistManager.extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECONDS = "com.pelvemex.JWEs.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_SAVE_AFTER_EXPANDING = "com.pelvemex.JWEs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_FILES_RES_ID = "com.pelvemex.JWEs.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.pelvemex.JWEs.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.pelvemex.JWEs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.pelvemex.JWEs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_PLAYLIST_ID = "com.pelvemex.JWEs.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_STATUS = "com.pelvemex.JWEs.PlaylistManager.extra.STATUS";

	private static final String
			ACTION_LOAD = "com.pelvemex.JWEs.Podcast32297.PlaylistManager.action.LOAD",
			ACTION_SAVE = "com.pelvemex.JWEs.Podcast32297.PlaylistManager.action.SAVE",
			ACTION_EXPAND = "com.pelvemex.JWEs.Podcast32297.PlaylistManager.action.EXPAND",
			ACTION_CANCEL = "com.pelvemex.JWEs.Podcast32297.PlaylistManager.action.CANCEL";

	private static final String
			PREFERENCES_NAME = "com.pelvemex.JWEs.Podcast32297.PlaylistManager",
			PREFERENCE_STATUS = "STATUS";

	/**
	 * Static so the playlist survives after the service stops, and other components read and
	 * replace it through the static accessors.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * In-memory copy of the last status written; broadcastError reports this value, so each
	 * failure path calls writeStatus before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	/**
	 * Expanding counts as loading here and as saving in isSaving, so a caller that checks either
	 * sees an expansion as busy.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the playlist only when the file reads without error and its age is within maxAge;
	 * otherwise it returns null and leaves NOT_FOUND, STALE or ERROR_LOADING as the status. The
	 * time is taken before reading, so slow reads do not add to the age. Example: maxAge
	 * 86,400,000 and a file created 25 hours earlier gives age 90,000,000, which is STALE and
	 * returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;

		playlistFile = new Playlist.PlaylistFile();

		if(playlistFile != null) {
			PlaylistStatus ps = PlaylistStatus.ERROR_LOADING;

			try {
				long now = System.currentTimeMillis();

				playlistFile.load(this, filename);

				// Writes ERROR_LOADING; the caller turns a cancelled load into CANCELLED_LOADING.
				if(playlistFile.isCancelled() || playlistFile.hasError()) {
					writeStatus(ps);
					return p;
				}

				long age = now - playlistFile.createdMillis;

				// && binds tighter than ||, so a maxAge of zero or less skips the age check, while
				// a negative age (creation time later than now) counts as stale.
				if(maxAge <= 0 || age >= 0 && age <= maxAge) {
					p = playlistFile.toPlaylist(this);

					ps = PlaylistStatus.FRESH;
				} else {
					ps = PlaylistStatus.STALE;
				}
			} catch(FileNotFoundException e) {
				ps = PlaylistStatus.NOT_FOUND;
			} catch(IOException e) {
				e.printStackTrace();

				ps = PlaylistStatus.ERROR_LOADING;
			}

			writeStatus(ps);
		}

		return p;
	}

	/**
	 * Gives UNKNOWN when nothing has been written yet; a stored string that names no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if(sp != null && sp.contains(PREFERENCE_STATUS))
			ps = PlaylistStatus.valueOf(sp.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));

		return ps;
	}

	static void setLoadedPlaylist( Playlist playlist) { loadedPlaylist = playlist; }

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING with no write. Otherwise the
	 * status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		} else {
			writeStatus(PlaylistStatus.SAVING);

			// Kept in the field so onDestroy and a cancel request can see the file in progress;
			// onDestroy leaves it alone while the status is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);

			if (playlistFile == null)
				return;

			try {
				playlistFile.save(this, filename);

				writeStatus(PlaylistStatus.SAVED);

				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
			} catch(IOException e) {
				e.printStackTrace();

				writeStatus(PlaylistStatus.ERROR_SAVING);

				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call from another component right after this
	 * returns sees the new value.
	 */
	private void writeStatus(PlaylistStatus ps) {
		status = ps;
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if(sp != null) {
			SharedPreferences.Editor spe = sp.edit();

			if(spe != null) {
				spe.putString(PREFERENCE_STATUS, ps.name());

				spe.commit();
			}
		}
	}

	/**
	 * Receivers tell which failure happened from EXTRA_STATUS; the filename and playlist id are
	 * added only when not null.
	 */
	private void broadcastError( String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if(playlistID != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(i);
	}

	@Override public void onCreate() { super.onCreate(); }

	/**
	 * Marks an unfinished read or conversion as cancelled unless a save is running, and cancels an
	 * expansion that is still adding or building.
	 */
	@Override public void onDestroy() {
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isConverting()))
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;

		if(expander != null && (expander.isAdding() || expander.isBuilding()))
			expander.cancel();

		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename is checked, so even a missing filename
				// briefly reports as loading.
				writeStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECONDS);

				if(filename == null || "".equals(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loaded = loadPlaylist(filename, maxAge);

					// A cancel that arrives during the load overrides whatever status loadPlaylist
					// wrote.
					if(cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Null covers NOT_FOUND, STALE and ERROR_LOADING; EXTRA_STATUS tells
						// receivers which one.
						if(loaded == null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						} else {
							if(loaded != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast goes out, so a receiver calling
							// getLoadedPlaylist gets the new playlist.
							loadedPlaylist = loaded;

								i.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(i);
							}
						}
					}
				}
			} else if(ACTION_EXPAND.equals((action))) {
				writeStatus(PlaylistStatus.EXPANDING);

				Playlist pl = loadedPlaylist;

				if(pl == null) {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				} else {
					Playlist expanded = null;
					String id = pl.id;

					final int fileSourcesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), titleSourcesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							descriptionSourcesResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), trackTypeSourcesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test, because "".equals(null) is false, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if(cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, pl.id);
						return;
					} else {
						Resources r = getResources();

						if(r != null) {
							// Stored in the field so a cancel request or onDestroy can stop the
							// build while addTracks or build is running.
							expander = new Playlist.Builder(pl.id, pl.etag);

							if(expander != null) {
								// Carry the playlist's details over to the expanded copy
								Playlist.Builder builder = expander;
								builder.description = pl.description;
								builder.link = pl.link;
								builder.author = pl.author;
								builder.imageUrl = pl.imageUrl;

								expanded = builder.addTracks(r.getStringArray(fileSourcesResID), r.getStringArray(titleSourcesResID),
										r.getStringArray(descriptionSourcesResID), r.getStringArray(trackTypeSourcesResID)).build();
							}
						}
					}

					// Cancellation is checked before the null result, so a cancelled build reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if(expander != null && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, id);
					} else if(expanded == null) {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, id);
					} else {
						writeStatus(PlaylistStatus.EXPANDED);

						if(expanded != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							loadedPlaylist = expanded;

							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

							sendBroadcast(i);
						}

						// Saving happens after the expanded broadcast, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(expanded, filename);
					}
				}
			} else if(ACTION_SAVE.equals((action))) {
				writeStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever the static field holds at this moment, which may be a loaded or
				// an expanded playlist.
				savePlaylist(loadedPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Cancel takes effect at once on the main thread, even while the worker is busy with another
	 * request. The cancel intent is still passed to super and queued, and onHandleIntent ignores
	 * it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction(); if(ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if(playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;

				if(expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
