/*
 * Drives the detail screen for one podcast episode: it shows the episode's metadata, play and
 * pause controls, a seek bar, and download or cache status, and keeps them in step with two bound
 * services. AudioService plays the shared playlist. AudioCacheService downloads episodes, stores
 * per-episode positions and statuses, and saves them to CACHE_FILENAME. The screen learns about
 * changes from broadcasts sent by these services and by a file downloader, and it ignores any
 * broadcast that does not match the shown episode (getCurrentUri or trackIndex). onStart resolves
 * the playlist, binds both services and registers the receivers; onStop saves the cache, unbinds
 * and unregisters. Service methods are called directly only while a connection has delivered the
 * service; otherwise the same action is sent as a started-service intent.
 */
package com.pelvemex.JWEs;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvemex.JWEs.AudioService.PlaybackState;
import com.pelvemex.JWEs.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Playback requests and service checks here tag this screen's player with type 2. A STATE_CHANGED
 * broadcast for any other player type is treated as "not playing here".
 */
public class Podcast32295_Episode extends AndromoActivity {

	/**
	 * The cache service selects this file when it connects and saves to it in onStop. LOADED
	 * broadcasts are acted on only when they name this file.
	 */
	private static final String CACHE_FILENAME = "Podcast32295_cache.dat";

	/**
	 * Read by the context menu and onPrepareOptionsMenu to decide whether download entries may
	 * appear.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Holds a value only between onServiceConnected and disconnection or onStop. Every use checks
	 * it for null first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * A non-null receiver means it is registered. onStop unregisters it and sets it back to null,
	 * so onStart can register it once again.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Flipped by the blink runnable on each run, so the current-time text alternates between
	 * visible and invisible while paused.
	 */
	private boolean blinkVisible;
	private int toolbarColor;
	/**
	 * Either fetched from Podcast32295_PlaylistManager or replaced by the service's own playlist
	 * object when the two are the same (see audioConnection). Because of that, the current index
	 * may be the one the service moves.
	 */
	private Playlist playlist;

	/**
	 * These four are captured in onCreateOptionsMenu and stay null until the menu exists, so every
	 * visibility update checks them first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * These views are looked up lazily on first use. onStop clears statusText and seekBar, so both
	 * are found again after a restart.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * bindService sets the Pending flag and the connection callback sets Bound. onStop unbinds
	 * when either flag is set, so a bind that has not connected yet is also released and onStart
	 * does not bind a second time.
	 */
	private boolean audioBound;
	private boolean audioBindPending;
	private boolean cacheBound;
	private boolean cacheBindPending;

	/**
	 * -1 means no episode is shown. The value is saved under KEY_TRACK and restored in onCreate.
	 */
	private int trackIndex = -1;
	private boolean showShareItem = true;

	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Starting tint for the controls and texts, replaced by applyAccentColor.
	 */
	private int accentColor = -536870913;

	/**
	 * Reloaded from PodcastPreferences on every onStart. It decides whether a remote, uncached
	 * episode streams or is downloaded first when Play is pressed.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Mirrors AudioService broadcasts in the controls, seek bar and status line. It is registered
	 * in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelvemex.JWEs.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.pelvemex.JWEs.extra.STATE");
				int playerType = intent.getIntExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.pelvemex.JWEs.extra.CURRENT_ITEM");
				// The state counts as belonging to this screen only when the player type is 2, the
				// playlist's current index is the shown trackIndex, and the service's item matches
				// that playlist item. In every other case the screen shows itself as idle:
				// progress reset, Play button, no blinking.
				if (playerType != 2 || playlist == null || currentItem == null ||
						playlist.getCurrentIndex() != trackIndex || !currentItem.matches(playlist.getCurrentItem())) {
					resetProgress();
					updateControls(false);
					stopBlink();
				}
				else {
					// Enum valueOf throws if the STATE extra is missing or is not a PlaybackState
					// name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					updateControls(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						refreshSeekBar();
						stopBlink();
						String uri = getCurrentUri();
						// A known cache status takes priority over the playback fallback. For
						// example, a DOWNLOADED episode shows that label while playing, and NONE
						// turns into PLAYING.
						CacheStatus status = resolveCacheState(uri, CacheStatus.PLAYING);
						setStatusIndicator(status);
					}
					else if (state == AudioService.PlaybackState.Paused) {
						startBlink();
						setStatusIndicator(CacheStatus.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						String uri = getCurrentUri();
						CacheStatus status = resolveCacheState(uri, CacheStatus.STOPPED);
						setStatusIndicator(status);
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							// Buffering is shown only for a remote item that the cache does not
							// already hold, since a cached file needs no buffering.
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					// The goto-current-track menu item is refreshed only when the broadcast
					// reports Playing.
					if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				}
			}
			else if ("com.pelvemex.JWEs.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.pelvemex.JWEs.extra.FILE");
				// Position ticks for other episodes are ignored. For the shown episode, the
				// position is also written to the cache, so restoreSavedProgress can resume from
				// it later.
				if (isCurrentTrack(file)) {
					int seekPosition = intent.getIntExtra("com.pelvemex.JWEs.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.formatTime(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setIndex(file, seekPosition);
					}
				}
			}
			else if ("com.pelvemex.JWEs.broadcast.TRACK_CHANGED".equals(action)) {
				int track = intent.getIntExtra("com.pelvemex.JWEs.extra.TRACK_INDEX", -1);
				// Switches the display only when the service moved to a different index of this
				// playlist from the one already shown.
				if (track != trackIndex && isPlayingPlaylist()) {
					showTrack(track);
				}
			}
			else if ("com.pelvemex.JWEs.broadcast.ERROR".equals(action)) {
				// An error is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusIndicator(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Plays the shown episode using the preferred playMode. updateControls also puts it on the
	 * buttons container while the episode is not playing.
	 */
	private final class PlayClickListener implements View.OnClickListener {

		@Override
		public final void onClick(View v) {
			playWithMode(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Put on the pause button and, while the episode is playing, on the buttons container.
	 * pausePlayback ignores the tap unless the service is on this very episode.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * A colour of -1 means "use the toolbar theme". If that theme attribute resolves to 0, the
	 * previous accentColor is kept. The chosen colour tints the play and pause icons (SRC_IN keeps
	 * only the icon shape) and colours the time, status, track and date texts.
	 */
	private void applyAccentColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeResolver.resolveThemeResource(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeResolver.toColor(ThemeResolver.getThemeValue(this, toolbarTheme));
			}
		}
		else {
			accentColor = color;
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(accentColor);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(accentColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(accentColor);
		}
	}

	/**
	 * Returns the cache service's status for the uri, or the fallback when there is no cache
	 * service or the status is NONE. For example, NONE with fallback STOPPED gives STOPPED, and
	 * DOWNLOADING with any fallback gives DOWNLOADING.
	 */
	private CacheStatus resolveCacheState(String uri, CacheStatus fallback) {
		CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
		if (status == CacheStatus.NONE) {
			return fallback;
		}
		return status;
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * startService keeps the player running after this screen unbinds. The bind happens only once.
	 * When the service is already bound, onServiceConnected will not fire again, so the seek bar
	 * is refreshed here instead.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			refreshSeekBar();
		}
	}

	/**
	 * Pause, stop and play ids can be added by more than one branch of onCreateContextMenu, and
	 * this check keeps each id in the menu only once.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleRes);
		}
	}

	private void setStatusIndicator(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// Stopped and ready states leave the status line blank. Every other status shows its
			// own label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Does nothing unless trackIndex is valid in the playlist. The playlist is handed to the
	 * service first, so the PLAY intent's TRACK_INDEX refers to this playlist. Local and asset
	 * items play at once. Remote non-live items need the cache service: if cached they play, in
	 * STREAM mode they stream, and otherwise a download is started. The PLAY paths pass the seek
	 * bar position as SEEK_TO and record it in the cache.
	 */
	private void playWithMode(PlayMode mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocal() || item.isAsset()) {
					Intent serviceIntent = new Intent("com.pelvemex.JWEs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.pelvemex.JWEs.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", 2);
					// Playback resumes from whatever the seek bar shows, which may be a position
					// restored from the cache.
					int seekPosition = getSeekPosition();
					serviceIntent.putExtra("com.pelvemex.JWEs.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setIndex(item.uri, seekPosition);
					}
					setStatusIndicator(CacheStatus.PLAYING);
					startAndBindService(serviceIntent);
				}
				else if (!item.source.isLiveStream() && item.isRemote()) {
					if (audioCacheService == null) {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						return;
					}
					if (audioCacheService.isCached(item.uri)) {
						Intent serviceIntent = new Intent("com.pelvemex.JWEs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						serviceIntent.putExtra("com.pelvemex.JWEs.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						serviceIntent.putExtra("com.pelvemex.JWEs.extra.SEEK_TO", seekPosition);
						audioCacheService.setIndex(item.uri, seekPosition);
						// The label becomes STREAMING only when the service is already on this
						// episode and reports that it is streaming. Otherwise it is PLAYING.
						setStatusIndicator(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
						startAndBindService(serviceIntent);
					}
					else if (mode == PlayMode.STREAM) {
						Intent serviceIntent = new Intent("com.pelvemex.JWEs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						serviceIntent.putExtra("com.pelvemex.JWEs.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						serviceIntent.putExtra("com.pelvemex.JWEs.extra.SEEK_TO", seekPosition);
						audioCacheService.setIndex(item.uri, seekPosition);
						// Streaming is the default label here. PLAYING is used only when the
						// service is already on this episode and reports it as cached.
						setStatusIndicator(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isCached() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
						startAndBindService(serviceIntent);
					}
					else if (canDownload(item.uri)) {
						String uri = item.uri;
						if (uri != null && uri.length() > 0) {
							if (CachePreferences.isStorageAvailable()) {
								audioCacheService.setIndex(item.uri, getSeekPosition());
								// A false return means the cache service did not start the
								// download, and a toast tells the user.
								if (!audioCacheService.download(uri, false, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shows either Play or Pause, never both. It also points the enclosing buttons view at the
	 * matching listener, so tapping anywhere in that area toggles playback.
	 */
	private void updateControls(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			View.OnClickListener listener = playing ? pauseClickListener : playClickListener;
			buttonsView.setOnClickListener(listener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Refuses when there is no cache service, and while the episode is queued, downloading,
	 * downloaded or playing. Any other status, such as CANCELLED or ERROR, allows a new download.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus status = audioCacheService.getStatus(uri);
		return status != CacheStatus.QUEUED &&
				status != CacheStatus.DOWNLOADING &&
				status != CacheStatus.DOWNLOADED &&
				status != CacheStatus.PLAYING;
	}

	/**
	 * An index with no item in the playlist is ignored, and the previous trackIndex stays.
	 * trackIndex is set first, because the helpers called later read the shown episode through
	 * getCurrentUri.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String title = item.title;
				String description = item.description;

				String dateString = "";
				// A parseable date is shown relative to now at minute resolution with
				// abbreviations. A date that cannot be parsed is shown as given. An empty date
				// hides the date row.
				if (item.date != null && item.date.length() > 0) {
					Date parsedDate = DateParser.parse(item.date);
					Date now = new Date();
					if (parsedDate != null) {
						CharSequence parsedString = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						dateString = parsedString.toString();
					}
					else {
						dateString = item.date;
					}
				}

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}
				textView = (TextView) findViewById(R.id.track_text);
				if (trackIndex == -1 || playlist == null) {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				else {
					// The position is shown 1-based. With trackIndex 0 in a five-item playlist,
					// x_of_y receives 1 and 5.
					String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(trackInfo);
						textView.setVisibility(View.VISIBLE);
					}
				}
				textView = (TextView) findViewById(R.id.date_text);
				if (dateString == null || dateString.length() <= 0) {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				else {
					if (textView != null) {
						textView.setText(dateString);
						textView.setVisibility(View.VISIBLE);
					}
				}
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					textView.setText(description != null ? description : getString(R.string.no_description));
				}
				TextView heading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if ("".length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText("");
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				// The cache status and saved position are applied before the duration.
				// item.duration is multiplied by 1000 to reach the seek bar's units, so a value of
				// 1800 gives a maximum of 1,800,000. A zero duration leaves the total time and the
				// maximum unchanged.
				updateCacheStatus(item.uri);
				restoreSavedProgress(item.uri);
				if (item.duration > 0) {
					setTotalTimeText(TimeFormat.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				updateGotoMenuItem();
				updateMenuItems();
				// This applies the same state handling as the STATE_CHANGED broadcast, using the
				// service's current state, so a freshly shown episode matches the player right
				// away.
				if (audioService != null) {
					updateControls(audioService.isPlaying());
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Playing) {
						refreshSeekBar();
						stopBlink();
						String uri = getCurrentUri();
						CacheStatus status = resolveCacheState(uri, CacheStatus.PLAYING);
						setStatusIndicator(status);
					}
					else if (state == AudioService.PlaybackState.Paused) {
						startBlink();
						setStatusIndicator(CacheStatus.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						String uri = getCurrentUri();
						CacheStatus status = resolveCacheState(uri, CacheStatus.STOPPED);
						setStatusIndicator(status);
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem shownItem = playlist.getItem(trackIndex);
							if (shownItem != null && shownItem.isRemote()) {
								if (audioCacheService == null || !audioCacheService.isCached(shownItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
				getActivityTitleForAnalytics();
				String label = "Podcast (" + ShareTextHelper.getText(this, analyticsCode) + ")";
			}
		}
	}

	/**
	 * Compares with isSameAs, so an equal playlist held by the service counts even if it is a
	 * different object.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * True while a download of the uri is waiting or running. Without a cache service, it is
	 * false.
	 */
	private boolean isQueued(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus status = audioCacheService.getStatus(uri);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * True only when the service holds this playlist and its track index is the one shown. That is
	 * stricter than isPlayingPlaylist.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	/**
	 * Null and empty uris never match. This keeps broadcasts without a uri from matching when no
	 * episode is shown.
	 */
	private boolean isCurrentTrack(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * Sends PAUSE only when the service is on this very episode. The cache status is marked PAUSED
	 * first, so the cache already holds the paused status when the service's broadcasts arrive.
	 */
	private void pausePlayback() {
		if (audioService != null) {
			boolean playingPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
			boolean playingTrack = playingPlaylist && audioService.trackIndex == trackIndex;
			if (playingTrack) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
				}
				Intent serviceIntent = new Intent("com.pelvemex.JWEs.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Falls back to 0 when the seek bar cannot be found, so playback then starts from the
	 * beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			setStatusIndicator(status);
		}
	}

	/**
	 * Returns "" without a playlist or shown episode, so URI comparisons against broadcasts fail.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			return item != null ? item.uri : "";
		}
		return "";
	}

	/**
	 * Only a positive saved position is applied. A position of 0, or no cache service, leaves the
	 * seek bar and time text as they are.
	 */
	private void restoreSavedProgress(String uri) {
		if (audioCacheService != null) {
			int seekTo = audioCacheService.getProgress(uri);
			if (seekTo > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekTo);
				setCurrentTimeText(TimeFormat.formatTime(seekTo));
			}
		}
	}

	/**
	 * Shows "go to current track" when the service is playing this playlist at an index other than
	 * the one displayed. The menu is invalidated only when the visibility really changes.
	 */
	private void updateGotoMenuItem() {
		if (gotoCurrentTrackItem != null) {
			boolean oldVisible = gotoCurrentTrackItem.isVisible();
			boolean visible = (audioService != null && trackIndex != -1 &&
					isPlayingPlaylist() && !(playlist != null && playlist.getCurrentIndex() == trackIndex));
			if (oldVisible != visible) {
				gotoCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(text);
		}
	}

	/**
	 * Download shows for a remote, uncached episode that canDownload allows. Cancel shows only
	 * while the status is DOWNLOADING. Delete shows for cached episodes. Without a cache service
	 * or playlist, all three are hidden. supportInvalidateOptionsMenu runs at most once, and only
	 * if any of them changed.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			boolean visible = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isCached(uri)) {
				visible = true;
			}

			if (downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();
				boolean downloadable = visible && canDownload(uri);
				if (oldVisible != downloadable) {
					downloadItem.setVisible(downloadable);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean cancelable = visible && audioCacheService != null && audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
				if (oldVisible != cancelable) {
					cancelDownloadItem.setVisible(cancelable);
					invalidate = true;
				}
			}

			if (deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				boolean deletable = audioCacheService.isCached(getCurrentUri());
				if (oldVisible != deletable) {
					deleteItem.setVisible(deletable);
					invalidate = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

	/**
	 * Clears the displayed progress to zero without touching the service or the saved cache
	 * position.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The seek bar is looked up again every time, because onStop clears the field. When the
	 * service is prepared and on this episode, the maximum, position and times come from the
	 * service, and the one-second updater is started while it plays. Otherwise the saved cache
	 * position is shown, or 0 without a cache entry. The method does nothing while audioService is
	 * null.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playingPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
			boolean playingTrack = playingPlaylist && audioService.trackIndex == trackIndex;
			if (audioService.isPrepared() && playingTrack) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				String posStr = "0:00";
				// A zero or negative position shows as 0:00 with an empty bar.
				if (pos > 0) {
					seekBar.setProgress(pos);
					posStr = TimeFormat.formatTime(pos);
				}
				else {
					seekBar.setProgress(0);
				}
				setCurrentTimeText(posStr);
				int duration = audioService.getDuration();
				String durationStr = "0:00";
				if (duration > 0) {
					durationStr = TimeFormat.formatTime(duration);
				}
				setTotalTimeText(durationStr);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
			else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCacheService == null || item == null) {
					seekBar.setProgress(0);
				}
				else {
					int seekTo = audioCacheService.getProgress(item.uri);
					String posStr = "0:00";
					if (seekTo > 0) {
						seekBar.setProgress(seekTo);
						posStr = TimeFormat.formatTime(seekTo);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(posStr);
				}
			}
			// The listener is reinstalled on each refresh. Only user drags act; programmatic
			// setProgress calls from the updater and broadcasts are ignored by the fromUser check.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean playingPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
						boolean playingTrack = playingPlaylist && audioService.trackIndex == trackIndex;
						// The service is seeked only if it is on this episode. The new position is
						// still written to the cache either way, so the next play of this episode
						// starts there through getSeekPosition.
						if (playingTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormat.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setIndex(getCurrentUri(), progress);
						}
					}
				}
			});
			// The controls follow the service only for this episode. Playback of another track
			// shows Play here.
			boolean playing = audioService.isPlaying() && playingTrack;
			updateControls(playing);
		}
	}

	/**
	 * Runs once a second through seekBar.postDelayed and reposts itself only while the service is
	 * playing. When paused it updates once and then stops, and it stops at once if the service is
	 * neither playing nor paused.
	 */
	private Runnable seekBarUpdater = new Runnable() {

		@Override
		public final void run() {
			if (seekBar == null || audioService == null ||
					(!audioService.isPlaying() && !audioService.isPaused())) {
				return;
			}
			boolean playingPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
			boolean playingTrack = playingPlaylist && audioService.trackIndex == trackIndex;
			if (playingTrack) {
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.formatTime(pos));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(seekBarUpdater, DateUtils.SECOND_IN_MILLIS);
			}
		}
	};

	/**
	 * Called when playback pauses on this episode, so the current-time text blinks.
	 */
	private void startBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Leaves the current-time text visible after stopping, so it never stays hidden from a blink
	 * phase. It does nothing until timeCurrentText has been looked up.
	 */
	private void stopBlink() {
		if (blinkTask != null && timeCurrentText != null) {
			blinkTask.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When the binder's service reference is already gone, the method returns and the service is
	 * not marked as bound. The playlists are then reconciled. An empty service playlist receives
	 * ours. An equal one replaces ours, so both share one object. A different playlist is replaced
	 * only when it is not preparing, playing or paused, so another screen's active playback is
	 * left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService == null) {
				return;
			}
			audioBound = true;
			refreshSeekBar();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
				}
				else if (!(servicePlaylist.playbackState == PlaybackState.Preparing || servicePlaylist.playbackState == PlaybackState.Playing || servicePlaylist.playbackState == PlaybackState.Paused)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				// After a reconnect onto a paused episode that is shown here, blinking starts
				// again, since no STATE_CHANGED broadcast would trigger it.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.matches(audioService.getCurrentItem())) {
						startBlink();
					}
				}
			}
			else {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String className = getClass().getName();
					boolean isOwnPlaylist = className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNameFragment);
					if (isOwnPlaylist) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Called when the service process goes away unexpectedly. The next onStart binds again,
		// because audioBound is false.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * On connect, the cache service is pointed at this screen's cache file before any status or
	 * position is read from it. The saved position is restored only when the service is not
	 * playing this episode, so a live position is not replaced by an older saved one.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.selectFile(Podcast32295_Episode.CACHE_FILENAME);
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						boolean playing = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
						if (!playing) {
							restoreSavedProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Follows cache service broadcasts. Each one is applied only when its uri is the shown
	 * episode's, except LOADED, which is matched by cache filename.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Fires when the cache file has loaded. Statuses may have changed, so the menu items
			// are recomputed.
			if ("com.pelvemex.JWEs.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.pelvemex.JWEs.extra.FILENAME");
				if (filename != null && filename.equals(Podcast32295_Episode.CACHE_FILENAME)) {
					updateMenuItems();
				}
			}
			else if ("com.pelvemex.JWEs.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
				if (uri == null || uri.length() <= 0) {
					return;
				}
				if (uri.equals(getCurrentUri())) {
					updateMenuItems();
				}
			}
			else if ("com.pelvemex.JWEs.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.pelvemex.JWEs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
					// With autoplay, the finished download is played straight away. The cache
					// status is written at the service's current position when it is on this episode; -1
					// marks "no position" and falls back to a plain status update.
					boolean autoPlay = intent.getBooleanExtra("com.pelvemex.JWEs.extra.AUTOPLAY", false);
					if (autoPlay) {
						Intent serviceIntent = new Intent("com.pelvemex.JWEs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						setStatusIndicator(CacheStatus.PLAYING);
						if (audioCacheService != null && playlist != null) {
							int position = isCurrentTrackActive() ? audioService.getPosition() : -1;
							if (position != -1) {
								audioCacheService.setStatusAt(uri, position, CacheStatus.PLAYING);
							}
							else {
								audioCacheService.setStatus(uri, CacheStatus.PLAYING);
							}
						}
						serviceIntent.putExtra("com.pelvemex.JWEs.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", 2);
						startAndBindService(serviceIntent);
					}
					else {
						setStatusIndicator(CacheStatus.DOWNLOADED);
						if (audioCacheService != null && playlist != null) {
							int position = isCurrentTrackActive() ? audioService.getPosition() : -1;
							if (position == -1) {
								audioCacheService.setStatus(uri, CacheStatus.DOWNLOADED);
							}
							else {
								audioCacheService.setStatusAt(uri, position, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.pelvemex.JWEs.AudioCache.broadcast.DELETED".equals(action)) {
				// The deleted message shows for 4.5 seconds. After that the status line falls back
				// to the playback state if the service reports playing or paused, and to the cache
				// status otherwise.
				String uri = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {

							@Override
							public final void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusIndicator(CacheStatus.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatusIndicator(CacheStatus.PAUSED);
									}
									else if (audioCacheService != null) {
										setStatusIndicator(audioCacheService.getStatus(getCurrentUri()));
									}
								}
								else if (audioCacheService != null) {
									setStatusIndicator(audioCacheService.getStatus(getCurrentUri()));
								}
								updateMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast32295_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.pelvemex.JWEs.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
				// Only the shown episode's cancellation changes the status line and menu.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					setStatusIndicator(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.pelvemex.JWEs.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// A non-empty error message from the service is shown as text. Otherwise the
					// generic error label is used.
					String msg = intent.getStringExtra("com.pelvemex.JWEs.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, msg));
					}
					else {
						setStatusIndicator(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.pelvemex.JWEs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast names the episode in the FILE extra, where the other cache
				// broadcasts use FROM_URI. valueOf throws if STATUS is not a CacheStatus name.
				String uri = intent.getStringExtra("com.pelvemex.JWEs.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String statusName = intent.getStringExtra("com.pelvemex.JWEs.extra.STATUS");
					if (statusName != null) {
						CacheStatus status = CacheStatus.valueOf(statusName);
						setStatusIndicator(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	// Toggles the current time text to make it blink while paused
	private final Blinker blinkTask = new Blinker(new Runnable() {

		@Override
		public final void run() {
			// Each run flips the time text between visible and invisible. stopBlink forces it
			// visible again.
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Posts the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Both listeners exist before onCreate runs. updateControls moves them between the buttons
	 * container and the individual buttons.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast32295_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The names of this screen's possible parent activities come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * -1 until onCreate looks up the code for this podcast.
	 */
	int analyticsCode = -1;

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
		return;
	}

	/**
	 * These ids match the entries added in onCreateContextMenu: 11 download and play, 12 download,
	 * 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Cases that break
	 * reach the analytics call at the end. The others return right away.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
			case 14:
				// Streams even when the preferred mode is download, because it passes STREAM
				// instead of playMode.
				playWithMode(PlayMode.STREAM);
				break;

			case 15:
				playWithMode(playMode);
				break;

			case 16:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;

			case 17:
				if (isPlayingPlaylist()) {
					intent = new Intent("com.pelvemex.JWEs.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 18:
				// The saved position that is cleared is the one for the playlist's current item,
				// which is the one playing. The visible bar is reset only when the shown episode
				// is that item.
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setIndex(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case 19:
				// When the cache service is not bound, a DELETE intent is started with the uri
				// instead. That path still produces the DELETED broadcast handling if the receiver
				// is registered.
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentUri());
				}
				else {
					intent = new Intent("com.pelvemex.JWEs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.pelvemex.JWEs.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;

			case 11:
				// When the cache service is not bound, this path's intent sets AUTOPLAY, so the
				// finished download starts playing.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false, true);
				}
				else {
					intent = new Intent("com.pelvemex.JWEs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.pelvemex.JWEs.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.pelvemex.JWEs.extra.AUTOPLAY", true);
					startService(intent);
				}
				break;

			case 12:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false, false);
				}
				else {
					intent = new Intent("com.pelvemex.JWEs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.pelvemex.JWEs.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.pelvemex.JWEs.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * The episode controls are inflated from their stub before the buttons are looked up, because
	 * the buttons live in that layout. Play, pause and the buttons container open the context menu
	 * on long press. A saved trackIndex is restored from the bundle, and a track index from the
	 * launching intent is used when none is shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast32295_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// The inflated controls keep the id from their own layout.
			controlsStub.setInflatedId(View.NO_ID);
			boolean success = controlsStub.inflate() != null;
			// If inflation yields nothing, the stub is hidden, and the button lookups below find
			// nothing.
			if (!success) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		if (analyticsCode == -1) {
			analyticsCode = ShareTextHelper.getAnalyticsCode(this, "com.pelvemex.JWEs.Podcast32295");
		}
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt(KEY_TRACK);
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
				playlist = Podcast32295_PlaylistManager.getPlaylist();
				showTrack(index);
			}
		}
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, layout);
		// The volume keys change media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The controls use theme-based colours until onToolbarSwatchReady supplies the palette.
		applyAccentColor(-1);
		return;
	}

	/**
	 * Only the header is set when the cache service or playlist is missing. Episodes that are
	 * local, asset or already cached get play, pause and stop. Remote uncached ones get download,
	 * cancel and stream entries instead, plus pause and stop. Rewind is added when the bar shows
	 * progress, and delete when the file is cached.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			boolean downloadable = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
				downloadable = true;
			}
			if (!downloadable) {
				if (audioService == null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			else {
				if (downloadEnabled && canDownload(getCurrentUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueued(getCurrentUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String uri = getCurrentUri();
				boolean addStream = false;
				if (audioCacheService != null) {
					CacheStatus status = audioCacheService.getStatus(uri);
					// Stream is offered only when the episode is not already streaming,
					// downloading, downloaded, playing or paused.
					if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING &&
						status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED) {
						addStream = true;
					}
				}
				if (addStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isCached(getCurrentUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
		return;
	}

	/**
	 * Item references are kept for the later visibility updates. Share is pinned to the action bar
	 * or removed entirely.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Loads the content ad into the same layout as onCreate once the delayed load is signalled.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, layout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		return;
	}

	/**
	 * A null playlist from the manager keeps the current one. A missing TRACK_INDEX extra (-1)
	 * keeps the episode currently shown.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist intentPlaylist = Podcast32295_PlaylistManager.getPlaylist();
			if (intentPlaylist != null) {
				playlist = intentPlaylist;
			}
			int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	/**
	 * Preferences and share build an intent and break to startActivity at the end. Every other
	 * handled item returns directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.rewind:
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setIndex(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			case R.id.share: {
				// The share text is built as "title (presenters, producers, date) uri", with each
				// part included only when present and the date only when it parses. For example,
				// title "Ep 5" with presenters "A" and no other fields gives "Ep 5 (A) " followed
				// by the uri. Without a playlist, the activity title is shared instead.
				String shareText = "";
				String shareTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String streamUrl = audioItem.uri;
						String presenters = audioItem.artist;
						String producers = audioItem.album;
						String lastBroadcastDate = audioItem.date;
						boolean hasPresenters = presenters != null && presenters.length() > 0;
						boolean hasProducers = producers != null && producers.length() > 0;
						boolean hasLastBroadcastDate = lastBroadcastDate != null && lastBroadcastDate.length() > 0;
						if (hasPresenters || hasProducers || hasLastBroadcastDate) {
							title += " (";
							if (hasPresenters) {
								title += presenters;
								if (hasProducers) {
									title += ", " + producers;
								}
								if (hasLastBroadcastDate) {
									Date lastBroadcast = DateParser.parse(lastBroadcastDate);
									if (lastBroadcast != null) {
										title += ", " + DateUtils.formatDateTime(this, lastBroadcast.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasProducers) {
								title += producers;
								if (hasLastBroadcastDate) {
									Date lastBroadcast = DateParser.parse(lastBroadcastDate);
									if (lastBroadcast != null) {
										title += ", " + DateUtils.formatDateTime(this, lastBroadcast.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasLastBroadcastDate) {
								Date lastBroadcast = DateParser.parse(lastBroadcastDate);
								if (lastBroadcast != null) {
									title += DateUtils.formatDateTime(this, lastBroadcast.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						shareText = title + " " + streamUrl;
					}
					shareTitle = shareText;
				}
				// A plain-text send intent lets the user choose the sharing app. The text is
				// wrapped in the listening_to string.
				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, shareTitle));
				break;
			}

			case R.id.stop: {
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent("com.pelvemex.JWEs.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			}

			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentUri());
				}
				else {
					Intent serviceIntent = new Intent("com.pelvemex.JWEs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.pelvemex.JWEs.extra.FROM_URI", getCurrentUri());
					startService(serviceIntent);
				}
				return true;
			}

			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false, false);
				}
				else {
					Intent serviceIntent = new Intent("com.pelvemex.JWEs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.pelvemex.JWEs.extra.FROM_URI", getCurrentUri());
					serviceIntent.putExtra("com.pelvemex.JWEs.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;
			}

			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;

			case R.id.goto_current_track: {
				// The playlist's current index is the service's track when the two share a
				// playlist object. An index of -1 gets a toast instead.
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * All download-related items are recomputed on each prepare. The cancel item appears while the
	 * episode is queued or downloading. Delete appears for cached episodes. Goto appears when the
	 * service plays this playlist at an index other than the shown one.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoCurrentTrackItem.setVisible(false);
			}
			else {
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				int playlistTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(playing && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex);
			}
		}
		if (!downloadEnabled || audioCacheService == null || playlist == null) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		else {
			String uri = getCurrentUri();
			boolean visible = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isCached(uri)) {
				visible = true;
			}

			if (downloadItem != null) {
				downloadItem.setVisible(visible && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(visible && isQueued(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * KEY_TRACK is the bundle key for trackIndex. EXTRA_TRACK_INDEX is the launching intent's
	 * extra.
	 */
	private static final String KEY_TRACK = "Track";
	private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only the shown index is saved. The playlist itself is fetched again from the manager.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_TRACK, trackIndex);
	}

	/**
	 * The playlist is resolved first, so showTrack has items to read. The services are bound only
	 * when neither bound nor pending, so a repeated start creates no second connection. Each
	 * receiver is registered only while its field is null, matching the unregistering in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast32295_PlaylistManager.getPlaylist();
			playlist = Podcast32295_PlaylistManager.getPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		playMode = PodcastPreferences.getPlayMode(this);
		if (!audioBound && !audioBindPending) {
			audioBindPending = true;
			Intent intent = new Intent("com.pelvemex.JWEs.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", 2);
			// BIND_AUTO_CREATE creates the service if it is not running, so the connection
			// callback can still deliver it.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent intent = new Intent("com.pelvemex.JWEs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvemex.JWEs.broadcast.STATE_CHANGED");
			filter.addAction("com.pelvemex.JWEs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvemex.JWEs.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvemex.JWEs.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvemex.JWEs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvemex.JWEs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.pelvemex.JWEs.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.pelvemex.JWEs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.pelvemex.JWEs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvemex.JWEs.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.DELETED");
			filter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.ERROR");
			filter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.LOADED");
			filter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		// Shows whatever state is available now. The full sync happens again in audioConnection
		// once the service connects.
		refreshSeekBar();
	}

	/**
	 * The cache is saved before unbinding, directly when the service is bound and through a
	 * SAVE_CACHE intent otherwise. Unbinding also covers pending binds. The cached statusText and
	 * seekBar references are dropped, so later calls look them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (audioCacheService != null) {
			audioCacheService.saveCache(CACHE_FILENAME);
		}
		else {
			Intent saveCacheIntent = new Intent("com.pelvemex.JWEs.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			saveCacheIntent.putExtra("com.pelvemex.JWEs.extra.FILENAME", CACHE_FILENAME);
			startService(saveCacheIntent);
		}
		if (audioBound || audioBindPending) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		statusText = null;
		seekBar = null;
		return;
	}

	/**
	 * A -1 colour leaves the backgrounds unchanged. A -1 textColor makes applyAccentColor fall
	 * back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A colour of -1 leaves the controls and header backgrounds as they are. The text colour
		// is applied in either case.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
			controls = (LinearLayout) findViewById(R.id.episode_header);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyAccentColor(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Follows the file downloader's broadcasts for the shown episode: progress updates the status
	 * line and progress bar, while cancel and error hide the bar. Every branch ends by recomputing
	 * the menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelvemex.JWEs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("com.pelvemex.JWEs.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.pelvemex.JWEs.extra.TOTAL_BYTES", 0L);
					String progressMsg;
					// With a known total, progress and total are passed through
					// TimeFormat.toKilobytes before reaching the ProgressBar's int range, and the
					// bar hides once progress reaches total. With an unknown total (0), only the
					// byte count is shown.
					if (total > 0L) {
						progressMsg = context.getString(R.string.downloading_x_of_y_bytesize);
						progressMsg = TimeFormat.formatProgress(context, progress, total, progressMsg);
						setStatusMessage(progressMsg);
						int scaledProgress = TimeFormat.toKilobytes(progress);
						int scaledTotal = TimeFormat.toKilobytes(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(scaledTotal);
							downloadProgress.setProgress(scaledProgress);
							int downloadProgressVisibility = scaledProgress < scaledTotal ? View.VISIBLE : View.GONE;
							downloadProgress.setVisibility(downloadProgressVisibility);
						}
					}
					else {
						progressMsg = context.getString(R.string.downloading_x_bytesize);
						progressMsg = TimeFormat.formatDownloadedBytes(context, progress, progressMsg);
						setStatusMessage(progressMsg);
					}
					// Download progress can change whether download or cancel applies, so the menu
					// items are recomputed on each tick.
					updateMenuItems();
				}
			}
			else if ("com.pelvemex.JWEs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
				// A cancelled download hides the progress bar and shows the cancelled label.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					setStatusIndicator(CacheStatus.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
				}
			}
			else if ("com.pelvemex.JWEs.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
				// As with the cache errors, a supplied message is shown as text, and otherwise the
				// generic label. The progress bar is hidden in both cases.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String msg = intent.getStringExtra("com.pelvemex.JWEs.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, msg));
					}
					else {
						setStatusIndicator(CacheStatus.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
				}
			}
		}
	}

}
