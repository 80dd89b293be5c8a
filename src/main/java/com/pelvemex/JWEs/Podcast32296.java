/*
 * Shows one podcast's episode list and drives playback, download caching and ringtone setting for
 * its episodes. onStart binds AudioService and AudioCacheService and registers four broadcast
 * receivers; onStop saves the playlist when it is expandable and releases the bindings and
 * receivers. The two ServiceConnection callbacks hand the playlist to the player, attach the cache
 * to the EpisodeListAdapter and start a CacheUpdateTask. That task brings each episode's cache
 * record into line with the files on disk and with the player's state. The playlist is built from
 * resource arrays, or it comes from Podcast32296_PlaylistManager, whose answers arrive as
 * broadcasts. Track-info dialog text, status text and refresh-progress flags are stored in the
 * instance Bundle and read back in onCreate.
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
import android.content.res.AssetManager;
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
import android.support.v4.content.ContextCompat;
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
import java.util.Date;

/**
 * The activity is its own click listener, episode-click listener and context-menu builder, so
 * refreshPlaylistAdapter passes this instance to the EpisodeListAdapter three times.
 */
public class Podcast32296 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.ContextMenuBuilder {
    /**
     * Static and only read in onBuildContextMenu, so every instance offers the download entries
     * for remote, non-live, uncached episodes.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Used only by isParentReachable.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Set from the binder in audioConnection and cleared in onDestroy. Binding completes
     * asynchronously, so nearly every playback path checks this for null before using it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * The pending flag is raised before bindService, so a second onStart cannot bind again before
     * the connection arrives. onStop unbinds when either flag is set and then clears both.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the task most recently started by startCacheUpdate; onStop cancels the one held here.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * View inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Text for the track-info dialog, kept in fields so that onSaveInstanceState can store it and
     * onPrepareDialog can refill a recreated dialog after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Episode whose info is being fetched behind progress dialog 3. It is saved as
     * GettingTrackInfo, and onCreate treats a restored value as a fetch still to finish.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask metadataTask;
    /**
     * Uri whose status request last came back as HTML. shouldFetchStatus refuses it, so a repeat
     * request on that live stream opens the dialog without a new fetch. It is saved under
     * LastBad7Html.
     */
    volatile String lastBadStatusUri;

    /**
     * Decided in onCreate by Playlist.isExpandable. When true, the playlist goes through the
     * manager's load, expand and save cycle, and onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the player exist. audioConnection and
     * refreshPlaylistAdapter consume it and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean configChangePending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item found in onCreateOptionsMenu. It stays null while the refresh entry is
     * removed or the menu has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before refreshMenuItem existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh entry in the options menu. It is true when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be open. It is saved, and it lets onPrepareDialog skip
     * filling a dialog that was closed.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the adapter. The loaders replace it, and audioConnection swaps in the
     * player's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    private BackgroundLoadTask cacheLoadTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	private String statusText;
	/**
	 * -1 means not computed yet; onCreate fills it once from ShareTextHelper.getAnalyticsCode, and
	 * it picks the fallback share text.
	 */
	int shareTextIndex = -1;
	/**
	 * Hold a ringtone request while permission prompts are open, with -1 meaning none. The type is
	 * 1 for ringtone, 2 for notification and 3 for alarm, and it doubles as the storage-permission
	 * request code.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayMode playbackSource = PlayMode.STREAM;
	/**
	 * Created once and reused, so repeated repeat-mode taps replace the message text instead of
	 * queueing new toasts.
	 */
	private Toast statusToast = null;

    private int swatchColor = -536870913;
    private int swatchTextColor = -536870913;
    /**
     * The pending flag is set as soon as bindService is called, so startAudioService does not bind
     * twice while the connection is still on its way.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindPending = false;
    /**
     * All three are false in this class, so context-menu groups 1 to 3 reach their break and
     * onContextItemSelected returns true with no action.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * Gates the share entry in each row's context menu and the group 4 handler.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the toolbar.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each timeBlinker run, so the label alternates between hidden and shown.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate from the default display; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

	/**
	 * The binder is a ServiceBinder whose serviceRef yields the AudioService instance; the cast
	 * assumes that binder type.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            // If the player holds no tracks, it takes this playlist outright. If it already plays
            // the same playlist, its instance replaces the local one so list and player share
            // position and state. A player busy with a different playlist is left unchanged.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        // The adapter is repointed at the player's instance so rows show that
                        // copy's current index and state.
                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // Runs here because the cache update compares cache records with the player's
                // current item, which only exists once the service is bound.
                startCacheUpdate();

                // autoPlayPending asks for autoplay of track 0 once the service exists. It is
                // cleared here so a second connect does not restart playback.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Makes onPrepareOptionsMenu run again so goto_current_track can appear now that the
            // player is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };
	
	/**
	 * Binding callbacks for AudioCacheService, which supplies download status and saved positions
	 * for the rows.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Points the cache at this activity's own data file; the LOADED broadcast is matched
            // against the same name before refreshing.
            audioCacheService.selectFile("Podcast32296_cache.dat");
            // Caching on the player is enabled only when the player already holds this playlist.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            // The adapter may not exist yet if the playlist is still loading;
            // refreshPlaylistAdapter passes the cache in when it builds the adapter.
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            // A fresh cache binding means records can now be checked against files and player
            // state.
            startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the reference after the binding is lost; the adapter is detached from the
            // cache for the same reason.
            cacheLoadTask = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };
    /**
     * Each run toggles the current-time label: the first run hides it, because timeVisible starts
     * false, and the next run shows it again.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time label to the player's position and reposts itself once a second.
     * It stops by itself once the player is no longer playing, so something else must post it
     * again.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            // A position of -1 means the player has none; the bar still gets -1 and the label
            // reads 0:00.
            int millis = audioService.getPosition();
            if (millis != -1) {
                seekBar.setProgress(millis);
                if (currentTimeView == null) {
                    // The label is looked up once and kept in the field after the first lookup
                    // that succeeds.
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormat.formatTime(millis));
                }
            } else {
                seekBar.setProgress(millis);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }
            // Rescheduling only while playing keeps a paused or stopped player from being polled.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressTicker, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    /**
     * Builds share text in the form title, then artist, album and date in parentheses, then the
     * uri, wrapped by R.string.listening_to. Example: title "Ep 1", artist "Ann", no album or
     * date, uri "u" gives "Ep 1 (Ann) u". Without a title only the uri is used, and with neither
     * the empty description is still wrapped.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null  && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist, hasAlbum, hasDate;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasDate = date != null && date.length() > 0;
                // The parentheses appear only when at least one of artist, album or date is
                // non-empty; the separators depend on which of them came first.
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and formatted abbreviated,
                            // date only, in the device locale.
                            Date releaseDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            Date releaseDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasDate) {
                        Date releaseDate = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // The title is known to be non-empty here, so a single space always separates it
                // from the uri.
                if (title.length() > 0) {
                    title += " ";
                }
                description = title + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Saves the request first, so the dialog, the permission callback and onActivityResult can all
     * finish or abandon it. If storage writing is already granted, the type is applied at once and
     * the pending pair is cleared.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system advises a rationale, a dialog explains it first. OK requests the
            // permission with the pending type as its request code. Cancel, any other button or
            // dismissing the dialog clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast32296.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // The type doubles as the request code, so onRequestPermissionsResult can tell which
            // sound to set from codes 1 to 3.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Request types 1..3 map to ringtone, notification sound and alarm sound.
        switch (type) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        // A type outside 1 to 3 does nothing but still clears the pending pair.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the given age limit as an
     * extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent loadPlaylist = new Intent("com.pelvemex.JWEs.Podcast32296.PlaylistManager.action.LOAD", null, this, Podcast32296_PlaylistManager.class);
        loadPlaylist.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.FILENAME", "Podcast32296_playlist.json");
        loadPlaylist.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadPlaylist);
    }

    /**
     * Clears the fetch state, then, on the UI thread, swaps progress dialog 3 for info dialog 2.
     * Status lines are built only when result is a real result, compared by reference with
     * DownloadResult.empty().
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String statusStr = "";
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty song title from the result goes below the episode title,
                        // after a blank line.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep +
                                    result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines are built: online or offline from whether serverStatus is
                        // non-zero, then current and unique listeners, peak listeners, max
                        // listeners and bitrate.
                        statusStr = getString(result.serverStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSep +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                lineSep +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSep +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSep +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = statusStr;
                    // Artist, album and year are emptied so values from an earlier dialog never
                    // show; onPrepareDialog hides any section whose text is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchStatus(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the player and the local playlist, then stores its enum name under
     * REPEAT_MODE in a private preferences file with a synchronous commit. A toast is shown only
     * for a non-empty message; the options-menu path passes null, so it changes the mode silently.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.pelvemex.JWEs.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (statusToast != null) {
                    statusToast.setText(message);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * One listener serves both OK and Cancel, so it tells them apart by the which argument; the
     * cancel listener covers dismissal by back or an outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener){
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns false for a null uri and for the uri that last answered with HTML, so only that one
     * stream is skipped.
     */
    private boolean shouldFetchStatus(String uri) {
        return uri != null && !uri.equals(lastBadStatusUri);
    }

    /**
     * Explains the need to change system settings, and OK opens the system write-settings screen
     * for this package with request code 50. onActivityResult picks the request up again from the
     * pending pair; Cancel or dismissal clears it.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelvemex.JWEs"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the player without losing its place. If the player holds a
     * list that matches neither the old nor the new playlist, it is left alone. If the player's
     * index and current item agree, for example both at 4, index 4 is reused. Otherwise the
     * player's item is looked up in the new list, first by equality and then by uri. An index that
     * ends as -1 leaves the new list's own index in place.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.isDebug();
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's playback state, so the context menu and saved
                // state report what the player is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the track title view. The view is
     * looked up again after onStop or playTrack clears the field.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

	/**
	 * Marks the index current, then reads the item through the adapter, so nothing plays until the
	 * adapter exists. The play intent carries the index and, when the cache holds a position of 0
	 * or more, a SEEK_TO. It binds if not yet bound, which reruns audioConnection.
	 */
	private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.pelvemex.JWEs.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // A negative value means no position is stored for this uri.
                int seekPos = audioCacheService.getProgress(item.uri);
                if (seekPos >= 0) {
                    playIntent.putExtra("com.pelvemex.JWEs.extra.SEEK_TO", seekPos);
                }
            }
            startService(playIntent);
            // Forces showStatusText to look the view up again after playback restarts.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioBindPending = true;
                // Binds with the play intent; the connection callback then syncs the playlist and
                // may run autoplay.
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
	}

    /**
     * Checks, in order, that external storage is mounted, that the index is valid, that the item
     * is not a live stream, and, for the ringtone type only, that the device is a phone. Then
     * SetRingtoneService receives the item, the playlist's folder and the RingtoneManager type;
     * each failure shows a toast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        boolean isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!isExternalStorageAvailable) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                // A missing TelephonyManager counts as a phone; only a device reporting
                // PHONE_TYPE_NONE is refused, and only for ringtones, since notification and alarm
                // sounds stay allowed.
                boolean isPhone = telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

                if (isPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.pelvemex.JWEs.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.pelvemex.JWEs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.pelvemex.JWEs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int stringID;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringID = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringID = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringID);
    }

    /**
     * Returns "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return ("Podcast").toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist template with its id, a manual play trigger, the shuffle mode,
     * repeat OFF and the episode class, and puts it in the manager's shared slot. The EXPAND
     * intent then names the four track resource arrays and the JSON file and asks for a save
     * afterwards. Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * arrives.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.pelvemex.JWEs.Podcast32296.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast32296_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistId = "Podcast32296/podcast_playlist_811399_483435_32296";
        builder.playTrigger = Playlist.PlayTrigger.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.pelvemex.JWEs.Podcast32296_Episode";
        // The template goes into the manager's slot before the intent is sent.
        Podcast32296_PlaylistManager.setCurrentPlaylist(builder.build());
        expand.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast32296_track_files);
        expand.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast32296_track_titles);
        expand.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast32296_track_descriptions);
        expand.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast32296_track_types);
        expand.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.FILENAME", "Podcast32296_playlist.json");
        expand.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time and swaps the playlist and cache into it after that. It
     * then scrolls back to the row saved under listIndex by savePlaybackState, and runs any
     * pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The cache may still be null here; cacheConnection passes it in later through
            // setCacheSource.
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast32296));
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (autoPlayPending && playlist != null && audioService != null) {
            boolean nowPlaying = playlist.isSameAs(audioService.getPlaylist());
            // Autoplay starts track 0 only when the player is stopped, or paused on a different
            // playlist; the flag is cleared either way, so it fires at most once.
            if (audioService.isStopped() || (audioService.isPaused() && !nowPlaying)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Supplies the shuffle mode given to each playlist this activity builds or receives, and the
     * shuffle indicator in onClick compares against it.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, falling back to 0 when no row fits entirely, for example
     * an empty list. With a playlist it also saves the playback state name and current index,
     * using the activity's own private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the bound player holds a playlist that isSameAs reports equal to this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Expands the refresh item's action view as a progress indicator; if the menu is not built
     * yet, the request is kept in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the pending request even when there is no item to collapse, so a later menu build
     * does not show stale progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Puts the current playlist in the manager's shared slot and asks it to save to the same JSON
     * file the LOAD and EXPAND intents use.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.pelvemex.JWEs.Podcast32296.PlaylistManager.action.SAVE", null, this, Podcast32296_PlaylistManager.class);
        saveIntent.putExtra("com.pelvemex.JWEs.PlaylistManager.extra.FILENAME", "Podcast32296_playlist.json");
        Podcast32296_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Starts a new task on each call; the field keeps only the newest, and that is the one onStop
     * cancels.
     */
    private void startCacheUpdate() {
        cacheUpdateTask = new CacheUpdateTask();
        if (cacheUpdateTask != null) {
            cacheUpdateTask.execute(new Void[0]);
        }
    }

    /**
     * Only binds, using BIND_AUTO_CREATE, with the START action and player type 2; the pending
     * flag keeps repeated calls from stacking bindings.
     */
    private void startAudioService() {
        if (!audioServiceBound && !audioBindPending) {
            audioBindPending = true;
            Intent startIntent = new Intent("com.pelvemex.JWEs.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Runs off the UI thread and walks every playlist item. It clears the downloaded flag when the
     * file is gone, queues allowed downloads and brings play-status marks into line with the
     * player. It returns TRUE when any record changed, so onPostExecute redraws the list only
     * then.
     */
    final class CacheUpdateTask extends AsyncTask {
        public CacheUpdateTask() { super(); }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean needUpdate = false;

            // Without a playlist or a bound cache there is nothing to reconcile, so FALSE is
            // returned.
            if (playlist == null || audioCacheService == null) {
                return Boolean.valueOf(needUpdate);
            }

            boolean storageAvailable = CachePreferences.isStorageAvailable();
            boolean autoDownload = NetworkUtils.isDownloadAllowed();

            if (audioService != null) {
                boolean nowPlaying = playlist.isSameAs(audioService.getPlaylist());
                // When the player is on another playlist, the empty item is used as the current
                // track to compare against.
                AudioItem currentTrack = nowPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentTrack = item.matches(currentTrack);

                        if (audioCacheService.contains(uri)) {
                            CacheItem itemData = audioCacheService.getItem(uri);
                            if (itemData.downloaded) {
                                // A downloaded record stays so only if storage is available, the
                                // uri is non-empty and the file exists; a file removed outside the
                                // app, for example, resets the flag.
                                boolean foundGoodCacheFile = storageAvailable && audioCacheService != null && uri != null && uri.length() > 0
                                        && new File(audioCacheService.getFilePath(uri)).exists();
                                if (!foundGoodCacheFile) {
                                    audioCacheService.setDownloaded(uri, false);
                                    needUpdate = true;
                                }
                            }

                            CacheItem.CacheStatus status = itemData.status;
                            // A queued item starts downloading only when NetworkUtils allows it
                            // and the item is remote and not a live stream.
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && !item.source.isLiveStream()) {
                                    audioCacheService.download(item.uri, false, false);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                // A PLAYING or STREAMING mark left on a row that is not the
                                // player's current track is reset to STOPPED.
                                if (!nowPlaying || !isCurrentTrack) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    needUpdate = true;
                                }
                            }
                        }

                        // The current track takes its status from the player: playing and
                        // streaming gives STREAMING, playing alone gives PLAYING, paused gives
                        // PAUSED. Any other state leaves the record untouched.
                        if (nowPlaying && isCurrentTrack) {
                            boolean statusKnown = true;
                            CacheItem.CacheStatus status = null;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    status = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    status = CacheItem.CacheStatus.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                status = CacheItem.CacheStatus.PAUSED;
                            } else {
                                statusKnown = false;
                            }
                            if (statusKnown) {
                                audioCacheService.setStatus(uri, status);
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else {
                // With no player bound, only the downloaded-file check runs.
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (!audioCacheService.contains(uri)) {
                            continue;
                        }
                        CacheItem itemData = audioCacheService.getItem(uri);
                        if (!itemData.downloaded) {
                            continue;
                        }
                        boolean foundGoodCacheFile = storageAvailable && audioCacheService != null && uri != null && uri.length() > 0
                                && new File(audioCacheService.getFilePath(uri)).exists();
                        if (!foundGoodCacheFile) {
                            audioCacheService.setDownloaded(uri, false);
                            needUpdate = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(needUpdate);
        }

        /**
         * A cancelled task never touches the adapter, and an unchanged cache skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean)result;
            if (!isCancelled()) {
                if (needUpdate && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, so cache events are handled only while the
     * activity is visible.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvemex.JWEs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast32296.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelvemex.JWEs.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.pelvemex.JWEs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.indexOfUri(uri);
                    }
                    if (trackIndex != -1) {
                        boolean shouldPlay = intent.getBooleanExtra("com.pelvemex.JWEs.extra.AUTOPLAY", false);
                        if (shouldPlay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                            }
                            Intent playIntent = new Intent("com.pelvemex.JWEs.audio.action.PLAY", null, Podcast32296.this, AudioService.class);
                            playIntent.putExtra("com.pelvemex.JWEs.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", 2);
                            startService(playIntent);
                            startAudioService();
                        }
                    }
                }
            } else if ("com.pelvemex.JWEs.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int trackIndex = playlist.indexOfUri(uri);
                        if (trackIndex != -1) {
                            Toast.makeText(Podcast32296.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.pelvemex.JWEs.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvemex.JWEs.extra.FILENAME");
                // Only this activity's cache file triggers a reconcile and redraw; other screens'
                // cache files are ignored.
                if (filename != null && filename.equals("Podcast32296_cache.dat")) {
                    startCacheUpdate();
                    RecyclerView.Adapter adapter = Podcast32296.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.pelvemex.JWEs.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.pelvemex.JWEs.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.pelvemex.JWEs.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast32296.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast is dropped unless the player is on this playlist, so another playlist's
     * progress never moves this seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.pelvemex.JWEs.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.pelvemex.JWEs.extra.STATE");
                intent.getIntExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", 0);
                // A state change redraws all rows, so their play-state marks follow the player.
                RecyclerView.Adapter adapter = Podcast32296.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelvemex.JWEs.broadcast.POSITION_CHANGED".equals(action)) {
                // Does nothing while seekBar is null, as it is after onStop.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pelvemex.JWEs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormat.formatTime(seekPosition));
                    }
                }
            } else if ("com.pelvemex.JWEs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.pelvemex.JWEs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pelvemex.JWEs.broadcast.ERROR".equals(action)) {
                // Player errors show in the track title view and are kept in statusText.
                String message = intent.getStringExtra("com.pelvemex.JWEs.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatusText(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers to the LOAD, EXPAND and SAVE intents.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvemex.JWEs.Podcast32296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the local playlist is replaced, against the old one. It is also
                // true when the player holds no playlist, so a new list goes straight to an idle
                // player.
                boolean nowPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist plist = Podcast32296_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    // The loaded list takes repeat OFF and the current shuffle mode, goes to the
                    // player through adoptPlaylist, fills the adapter, and is written back to the
                    // file.
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylistFile();
                    if (nowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.pelvemex.JWEs.Podcast32296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list is usable, so one is expanded from the track resources.
                expandPlaylist();
            } else if ("com.pelvemex.JWEs.Podcast32296.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED but without saving, since expandPlaylist
                // already asked the manager to save after expanding.
                boolean nowPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist plist = Podcast32296_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (nowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Progress hides even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.pelvemex.JWEs.Podcast32296.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelvemex.JWEs.Podcast32296.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.pelvemex.JWEs.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus. Only an expanding error clears the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvemex.JWEs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelvemex.JWEs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Negative indexes are ignored. The episode screen gets the index, and the playlist goes
     * through the manager's shared slot, since the intent carries only TRACK_INDEX. The launch is
     * wrapped in an AdLaunchRunnable handed to AdLoader.runAfterAd.
     */
    @Override
    public final void onEpisodeSelected(int episodeIndex) {
        if (episodeIndex < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast32296_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", episodeIndex);
        Podcast32296_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.runAfterAd(this, new AdLaunchRunnable(this, intent));
    }

    @Override
    public final void onBuildContextMenu(ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                if (item != null && item.isRemote() && !item.source.isLiveStream() && !audioCacheService.isCached(item.uri)) {
                    if (showDownloadOptions) {
                        CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(item.uri);
                        // Download is offered unless the item is already queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while the item
                        // streams.
                        boolean canDownload = downloadStatus != CacheItem.CacheStatus.QUEUED
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                                && downloadStatus != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as now playing only when the player holds this playlist and the
                    // row is its current index.
                    boolean nowPlaying = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (nowPlaying && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (nowPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        // Rewind needs a player position above 0 for the current row; for other
                        // rows it needs saved cache progress above 0.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean nowPlaying = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // This branch reads the playlist's stored playbackState, copied from the
                    // player in adoptPlaylist, not the player's live state.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is hidden only for the current row while it is Playing; pause also
                    // shows while Preparing, and stop shows in any state but Stopped.
                    if (!nowPlaying || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (nowPlaying) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share, group 4, is added for every valid row while shareEnabled holds.
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
	protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by ActivityHelper for the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Podcast");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32296_activity_title);
    }

    /**
     * Request 50 comes back from the write-settings screen. If writing is now allowed, the saved
     * request re-enters setRingtoneWithPermission, which may still ask for storage permission;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Handles the transport buttons. Play, pause and stop need a bound player; play sends the
	 * playlist's current index, or 0 without a playlist, with player type 2.
	 */
	@Override
	public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService == null) {
                    return;
                }
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.pelvemex.JWEs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", 2);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            } else if (id == R.id.pause) {
                if (audioService == null) {
                    return;
                }
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            } else if (id == R.id.stop) {
                if (audioService == null) {
                    return;
                }
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            } else if (id == R.id.prev) {
                // When the player is on this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String message;
                // Each tap moves on from the playlist's mode: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        applyRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        applyRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        applyRepeatMode(repeatMode, message);
                        break;
                }
            }
        }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onBuildContextMenu, and the group id selects the
        // action.
        final int index = item.getItemId();
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
		switch (item.getGroupId()) {
			case 1:
                // Each sound type first needs WRITE_SETTINGS; without it the system settings
                // screen is offered, and onActivityResult resumes the request.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;

            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;

            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;

            case 4:
                // Shares the chosen row's description, and falls back to the analytics share text
                // when that comes out empty.
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ShareTextHelper.getText(this, shareTextIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Rewind seeks the player to 0 for the current row and stores progress 0 in the cache,
            // so the next playTrack sends SEEK_TO 0. Other rows only get their stored progress
            // reset.
            case 18:
                if (playlist != null) {
                    boolean reset = false;
                    if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setIndex(playlist.getUri(index), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setIndex(playlist.getUri(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

			// Play and stream both go through playTrack for the row.
			case 15:
			case 14:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
				return true;

            case 16:
                // Pause and stop act only on the player's current row in this playlist; any other
                // row breaks out and returns true without acting.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Download goes through the bound cache, or, before it binds, through a DOWNLOAD
            // intent to the cache service, with autoplay off.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            intent = new Intent("com.pelvemex.JWEs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelvemex.JWEs.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pelvemex.JWEs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Same as download, but with autoplay on, so AudioCacheServiceReceiver plays the track
            // once DOWNLOADED or ALREADY_IN_CACHE arrives.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            intent = new Intent("com.pelvemex.JWEs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelvemex.JWEs.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pelvemex.JWEs.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

			// Cancelling needs the bound cache; there is no intent route for it.
			case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

			// Delete also uses the bound cache, or a DELETE intent to the cache service when none
			// is bound.
			case 19:
				if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.pelvemex.JWEs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelvemex.JWEs.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
				}
				break;

            // Remembers the item and opens progress dialog 3; onPrepareDialog starts the fetch
            // that leads to the info dialog.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();

                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
				return true;

            default:
                return super.onContextItemSelected(item);
		}
		// Groups whose preconditions failed and broke out still report the item as handled.
		return true;
	}
	
	/**
	 * Sets up the list, restores saved dialog and progress state, then picks the playlist source.
	 * If the manager is already busy, it waits for its broadcast. An expandable list is loaded
	 * through the manager. Otherwise the playlist is built from resources and shown at once.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		setToolbarTitle(com.pelvemex.JWEs.R.string.Podcast32296_activity_title);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so the code is computed once per instance.
        if (shareTextIndex == -1) {
            shareTextIndex = ShareTextHelper.getAnalyticsCode(this, getClass().getName());
        }

        boolean needMetadata = false;
        // Keys must match those written in onSaveInstanceState. A restored pendingTrackItem means
        // a fetch was running when the activity was recreated.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadStatusUri = bundle.getString("LastBad7Html");
            pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needMetadata = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;
        // A load already in progress is not restarted; on a fresh launch the expandable flag is
        // computed here because no bundle supplies it.
        if (Podcast32296_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast32296_track_types,
                        R.array.Podcast32296_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast32296_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast32296_track_types,
                    R.array.Podcast32296_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day-old saved list is accepted normally; the age limit drops to 0 when a
                // track-info dialog is open or being fetched.
                long maxAge = 0;
                if (!showingTrackInfo && !needMetadata) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A non-expandable list comes straight from the four resource arrays, with a
                // manual play trigger and repeat OFF, and is shown without a manager round trip.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = "Podcast32296/podcast_playlist_811399_483435_32296";
                builder = builder.loadTracks(this, R.array.Podcast32296_track_files, R.array.Podcast32296_track_titles, R.array.Podcast32296_track_descriptions, R.array.Podcast32296_track_types);
                builder.playTrigger = Playlist.PlayTrigger.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.pelvemex.JWEs.Podcast32296_Episode";
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Get the screen rotation.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancellation aborts the metadata task.
     * Dialog 2 is the track-info dialog, whose view is kept in trackInfoView for onPrepareDialog
     * and scroll saving.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 3:
                {
                    ProgressDialog pDialog = new ProgressDialog(this);
                    pDialog.setMessage(getString(R.string.getting_track_info));
                    pDialog.setIndeterminate(true);
                    pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling acts only when a task exists; the dialog is removed so
                            // the next showDialog(3) creates it afresh.
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingTrackItem = null;
                                Podcast32296.this.removeDialog(3);
                            }
                        }
                    });
                    return pDialog;
                }
            case 2:
                {
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    return new android.support.v7.app.AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK and cancel both clear the flag so the dialog is not saved
                                    // as open.
                                    Podcast32296.this.showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    Podcast32296.this.showingTrackInfo = false;
                                }
                            })
                            .create();
                }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows share as a toolbar action when enabled, and keeps refresh only for expandable
     * playlists. Any progress requested before the menu existed is then shown.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		// Passes the inflater and menu on to the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Aborts any running metadata fetch so its callback does not post a dialog after the activity
     * is gone.
     */
    @Override
	protected void onDestroy() {
		super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
		audioService = null;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // A false result lets the base class handle the item; the shuffle entries always go there.
        boolean result = true;
        boolean nowPlaying = false;
		switch (item.getItemId()) {
			case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
				break;
			case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
				break;
			case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
				break;
			case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
				break;
            case R.id.shuffle_mode_off:
                result = false;
                break;
            case R.id.shuffle_mode_on:
                result = false;
                break;
			case R.id.refresh:
				// The list position and state are saved before expanding, so
				// refreshPlaylistAdapter can restore the scroll once the new list arrives.
				savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
                // Opens the episode screen for the player's current track in this playlist;
                // otherwise a no_current_track toast shows and result goes back to true so the
                // base class is not asked.
                if (playlist != null && audioService != null) {
                    nowPlaying = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (nowPlaying && currentIndex != -1) {
                        Intent gotoIntent = new Intent(this, Podcast32296_Episode.class);
                        gotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        gotoIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast32296_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(gotoIntent);
                        break;
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
                if (!result) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    result = true;
                }
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
			case R.id.share:
                String message = "";
                // The player's now-playing text is preferred, unless it is the no_track
                // placeholder, followed by the current item's uri. Example: text "Ep 3" and uri
                // "u" give listening_to("Ep 3") then " u". With no player track, the playlist's
                // current item is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            message = describeItem(currentItem);
                        }
                    }
                }
                // With nothing to describe, the analytics share text from ShareTextHelper is used.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ShareTextHelper.getText(this, shareTextIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
				break;
			default:
                result = false;
		}
        if (!result) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
		return true;
	}
	
	/**
	 * Saves the scroll position and playback state each time the screen leaves the front.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
        configChangePending = false;
    }
	
	/**
	 * Dialog 2 is filled only while showingTrackInfo holds and its view exists. Each section
	 * (heading, divider and text) shows only when its text is non-empty, and the title falls back
	 * to track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                titleTextView.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the dialog's layout, when the restored
                    // offset can apply; returning early is harmless because the description is the
                    // last section.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView == null) {
                        return;
                    }
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem. Live streams use CacheMetadataTask
            // unless their uri is marked bad, assets use ArtworkLoadTask and other items use
            // RemoteMetadataTask. Each callback ends in showTrackInfo.
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                if (track.source.isLiveStream()) {
                    String uri = track.uri;
                    if (!shouldFetchStatus(uri)) {
                        showTrackInfo(track, DownloadResult.empty());
                    } else {
                        pendingTrackItem = track;
                        DownloadHandler callback = new DownloadHandler() {
                            @Override
                            public void handleExceptions(final Exception e) {
                                showTrackInfo(track, DownloadResult.empty());
                            }

                            @Override
                            public void handleFailure(DownloadResult result) {
                                showTrackInfo(track, result);
                            }

                            @Override
                            public void handleHtmlError(String html) {
                                // Only the live-stream path records the uri whose status page was
                                // HTML, so later requests for it skip the fetch.
                                lastBadStatusUri = track.uri;
                                showTrackInfo(track, DownloadResult.empty());
                            }

                            @Override
                            public void handleResult(final DownloadResult result) {
                                showTrackInfo(track, result);
                            }
                        };
                        CacheMetadataTask task = new CacheMetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{track.uri});
                    }
                } else {
                    pendingTrackItem = track;
                    DownloadHandler callback = new DownloadHandler() {
                        @Override
                        public void handleExceptions(final Exception e) {
                            showTrackInfo(track, DownloadResult.empty());
                        }

                        @Override
                        public void handleFailure(DownloadResult result) {
                            showTrackInfo(track, result);
                        }

                        @Override
                        public void handleHtmlError(String html) {
                            showTrackInfo(track, DownloadResult.empty());
                        }

                        @Override
                        public void handleResult(DownloadResult result) {
                            showTrackInfo(track, result);
                        }
                    };

                    if (track.isAsset()) {
                        ArtworkLoadTask task = new ArtworkLoadTask(callback);
                        metadataTask = task;
                        try {
                            String uri = track.uri;
                            String folder = playlist.folder;
                            // A non-empty playlist folder prefixes the asset path: folder "audio"
                            // and uri "ep1.mp3" open "audio/ep1.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetManager assets = getAssets();
                            AssetFileDescriptor afd = assets.openFd(uri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else if (handler != null) {
                // With no track to fetch, for example a restored dialog after the item was
                // cleared, the progress dialog is dismissed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu goes back to the current track only while the player is on this playlist and it
        // has a current index.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
            boolean nowPlaying = false;
            if (playlist != null && audioService != null) {
                nowPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1;
            }
            gotoItem.setVisible(nowPlaying);
		}

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWithPermission and use the saved track index; the
        // pending pair is cleared after every code, including codes passed to the base class.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case 3:
                if (granted) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            case 2:
                if (granted) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 1:
                if (granted) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }
	
	@Override
	protected void onRestart() {
        super.onRestart();
        // For an expandable list the manager's last status decides the refresh: EXPANDED expands
        // again, and SAVED reloads the file with a one-day age limit.
        if (playlistExpandable) {
            AdLoader.trackRestart();
            PlaylistStatus status = Podcast32296_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change, not a real exit, is destroying the activity.
        configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	public void onSaveInstanceState(Bundle bundle) {
        // The dialog's scroll offset is read from the live view only while dialog 2 is showing;
        // otherwise the last stored value is saved.
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadStatusUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
	}

    /**
     * Refreshes the play mode, binds both services and registers the four receivers. Each binding
     * and receiver is guarded by its flag or null field, because onStop clears them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayMode(this);
        startAudioService();
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            bindService(new Intent("com.pelvemex.JWEs.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.pelvemex.JWEs.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast32296.AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.pelvemex.JWEs.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.pelvemex.JWEs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.pelvemex.JWEs.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.pelvemex.JWEs.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.pelvemex.JWEs.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Podcast32296.AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.pelvemex.JWEs.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pelvemex.JWEs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast32296.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter pmFilter = new IntentFilter("com.pelvemex.JWEs.Podcast32296.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmFilter.addAction("com.pelvemex.JWEs.Podcast32296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmFilter.addAction("com.pelvemex.JWEs.Podcast32296.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmFilter.addAction("com.pelvemex.JWEs.Podcast32296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmFilter.addAction("com.pelvemex.JWEs.Podcast32296.PlaylistManager.broadcast.ERROR");
            pmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast32296.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, pmFilter);
            }
        }
    }
	
	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the latest cache
	 * task and unbinds both services. The cache is detached from the adapter before its binding
	 * goes, then all receivers are unregistered and cached views dropped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
        if (playlistExpandable) {
            if (!Podcast32296_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (audioServiceBound || audioBindPending) {
            // Unbinds even when only a bind is pending, so a connection arriving later does not
            // outlive the visible activity.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindPending = false;
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
