/*
 * Owns one MediaPlayer at a time. load releases the old player, broadcasts the new track, then
 * prepares a fresh player asynchronously, and onPrepared seeks and starts it. Every state change
 * goes through setState, which copies the state into the playlist, updates the episode's cache
 * status and broadcasts it. At creation the service binds to AudioCacheService for cached paths
 * and saved positions, and until that connection arrives those lookups are skipped. Previous and
 * next first reset the playlist's index to trackIndex, so stepping starts from the track actually
 * loaded.
 */
package com.pelvemex.JWEs;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of the playlist a screen hands it (setPlaylist) with a MediaPlayer. Screens bind
 * to it with the START action and drive it with PLAY (TRACK_INDEX, PLAYER_TYPE, SEEK_TO), PAUSE,
 * STOP and the previous/next actions from its action getters. It answers with the broadcasts
 * STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR, and keeps
 * the playlist's current index and playback state in step with its own.
 */
public class AudioService
	extends
		Service
	implements
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from load until onPrepared, or until an error moves the service to Stopped.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.pelvemex.JWEs.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.pelvemex.JWEs.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.pelvemex.JWEs.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.pelvemex.JWEs.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.pelvemex.JWEs.audio.action.NEXT";

	/** Who started playback; the screens set 2 and only listen to type 2 broadcasts. */
	public int playerType;
	/** The playlist index of the loaded track, -1 before the first. */
	public int trackIndex = -1;
	public PlaybackState state = PlaybackState.Stopped;

	private Playlist playlist;
	/** The loaded track; the empty item before the first, so it is never null. */
	private AudioItem currentItem = AudioItem.empty();
	private String nowPlayingText;
	private MediaPlayer player;
	private boolean prepared;
	private boolean streaming;
	/** Where the track starts once prepared. */
	private int startPosition;
	/** When set, a downloaded episode plays from its cached file. */
	private boolean cacheEnabled;
	private AudioCacheService audioCacheService;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (service instanceof ServiceBinder) {
				// Only a ServiceBinder is accepted, and the cache service is taken from its
				// serviceRef.
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// While this is null, cached paths, saved positions and cache statuses are all
			// skipped.
			audioCacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		nowPlayingText = getString(R.string.no_track);
		// The cache service tells whether an episode is downloaded and where its file is.
		Intent intent = new Intent("com.pelvemex.JWEs.AudioCache.action.START", null, this, AudioCacheService.class);
		bindService(intent, cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service, so clients call its public methods
		// directly.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Keeps the previous player type when the extra is absent.
			playerType = intent.getIntExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", playerType);
			// -1 means "not given" for both extras, and play fills in defaults.
			play(intent.getIntExtra("com.pelvemex.JWEs.extra.TRACK_INDEX", -1),
					intent.getIntExtra("com.pelvemex.JWEs.extra.SEEK_TO", -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			// Example: if the playlist's index reads 5 while track 2 is loaded, previous steps
			// back from 2 rather than from 5.
			playlist.setCurrentIndex(trackIndex);
			// A skipped-to track starts at 0, not at a saved position.
			load(playlist.previous(), 0);
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			playlist.setCurrentIndex(trackIndex);
			load(playlist.next(Playlist.TrackAdvance.MANUAL), 0);
		}
		// START only binds; unknown actions are ignored.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * Resumes the paused track when asked for it again; otherwise loads the track. Without
	 * SEEK_TO (seekTo -1) a new track starts at the position the cache saved for it, or at 0.
	 */
	private void play(int index, int seekTo) {
		if (playlist == null) {
			return;
		}
		if (index == -1) {
			// With no index, the playlist's current item plays, or the first item when that index
			// is below 0.
			index = Math.max(0, playlist.getCurrentIndex());
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		// The same index, the same item and a state other than Stopped mean the track is already
		// loaded, so it is resumed or sought rather than reloaded. While Preparing, the seek only
		// moves the start position.
		if (index == trackIndex && item.matches(currentItem) && state != PlaybackState.Stopped) {
			if (seekTo >= 0) {
				seekTo(seekTo);
			}
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		if (seekTo < 0) {
			// Example: a saved progress of 90000 starts the track at 90 s, and a negative saved
			// progress is clamped to 0.
			seekTo = (audioCacheService != null) ? Math.max(0, audioCacheService.getProgress(item.uri)) : 0;
		}
		load(index, seekTo);
	}

	/** Prepares the track at index and plays it from startAt (ms); -1 past the list's end stops. */
	private void load(int index, int startAt) {
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		// An index with no item, such as -1 past the end, stops playback and puts the playlist
		// back on the last loaded track.
		if (item == null) {
			if (playlist != null) {
				playlist.setCurrentIndex(trackIndex);
			}
			stop();
			return;
		}
		// The old player is freed before anything else changes, so at most one player exists.
		release();
		// The previous episode is marked STOPPED only when a different item is loaded. Reloading
		// the same item leaves its status for setState to change.
		if (!item.matches(currentItem)) {
			setCacheStatus(currentItem, CacheItem.CacheStatus.STOPPED);
		}
		trackIndex = index;
		playlist.setCurrentIndex(index);
		currentItem = item;
		startPosition = startAt;
		Intent intent = broadcast("com.pelvemex.JWEs.broadcast.TRACK_CHANGED");
		intent.putExtra("com.pelvemex.JWEs.extra.TRACK_INDEX", index);
		intent.putExtra("com.pelvemex.JWEs.extra.CURRENT_ITEM", item);
		sendBroadcast(intent);
		// Falls back to the no_track string when the title is null or empty.
		nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : getString(R.string.no_track);
		sendBroadcast(broadcast("com.pelvemex.JWEs.broadcast.NOW_PLAYING_TEXT_CHANGED"));
		// Preparing is broadcast before the player exists. It maps to no cache status, so the
		// episode's status is left as it was.
		setState(PlaybackState.Preparing);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			// Sources are tried in order: a cached download (only when caching is on), then an
			// asset, then the uri itself.
			if (cacheEnabled && audioCacheService != null && audioCacheService.isCached(item.uri)) {
				player.setDataSource(audioCacheService.getFilePath(item.uri));
			} else if (item.isAsset()) {
				// Asset paths are relative to the playlist's folder. Example: folder audio and uri
				// a.mp3 give audio/a.mp3.
				String path = (playlist.folder != null) ? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(item.uri);
				// Only this branch can set streaming: remote files and live streams count, a local
				// file does not.
				streaming = item.isRemote();
			}
			// prepareAsync returns at once, and onPrepared or onError follows later on the
			// player's callbacks.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Any setup failure ends in Stopped, with an ERROR broadcast naming the track.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// A start position of 0 or less plays from the beginning.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** Moves on as the playlist's repeat mode says: the same track, the next, wrapping, or stop. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// Without a playlist -1 is passed, so load stops playback.
		load((playlist != null) ? playlist.next(Playlist.TrackAdvance.AUTOMATIC) : -1, 0);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void fail() {
		release();
		setState(PlaybackState.Stopped);
		Intent intent = broadcast("com.pelvemex.JWEs.broadcast.ERROR");
		// nowPlayingText holds the failed track's title, which load set before preparing.
		intent.putExtra("com.pelvemex.JWEs.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, nowPlayingText));
		sendBroadcast(intent);
	}

	private void pause() {
		// Only a playing track pauses, and a request during Preparing is dropped.
		if (state == PlaybackState.Playing) {
			player.pause();
			// The position is broadcast so that listeners learn where playback paused.
			sendPosition(player.getCurrentPosition());
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
		// stopSelf ends the started state, but bound clients still keep the service alive.
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Reset together, so getDuration and getPosition return -1, and isStreaming and isCached
		// return false, until the next player is prepared.
		prepared = false;
		streaming = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		// Preparing maps to null, which leaves the episode's cache status unchanged.
		setCacheStatus(currentItem, (newState == PlaybackState.Playing)
				? (streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING)
				: (newState == PlaybackState.Paused) ? CacheItem.CacheStatus.PAUSED
				: (newState == PlaybackState.Stopped) ? CacheItem.CacheStatus.STOPPED : null);
		Intent intent = broadcast("com.pelvemex.JWEs.broadcast.STATE_CHANGED");
		intent.putExtra("com.pelvemex.JWEs.extra.STATE", newState.name());
		intent.putExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", playerType);
		intent.putExtra("com.pelvemex.JWEs.extra.CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
	}

	/** The screens label an episode with its cache status, so it follows the episode's playback. */
	private void setCacheStatus(AudioItem item, CacheItem.CacheStatus status) {
		// An episode still QUEUED or DOWNLOADING keeps that status, so playback never overwrites
		// it. The empty item and non-downloadable sources are skipped.
		if (status != null && cacheEnabled && audioCacheService != null && item != AudioItem.empty() && item.isDownloadable()
				&& audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.QUEUED
				&& audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
			audioCacheService.setStatus(item.uri, status);
		}
	}

	private void sendPosition(int position) {
		Intent intent = broadcast("com.pelvemex.JWEs.broadcast.POSITION_CHANGED");
		intent.putExtra("com.pelvemex.JWEs.extra.FILE", currentItem.uri);
		intent.putExtra("com.pelvemex.JWEs.extra.SEEK_POSITION", position);
		sendBroadcast(intent);
	}

	private Intent broadcast(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes over a playlist; PLAY's TRACK_INDEX points into it. */
	public void setPlaylist(Playlist playlist) {
		// The object is shared with the caller, so the index and state written here are also seen
		// by the caller.
		this.playlist = playlist;
		if (playlist != null) {
			// The playlist takes on the service's current state at once.
			playlist.playbackState = state;
		}
	}

	public int getPlayerType() {
		return playerType;
	}

	public void setCacheEnabled(boolean enabled) {
		cacheEnabled = enabled;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// Reports SEQUENTIAL when there is no playlist.
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is preparing, playing or paused. */
	public boolean hasTrack() {
		return state != PlaybackState.Stopped;
	}

	/** The media is prepared, so duration and position are valid. */
	public boolean isPrepared() {
		return prepared;
	}

	/** The track comes from the network. */
	public boolean isStreaming() {
		// False whenever no player exists.
		return player != null && streaming;
	}

	/** The track comes from a file on the device: the cache, a local file or an asset. */
	public boolean isCached() {
		// False whenever no player exists, including while Stopped.
		return player != null && !streaming;
	}

	/** In ms; -1 before the media is prepared. */
	public int getDuration() {
		// prepared guards player, since it is true only between onPrepared and release.
		return prepared ? player.getDuration() : -1;
	}

	/** In ms; -1 before the media is prepared. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Seeks the prepared track, or moves the start of the one being prepared. */
	public void seekTo(int ms) {
		// Outside Preparing, an unprepared service ignores the seek and sends nothing. Otherwise
		// POSITION_CHANGED reports the requested ms.
		if (prepared) {
			player.seekTo(ms);
		} else if (state == PlaybackState.Preparing) {
			startPosition = ms;
		} else {
			return;
		}
		sendPosition(ms);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
