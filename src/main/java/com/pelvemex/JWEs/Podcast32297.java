/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloads and track details
 * through two bound services and a playlist manager service. onStart binds the player service and
 * the download cache service and registers four broadcast receivers, and onStop undoes each of
 * these; between those calls the receivers keep the list rows, seek bar and menus in step with
 * service events. The playlist is built from resource arrays, or for an expandable list it is
 * loaded, expanded and saved by the playlist manager, which passes Playlist objects through its
 * static setLoadedPlaylist and getLoadedPlaylist. A background CacheStateTask reconciles each
 * item's cache record with the files on disk and with the player's state. Per-row context menus,
 * track-info dialogs and a ringtone flow with runtime permissions act on items by their row
 * position.
 */
package com.pelvemex.JWEs;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast32297 extends AndromoActivity
		implements View.OnClickListener, EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.ContextMenuBuilder {

	/**
	 * Static, so every instance of this screen shares it; when false, onBuildContextMenu leaves
	 * out the download and download-and-play entries.
	 */
	private static boolean cacheMenuEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Context menu groups 1, 2 and 3 (ringtone, notification, alarm) do anything only while the
	 * matching flag here is true.
	 */
	private boolean ringtoneRequested = false;
	private boolean notificationRequested = false;
	private boolean alarmRequested = false;
	/**
	 * Controls both whether the share entry is added to each row's context menu and whether group
	 * 4 is handled.
	 */
	private boolean shareEnabled = true;
	/**
	 * onCreateOptionsMenu keeps the share action pinned to the toolbar when true, and removes it
	 * when false.
	 */
	private boolean showShareAction = true;

	/**
	 * Set in onServiceConnected and cleared only in onDestroy; most methods test it for null
	 * instead of reading audioBound.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects; it is passed to the adapter so rows can show download
	 * state, and it is read by CacheStateTask.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * The list shown on screen. It is built from resources, replaced by the manager's loaded list,
	 * or swapped for the player's own instance when both describe the same list.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioReceiver;
	/**
	 * bindService with BIND_AUTO_CREATE keeps the connection registered before onServiceConnected
	 * runs, so the pending flag lets onStop unbind a binding that has not connected yet.
	 */
	private boolean audioBound = false;
	private boolean audioBindPending = false;
	/**
	 * Same pairing as the audio flags, for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	private boolean retainingConfig;
	/**
	 * When true, the next audio connection or refreshAdapter call starts track 0 and then clears
	 * the flag; onCreate resets it to false.
	 */
	private boolean refreshOnResume;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Only the newest task started by startCacheStateTask is kept here, and onStop cancels that
	 * one.
	 */
	private CacheStateTask cacheTask;
	private AudioCache loadTask;
	/**
	 * playlistExpandable routes loading through the playlist manager (load, expand, save);
	 * needRefreshAction decides whether the refresh menu item is kept.
	 */
	private boolean playlistExpandable, needRefreshAction;
	private SeekBar seekBar;
	private TextView currentTimeView, trackTitleView;
	private boolean timeVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from lookup callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * -1 until onCreate looks it up; it selects the fallback share text when no track label is
	 * available.
	 */
	int analyticsCode = -1;
	/**
	 * The ringtone request in progress while permission dialogs or the system settings screen are
	 * showing; -1 in both means none.
	 */
	private int pendingGroup = -1, pendingItemId = -1;
	private PlayMode playMode = PlayMode.STREAM;
	private Toast toast = null;
	private int swatchColor = -536870913;
	private int swatchTextColor = -536870913;
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh spinner was asked for before the refresh menu item existed; saved in
	 * instance state so the spinner can start after recreation.
	 */
	private boolean progressPending;
	private int toolbarColor;
	private int lastRotation = -1;
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog (id 2). They are saved in instance state so
	 * onPrepareDialog can refill a recreated dialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
			trackInfoDescription;
	/**
	 * Vertical scroll offset of the track-info dialog, read in onSaveInstanceState and applied by
	 * a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * The last error text shown in the track title view; it is restored and shown again in
	 * onCreate.
	 */
	private String statusText;
	/**
	 * The item whose details the progress dialog (id 3) is fetching; saved as a Parcelable so an
	 * interrupted lookup can restart.
	 */
	AudioItem pendingTrack;
	/**
	 * The running lookup task; cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask currentTask;
	/**
	 * Live-stream URI for which shouldFetchStatus returns false, so no server lookup is made for
	 * it; volatile makes a write from another thread visible to the UI thread.
	 */
	volatile String lastBadStatusUri;
	/**
	 * True while the track-info dialog is meant to be on screen; the OK button and cancel clear
	 * it, and it is saved so the dialog can be rebuilt.
	 */
	boolean showingTrackInfo;

	/**
	 * Binding callbacks for the player service. If the service already holds a non-empty playlist
	 * that isSameAs ours, this screen adopts the service's instance. If the service holds another
	 * non-empty list, that list is left untouched. Only an empty or missing service playlist is
	 * replaced by ours.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service object is read from the binder's serviceRef; the null check a few lines
			// down covers a null result.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;
			// The player's own list wins whenever it is non-empty. Adopting its instance lets this
			// screen and the player share one current index and one playback state.
			hasPlayerControls();
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(hasAudioCache());
						hasAudioCache();
						EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(hasAudioCache());
				}
				hasAudioCache();
				// Cache states are recomputed now that the player's current item and state can be
				// read.
				startCacheStateTask();
				if (refreshOnResume) {
					playTrack(0);
					refreshOnResume = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
			// item now that audioService is set.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Selects this screen's cache index file; a LOADED broadcast naming the same file
			// later starts another state pass.
			audioCacheService.selectFile("Podcast32297_cache.dat");
			hasAudioCache();
			// Caching is switched on in the player only when the player already holds this
			// screen's list.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setCacheEnabled(true);
			}
			// The adapter reads each row's download state from the cache service passed to it
			// here.
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}
			startCacheStateTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The adapter's cache source is cleared so rows stop querying a service that has gone
			// away.
			cacheBound = false;
			loadTask = null;
			hasAudioCache();
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};

	/**
	 * Each run shows or hides the time view and then flips timeVisible, so successive runs
	 * alternate between hidden and shown.
	 */
	private Blinker timeBlinkHandler = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Copies the player position to the seek bar and time text, then reposts itself one second
	 * later while the player is playing; once playback stops or the seek bar is null it is not
	 * posted again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
					return;
				}
				hasPlayerControls();
			}
		}
	};

	// Player controls are not part of this screen's layout.
	private static boolean hasPlayerControls() {
		return false;
	}

	private static boolean hasNowPlayingText() {
		return false;
	}

	/**
	 * Always true, so each setCacheEnabled(hasAudioCache()) call in this class passes true.
	 */
	private static boolean hasAudioCache() {
		return true;
	}

	private static boolean hasPlaylistInfo() {
		return false;
	}

	/**
	 * Applied to every list the playlist manager loads or expands.
	 */
	private static Playlist.RepeatMode defaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private static String formatTime(int position) {
		return TimeFormat.formatTime(position);
	}

	/**
	 * Receives player broadcasts and ignores all of them unless the player holds this screen's
	 * list. STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time text, and
	 * ERROR puts its message in the track title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.pelvemex.JWEs.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.pelvemex.JWEs.extra.STATE");
				intent.getIntExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pelvemex.JWEs.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.pelvemex.JWEs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
					return;
				}
				hasPlayerControls();
			} else if ("com.pelvemex.JWEs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				hasNowPlayingText();
			} else if (!"com.pelvemex.JWEs.broadcast.TRACK_CHANGED".equals(action)
					&& "com.pelvemex.JWEs.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.pelvemex.JWEs.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives cache broadcasts. Row-state changes redraw the list, a finished download can start
	 * playback, deletions of this list's files raise a toast, and errors with a non-empty message
	 * are shown.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			hasAudioCache();
			String action = intent.getAction();
			if ("com.pelvemex.JWEs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pelvemex.JWEs.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.pelvemex.JWEs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A download that finishes, or one found already cached, starts playback only when
				// its URI is in this list and the AUTOPLAY extra is true; context menu group 11
				// sends AUTOPLAY true when the cache service is not bound.
				String fromUri = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int trackIndex = -1;
					if (playlist != null) {
						trackIndex = playlist.indexOfUri(fromUri);
					}
					if (trackIndex != -1 && intent.getBooleanExtra("com.pelvemex.JWEs.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							// The list goes to the player before the PLAY intent so the service
							// resolves TRACK_INDEX against this list.
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setCacheEnabled(hasAudioCache());
						}
						Intent playIntent = new Intent("com.pelvemex.JWEs.audio.action.PLAY", null,
								Podcast32297.this, AudioService.class);
						playIntent.putExtra("com.pelvemex.JWEs.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", 2);
						startService(playIntent);
						// Binds to the player if this screen is not bound yet, so controls and
						// state can follow the playback just started.
						bindAudioService();
					}
				}
			} else if ("com.pelvemex.JWEs.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null
						&& playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(Podcast32297.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.pelvemex.JWEs.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.pelvemex.JWEs.extra.FILENAME");
				// Only the cache file selected in cacheConnection counts; LOADED broadcasts for
				// other files are ignored.
				if (filename != null && filename.equals("Podcast32297_cache.dat")) {
					startCacheStateTask();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (!"com.pelvemex.JWEs.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.pelvemex.JWEs.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.pelvemex.JWEs.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast32297.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reconciles cache records with the files on disk and with the player's state, in the
	 * background. It returns true when any record changed, so onPostExecute redraws the rows only
	 * then.
	 */
	final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {

		public CacheStateTask() {
		}

		@Override
		protected Boolean doInBackground(Void... dummy) {
			boolean needsNotify = false;
			// Does nothing and returns false until both the playlist and the cache service are
			// present.
			if (playlist != null && audioCacheService != null) {
				boolean isMediaAvailable = CachePreferences.isStorageAvailable();
				boolean allowPreDownload = NetworkUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean isPlayingMyPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the player holds another list, each item is compared with
					// AudioItem.empty() instead of the player's current item.
					AudioItem currentAudioItem = isPlayingMyPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					boolean isCurrentTrack = false;
					needsNotify = false;
					// isCancelled is checked on each pass, so onStop's cancel(true) ends the walk
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String audioUri = audioItem.uri;
						isCurrentTrack = audioItem.matches(currentAudioItem);
						if (audioCacheService.contains(audioUri)) {
							CacheItem cacheItem = audioCacheService.getItem(audioUri);
							if (cacheItem.downloaded) {
								// A record marked downloaded whose file is missing, or whose
								// storage is unavailable, is marked not downloaded; for example a
								// cached file removed outside the app flips to not downloaded and
								// the rows redraw.
								boolean isReady = isMediaAvailable && isCacheFileReady(audioUri);
								if (!isReady) {
									audioCacheService.setDownloaded(audioUri, false);
									needsNotify = true;
								}
							}
							CacheItem.CacheStatus cacheStatus = cacheItem.status;
							// Queued items start a background download only if downloading is
							// allowed right now and the item is remote and not a live stream.
							if (allowPreDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
								if (audioItem.isRemote() && !audioItem.source.isLiveStream()) {
									audioCacheService.download(audioItem.uri, false, false);
								}
							} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
									|| cacheStatus == CacheItem.CacheStatus.STREAMING)
									&& (!isPlayingMyPlaylist || !isCurrentTrack)) {
								audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.STOPPED);
								needsNotify = true;
							}
						}
						// The current track's status is copied from the player: STREAMING or
						// PLAYING while playing, PAUSED while paused. A stopped player leaves the
						// status as it is.
						if (isPlayingMyPlaylist && isCurrentTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.STREAMING);
								} else {
									audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.PLAYING);
								}
								needsNotify = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.PAUSED);
								needsNotify = true;
							}
						}
					}
				} else {
					int count = playlist.size();
					needsNotify = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String audioUri = audioItem.uri;
						if (audioCacheService.contains(audioUri) && audioCacheService.getItem(audioUri).downloaded) {
							boolean isReady = isMediaAvailable && isCacheFileReady(audioUri);
							if (!isReady) {
								audioCacheService.setDownloaded(audioUri, false);
								needsNotify = true;
							}
						}
					}
				}
			}
			return needsNotify;
		}

		@Override
		protected void onPostExecute(Boolean needUpdate) {
			// Redraws only when the task was not cancelled, something changed and the view still
			// exists.
			if (!isCancelled() && needUpdate && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast32297_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The analytics code is looked up only once, while it still has its -1 default.
		if (analyticsCode == -1) {
			analyticsCode = ShareTextHelper.getAnalyticsCode(this, getClass().getName());
		}
		boolean trackInfoPending = false;
		// Restores the track-info dialog state, the status text and the refresh flags written by
		// onSaveInstanceState under the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStatusUri = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				// A saved pending track means a track-info lookup was interrupted. trackInfoPending
				// then makes the load below use a max age of 0.
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshOnResume = false;
		// While the manager is already loading, no new load is requested. A fresh start computes
		// the refresh flags, and the spinner is shown only if the manager is expanding.
		if (Podcast32297_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Podcast32297_track_types, R.array.Podcast32297_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast32297_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		} else {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Podcast32297_track_types, R.array.Podcast32297_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit of a day drops to 0 while the track-info dialog is showing or a
				// lookup is pending.
				loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A list that is not expandable is built at once from the resource arrays, so the
				// adapter is filled without waiting for a service.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.playlistId = "Podcast32297/podcast_playlist_811399_483435_32297";
				builder.loadTracks(this, R.array.Podcast32297_track_files,
						R.array.Podcast32297_track_titles, R.array.Podcast32297_track_descriptions,
						R.array.Podcast32297_track_types);
				builder.playTrigger = Playlist.PlayTrigger.MANUAL;
				// currentPlaybackOrder always returns SEQUENTIAL, so the built list is never
				// shuffled.
				builder.shuffleMode = currentPlaybackOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClassName = "com.pelvemex.JWEs.Podcast32297_Episode";
				playlist = builder.build();
				refreshAdapter();
			}
		}
		// Lets the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Guarded by both flags so a second call before onServiceConnected does not bind twice; the
	 * START intent carries the same player type value 2 that other calls here set on the service.
	 */
	private void bindAudioService() {
		if (!audioBound && !audioBindPending) {
			audioBindPending = true;
			Intent intent = new Intent("com.pelvemex.JWEs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Each call starts a new task; a task started earlier keeps running, because only the newest
	 * is referenced.
	 */
	private void startCacheStateTask() {
		cacheTask = new CacheStateTask();
		if (cacheTask != null) {
			cacheTask.execute();
		}
	}

	/**
	 * Looks the time view up lazily and does nothing if the layout has no such view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Cancels any running track-info lookup and drops the service reference so later callbacks see
	 * a null service.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		Intent intent;
		// The share text uses the player's now-playing text, unless it is empty or the no-track
		// string, followed by the item URI. Without a player track it uses this list's current
		// item through buildTrackLabel, and the analytics-based fallback covers an empty result.
		if (itemId == R.id.share) {
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String track = audioService.getNowPlayingText();
				if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, track);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				text = buildTrackLabel(audioItem);
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, ShareTextHelper.getText(this, analyticsCode));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
		} else if (itemId == R.id.preferences) {
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
		} else if (itemId == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		} else if (itemId == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (itemId == R.id.refresh) {
			savePlaylistPosition();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (itemId == R.id.goto_current_track) {
			int currentIndex = -1;
			boolean isPlayingMyPlaylist = false;
			if (playlist != null && audioService != null) {
				isPlayingMyPlaylist = playlist.isSameAs(audioService.getPlaylist());
				currentIndex = playlist.getCurrentIndex();
			}
			if (isPlayingMyPlaylist && currentIndex != -1) {
				intent = new Intent(this, Podcast32297_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", currentIndex);
				Podcast32297_PlaylistManager.setLoadedPlaylist(playlist);
				startActivity(intent);
				handled = true;
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
		}
		// Items not handled here go to the superclass, and its result is returned.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Applies the mode to the player and to this list, stores its enum name under REPEAT_MODE, and
	 * shows the message if one is given. A null message, as sent by the options menu, shows
	 * nothing.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.pelvemex.JWEs.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the stored mode is on disk before the toast
				// shows.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0 && message != null && message.length() > 0) {
			// One Toast is created lazily and reused; each call replaces its text.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Builds "title (album, artist, date) uri" from whichever parts are non-empty and wraps the
	 * result in the listening_to string. For title "Intro", album "Season", artist "Host" and no
	 * date this gives "Intro (Season, Host) " plus the URI; with no title only the URI is used,
	 * and with neither an empty label is wrapped.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String trackLabel = "";
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			trackLabel = audioItem.title;
			String album = audioItem.album;
			String artist = audioItem.artist;
			String date = audioItem.date;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasDate = date != null && date.length() > 0;
			if (hasAlbum || hasArtist || hasDate) {
				trackLabel += " (";
				if (hasAlbum) {
					trackLabel += album;
					if (hasArtist) {
						trackLabel += ", " + artist;
					}
					if (hasDate) {
						// The date string is parsed and formatted as an abbreviated date without a
						// time.
						trackLabel += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				} else {
					if (hasArtist) {
						trackLabel += artist;
						if (hasDate) {
							trackLabel += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						trackLabel += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				}
				trackLabel += ")";
			}
			if (trackLabel.length() > 0) {
				trackLabel += " ";
			}
			trackLabel += audioItem.uri;
		} else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
			trackLabel = audioItem.uri;
		}
		return getString(R.string.listening_to, trackLabel);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		Intent intent;
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands this list to the player and starts at the list's current index, or at
				// 0 when there is no list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.pelvemex.JWEs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", 2);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Prev and next go to the player when it holds this list; otherwise they only move
			// this list's index and redraw the rows, with a toast if there is no list.
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.TrackAdvance.MANUAL);
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = currentPlaybackOrder();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
			// the new mode; with no list the cycle starts from OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The play mode is read again on each start so preference changes take effect.
		playMode = PodcastPreferences.getPlayMode(this);
		bindAudioService();
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent intent = new Intent("com.pelvemex.JWEs.AudioCache.action.START", null, this,
					AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// clears the field, so register and unregister stay paired.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvemex.JWEs.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.DELETED");
			filter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.LOADED");
			filter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvemex.JWEs.broadcast.STATE_CHANGED");
			filter.addAction("com.pelvemex.JWEs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvemex.JWEs.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvemex.JWEs.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvemex.JWEs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			// The ringtone receiver is registered for both actions but has no visible effect.
			IntentFilter filter = new IntentFilter("com.pelvemex.JWEs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelvemex.JWEs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.pelvemex.JWEs.Podcast32297.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelvemex.JWEs.Podcast32297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelvemex.JWEs.Podcast32297.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelvemex.JWEs.Podcast32297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelvemex.JWEs.Podcast32297.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved on every stop unless the manager is already saving.
		if (playlistExpandable && !Podcast32297_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioBound || audioBindPending) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
		}
		// The adapter's cache source is cleared before the cache service is unbound, so rows do
		// not query a service that is going away.
		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}
		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so they are looked up again later; the spinner is stopped
		// so no pending start survives the stop.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * The refresh item exists only for expandable playlists. If a refresh began before the menu
	 * was built, progressPending is still true here, and the spinner starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is true, and the reference to it is
		// kept for the spinner methods.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen an expandable list follows the manager's stored status: EXPANDED
		// runs the expansion again, and SAVED reloads the file if it is less than a day old.
		if (playlistExpandable) {
			AdLoader.trackRestart();
			PlaylistStatus status = Podcast32297_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is the track-info dialog. Each section's heading, line and text are shown only
		// when its field is non-empty, and hidden with GONE otherwise.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after the dialog lays out its text;
							// applying it earlier could clamp the saved offset.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 is the progress dialog. It starts the lookup for pendingTrack, and the
			// chosen task reports to showTrackInfo.
			final AudioItem track = pendingTrack;
			if (track != null) {
				// Live streams fetch server metadata only when the URI differs from lastBadStatusUri.
				// Otherwise the dialog opens at once with the item's own data.
				if (track.source.isLiveStream()) {
					// A live-stream lookup result goes to StreamStatusListener, which receives the
					// URI fetch result.
					if (shouldFetchStatus(track.uri)) {
						pendingTrack = track;
						CacheMetadataTask metadata = new CacheMetadataTask(new StreamStatusListener(this, track));
						currentTask = metadata;
						metadata.execute(new String[] { track.uri });
					} else {
						showTrackInfo(track, DownloadResult.empty());
					}
					return;
				}
				pendingTrack = track;
				TrackInfoCallback listener = new TrackTagsCallback(this, track);
				// Asset tracks are opened from the APK, prefixed with the list folder when one is
				// set; for example folder "audio" and URI "a.mp3" open "audio/a.mp3". An
				// IOException falls back to posting the item's own data.
				if (track.isAsset()) {
					ArtworkLoadTask artwork = new ArtworkLoadTask(listener);
					currentTask = artwork;
					try {
						String filename = track.uri;
						String folder = playlist.folder;
						if (folder != null && !"".equals(folder)) {
							filename = folder + "/" + filename;
						}
						AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
						artwork.execute(new AssetFileDescriptor[] { assetFileDescriptor });
					} catch (IOException e) {
						e.printStackTrace();
						currentTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new PlainTrackInfoRunnable(this, track));
						}
					}
					return;
				}
				// Any other track is read remotely by URI.
				RemoteMetadataTask remote = new RemoteMetadataTask(listener);
				currentTask = remote;
				remote.execute(new String[] { track.uri });
			} else {
				// With no pending track, as after a restore without one, removal is posted so it
				// runs after this preparation returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 3:
				// A cancelable, indeterminate progress dialog. Cancelling it stops the lookup,
				// clears pendingTrack and removes the dialog so it is rebuilt next time.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear the flag, so a later recreation does
								// not bring the dialog back.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast32297_activity_title);
	}

	private static String analyticsEventName() {
		// Gives "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A color of -1 is ignored, so toolbarColor keeps any earlier value.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	/**
	 * If the refresh menu item does not exist yet, progressPending stays true so
	 * onCreateOptionsMenu starts the spinner once the item exists.
	 */
	private void startRefreshProgress() {
		boolean failed = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			failed = false;
		}
		progressPending = failed;
	}

	/**
	 * Clears the pending flag even when there is no menu item to collapse.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Asks the manager to load the saved JSON list and passes the age limit in milliseconds
	 * through. It answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver
	 * handles both.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent intent = new Intent("com.pelvemex.JWEs.Podcast32297.PlaylistManager.action.LOAD", null, this,
				Podcast32297_PlaylistManager.class);
		intent.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.FILENAME", "Podcast32297_playlist.json");
		intent.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.pelvemex.JWEs.Podcast32297.PlaylistManager.action.SAVE", null, this,
				Podcast32297_PlaylistManager.class);
		intent.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.FILENAME", "Podcast32297_playlist.json");
		// The list goes to the manager through its static setter before the service starts,
		// because the intent carries only the file name.
		Podcast32297_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands the manager an empty list with this screen's settings plus the resource array ids to
	 * fill it from. SAVE_AFTER_EXPANDING makes it save the result, and PLAYLIST_EXPANDED or ERROR
	 * later stops the spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.pelvemex.JWEs.Podcast32297.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast32297_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.playlistId = "Podcast32297/podcast_playlist_811399_483435_32297";
		builder.playTrigger = Playlist.PlayTrigger.MANUAL;
		builder.shuffleMode = currentPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.pelvemex.JWEs.Podcast32297_Episode";
		Podcast32297_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast32297_track_files);
		intent.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast32297_track_titles);
		intent.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast32297_track_descriptions);
		intent.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast32297_track_types);
		intent.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.FILENAME", "Podcast32297_playlist.json");
		intent.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Always returns SEQUENTIAL, because the local variable starts non-null and the fallback
	 * branch does not run.
	 */
	private Playlist.ShuffleMode currentPlaybackOrder() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * False with no cache service or an empty URI; otherwise true only when the cache's file for
	 * that URI exists on disk.
	 */
	private boolean isCacheFileReady(String audioUri) {
		return audioCacheService != null && audioUri != null && audioUri.length() > 0
				&& new File(audioCacheService.getFilePath(audioUri)).exists();
	}

	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the system write-settings screen opened by requestWriteSettings. If
		// permission is now granted and a request is pending, the flow moves on to the storage
		// permission; otherwise the pending request is dropped.
		if (requestCode == 50) {
			boolean isPermitted = canWriteSettings();
			if (isPermitted) {
				if (pendingGroup != -1 && pendingItemId != -1) {
					requestRingtonePermission(pendingGroup, pendingItemId);
				}
			} else {
				pendingGroup = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		boolean isPermitted = true;
		// Before Android M, writing system settings needs no runtime grant, so this is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			isPermitted = Settings.System.canWrite(this);
		}
		return isPermitted;
	}

	/**
	 * Remembers the request and asks for confirmation. OK opens the system write-settings screen
	 * for this package with request code 50; Cancel or dismissing the dialog drops the request.
	 */
	private void requestWriteSettings(int group, int itemId) {
		pendingGroup = group;
		pendingItemId = itemId;
		String title = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelvemex.JWEs"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingGroup = -1;
						pendingItemId = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingGroup = -1;
				pendingItemId = -1;
			}
		};
		showConfirmDialog(title, clickListener, cancelListener);
	}

	/**
	 * The group (1 ringtone, 2 notification, 3 alarm) is also the permission request code, so
	 * onRequestPermissionsResult maps the code back to a type; for example group 2 returns as code
	 * 2 and sets TYPE_NOTIFICATION. When permission is already granted the sound is set at once.
	 */
	private void requestRingtonePermission(int group, int itemId) {
		pendingGroup = group;
		pendingItemId = itemId;
		int permissionCheck =
				android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// A rationale dialog comes first when the system asks for one; its OK button requests
			// with pendingGroup, which holds the same group value.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String title = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast32297.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingGroup);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingGroup = -1;
								pendingItemId = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGroup = -1;
						pendingItemId = -1;
					}
				};
				showConfirmDialog(title, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
			}
		} else {
			switch (group) {
				case 1:
					setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The request is finished here, so the pending values are cleared.
			pendingGroup = -1;
			pendingItemId = -1;
		}
	}

	private void showConfirmDialog(String title, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener that switches on which button was pressed.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(title)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// pendingItemId holds the row position saved by requestRingtonePermission. An empty
		// grantResults array, as from an interrupted request, sets nothing, and the pending
		// request is cleared in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingGroup = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and player state are saved each time the screen is paused, so
		// refreshAdapter can restore the list position.
		savePlaylistPosition();
		retainingConfig = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys match those read in onCreate. The scroll offset is read from the live dialog
		// only while it is showing, and otherwise is not written, so onCreate's default of 0
		// applies.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadStatusUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Uses the same test as the go-to-current-track handler: visible only while the player
		// holds this list and it has a current index.
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackItem != null) {
			boolean isPlayingMyPlaylist = false;
			int currentIndex = -1;
			if (playlist != null && audioService != null) {
				isPlayingMyPlaylist = playlist.isSameAs(audioService.getPlaylist());
				currentIndex = playlist.getCurrentIndex();
			}
			gotoCurrentTrackItem.setVisible(isPlayingMyPlaylist && currentIndex != -1);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * True when the URI is non-null and differs from lastBadStatusUri. Null always gives false.
	 */
	private boolean shouldFetchStatus(String uri) {
		return uri != null && !uri.equals(lastBadStatusUri);
	}

	void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
		// Called from lookup callbacks. It clears the task and pending track first, then posts the
		// dialog work to the main thread.
		currentTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(audioItem, downloadResult);
					trackInfoScrollY = 0;
					// The flag is set before showDialog so onPrepareDialog fills the view.
					showingTrackInfo = true;
					showDialog(2);
					shouldFetchStatus(audioItem.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem audioItem, DownloadResult downloadResult) {
		String shoutcast;
		// DownloadResult.empty() is compared by reference. A real result adds the song title after
		// a blank line and builds a block of lines with the server status (offline when
		// serverStatus is 0), current and unique listeners, peak, maximum and bitrate.
		if (downloadResult != null && downloadResult != DownloadResult.empty()) {
			String lineFeed = System.getProperty("line.separator");
			trackInfoTitle = downloadResult.getSongTitle().length() > 0
					? audioItem.title + lineFeed + lineFeed + downloadResult.getSongTitle() : audioItem.title;
			shoutcast = getString(downloadResult.serverStatus != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + lineFeed
					+ getString(R.string.metadata_current_listeners, downloadResult.currentListeners,
							downloadResult.uniqueListeners) + lineFeed
					+ getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + lineFeed
					+ getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + lineFeed
					+ getString(R.string.metadata_bitrate, downloadResult.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always set empty here, so those sections are hidden in the
		// track-info dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	private void savePlaylistPosition() {
		// Stores the first fully visible row, or 0 when none is fully visible, in this activity's
		// private preferences, along with the playback state name and current index when a list
		// exists.
		if (layoutManager != null) {
			int index =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Called after the playlist field has already been set to the freshly loaded list. If the
	 * player holds a different object for the same list, its position is carried over. The player's
	 * index is used while it still points at the player's current item; otherwise that item is
	 * looked up in the loaded list, first by item and then by URI. An invalid result leaves the
	 * loaded list's own index. If the player holds an unrelated list, nothing changes. In every
	 * other case the loaded list takes the player's playback state and becomes the player's list.
	 */
	private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebug();
				// playlist already points at loadedPlaylist when this runs, so this compares the
				// player's list with the loaded one.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The text is kept in statusText even if the view is missing, so it survives recreation
	 * through onSaveInstanceState.
	 */
	private void setStatusText(String message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.pelvemex.JWEs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pelvemex.JWEs.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles playlist manager results. A loaded or expanded list replaces this screen's list,
	 * takes the default repeat and shuffle modes, is merged with the player, fills the adapter and
	 * goes to the player. A list that was not loaded triggers an expansion from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist servicePlaylist = null;
			boolean isPlayingMyPlaylist = false;
			if ("com.pelvemex.JWEs.Podcast32297.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null) {
					servicePlaylist = audioService.getPlaylist();
					// Measured against the old list before it is replaced; a player with no list
					// also counts, so it receives the new list.
					isPlayingMyPlaylist = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
				}
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentPlaybackOrder();
				Playlist thePlaylist = Podcast32297_PlaylistManager.getLoadedPlaylist();
				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeLoadedPlaylist(playlist);
					refreshAdapter();
					// The loaded list is saved back right away; the expanded branch skips this
					// because the manager saves after expanding.
					savePlaylist();
					if (isPlayingMyPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					hasPlaylistInfo();
					hasPlayerControls();
					hasAudioCache();
					supportInvalidateOptionsMenu();
				}
			} else if ("com.pelvemex.JWEs.Podcast32297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.pelvemex.JWEs.Podcast32297.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (audioService != null) {
					servicePlaylist = audioService.getPlaylist();
					isPlayingMyPlaylist = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
				}
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentPlaybackOrder();
				Playlist thePlaylist = Podcast32297_PlaylistManager.getLoadedPlaylist();
				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeLoadedPlaylist(playlist);
					refreshAdapter();
					if (isPlayingMyPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					hasAudioCache();
					supportInvalidateOptionsMenu();
				}
				// The spinner stops even when the manager returned no list.
				stopRefreshProgress();
			} else if ("com.pelvemex.JWEs.Podcast32297.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.pelvemex.JWEs.Podcast32297.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.pelvemex.JWEs.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only an expanding error stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a list exists, the position is valid, the
	 * item is not a live stream, and, for the ringtone type, that the device has telephony. The
	 * first failing check shows a toast and returns; otherwise SetRingtoneService receives the
	 * item, folder and type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist.isValidIndex(position)) {
			audioItem = playlist.getItem(position);
		}
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.source.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as a phone. On a device reporting PHONE_TYPE_NONE only
		// the ringtone type is refused, and notification and alarm still go ahead.
		boolean isPhone = true;
		if (manager != null) {
			isPhone = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		if (!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.pelvemex.JWEs.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.pelvemex.JWEs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.pelvemex.JWEs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Throws for any type other than the three RingtoneManager types that setRingtone's callers
	 * pass.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int stringId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once with this activity as its click listener and menu builder;
		// later calls swap in the current list and any connected cache source.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast32297));
		} else {
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheSource(audioCacheService);
				}
			}
		}
		// Scrolls to the row saved by savePlaylistPosition, or to the top when none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (refreshOnResume && playlist != null && audioService != null) {
			boolean isPlayingMyPlaylist = playlist.isSameAs(audioService.getPlaylist());
			// Track 0 is started only when the player is stopped, or paused on another list.
			if (audioService.isStopped() ||
					(audioService.isPaused() && !isPlayingMyPlaylist)) {
				playTrack(0);
			}
			refreshOnResume = false;
		}
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The index is set before the adapter lookup; if the lookup gives no item, the method
			// returns with the index already changed.
			playlist.setCurrentIndex(trackIndex);
		}
		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		}
		if (audioItem == null) {
			return;
		}
		if (audioService != null) {
			// The list is handed over before the PLAY intent so the service resolves TRACK_INDEX
			// against it. A saved progress of 0 or more is sent as SEEK_TO, so playback resumes
			// where the cache recorded it.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
			Intent intent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pelvemex.JWEs.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				int seekTo = audioCacheService.getProgress(audioItem.uri);
				if (seekTo >= 0) {
					intent.putExtra("com.pelvemex.JWEs.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			trackTitleView = null;
			if (!audioBound) {
				// Binds with the play intent when not bound, and sets the pending flag so onStop
				// unbinds it.
				audioBindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	public final void onEpisodeSelected(int trackIndex) {
		// Negative positions are ignored. The list is handed to the episode screen through the
		// manager's static setter, and the screen opens only after an ad through runAfterAd.
		if (trackIndex < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast32297_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast32297_PlaylistManager.setLoadedPlaylist(playlist);
		AdLoader.runAfterAd(this, new AdLaunchRunnable(this, intent));
	}

	@Override
	public final void onBuildContextMenu(ContextMenu menu, int position) {
		// Menu items are added as (group, position); onContextItemSelected dispatches on the group
		// and reads the position back from the item id.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (audioCacheService != null) {
			boolean isCurrentTrack = true;
			// Remote items that are not cached get download and stream actions. For example, a
			// STREAMING item gets only the plain download entry, because download-and-play is left
			// out while streaming, and it gets no stream entry.
			if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal()
					&& !audioCacheService.isCached(audioItem.uri)) {
				if (cacheMenuEnabled) {
					CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
					boolean canDownload = status != CacheItem.CacheStatus.QUEUED
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING;
					if (canDownload) {
						if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
				boolean isDownloadInProgress =
						audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
				if (isDownloadInProgress) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(audioItem.uri);
				boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
						&& streamStatus != CacheItem.CacheStatus.PLAYING;
				if (canStream) {
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}
				// The item counts as current only when the player holds this list and this
				// position is its current index.
				if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist()))
						|| !playlist.isCurrentIndex(position)) {
					isCurrentTrack = false;
				}
				// isCurrentTrack can only be true here when audioService is non-null, because of the
				// check above.
				if (isCurrentTrack && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				// For local or cached items the playback state comes from this list's own
				// playbackState field, not from the service.
				if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist()))
						|| !playlist.isCurrentIndex(position)) {
					isCurrentTrack = false;
				}
				AudioService.PlaybackState playbackState = playlist.playbackState;
				if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				}
				if (isCurrentTrack) {
					if (playbackState == AudioService.PlaybackState.Playing
							|| playbackState == AudioService.PlaybackState.Preparing) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				// Delete is offered only when the cache holds a file for the item.
				if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id is the row position set in onBuildContextMenu; -1 means an item built elsewhere.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		// Group 6 opens the track-info lookup; pendingTrack is set before showDialog(3) because
		// onPrepareDialog reads it.
		if (group == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.source.isLiveStream();
					pendingTrack = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		Intent intent;
		switch (group) {
			// Groups 1 to 3 first make sure system settings can be written, and otherwise open
			// that permission flow; they then ask for the storage permission before setting the
			// sound.
			case 1:
				if (ringtoneRequested) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				return true;
			case 2:
				if (notificationRequested) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				return true;
			case 3:
				if (alarmRequested) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				return true;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = buildTrackLabel(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										ShareTextHelper.getText(this, analyticsCode));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			// Download and play. With the cache service unbound, the intent sets AUTOPLAY true, so
			// the cache receiver starts playback when DOWNLOADED or ALREADY_IN_CACHE arrives for
			// this URI.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							intent = new Intent("com.pelvemex.JWEs.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelvemex.JWEs.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.pelvemex.JWEs.extra.AUTOPLAY", true);
							startService(intent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			// Download only; live streams and items that are not remote are skipped.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							intent = new Intent("com.pelvemex.JWEs.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelvemex.JWEs.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.pelvemex.JWEs.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			// Stream and play both go through playTrack, which resumes from the cache's saved
			// progress.
			case 14:
			case 15:
				playTrack(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only if the item is still the player's current track of this
			// list, since that may have changed after the menu was built.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				return true;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				return true;
			// Rewinding the current track seeks the player to 0; in both paths the cache's stored
			// index for the URI is set to 0, and the rows redraw only when something was reset.
			case 18:
				if (playlist != null) {
					boolean rewound = false;
					if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setIndex(playlist.getUri(position), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setIndex(playlist.getUri(position), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Deletes through the bound service, or with a DELETE intent when unbound; the DELETED
			// broadcast then raises the toast in AudioCacheServiceReceiver.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.uri);
						} else {
							intent = new Intent("com.pelvemex.JWEs.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelvemex.JWEs.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
}
