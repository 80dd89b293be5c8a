/*
 * Shows one podcast episode from a loaded playlist and lets the user play, pause, stop, rewind,
 * seek, download, delete or share it. In onStart it binds to two services: an audio service that
 * plays playlist tracks, and an audio cache service that downloads files and keeps a status and
 * saved position for each URI. It also registers three broadcast receivers; onStop saves the
 * cache, unbinds both services and unregisters the receivers. Broadcasts from the audio service,
 * the cache service and the file downloader drive the status label, the seek bar, the play/pause
 * buttons and which menu items are visible. Most checks compare currentIndex, the shown track,
 * with the service's playlist and track index, and nearly every service call is guarded against
 * the service not being bound yet.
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
 * Every play request this activity sends to the audio service carries player type 2, and
 * STATE_CHANGED broadcasts are applied to the screen only when they carry that same type.
 */
public class Podcast32297_Episode extends AndromoActivity {

	// Context menu item ids
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	/**
	 * These ids are added in onCreateContextMenu through addMenuItem and dispatched in
	 * onContextItemSelected; they need only be distinct from each other and from the options menu
	 * ids.
	 */
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ITEM_STREAM = 14;
	private static final int CONTEXT_MENU_ITEM_PLAY = 15;
	private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
	private static final int CONTEXT_MENU_ITEM_STOP = 17;
	private static final int CONTEXT_MENU_ITEM_REWIND = 18;
	private static final int CONTEXT_MENU_ITEM_DELETE = 19;

	/**
	 * Set from the binder in audioConnection and cleared on disconnect and in onStop. It is null
	 * whenever the audio service is not bound, which is why nearly every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * A value of -1 means the code has not been looked up yet. onCreate fills it once from
	 * ShareTextHelper, and showTrack passes it back to ShareTextHelper.getText.
	 */
	int analyticsCode = -1;
	/**
	 * Static and not reassigned anywhere in this class; when false, it hides the download items in
	 * both the options menu and the context menu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared by all instances of this activity and used only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper =
		new AndromoActivity.ActivityHelper();	
	/**
	 * Comes from Podcast32297_PlaylistManager in onStart or onNewIntent. It may be replaced by the
	 * service's own playlist object when isSameAs matches, so the screen and the service then
	 * share one current index and playback state.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown track, or -1 before any track is shown. showTrack changes it only when
	 * the index yields an item, and onSaveInstanceState keeps it across recreation.
	 */
	private int currentIndex = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsLayout;
	private TextView statusText;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * The four menu item references are captured in onCreateOptionsMenu and stay null until the
	 * menu exists, so every refresh method checks them for null before use.
	 */
	private MenuItem gotoItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	/**
	 * Set true once cacheConnection connects, even when the binder gives no service reference;
	 * cacheService is the field that tells whether the cache can actually be used.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Always true in this class, so onCreateOptionsMenu keeps the share item and shows it as an
	 * action.
	 */
	private boolean showShare = true;
	
	/**
	 * Reloaded from PodcastPreferences in each onStart. In playCurrent, STREAM streams uncached
	 * downloadable items, and any other mode downloads them first.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Flipped by the blinker's runnable on every tick so the current-time label alternates between
	 * visible and invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Created together with the activity and used to post the delayed status restore after a
	 * DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	private Blinker blinker;
	private int toolbarColor;
	/**
	 * Replaced by applyTintColor with either the toolbar swatch text color or the toolbar theme's
	 * color, then applied to the control icons and labels.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Both listeners are kept as fields so updatePlayPauseButtons can swap the one on
	 * buttonsLayout each time the playing state changes.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Android activity lifecycle method. Saves the current track index
	 * so it can be restored when the activity is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Storing currentIndex under "Track" lets onCreate bring back the shown episode after
		// recreation; -1 is stored when no track was shown.
		super.onSaveInstanceState(outState);
		outState.putInt("Track", this.currentIndex);
	}
	

	/**
	 * The blinker is built before any lifecycle call, so startBlinking and stopBlinking never see
	 * it null. Its runnable checks currentTimeText because setCurrentTime looks that label up
	 * lazily and it may not be found yet.
	 */
	public Podcast32297_Episode() {
		super();
		// toggles the current time label on and off while playback is paused
		blinker = new Blinker(
				new Runnable() {
					public void run() {
						if (currentTimeText != null) {
							currentTimeText.setVisibility(
									blinkVisible ? View.VISIBLE :
										View.INVISIBLE);
							// Flipping after each update makes the next tick apply the opposite
							// visibility, which produces the blink.
							blinkVisible = !blinkVisible;
						}
					}
				}
		);
	}

	/**
	 * A tap plays the shown track using the play mode read from preferences in onStart.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playCurrent(playMode);
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * A tap pauses only when the shown track is the one the service is on; pausePlayback ignores
	 * it otherwise.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is decided by the shared helper for the "material"
		// style.
		return activityHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Podcast32297_activity_title);
		
		// The episode controls layout is placed into the music_controls stub. If the stub is not
		// found, for example because it was already inflated, this step is skipped.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// The inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// If inflation returns no view, the stub is hidden so no empty space is left for the
			// controls.
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
				
		// Each control is registered for a context menu, so a long press opens the playback menu
		// built in onCreateContextMenu. buttonsLayout gets its click listener later, in
		// updatePlayPauseButtons.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			this.registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			this.registerForContextMenu(pauseButton);
		}
		
		if (buttonsLayout == null) buttonsLayout = findViewById(R.id.buttons);
		if (buttonsLayout != null) {
			this.registerForContextMenu(buttonsLayout);
		}
		
		// The analytics code is looked up only on the first create of this instance, keyed by the
		// podcast's class name.
		if (analyticsCode == -1)
			analyticsCode = ShareTextHelper.getAnalyticsCode(this, "com.pelvemex.JWEs.Podcast32297");
		
		// Restores the saved track index. On a new instance playlist is still null at this point,
		// so the index is kept and onStart shows it once the playlist is loaded.
		if (savedInstanceState != null) {
			this.currentIndex = savedInstanceState.getInt("Track");
			if (playlist != null && this.currentIndex != -1) {
				showTrack(this.currentIndex);
			}
		}
		
		if (playlist!= null && this.currentIndex == -1) {
			Intent defaultIntent = getIntent();
			if (defaultIntent != null) {
				int defaultTrack = defaultIntent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast32297_PlaylistManager.getLoadedPlaylist();
				showTrack(defaultTrack);
			}
		}

		LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAd);
				
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Passing -1 makes applyTintColor take its color from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyTintColor(-1);
	}

	/**
	 * On connect, reconciles the screen's playlist with the one the audio service holds, then
	 * refreshes the playback controls and the menu.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
        	// The binder's serviceRef may give null. The method then returns before marking the
        	// service bound, so audioBound stays false.
        	audioService = (AudioService) ((ServiceBinder)serviceBinder).serviceRef.get();
            if (audioService == null) return;
            audioBound = true;
            
    		// refresh screen with status of current track
    		refreshPlaybackUi();
    		
    		// Example: if the service already holds this playlist, the service's object is adopted
    		// so its current index and state drive the screen. If it holds a different playlist
    		// that is preparing, playing or paused, that playlist is left alone. Otherwise, or
    		// when the service's playlist is empty, the service is given this playlist with player
    		// type 2.
    		if (playlist != null) {
    			Playlist servicePl = audioService.getPlaylist();
    			if (servicePl != null && servicePl.size() != 0) {
    				if (playlist.isSameAs(servicePl)) {
    					playlist = servicePl;
    				} else {
    					if (servicePl.playbackState != PlaybackState.Preparing
    							&& servicePl.playbackState != PlaybackState.Playing
    							&& servicePl.playbackState != PlaybackState.Paused) {
    						audioService.setPlaylist(playlist);
    						audioService.playerType = 2;
    					}    			
    				}
    			} else {
    				audioService.setPlaylist(playlist);
    				audioService.playerType = 2;
    			}
    			// Rebuilds the options menu so the goto and download items reflect the playlist
    			// the service now holds.
    			supportInvalidateOptionsMenu();
    			
    			if (audioService != null) {
    				// If the service is paused on the shown track, the time label starts blinking,
    				// as it does when a Paused broadcast arrives.
    				if (playlist.getCurrentIndex() == currentIndex 
    						&& audioService.state == AudioService.PlaybackState.Paused) {
    					AudioItem item = playlist.getCurrentItem();
    					if (item != null) {
    						if (item.matches(audioService.getCurrentItem())) {
    							startBlinking();
    						}
    					}
    				}
    			}
    			
    		} else {
    			// take over the service's playlist if it was started from this activity
    			Playlist servicePl = audioService.getPlaylist();
    			if (servicePl != null && servicePl.size() > 0) {
    				// The service's playlist is adopted only when its player type is 2 and its
    				// recorded class name equals this class's name or contains its class name
    				// fragment; the service's current track is then shown.
    				if (audioService.getPlayerType() == 2) {
    					String classNameString = Podcast32297_Episode.this.getClass().getName();
    					if (classNameString.equals(servicePl.className)
    							|| classNameString.contains(servicePl.classNameFragment)) {
    						playlist = servicePl;
    						showTrack(playlist.getCurrentIndex());
    					}
    				}
    			}
    		}
        }
        // audioBindRequested is left set here, so onStart does not bind again; onStop still
        // unbinds and resets both flags.
        public void onServiceDisconnected(ComponentName className) {
   			audioBound = false;
            audioService = null;
        }
    };
    
    /**
     * On connect, selects this podcast's cache file before any status or progress query. onStop
     * saves under the same name, and the LOADED broadcast is matched against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
        	cacheService = (AudioCacheService) ((ServiceBinder)serviceBinder).serviceRef.get();
			cacheBound = true;
            if (cacheService != null) {
            	cacheService.selectFile("Podcast32297_cache.dat");
            	if (playlist != null) {
            		AudioItem item = playlist.getItem(
        					currentIndex);
            		if (item != null) {
            			refreshStatusFor(item.uri);

            			// When the service is already on this track in this playlist, its live
            			// position is kept rather than being overwritten by the position saved in
            			// the cache.
            			boolean audioIsPlayingThisItem = (
            					audioService != null
            					&& (
            							playlist.isSameAs(audioService.getPlaylist())
            							&& audioService.trackIndex == currentIndex
            					)
            			);
            			if (!audioIsPlayingThisItem) {
            				restoreSavedProgress(item.uri);
            			}
            		}
            		// Menu items are refreshed only when a playlist exists, because download and
            		// delete visibility depend on the current item.
            		refreshMenuItems();
            	}
            }
        }
        public void onServiceDisconnected(ComponentName className) {
        	cacheBound = false;
        	cacheService = null;
        }
    };
    
    /**
	 * If <code>true</code>, service is bound
	 */
	private boolean audioBound, audioBindRequested;
	/**
	 * The bind-requested flags are set when bindService is called and cleared only in onStop. This
	 * way onStart binds at most once per start, and onStop unbinds even if the connection never
	 * completed.
	 */
	private boolean cacheBindRequested;

	@Override
	public void onDelayedAdLoad() {
		// Ads that load late are placed in the same content ad layout used in onCreate.
		super.onDelayedAdLoad();
		LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAd);
	}

	/**
	 * Puts the seek bar and current-time label back to zero; used when playback stops or a state
	 * broadcast is for another track.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) 
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}


	/**
	 * Reads the position saved for the URI through earlier setIndex calls. Only a value above 0
	 * moves the seek bar, so a track with no saved progress keeps what the bar already shows.
	 */
	private void restoreSavedProgress(String uri) {
		if (cacheService != null) {
			int index = cacheService.getProgress(uri);
			if (index > 0 && getSeekBar() != null) {
				seekBar.setProgress(index);
				setCurrentTime(TimeFormat.formatTime(index));
			}
		}
	}
	
	/**
	 * Shows the cache status stored for the URI; does nothing while the cache service is unbound.
	 */
	private void refreshStatusFor(String uri) {
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			setStatusLabel(status);
		}
	}

	/**
	 * Returns the cache status of the file, or the given default
	 * when the cache has no status for it.
	 */
	private CacheStatus getStatusOrDefault(String uri, CacheStatus defaultStatus) {
		CacheStatus status;
		if (cacheService != null) {
			status = cacheService.getStatus(uri);
		} else {
			// An unbound cache counts as NONE, so the caller's default is used. Example: while a
			// cached file plays, the label shows its stored cache status rather than the PLAYING
			// default.
			status = CacheStatus.NONE;
		}
		if (status != CacheStatus.NONE) {
			return status;
		}
		return defaultStatus;
	}
	
	/**
	 * Returns the URI of the item at currentIndex, or an empty string when there is no playlist or
	 * no item at that index.
	 */
	private String getCurrentUri() {
		String uri = "";
		if (playlist != null) {
			AudioItem currItem = playlist.getItem(
					currentIndex);
			uri = currItem != null ? currItem.uri : "";
		}
		return uri;
	}

	/**
	 * Broadcast receivers use this to act only on the shown episode; a null or empty file never
	 * matches.
	 */
	private boolean isCurrentFile(String file) {
		return (
				file != null
				&& file.length() > 0
				&& file.equals(getCurrentUri())
		);
	}
	
	/**
	 * Shows the track at the given index
	 */
	private void showTrack(int index) {
		if ((playlist != null) ) {
			// When getItem gives no item for the index, nothing changes, including currentIndex.
			AudioItem item = playlist.getItem(index);

				if (item != null) {
					// preserve current index
					this.currentIndex = index;
		
					String url = item.uri;
					String title = item.title;
					String descript = item.description;	
					// artist is always empty here, so the artist heading, line and text below are
					// always set to GONE.
					String artist = "";
					String date = item.date;
					if (date != null && date.length() > 0) {
						Date dt = DateParser.parse(date);
						Date now = new Date();
						// If the date cannot be parsed, the raw date is shown instead of a
						// relative time.
						if (dt != null) {
							// The published date is shown relative to now, at minute resolution
							// and with abbreviated units and months.
							date = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
									DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
						} else {
							date = item.date;
						}
		
					}
		
					String currentTrack = "";
					TextView tv = null;

					tv = (TextView)findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText(title);
					}
		
					tv = (TextView)findViewById(R.id.track_text);
					// The position text is 1-based. Example: index 2 in a playlist of 10 passes 3
					// and 10 to the x_of_y string.
					if (this.currentIndex != -1) {
						if (playlist != null) {
							currentTrack = this.getString(R.string.x_of_y, this.currentIndex + 1, playlist.size());
						}
					}
					if (tv != null) {
						if (currentTrack != null && currentTrack.length() > 0) {
							tv.setText(currentTrack);
							tv.setVisibility(View.VISIBLE);
						} else {
							tv.setVisibility(View.GONE);
						}
					}
		
					tv = (TextView)findViewById(R.id.date_text);
					if (date != null && date.length() > 0) {
						if (tv != null) {
							tv.setText(date);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
		
					tv = (TextView)findViewById(R.id.description_text);
					if (tv != null) {
						// If the item has no description, the no_description string is shown
						// instead.
						tv.setText(descript == null ? this.getString(R.string.no_description) : descript);
					}
		
					tv = (TextView)findViewById(R.id.artist_heading);
					View artistLine = findViewById(R.id.artist_line);
					TextView artistText = (TextView)findViewById(R.id.artist_text);
					if (artist != null && artist.length() > 0) {
						if (tv != null) tv.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(artist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (tv != null) tv.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
		
					refreshStatusFor(url);
					restoreSavedProgress(url);
					// The seek bar max is the duration times 1000. Example: a duration of 1800
					// gives a max of 1800000, which matches the scale of the positions restored
					// from the cache. A duration of 0 or less leaves the total time and max
					// unchanged.
					if (item.duration > 0) {
						setTotalTime(TimeFormat.formatDuration(item.duration));
						if (this.getSeekBar() != null) {
							seekBar.setMax(
									item.duration
									* 1000
							);
						}
					}
		
					refreshGotoItem();
					refreshMenuItems();
		
					// The buttons follow the service's playing flag, which is read only when the
					// service is bound.
					boolean isPlaying = false;
					if (this.audioService != null) {
						isPlaying = audioService.isPlaying();
						updatePlayPauseButtons(isPlaying);
					}
					// The status label is set per playback state the same way as in the
					// STATE_CHANGED handler. In Preparing, the buffering message appears only for
					// downloadable items that are not cached yet.
					if (this.audioService != null) {
						PlaybackState state = audioService.getPlaybackState();
						if (state == PlaybackState.Playing) {
							refreshPlaybackUi();
							stopBlinking();
							String file = getCurrentUri();
							CacheStatus status = getStatusOrDefault(file, CacheStatus.PLAYING);
							setStatusLabel(status);
						} else if (state == PlaybackState.Paused) {
							startBlinking();
							setStatusLabel(CacheStatus.PAUSED);
						} else if (state == PlaybackState.Stopped) {
							resetProgress();
							stopBlinking();
							String file = getCurrentUri();
							CacheStatus status = getStatusOrDefault(file, CacheStatus.STOPPED);
							setStatusLabel(status);
						} else if (state == PlaybackState.Preparing) {
							stopBlinking();
							AudioItem currItem = null;
							if (playlist != null) {
								currItem = playlist.getItem(this.currentIndex);
							}
				            	if (currItem != null) {
				            		if (currItem.isDownloadable() 
				            				&& (cacheService == null || 
				            				!cacheService.isCached(currItem.uri))) {
										setStatusMessage(this.getString(R.string.buffering));
				            		}
				            	}
						}
					}
					getActivityTitleForAnalytics();
					
					StringBuilder titleBuilder = new StringBuilder("Podcast");
					titleBuilder.append(" (").append(ShareTextHelper.getText(this, analyticsCode)).append(")");
				}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {		
		// A reused activity takes the newly loaded playlist when there is one and shows the
		// TRACK_INDEX extra. A missing extra (-1) keeps the current track.
		if (intent != null) {
			this.setIntent(intent);
			Playlist loadedPlaylist = Podcast32297_PlaylistManager.getLoadedPlaylist();
			if (loadedPlaylist != null) {
				this.playlist = loadedPlaylist;
			}
			int defaultTrack = intent.getIntExtra("TRACK_INDEX", -1);
			if (defaultTrack != -1) {
				showTrack(defaultTrack);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Android activity lifecycle method. Creates options menu for
	 * this activity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// References to the goto, download, cancel and delete items are kept so the refresh
		// methods can toggle them without rebuilding the menu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		this.gotoItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		if (this.showShare) {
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The goto item is shown only when the service holds this playlist and its current index
		// is neither -1 nor the shown track. Example: service on track 4, screen on 2 gives
		// visible.
		if (gotoItem != null) {
			if (playlist != null && audioService != null) {
				if (playlist.isSameAs(audioService.getPlaylist())) {
					int currentTrackActiveInService
						= playlist.getCurrentIndex();
					gotoItem.setVisible(
						(currentTrackActiveInService != -1
						&& currentTrackActiveInService != currentIndex)
					);
				} else {
					gotoItem.setVisible(false);
				}
			} else {
				gotoItem.setVisible(false);
			}
		}

		// Download is shown for a downloadable, uncached item whose status is not queued,
		// downloading, downloaded or playing. Cancel is shown while it is queued or downloading,
		// and delete is shown when it is cached. All three are hidden when downloads are disabled,
		// the cache is unbound or there is no playlist.
		if (downloadEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(this.currentIndex);
			boolean isDownloadable = (
					item != null
					&& item.isDownloadable()
					&& !cacheService.isCached(uri)
			);
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && isDownloadable(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && (
					isDownloadQueued(uri)
				));
			}
			if (deleteItem != null) {
				deleteItem.setVisible((
						cacheService.isCached(getCurrentUri())
				));
			}
		} else {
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
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Android activity lifecycle method. Receives menu selection
	 * and routes to the corresponding implementation.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Jumps to the track the playlist marks as current, or shows a toast when the playlist
			// has no current track or there is no playlist.
			case R.id.goto_current_track:
				int message = R.string.no_current_track;
				if (this.playlist != null) {
					int currentTrackActiveInService
						= playlist.getCurrentIndex();
					if (currentTrackActiveInService != -1) {
						showTrack(currentTrackActiveInService);
						return true;
					} else {
						message = R.string.no_current_track;
					}
				}
				else {
					message = R.string.error_no_playlist;
				}
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return true;
			case R.id.download:
				// Without a bound cache, the download goes through a DOWNLOAD intent to the cache
				// service with AUTOPLAY false, matching the bound call.
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false, false);
				} else {
					Intent serviceIntent
						= new Intent("com.pelvemex.JWEs.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.pelvemex.JWEs.extra.FROM_URI",
							getCurrentUri());
					serviceIntent.putExtra("com.pelvemex.JWEs.extra.AUTOPLAY",
							false);
					startService(serviceIntent);
				} 
				return true;
			case R.id.cancel_download:
				// Cancel reaches the cache only while it is bound; no fallback intent is sent.
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case R.id.delete:
				// Delete uses the bound cache when available, otherwise it sends a DELETE intent
				// carrying the current URI.
				if (cacheService != null) {
					cacheService.deleteFile(getCurrentUri());
				} else {
					Intent serviceIntent
						= new Intent("com.pelvemex.JWEs.AudioCache.action.DELETE",
							null, this.getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.pelvemex.JWEs.extra.FROM_URI",
							getCurrentUri());
					startService(serviceIntent);
				}
				return true;
			case R.id.preferences:
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				return true;
			case R.id.stop:
				// Stop is sent only when the service holds this playlist, so a playlist started
				// from another screen is not stopped.
				if (isPlaylistActive()) {
					// activate service's Stop functionality
					Intent stopIntent = new Intent("com.pelvemex.JWEs.audio.action.STOP", null,
				    		this.getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case R.id.rewind:
				// Seeks the service to 0 and clears the saved position of the playlist's current
				// item. The seek bar and label reset only when that item is also the shown track.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setIndex(audioItem.uri, 0);
						}
					}
					if (this.getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.share:
				// Share text is the title, then author, album and parsed date in parentheses, then
				// a space and the item URI. Example: author "Ann", album "Talks", no date gives
				// "title (Ann, Talks) uri". A date that does not parse is left out.
				String shareText = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(this.currentIndex);
					if (audioItem != null) {
						String trackDetails = audioItem.title;
						String author = audioItem.artist;
						String album = audioItem.album;
						String dateString = audioItem.date;
						boolean authorExists = (author != null && author.length() > 0);
						boolean albumExists = (album != null && album.length() > 0);
						boolean dateExists = (dateString != null && dateString.length() > 0);
						if (authorExists || albumExists || dateExists) {
							trackDetails += " (";
						}
						if (authorExists) {
							trackDetails += author;
							if (albumExists) {
								trackDetails += ", " + album;
							}
							if (dateExists) {
								Date dt = DateParser.parse(dateString);
								if (dt != null) {
									trackDetails +=  ", " + DateUtils.formatDateTime(this, dt.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}  else if (albumExists) {
							trackDetails += album;
							if (dateExists) {
								Date dt = DateParser.parse(dateString);
								if (dt != null) {
									trackDetails +=  ", " + DateUtils.formatDateTime(this, dt.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (dateExists) {
							Date dt = DateParser.parse(dateString);
							if (dt != null) {
								trackDetails +=  DateUtils.formatDateTime(this, dt.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						if (authorExists || albumExists || dateExists) {
							trackDetails += ")";
						}
						trackDetails += " ";
						trackDetails += audioItem.uri;
						shareText = trackDetails;
					}
					title = shareText;
				}
				// The text is sent as text/plain through ACTION_SEND, wrapped in the listening_to
				// string.
				Intent intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            intent.putExtra(Intent.EXTRA_TEXT,
	                    this.getString(R.string.listening_to, title)
	                    );
	            startActivity(intent);

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Android activity lifecycle method. Starts binding process
	 * with service.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// Loads the playlist from the playlist manager if none is held, then shows currentIndex
		// or, when that is -1, the intent's TRACK_INDEX.
		if (playlist == null) {
			playlist = Podcast32297_PlaylistManager.getLoadedPlaylist();
			
			playlist = Podcast32297_PlaylistManager.getLoadedPlaylist();
		}
		
		if (playlist!= null) {
			if (this.currentIndex != -1) {
				showTrack(this.currentIndex);
			} else {
				Intent defaultIntent = getIntent();
				if (defaultIntent != null) {
					int defaultTrack = defaultIntent.getIntExtra("TRACK_INDEX", -1);
					if (defaultTrack != -1) {
						showTrack(defaultTrack);
					}
				}
			}
		}
		
		// Reading the play mode on each start means a change made in PodcastPreferences takes
		// effect when the user returns here.
		playMode = PodcastPreferences.getPlayMode(this);
		// Binds with the START action and player type 2; audioConnection then reconciles the
		// playlists.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			// bind service to activity
        	Intent audioIntent = new Intent("com.pelvemex.JWEs.audio.action.START",
        			null, this.getApplicationContext(), AudioService.class);
        	audioIntent.putExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Binds the cache service, whose connection selects the cache file and restores status and
		// progress.
		if (!this.cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent bindIntent
				= new Intent("com.pelvemex.JWEs.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			bindService(bindIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
        
        // Receivers are registered on start and unregistered in onStop. The null checks prevent
        // registering a second instance while one is still registered.
        if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.pelvemex.JWEs.broadcast.STATE_CHANGED");
			filter.addAction("com.pelvemex.JWEs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvemex.JWEs.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvemex.JWEs.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvemex.JWEs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				this.registerReceiver(audioReceiver, filter);
			}
        }
		
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.pelvemex.JWEs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.pelvemex.JWEs.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.pelvemex.JWEs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.pelvemex.JWEs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				this.registerReceiver(downloaderReceiver, filter);
			}
		}
		
		if (cacheReceiver == null) {
			IntentFilter filter 
				= new IntentFilter("com.pelvemex.JWEs.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.DELETED");
			filter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.ERROR");
			filter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.LOADED");
			filter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				this.registerReceiver(cacheReceiver, filter);
			}
		}
		
		// Fills the seek bar and buttons from whatever is already known; audioConnection refreshes
		// again once the audio service connects.
		refreshPlaybackUi();
	}

	
	/**
	 * Exactly one of play and pause is visible. A tap on buttonsLayout runs the listener of the
	 * visible button, pause while playing and play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsLayout == null)
			buttonsLayout = findViewById(R.id.buttons);
		if (buttonsLayout != null) {
			buttonsLayout.setOnClickListener(	
					isPlaying ? pauseClickListener
							: playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}

	}
  
	/**
	 * True only when the service holds this playlist and its track index is the shown track.
	 */
	private boolean isCurrentTrackActive() {
		return ((audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& audioService.trackIndex == currentIndex)
		);
	}
	
	/**
	 * True when the service holds this playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
		);
	}
	/**
	 * Download is allowed for any status except queued, downloading, downloaded and playing, so
	 * NONE, ERROR or CANCELLED allow a new download. It is never allowed while the cache is
	 * unbound.
	 */
	private boolean isDownloadable(String uri) {
		if (cacheService == null) return false;
    	CacheStatus status = cacheService.getStatus(uri);
    	if (status == CacheStatus.QUEUED
    			|| status == CacheStatus.DOWNLOADING 
    			|| status == CacheStatus.DOWNLOADED
    			|| status == CacheStatus.PLAYING) {
    		return false;
    	}
    	return true;
    }
	/**
	 * True while the cache reports the URI as queued or downloading; false while the cache is
	 * unbound.
	 */
	private boolean isDownloadQueued(String uri) {
		if (cacheService == null) return false;
    	CacheStatus status = cacheService.getStatus(uri);
    	if (status == CacheStatus.QUEUED
    			|| status == CacheStatus.DOWNLOADING) {
    		return true;
    	}
    	return false;
    }

	/**
	 * Updates the seek bar, times and play/pause buttons from the
	 * audio service or the saved position in the cache
	 */
	private void refreshPlaybackUi() {
		// The seek bar is looked up again on each call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			// Live values from the service are used only when it is prepared and on the shown
			// track. Otherwise the position saved in the cache for the item is shown.
			boolean sameTrack = (playlist != null 
							&& playlist.isSameAs(audioService.getPlaylist()))
					&& audioService.trackIndex == currentIndex;
			if (audioService.isPrepared() && sameTrack) {
				seekBar.setMax(
						audioService.getDuration()
				);
				int seekPos = audioService.getPosition();
				if (seekPos > 0) {
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormat.formatTime(seekPos));				
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormat.formatTime(duration));
				} else {
					setTotalTime("0:00");
				}
				if (this.audioService.isPlaying()) {
					// Starts the once-a-second seekUpdater loop while the service is playing.
					seekBar.postDelayed(seekUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(currentIndex);
				}
				if (cacheService != null && item != null) {
					int index = cacheService.getProgress(item.uri);
					if (index > 0) {
						seekBar.setProgress(index);
						setCurrentTime(TimeFormat.formatTime(index));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// With no cache or no item, only the bar is zeroed and the time label is left
					// as it is.
					seekBar.setProgress(0);
				}
			}

			// The listener is set again on each refresh so that it always reads the latest fields
			// when it runs.
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						public void onStopTrackingTouch(SeekBar seekBar) {
		                }
		                public void onStartTrackingTouch(SeekBar seekBar) {
		                }
		                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// fromUser is true only for user drags. Without this check, setProgress
							// calls from the updaters would seek the service onto its own
							// position.
							if (fromUser && audioService != null) {
								boolean samePlaylist = (
										playlist != null 
										&& playlist.isSameAs(audioService.getPlaylist())
								);
								// A drag seeks the service only when the shown track is the one
								// playing. Otherwise it just saves the new position for this URI,
								// and playCurrent later starts from the bar's progress through
								// getSeekPosition.
								boolean sameTrack = (samePlaylist
										&& audioService.trackIndex == currentIndex);
								if (sameTrack) {
									audioService.seekTo(progress);
								}					
								setCurrentTime(
										TimeFormat.formatTime(progress));					
								if (cacheService != null) {
									cacheService.setIndex(getCurrentUri(), progress);
								}
							}
		                }						
					}
			);
			// The pause button shows only when the service plays the shown track.
			updatePlayPauseButtons(this.audioService.isPlaying()
					&& isCurrentTrackActive()); 
		}
	}
  

	private Runnable seekUpdater = new Runnable() {
		// Repeats itself every second while the service plays. Once playback pauses or stops, it
		// does one last update and stops re-posting. The bar moves only when the service is on the
		// shown track.
		public void run() {
			if (seekBar != null && audioService != null) {
				 if (audioService.isPlaying()
						 || audioService.isPaused()
				 ) {
					 boolean samePlaylist = (playlist != null && 
							 playlist.isSameAs(audioService.getPlaylist()));
					 boolean sameTrack = samePlaylist
							 && audioService.trackIndex == currentIndex;
						
					 if (sameTrack) {
						int pos = audioService.getPosition();
						if (pos > 0) {
							seekBar.setProgress(pos);
							setCurrentTime(TimeFormat.formatTime(
									pos));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}						 
					 }

					 if (audioService.isPlaying()) {
						 seekBar.postDelayed(seekUpdater, DateUtils.SECOND_IN_MILLIS);
					 }
				 }
			}
		}
	};
	
	private void playCurrent(PlayMode playMode) {
		// Does nothing without a playlist or when currentIndex is not a valid index in it.
		if (playlist != null && playlist.isValidIndex(currentIndex)) {
			
			// Giving the service this playlist first makes the TRACK_INDEX extra in the play
			// intent refer to this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}
			AudioItem item = playlist.getItem(currentIndex);
			if (item != null) {
				// Local and asset items go straight to the service. Streamed items are not played
				// from here, and everything else must be cacheable to play.
				if (item.isLocal() || item.isAsset()) {
					Intent serviceIntent
						= new Intent("com.pelvemex.JWEs.audio.action.PLAY",
								null, this.getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.pelvemex.JWEs.extra.TRACK_INDEX",
						currentIndex);
					serviceIntent.putExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE",
							2);
					// Playback starts from the seek bar's progress, and that position is also
					// saved in the cache under the item's URI.
					int seekTo = getSeekPosition();
					serviceIntent
						.putExtra("com.pelvemex.JWEs.extra.SEEK_TO", seekTo);
					if (cacheService != null) {
						cacheService.setIndex(item.uri, seekTo);
					}
					setStatusLabel(CacheStatus.PLAYING);
					startAudioService(serviceIntent);
				} else if (item.source.isLiveStream()) {
					// do nothing
				} else {
					// Downloadable items need the cache service so the code can check whether they
					// are cached; without it a toast is shown and nothing is played.
					if (item.isDownloadable()) {

						if (cacheService == null) {
							Toast.makeText(this, 
									R.string.error_unable_to_access_cache,
									Toast.LENGTH_LONG)
									.show();
							return;
						}
						
						if (cacheService.isCached(item.uri)) {
							Intent playCacheIntent
								= new Intent("com.pelvemex.JWEs.audio.action.PLAY",
									null, this.getApplicationContext(), AudioService.class);
   							playCacheIntent.putExtra("com.pelvemex.JWEs.extra.TRACK_INDEX",
   	    							currentIndex);
							playCacheIntent.putExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE",
									2);
	
							int seekTo = getSeekPosition();
							playCacheIntent
								.putExtra("com.pelvemex.JWEs.extra.SEEK_TO", seekTo);
							cacheService.setIndex(item.uri, seekTo);
							// Label defaults to PLAYING for a cached file, or STREAMING when the
							// service is currently streaming this same file.
							CacheStatus status = CacheStatus.PLAYING;
							if (audioService != null) {
								if (isCurrentFile(audioService.
										getCurrentItem().uri)) {
									if (audioService.isStreaming()) {
										status = CacheStatus.STREAMING;
									}
								}
							}
							setStatusLabel(status);
							startAudioService(playCacheIntent);
						} else if (playMode == PlayMode.STREAM){
							Intent streamIntent
								= new Intent("com.pelvemex.JWEs.audio.action.PLAY",
										null, this.getApplicationContext(), AudioService.class);
							streamIntent.putExtra("com.pelvemex.JWEs.extra.TRACK_INDEX",
									currentIndex);
							streamIntent.putExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE",
									2);
							int seekTo = getSeekPosition();
							streamIntent
								.putExtra("com.pelvemex.JWEs.extra.SEEK_TO", seekTo);
							cacheService.setIndex(item.uri, seekTo);
							CacheStatus status = CacheStatus.STREAMING;
							if (audioService != null) {
								if (isCurrentFile(audioService
										.getCurrentItem().uri)) {
									if (audioService.isCached()) {
										status = CacheStatus.PLAYING;
									}
								}
							}
							setStatusLabel(status);
							
							startAudioService(streamIntent);	
						} else {
							
					    	// download if not already downloaded
					    	if (isDownloadable(item.uri)) {
					    		String uri = item.uri;
					    		if (uri != null && uri.length() > 0) {
					    			// The start position is saved before the download is
					    			// requested. A failed start or missing external storage
					    			// produces a toast instead.
					    			if (CachePreferences.isStorageAvailable()) {
					    				cacheService.setIndex(item.uri, getSeekPosition());
										if (!cacheService.download(uri, false, true)) {
											Toast.makeText(this, 
													R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG)
													.show();
										}
					    			} else {
										Toast.makeText(this, 
												R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG)
												.show();
									}
					
					    		}
					    	}
						}
					}
				}
			}
		}
	}
	
	private void pausePlayback() {
		if (audioService != null
				&& playlist != null) {
			// The pause reaches the service only when it is on the shown track. The cache status
			// is set to PAUSED first, so the stored status matches the paused state.
			boolean trackActiveInService 
				= (
						playlist.isSameAs(audioService.getPlaylist()) 
						&& audioService.trackIndex == currentIndex
				);
			if (trackActiveInService) {
				if (cacheService != null) {
					cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
				}
				Intent pauseIntent
					= new Intent("com.pelvemex.JWEs.audio.action.PAUSE",
							null, this.getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}
	
	/**
	 * Android activity lifecycle method. Counterpart to
	 * {@link #onStart()}.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves the cache file, through a SAVE_CACHE intent with the file name when the cache
		// service is not bound.
		if (this.cacheService != null) {
			cacheService.saveCache("Podcast32297_cache.dat");	
		} else {
			Intent serviceIntent
					= new Intent("com.pelvemex.JWEs.AudioCache.action.SAVE_CACHE",
						null, this.getApplicationContext(), AudioCacheService.class);
			serviceIntent.putExtra("com.pelvemex.JWEs.extra.FILENAME",
					"Podcast32297_cache.dat");
			startService(serviceIntent);
		}
		// Unbinding also when only a bind was requested releases a connection that never
		// completed. Resetting the flags lets the next onStart bind again.
		if (this.audioBound || audioBindRequested) {
			unbindService(audioConnection);
			this.audioBound = false;
			audioBindRequested = false;
			this.audioService = null;
		}
		if (this.cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			this.cacheBound = false;
			cacheBindRequested = false;
			this.cacheService = null;
		}
        // Receivers are unregistered and set to null so that onStart registers fresh ones.
        if (audioReceiver != null) {
        	unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        if (downloaderReceiver != null) {
        	unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
        	unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
        }
        // Cached views are cleared so they are looked up again after the next start.
        statusText = null;
        seekBar = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
    
    private void stopBlinking() {
    	// The label is forced visible after stopping, so blinking never leaves it hidden.
    	if (blinker != null) {
        	blinker.stop();
        	if (currentTimeText != null) currentTimeText.setVisibility(View.VISIBLE);
    	}
    }
    
	private void startBlinking() {
    	// Blinking starts only after setCurrentTime has found the time label.
    	if (blinker != null && currentTimeText != null) {
        	blinker.start();
        	currentTimeText.setVisibility(View.VISIBLE);
    	}
	}

	private static void addMenuItem(ContextMenu menu, int id, int labelResId) {
		// An id already in the menu is not added again, so a path that reaches the same item twice
		// still shows it once.
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(0, id, 0, labelResId);
		}
	}

	private SeekBar getSeekBar() {
		// Finds the seek bar lazily; it stays null if the layout has none.
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return this.seekBar;
	}
	
	private int getSeekPosition() {
		// Gives 0 when there is no seek bar.
		int seekTo = 0;
		if (this.getSeekBar() != null) {
			seekTo = seekBar.getProgress();
		}
		return seekTo;
	}
	
	private void setTotalTime(String timeText) {
		if (this.totalTimeText == null) {
			this.totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeText);
		}
	}
	
	private void setCurrentTime(String timeText) {
		if (this.currentTimeText == null) {
			this.currentTimeText =
					(TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeText);
		}
	}
	
	private void setStatusMessage(String text) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setText(text);
		}
	}
    /**
     * STOPPED and READY clear the label. Every other status shows its own label text, which needs
     * a non-null status.
     */
    private void setStatusLabel(CacheStatus status) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
    }
	
    /**
	 * Receives the audio service's broadcasts
	 */
    public class AudioServiceReceiver extends BroadcastReceiver {
            /**
             * Handles the audio service's state, position, track and error broadcasts. Each one is
             * applied only if it concerns the shown track or this playlist.
             */
            @Override
            public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.pelvemex.JWEs.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra(
							"com.pelvemex.JWEs.extra.STATE");
					int playerType = intent.getIntExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", 
							0);
					AudioItem currentItem = intent.
							getParcelableExtra("com.pelvemex.JWEs.extra.CURRENT_ITEM");
					// A state change is applied only when it carries player type 2, the playlist's
					// current index is the shown track, and the broadcast item matches the
					// playlist's current item. Example: service on track 3 while the screen shows
					// 1 falls to the else branch, which resets the controls.
					if (playerType == 2
							&& playlist != null 
							&& currentItem != null
							&& playlist.getCurrentIndex() == currentIndex
							&& currentItem.matches(playlist.getCurrentItem())) { 
						// STATE must name a PlaybackState constant, because valueOf converts it by
						// name.
						AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
								stateString);
						updatePlayPauseButtons(state
								== AudioService.PlaybackState.Playing);
						if (state == AudioService.PlaybackState.Playing) {
	            			refreshPlaybackUi();
	            			stopBlinking();
			        		String file = getCurrentUri();
							CacheStatus status = getStatusOrDefault(file, CacheStatus.PLAYING);
							setStatusLabel(status);
							refreshGotoItem();
							// The Playing branch returns early after refreshing the goto item; the
							// other states only update the label and blinking.
							return;
	            		} else if (state == AudioService.PlaybackState.Paused) {
	    					startBlinking();
	    					setStatusLabel(CacheStatus.PAUSED);
	    				} else if (state == AudioService.PlaybackState.Stopped) {
	    					resetProgress();
	    					stopBlinking();
			        		String file = getCurrentUri();
	    					CacheStatus status = getStatusOrDefault(file, CacheStatus.STOPPED);
	    					setStatusLabel(status);
	    				} else if (state == AudioService.PlaybackState.Preparing) {
	    					stopBlinking();
							AudioItem currItem = null;
							if (playlist != null) {
								currItem = playlist.getItem(currentIndex);
							}
			            	if (currItem != null) {
			            		if (currItem.isDownloadable() 
			            				&& (cacheService == null || !cacheService.
			            				isCached(currItem.uri))) {
			            			setStatusMessage(getString(R.string.buffering));
			            		}
			            	}
	    				}
	    			} else {
	    				resetProgress();
	    				updatePlayPauseButtons(false);
	    				stopBlinking();
	    			}
				} else if ("com.pelvemex.JWEs.broadcast.POSITION_CHANGED".equals(action)) {
					
					// Position updates are matched by the FILE extra against the current URI. The
					// new position is also saved in the cache so it can be restored later.
					String file = intent.getStringExtra("com.pelvemex.JWEs.extra.FILE");
				
	    			if (isCurrentFile(file)) {
	    				int seekPosition = intent.getIntExtra("com.pelvemex.JWEs.extra.SEEK_POSITION", 0);
						if (getSeekBar() != null) {
							seekBar.setProgress(seekPosition);
							
							setCurrentTime(TimeFormat.formatTime(seekPosition));
						}
						if (cacheService != null) {
							cacheService.setIndex(file, seekPosition);
						}
	    			}
	    			
				} else if ("com.pelvemex.JWEs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// nothing to update
				}
				else if ("com.pelvemex.JWEs.broadcast.TRACK_CHANGED".equals(action)) {
					int newTrackIndex = intent.getIntExtra(
							"com.pelvemex.JWEs.extra.TRACK_INDEX", -1);
					// The screen follows the service to its new track in this playlist; a broadcast for
					// the index already shown changes nothing.
					if (newTrackIndex != currentIndex && isPlaylistActive()) {
						showTrack(newTrackIndex);
					}
				}
				else if ("com.pelvemex.JWEs.broadcast.ERROR".equals(action)) {
					// Errors are shown only while the audio service is bound.
					if (audioService != null) {
						setStatusLabel(CacheStatus.ERROR);
					}
				}
    		}
    }
    
    /**
   	 * Receives the audio cache service's broadcasts
   	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.pelvemex.JWEs.AudioCache.broadcast.LOADED".equals(action)) {
					String fileName = intent.getStringExtra("com.pelvemex.JWEs.extra.FILENAME");
					// Only a LOADED broadcast for this podcast's cache file refreshes the menu.
					if (fileName != null && fileName.equals("Podcast32297_cache.dat")) {
						refreshMenuItems();
					}
				} 
 				else if ("com.pelvemex.JWEs.AudioCache.broadcast.DOWNLOADING".equals(action)) {
 					String fromURI = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
 					if (fromURI != null && fromURI.length() > 0 &&
							(fromURI.equals(getCurrentUri()))) {
 						refreshMenuItems();
 					}
 				} 
 				else if ("com.pelvemex.JWEs.AudioCache.broadcast.DOWNLOADED".equals(action)
 						|| "com.pelvemex.JWEs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
 					String fromURI = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
 					if (fromURI != null && fromURI.length() > 0 &&
							(fromURI.equals(getCurrentUri()))) {
	 					if (downloadProgress == null) {
	 						// hide progress bar on download complete
		 					downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		 				}
		 				if (downloadProgress != null) {
		 					downloadProgress.setVisibility(View.GONE);
		 				}
		 				refreshMenuItems();
		
						// With AUTOPLAY, the finished download is marked PLAYING and played by
						// track index. Otherwise it is marked DOWNLOADED.
						boolean autoPlay = intent.getBooleanExtra("com.pelvemex.JWEs.extra.AUTOPLAY", false);
						if (autoPlay) {
							Intent intentToStart
								= new Intent("com.pelvemex.JWEs.audio.action.PLAY",
										null, getApplicationContext(), AudioService.class);
							setStatusLabel(CacheStatus.PLAYING);
							if (cacheService != null && playlist != null) {
								// position stays -1 unless the service is on the shown track. In
								// that case setStatusAt stores the status together with the live
								// position, for example 42000, instead of only the status.
								int position = -1;
								if (isCurrentTrackActive()) {
									position = audioService.getPosition();
								}
								if (position != -1) {
									cacheService.setStatusAt(fromURI, position, CacheStatus.PLAYING);
								} else {
									cacheService.setStatus(fromURI, CacheStatus.PLAYING);
								}
							}
							intentToStart.putExtra("com.pelvemex.JWEs.extra.TRACK_INDEX",
									currentIndex);
							intentToStart.putExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE",
									2);
							startAudioService(intentToStart);
				        } else {
				        	setStatusLabel(CacheStatus.DOWNLOADED);
				        	if (cacheService != null && playlist != null) {
								int position = -1;
								if (isCurrentTrackActive()) {
									position = audioService.getPosition();
								}
								if (position != -1) {
									cacheService.setStatusAt(fromURI, position, CacheStatus.DOWNLOADED);
								} else {
									cacheService.setStatus(fromURI, CacheStatus.DOWNLOADED);
								}
				        	}
				        }
					}
				} else if ("com.pelvemex.JWEs.AudioCache.broadcast.DELETED".equals(action)) {
					String fromURI = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
 					if (fromURI != null && fromURI.length() > 0 &&
							(fromURI.equals(getCurrentUri()))) {

	 					// The deleted message shows for 4500 ms. Then the label is rebuilt from
	 					// the service's playing or paused state, or else from the cache status,
	 					// and the menu is refreshed.
	 					setStatusMessage(context.getString(R.string.status_deleted));
	 					if (handler != null) {
		 					 handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusLabel(CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusLabel(CacheStatus.PAUSED);
										} else {
											if (cacheService != null) {
												setStatusLabel(cacheService.getStatus(getCurrentUri()));
											}
										}
									} else {
										if (cacheService != null) {
											setStatusLabel(cacheService.getStatus(getCurrentUri()));
										}
									}
									refreshMenuItems();
								}
		 					 }, 4500);
	 					}
	 					Toast.makeText(Podcast32297_Episode.this, context
	 							.getString(
								R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
 					}
				}
				else if ("com.pelvemex.JWEs.AudioCache.broadcast.CANCELLED".equals(action)) {
 					String fromURI = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
 					if (fromURI != null && fromURI.length() > 0 &&
								(fromURI.equals(getCurrentUri()))) {
	            		// A cancelled download for the shown episode updates the label and the
	            		// menu.
	            		setStatusLabel(CacheStatus.CANCELLED);
	            		refreshMenuItems();
            		}
 				}
				else if ("com.pelvemex.JWEs.AudioCache.broadcast.ERROR".equals(action)) {
 					String fromURI = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
 					if (fromURI != null && fromURI.length() > 0 &&
									(fromURI.equals(getCurrentUri()))) {
	 					// A non-empty error message is shown inside the error_message string;
	 					// otherwise the plain ERROR label is shown.
	 					String error = intent.getStringExtra("com.pelvemex.JWEs.extra.ERROR_MESSAGE");
	 					if (error != null && error.length() > 0) {
	 						setStatusMessage(context.getString(R.string.error_message,error));
	 					} else {
	 						setStatusLabel(CacheStatus.ERROR);
	 					}
	 					refreshMenuItems();
 					}
				} else if ("com.pelvemex.JWEs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
					// Status changes use the FILE extra rather than FROM_URI. STATUS must name a
					// CacheStatus constant for valueOf.
					String fromURI = intent.getStringExtra("com.pelvemex.JWEs.extra.FILE");
 					if (fromURI != null && fromURI.length() > 0 &&
							(fromURI.equals(getCurrentUri()))) {
						String statusString = intent.getStringExtra("com.pelvemex.JWEs.extra.STATUS");
 	        			if (statusString != null) {
 	        				CacheStatus status = CacheStatus.valueOf(statusString);
                			setStatusLabel(status);
                			refreshMenuItems();
 	        			}
 					}
				}
    		}
    }

	/**
	 * Receives the file downloader's progress, cancel and error broadcasts, and applies them only
	 * to the shown episode's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelvemex.JWEs.FileDownloader.broadcast.PROGRESS".equals(action)) {
        		String fromURI = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
 				if (fromURI != null && fromURI.length() > 0 &&
						(fromURI.equals(getCurrentUri()))) {

					long bytesCopied = intent.getLongExtra("com.pelvemex.JWEs.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.pelvemex.JWEs.extra.TOTAL_BYTES", 0);

					// With a known total, the byte counts become kilobytes through
					// TimeFormat.toKilobytes to fit the ProgressBar's int range. The bar hides
					// once progress reaches the total. A total of 0 shows only the bytes copied so
					// far.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormat.formatProgress(context, 
								bytesCopied, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));

						int progress = TimeFormat.toKilobytes(bytesCopied);
						int total = TimeFormat.toKilobytes(totalBytes);
						
						if (downloadProgress == null) {
		 					downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		 				}
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
			 				downloadProgress.setProgress(progress);
			 				downloadProgress.setVisibility(
			 						progress < total ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormat.formatDownloadedBytes(context,
								bytesCopied,
								context.getString(R.string.downloading_x_bytesize)));
					}
	 				// Refreshing here hides download and shows cancel once a download is under
	 				// way.
	 				refreshMenuItems();
 				}
			} 
			else if ("com.pelvemex.JWEs.FileDownloader.broadcast.CANCELLED".equals(action)) {
 				String fromURI = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
 				if (fromURI != null && fromURI.length() > 0 &&
						(fromURI.equals(getCurrentUri()))) {

					setStatusLabel(CacheStatus.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
	    				// A cancelled download hides the progress bar along with updating the
	    				// label.
	    				downloadProgress.setVisibility(View.GONE);
	    			}
					refreshMenuItems();
	 			}
			}
 			else if ("com.pelvemex.JWEs.FileDownloader.broadcast.ERROR".equals(action)) {
 				String fromURI = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
 				if (fromURI != null && fromURI.length() > 0 &&
						(fromURI.equals(getCurrentUri()))) {

	 				String error = intent.getStringExtra("com.pelvemex.JWEs.extra.ERROR_MESSAGE");
	 				if (error != null && error.length() > 0) {
	 					setStatusMessage(context.getString(R.string.error_message, error));
	 				} else {
	 					setStatusLabel(CacheStatus.ERROR);
	 				}
	 				if (downloadProgress == null) {
	 					downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	 				}
	 				if (downloadProgress != null) {
	 					downloadProgress.setVisibility(View.GONE);
	 				}
	 				refreshMenuItems();
 				}
			}
		}
	}
	
	/**
	 * Follows the same rules as onPrepareOptionsMenu, except that cancel shows only while
	 * DOWNLOADING. The menu is invalidated only when some visibility actually changed, which
	 * avoids a redraw on every progress broadcast.
	 */
	private void refreshMenuItems() {
		boolean refreshNeeded = false;
		if (cacheService != null && playlist != null) {
			String uri = getCurrentUri();

			AudioItem item = playlist.getItem(this.currentIndex);
			boolean isDownloadable = (
					item != null
					&& item.isDownloadable()
					&& !cacheService.isCached(uri)
			);

			if (downloadItem != null) {
				boolean showItem = (
						isDownloadable
						&& isDownloadable(uri)
				);
				if (downloadItem.isVisible() != showItem) {
					downloadItem.setVisible(showItem);
					refreshNeeded = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean showItem = (
						isDownloadable 
						&& cacheService != null && (
								cacheService.getStatus(uri)
								== CacheStatus.DOWNLOADING)
						);
				if (cancelDownloadItem.isVisible() != showItem) {
					cancelDownloadItem.setVisible(showItem);
					refreshNeeded = true;
				}
			}
			if (deleteItem != null) {
				boolean showItem
					= cacheService.isCached(getCurrentUri());
				if (deleteItem.isVisible() != showItem) {
					deleteItem.setVisible(showItem);
					refreshNeeded = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				refreshNeeded = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				refreshNeeded = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				refreshNeeded = true;
			}
		}
		if (refreshNeeded) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Shows goto while the service holds this playlist and its current index is not the shown
	 * track. The menu is invalidated only when the visibility flips.
	 */
	private void refreshGotoItem() {
		if (gotoItem != null) {
			boolean originallyShowing = gotoItem.isVisible();
			boolean newShowing = (
					audioService != null
					&& currentIndex != -1
					&& isPlaylistActive()
					&& !(playlist != null
						&& playlist.getCurrentIndex() == currentIndex)
			);
			if (originallyShowing != newShowing) {
				gotoItem.setVisible(newShowing);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Beyond the header, items are added only when the cache is bound and a playlist is
		// loaded.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (cacheService != null && playlist != null) {
			AudioItem currItem = playlist.getItem(this.currentIndex);
			// Downloadable, uncached items get download, cancel, stream, pause and stop choices
			// according to their cache status and the service state.
			if (currItem != null && currItem.isDownloadable() 
					&& !cacheService.isCached(getCurrentUri())) {
		    	if (downloadEnabled && isDownloadable(getCurrentUri())) {
		    		addMenuItem(
			    			menu, CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY,
			    			R.string.audio_context_menu_download_and_play);
			        addMenuItem(
			    			menu, CONTEXT_MENU_ITEM_DOWNLOAD,
			    			R.string.audio_context_menu_download);
		    	}
				if (isDownloadQueued(getCurrentUri())) {
					addMenuItem(
			    			menu, CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD,
			    			R.string.audio_context_menu_cancel_download);
				}
		    	if (cacheService != null) {
			        CacheStatus cacheStatus = cacheService.getStatus(getCurrentUri());
			        // Streaming is offered unless the item is already streaming, downloading,
			        // downloaded, playing or paused.
			        boolean isStreamable = (
			        		cacheStatus != CacheStatus.STREAMING
			        		&& cacheStatus != CacheStatus.DOWNLOADING
			        		&& cacheStatus != CacheStatus.DOWNLOADED
			        		&& cacheStatus != CacheStatus.PLAYING
			        		&& cacheStatus != CacheStatus.PAUSED
				        );
			        if (isStreamable) {
			        	addMenuItem(
			    				menu, CONTEXT_MENU_ITEM_STREAM,
			    				R.string.audio_context_menu_stream);
			        }
		    	}
	    		if (isCurrentTrackActive() && audioService.isPlaying()) {
			    	addMenuItem(
			    			menu, CONTEXT_MENU_ITEM_PAUSE,
			    			R.string.audio_context_menu_pause);
	    		}
		        if (isCurrentTrackActive() && (audioService.isPlaying()
		        		|| audioService.isPaused())) {
		        	addMenuItem(
		    				menu, CONTEXT_MENU_ITEM_STOP,
		    				R.string.audio_context_menu_stop);
		        }
			} else if (audioService == null) {
	    		if (!isCurrentTrackActive() || !audioService.isPlaying()) {
			    	addMenuItem(
			    			menu, CONTEXT_MENU_ITEM_PLAY,
			    			R.string.audio_context_menu_play);
	    		}
	    	} else {
	    		if (!isCurrentTrackActive() || !audioService.isPlaying()) {
			    	addMenuItem(
			    			menu, CONTEXT_MENU_ITEM_PLAY,
			    			R.string.audio_context_menu_play);
		        }
	    		if (isCurrentTrackActive() && audioService.isPlaying()) {
			    	addMenuItem(
			    			menu, CONTEXT_MENU_ITEM_PAUSE,
			    			R.string.audio_context_menu_pause);
	    		}
		        if (isCurrentTrackActive() && (audioService.isPlaying()
		        		|| audioService.isPaused())) {
		        	addMenuItem(
		    				menu, CONTEXT_MENU_ITEM_STOP,
		    				R.string.audio_context_menu_stop);
		        }
	    	}

	    	// Rewind is offered only when the seek bar is past 0; delete is offered only when the
	    	// file is cached.
	    	if (seekBar != null && seekBar.getProgress() > 0) {
	    		addMenuItem(
		    			menu, CONTEXT_MENU_ITEM_REWIND,
		    			R.string.audio_context_menu_rewind);
	    	}
			if (cacheService.isCached(getCurrentUri())) {
				addMenuItem(
		    			menu, CONTEXT_MENU_ITEM_DELETE,
		    			R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intentToStart;
		// Pause, stop, rewind, delete, download and cancel return at once. Play, stream and
		// download-and-play break out to the analytics call and then return true.
		switch (menuItem.getItemId()) {
 			case CONTEXT_MENU_ITEM_PAUSE:
 				if (isCurrentTrackActive()) {
 					pausePlayback();	
 				}
			    return true;
 			case CONTEXT_MENU_ITEM_STOP:
 				if (isPlaylistActive()) {
 					// activate service's Stop functionality
 					Intent stopIntent = new Intent("com.pelvemex.JWEs.audio.action.STOP", null,
 				    		this.getApplicationContext(), AudioService.class);
 					startService(stopIntent);
 				}
			    return true;
 			case CONTEXT_MENU_ITEM_PLAY:
 				playCurrent(playMode);
			    break;
 			case CONTEXT_MENU_ITEM_STREAM:
 				playCurrent(PlayMode.STREAM);
 				break;
 			case CONTEXT_MENU_ITEM_REWIND:
 				if (isPlaylistActive()) {
 					// Same rewind as in the options menu: the service seeks to 0 and the saved
 					// position of its current item is cleared.
 					audioService.seekTo(0);
 					if (cacheService != null && playlist != null) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null) {
							cacheService.setIndex(item.uri, 0);
						}
					}
					if (this.getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
 				}
 		        return true;
 			case CONTEXT_MENU_ITEM_DELETE:
		        if (cacheService != null) {
		        	cacheService.deleteFile(getCurrentUri());
				} else {
					intentToStart
						= new Intent("com.pelvemex.JWEs.AudioCache.action.DELETE", null,
							this.getApplicationContext(), AudioCacheService.class);
					intentToStart.putExtra(
							"com.pelvemex.JWEs.extra.FROM_URI",
							getCurrentUri());
					startService(intentToStart);
				}
		        return true;
 			case CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY:
 				if (cacheService != null) {
 					// Download-and-play passes AUTOPLAY true, either directly or through the
 					// intent. Playback then starts from the cache receiver's DOWNLOADED handling.
 					cacheService.download(getCurrentUri(), false, true);
 				} else {
		        	intentToStart
						= new Intent("com.pelvemex.JWEs.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(), AudioCacheService.class);
		        	intentToStart.putExtra("com.pelvemex.JWEs.extra.FROM_URI",
		        			getCurrentUri());
		        	intentToStart.putExtra("com.pelvemex.JWEs.extra.AUTOPLAY",
		        			true);
		        	startService(intentToStart);
 				} 
 				break;
 			case CONTEXT_MENU_ITEM_DOWNLOAD:
 				if (cacheService != null) {
 					cacheService.download(getCurrentUri(), false, false);
 				} else {
					intentToStart
						= new Intent("com.pelvemex.JWEs.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(), AudioCacheService.class);
					intentToStart.putExtra("com.pelvemex.JWEs.extra.FROM_URI",
							getCurrentUri());
					intentToStart.putExtra("com.pelvemex.JWEs.extra.AUTOPLAY",
							false);
					startService(intentToStart);
 				} 
 				return true;
 			case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
		        if (cacheService != null) {
		        	cacheService.cancelDownload(getCurrentUri());
				}
		        return true;
 			default:
 				return super.onContextItemSelected(menuItem);
		}
		getActivityTitleForAnalytics();
		return true;
	}
	
	// Starts the audio service and binds to it if not bound yet
	private void startAudioService(Intent serviceIntent) {
		// Binding with the same play intent when not yet bound makes audioConnection reconcile the
		// playlist on connect. When already bound, the controls are refreshed straight away.
		this.startService(serviceIntent);
		if (!audioBound) {
			audioBindRequested = true;
			this.bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			// refresh the UI if showing
			refreshPlaybackUi();
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A color of -1 means no swatch, so the backgrounds are left unchanged. The text color
		// always goes to applyTintColor, where -1 falls back to the toolbar theme.
		if (color != -1) {
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			toolbarColor = color;
			if (controls != null) {
				controls.setBackgroundColor(color);
			}
			
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(color);
			}
		}
		applyTintColor(textColor);
	}

	private void applyTintColor(int textColor) {
		// With -1, the tint comes from the theme's toolbar_theme attribute. If that attribute
		// resolves to 0, the previous tintColor is kept.
		if (textColor == -1) {
			int toolbarThemeResId = ThemeResolver.resolveThemeResource(
					this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				textColor = ThemeResolver.toColor(
						ThemeResolver.getThemeValue(this, 
								toolbarThemeResId));
				
				tintColor = textColor;
			}
		} else {
			tintColor = textColor;
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN recolors the icon shapes with tintColor while keeping their transparency.
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView)findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView)findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView)findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
	}
	
	@Override
    public void onBackPressed() { 
        // The activity is finished before the default back handling runs.
        this.finish();
        
        super.onBackPressed();
    }
	
	/**
	 * Sets the layout of this activity.
	 */
	@Override
	protected void setContentView() {
		// All views looked up by id in this class are expected in this layout or in the controls
		// placed into its stub.
		super.setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Analytics uses the podcast's activity title string.
		return this.getString(R.string.Podcast32297_activity_title);
	}
    
	@Override
	protected String getActivityTypeForAnalytics() {
	      // A fixed type name is reported to analytics for this screen.
	      return "Podcast Episode";
	}
}
