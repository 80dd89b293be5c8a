/*
 * Shows one episode of a podcast playlist and drives its playback and download through two bound
 * services: AudioService plays audio, and AudioCacheService tracks cached files, their status and
 * their saved play positions. onStart fetches the playlist from Podcast32296_PlaylistManager,
 * binds both services and registers three broadcast receivers; onStop saves the cache file,
 * unbinds and unregisters, so the service fields are only usable between a connection callback and
 * onStop. trackIndex names the episode on screen, and the service's playlist and trackIndex name
 * what is playing; most helpers compare the two with isSameAs and the index before they touch the
 * seek bar or send commands. Download and cache broadcasts are matched to the shown episode by
 * comparing their uri with getCurrentUri, and the options and context menus are rebuilt from the
 * cache status of that uri.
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

import java.util.Date;

public class Podcast32296_Episode extends AndromoActivity {
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Found lazily with findViewById. statusText and seekBar are cleared in onStop, so they are
     * looked up again after a restart.
     */
    private TextView currentTimeText, totalTimeText, statusText;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private ProgressBar downloadProgress;
    private View buttonsLayout;

    /**
     * Both references are null until the matching ServiceConnection delivers a non-null service,
     * and onStop and onServiceDisconnected null them again, so each use checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The pending flags are set as soon as bindService is called, while serviceConnected is set
     * only after a non-null service arrives (cacheBound even without one). onStop unbinds when
     * either flag is set, so a bind still in flight is released too.
     */
    private boolean serviceConnected, cacheBound;
    private boolean serviceBindPending, cacheBindPending;
    /**
     * STREAM until onStart reads the saved preference. The play button and context item 15 pass it
     * to playWithMode, which decides between streaming and downloading.
     */
    private PlayMode playerSource = PlayMode.STREAM;
    /**
     * -1 means no episode shown. Only showTrack changes it, and only after the playlist returned
     * an item for the index, so a non-negative value always named a real item when it was set.
     */
    private int trackIndex = -1;
    /**
     * When the service already holds an equal playlist, onServiceConnected swaps this for the
     * service's instance, so the current index the service moves is read directly from here.
     */
    private Playlist playlist;
    /**
     * Flipped by the blinker runnable after each tick, so the current-time text alternates between
     * shown and hidden.
     */
    private boolean blinkVisible;

    /**
     * Static and true here; it gates the download entries in both the context menu and
     * onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;

    /**
     * -1 until onCreate looks it up through ShareTextHelper; showTrack passes it back to
     * ShareTextHelper.getText.
     */
    int analyticsCode = -1;

    /**
     * Null whenever unregistered. onStart registers only when the field is null and onStop nulls
     * it after unregistering, so no receiver is registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * When true, onCreateOptionsMenu forces the share item into the toolbar; when false, the item
     * is removed.
     */
    private boolean showShareItem = true;
    /**
     * Set only by onToolbarSwatchReady when a primary colour other than -1 arrives, and used for
     * the controls and header backgrounds.
     */
    private int toolbarColor;
    /**
     * Starting tint. applyAccentColor replaces it with the given colour or the theme colour; if
     * neither is available the value stays as is.
     */
    private int accentColor = -536870913;

    // toolbar menu items
    private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;

    /**
     * Created with the activity, so it posts to the main thread's looper; the delete receiver uses
     * it for a delayed status refresh.
     */
    private final Handler handler = new Handler();

    /**
     * Set on the play button and, by updatePlayPauseButtons, on the whole buttons area. The mode
     * comes from the preference read in onStart, so a tap can start either a stream or a download.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playWithMode(playerSource);
            String activityName = getActivityTitleForAnalytics();
        }
    }
    /**
     * pausePlayback ignores the tap unless the service holds this playlist at the shown track, so
     * pausing another episode from here has no effect.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Lazy lookup. Callers read the seekBar field directly after a non-null result, which relies
     * on this call having stored it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * One instance of each is reused, so updatePlayPauseButtons only swaps references when the
     * buttons area changes role.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder)service;
            // The binder can hand back a null service. In that case serviceConnected stays false,
            // so nothing below dereferences audioService; onStop still unbinds, since
            // serviceBindPending is set.
            audioService = (AudioService)binder.serviceRef.get();

            if (audioService == null) {
                return;
            }

            // Set connected flag
            serviceConnected = true;

            // The seek bar and buttons are drawn from the service before the playlist is
            // reconciled below. When the adopt branch later calls showTrack, the screen is redrawn
            // for the adopted track.
            syncPlaybackUi();
            Playlist servicePlaylist = null;

            // Reconciles our playlist with the service's. An empty service gets ours with player
            // type 2. An equal one replaces ours so both share one object. A different one is
            // replaced only when it is not Preparing, Playing or Paused, so an episode already
            // playing from another list keeps going.
            if (playlist != null) {
                servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                    }
                    else {
                        if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                            (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                            (servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // audioService is now set, so onPrepareOptionsMenu can compute the
                // go-to-current-track item, which it hides while the service is null.
                supportInvalidateOptionsMenu();

                // The pause check only applies when the track on screen is the playlist's current
                // track and the service is paused on the same item. Then the time text starts
                // blinking again.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if ((currentTrack != null) && (currentTrack.matches(serviceTrack))) {
                            startBlink();
                        }
                    }
                }
            }
            else {
                // With no playlist of our own, we adopt the service's playlist only if it is
                // non-empty, was set with player type 2, and was created by this class or by a
                // class of its podcast.
                servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() <= 0) ||
                    (audioService.getPlayerType() != 2)) {
                    // Do nothing
                }
                else {
                    String localClassName = getClass().getName();
                    // Either an exact class name match or a match on the stored fragment is enough
                    // to adopt the playlist.
                    if (localClassName.equals(servicePlaylist.className) || localClassName.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;
                        // showTrack sets trackIndex to the service's current index and redraws all
                        // the text, status and position for that episode.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBindPending stays set, so onStop still unbinds this connection after the
            // service process goes away.
            serviceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            // cacheBound is set before the null check. That way onStop unbinds this connection
            // even when the binder returned no service.
            cacheBound = true;
            if (audioCacheService == null) {
                return;
            }

            // Selects the same file name that onStop saves and that the LOADED broadcast is
            // checked against, so status and positions belong to this podcast's cache.
            audioCacheService.selectFile("Podcast32296_cache.dat");

            if (playlist != null) {
                // The saved position is restored only when the service is not already on this
                // exact track. When it is, syncPlaybackUi has placed the bar from the live player,
                // and the saved value could be older.
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    updateStatusFor(audioItem.uri);
                    boolean serviceInSync = false;
                    if (audioService != null) {
                        serviceInSync = playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
                    }
                    if (!serviceInSync) {
                        restoreProgress(audioItem.uri);
                    }
                }
                // Cache status is now readable, so the download, cancel and delete items can be
                // set; while the service was null they were hidden.
                updateDownloadMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick applies blinkVisible, then flips it. For example, false hides the time and the
     * next tick shows it again. The tick timing lives in Blinker, and nothing happens until the
     * time view has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable()  {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Lazy lookups. updatePlayPauseButtons calls both only to fill the fields it then reads.
     */
    private ImageButton getPlayButton() {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        return playButton;
    }

    private ImageButton getPauseButton() {
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        return pauseButton;
    }

    /**
     * Prefers the cache's own status and falls back when the cache is unbound or reports NONE. For
     * example, a cached file that is playing reports DOWNLOADED and shows that label, while an
     * uncached one reports NONE and shows the PLAYING fallback.
     */
    private CacheItem.CacheStatus resolveCacheState(String file, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(file);
        }
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }
        return fallback;
    }

    /**
     * -1 asks for the toolbar theme colour. If the theme attribute does not resolve (0), the
     * previous accentColor is kept. SRC_IN recolours only the visible pixels of the play and pause
     * icons, and the five text views take the same colour.
     */
    private void applyAccentColor(int color) {
        if (color == -1) {
            int attr = ThemeResolver.resolveThemeResource(this, R.attr.toolbar_theme);
            if (attr != 0) {
                accentColor = ThemeResolver.toColor(ThemeResolver.getThemeValue(this, attr));
            }
        }
        else {
            accentColor = color;
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * startService keeps the service running after onStop unbinds. The bind happens only when no
     * connection exists; when connected, the intent's effect is mirrored at once with
     * syncPlaybackUi.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!serviceConnected) {
            serviceBindPending = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            syncPlaybackUi();
        }
    }

    /**
     * Skips ids that the menu already holds, so the entries are not duplicated. Every entry goes
     * into group 0 with order 0, so the insertion order below sets the display order.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, title);
        }
    }

    /**
     * STOPPED and READY clear the status line instead of showing a label; every other status shows
     * its localized label.
     */
    private void showCacheState(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY)) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Decision order matters. A local or asset item plays at once. A live stream does
     * nothing here. A downloadable item plays if cached, streams in STREAM mode, and otherwise
     * starts a download. Without a playlist or a valid trackIndex, nothing happens.
     */
    private void playWithMode(PlayMode mode) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        Intent playIntent = null;
        // Get ahold of audio service
        if (audioService != null) {
            // Make sure the service is in sync with us
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }
        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null) {
            return;
        }

        // Local files and assets skip the cache checks. The seek bar position goes out as SEEK_TO
        // and is also stored as the file's saved index, so a later restoreProgress resumes there.
        if (currentItem.isLocal() || (currentItem.isAsset())) {
            // Will play local file
            playIntent = new Intent("com.pelvemex.JWEs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.pelvemex.JWEs.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", 2);
            int progress = getSeekPosition();
            playIntent.putExtra("com.pelvemex.JWEs.extra.SEEK_TO", progress);
            if (audioCacheService != null) {
                audioCacheService.setIndex(currentItem.uri, progress);
            }
            showCacheState(CacheItem.CacheStatus.PLAYING);
            startAndBind(playIntent);
            return;
        }

        if (currentItem.source.isLiveStream()) {
            // Nothing to do for streamable items
        } else {
            // Check for downloadable
            if (currentItem.isDownloadable()) {
                // Without the cache service there is no way to tell cached from remote, so the
                // user is told and nothing starts.
                if (audioCacheService == null) {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }
                // The label is normally PLAYING for a cached file, but turns to STREAMING if the
                // service reports that it is streaming this same uri.
                if (audioCacheService.isCached(currentItem.uri)) {
                    // Will play local file
                    playIntent = new Intent("com.pelvemex.JWEs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.pelvemex.JWEs.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", 2);
                    int progress = getSeekPosition();
                    playIntent.putExtra("com.pelvemex.JWEs.extra.SEEK_TO", progress);
                    audioCacheService.setIndex(currentItem.uri, progress);
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                    if (audioService != null) {
                        if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                            status = CacheItem.CacheStatus.STREAMING;
                        }
                        else {
                            status = CacheItem.CacheStatus.PLAYING;
                        }
                    }
                    showCacheState(status);
                    startAndBind(playIntent);
                    return;
                }
                // In STREAM mode an uncached item plays from its uri. The label becomes PLAYING
                // only if the service is already on this uri and reports it as cached.
                if (mode == PlayMode.STREAM) {
                    // Will stream
                    playIntent = new Intent("com.pelvemex.JWEs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.pelvemex.JWEs.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", 2);
                    int progress = getSeekPosition();
                    playIntent.putExtra("com.pelvemex.JWEs.extra.SEEK_TO", progress);
                    audioCacheService.setIndex(currentItem.uri, progress);
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                    if (audioService != null) {
                        if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached()) {
                            status = CacheItem.CacheStatus.PLAYING;
                        }
                        else {
                            status = CacheItem.CacheStatus.STREAMING;
                        }
                    }
                    showCacheState(status);
                    startAndBind(playIntent);
                    return;
                }

                // Otherwise a download starts, but only when the cache status allows it (not
                // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING). The position is saved first, and
                // the arguments match the download-and-play menu entry, whose intent fallback sets
                // AUTOPLAY true.
                if (isDownloadable(currentItem.uri)) {
                    String fromUri = currentItem.uri;
                    if ((fromUri != null) && (fromUri.length() > 0)) {
                        if (CachePreferences.isStorageAvailable()) {
                            audioCacheService.setIndex(currentItem.uri, getSeekPosition());
                            if (!audioCacheService.download(fromUri, false, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and the buttons area gets the listener for the
     * visible one. Missing views are skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        getPlayButton();
        getPauseButton();
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            buttonsLayout.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Unrelated to AudioItem.isDownloadable; this checks the cache state of a file. It is false
     * with no cache service or for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and true for
     * anything else, NONE included.
     */
    private boolean isDownloadable(String file) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(file);
        if (status == CacheItem.CacheStatus.QUEUED) {
            return false;
        }
        if (status == CacheItem.CacheStatus.DOWNLOADING) {
            return false;
        }
        if (status == CacheItem.CacheStatus.DOWNLOADED) {
            return false;
        }
        if (status == CacheItem.CacheStatus.PLAYING) {
            return false;
        }

        return true;
    }

    /**
     * Returns without changing trackIndex when there is no playlist or the index has no item.
     * Otherwise it commits the index and redraws every text, status, position and menu item for
     * that episode.
     */
    private void showTrack(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem == null) {
            return;
        }
        trackIndex = index;

        String title = audioItem.title;
        String description = audioItem.description;
        String artist = "";
        String date = "";

        // A parsed date is shown relative to now, at minute resolution and with abbreviated units.
        // A date DateParser cannot read is shown as its raw string, and an empty date hides the
        // date view.
        if ((audioItem.date != null) && (audioItem.date.length() > 0)) {
            Date pubDate = DateParser.parse(audioItem.date);
            Date curDate = new Date();
            if (pubDate != null) {
                date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), curDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else {
                date = audioItem.date;
            }
        }

        TextView textView = (TextView)findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }

        textView = (TextView)findViewById(R.id.track_text);
        String tracktext;
        if ((trackIndex == -1) || (playlist == null)) {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        else {
            // The position is shown one-based. For example, trackIndex 0 in a 12-item playlist
            // formats x_of_y with 1 and 12.
            tracktext = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(tracktext);
                textView.setVisibility(View.VISIBLE);
            }
        }

        textView = (TextView)findViewById(R.id.date_text);
        if ((date == null) || (date.length() <= 0)) {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        else {
            if (textView != null) {
                textView.setText(date);
                textView.setVisibility(View.VISIBLE);
            }
        }

        textView = (TextView)findViewById(R.id.description_text);
        if (textView != null) {
            // A null description shows the no_description string; an empty string is shown as it
            // is.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            textView.setText(description);
        }

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        textView = (TextView)findViewById(R.id.artist_text);

        // The artist heading, divider and text are shown or hidden together, keyed on the artist
        // string.
        if (artist.length() <= 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(artist);
                textView.setVisibility(View.VISIBLE);
            }
        }

        // Both calls do nothing while the cache service is unbound. cacheServiceConnection repeats
        // them when it connects. restoreProgress leaves the bar alone when no position above 0 is
        // saved.
        updateStatusFor(audioItem.uri);
        restoreProgress(audioItem.uri);

        // duration is in seconds while the seek bar works in milliseconds. For example, 90 gives a
        // maximum of 90000. A duration of 0 or less leaves the old total and maximum in place.
        if (audioItem.duration > 0) {
            setTotalTimeText(TimeFormat.formatDuration(audioItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        updateGotoTrackItem();
        updateDownloadMenuItems();

        // Mirrors the STATE_CHANGED handling in AudioServiceReceiver, so a freshly shown track
        // gets the same blink, status and buffering text that a broadcast would produce.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();

            if (playbackState == AudioService.PlaybackState.Playing) {
                syncPlaybackUi();
                stopBlink();
                // PLAYING is only the fallback; a cache status other than NONE for this uri wins.
                showCacheState(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
            }
            else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlink();
                showCacheState(CacheItem.CacheStatus.PAUSED);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                showCacheState(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
            }
            else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if ((currentItem != null) && currentItem.isDownloadable()) {
                        // Buffering is shown only for a downloadable item that is not in the
                        // cache, or when the cache cannot be asked.
                        if ((audioCacheService == null) || !audioCacheService.isCached(currentItem.uri)) {
                            showStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }

        String activityName = getActivityTitleForAnalytics();
        String label = "Podcast " + "(" + ShareTextHelper.getText(this, analyticsCode) + ")";
    }

    /**
     * True whenever the service holds an equal playlist, whatever the playback state or track;
     * isCurrentTrackActive adds the track check.
     */
    private boolean isPlaylistPlaying() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(servicePlaylist)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only for QUEUED or DOWNLOADING; false when the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(file);
        if (status == CacheItem.CacheStatus.QUEUED) {
            return true;
        }
        if (status == CacheItem.CacheStatus.DOWNLOADING) {
            return true;
        }

        return false;
    }

    /**
     * Requires both an equal playlist and the same track index. It does not look at whether the
     * player is playing, paused or stopped.
     */
    private boolean isCurrentTrackActive() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (!playlist.isSameAs(servicePlaylist)) {
            return false;
        }
        if (audioService.trackIndex != trackIndex) {
            return false;
        }

        return true;
    }

    /**
     * Null and empty names never match, and neither does anything when no item is shown, since
     * getCurrentUri then returns an empty string.
     */
    private boolean isCurrentFile(String file) {
        if ((file == null) || (file.length() <= 0)) {
            return false;
        }
        String currentFile = getCurrentUri();

        if (file.equals(currentFile)) {
            return true;
        }

        return false;
    }

    /**
     * Does nothing unless the service is bound and on the shown track. The cache entry is marked
     * PAUSED before the PAUSE intent goes out, so the status is set even before the service
     * reacts.
     */
    private void pausePlayback() {
        if (audioService != null) {
            Playlist servicePlaylist = null;
            boolean found = false;
            if (playlist != null) {
                servicePlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(servicePlaylist)) {
                    if (audioService.trackIndex == trackIndex) {
                        found = true;
                    }
                }
            }

            if (found) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
                }

                Intent pauseIntent = new Intent("com.pelvemex.JWEs.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Writes raw text into the same view that showCacheState uses, so the next status change
     * overwrites the message.
     */
    private void showStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText == null) {
            return;
        }
        statusText.setText(message);
    }

    /**
     * Reads 0 when the seek bar is not found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int progress = 0;
        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    /**
     * Shows nothing new while the cache service is unbound.
     */
    private void updateStatusFor(String file) {
        if (audioCacheService != null) {
            showCacheState(audioCacheService.getStatus(file));
        }
    }

    /**
     * This returns the url of the shown item, or an empty string when there is no playlist or item. An
     * empty result never matches a broadcast, because every receiver rejects empty urls before
     * comparing.
     */
    private String getCurrentUri() {
        String currentFile = "";
        if (playlist != null) {
            currentFile = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).uri : "";
        }
        return currentFile;
    }

    /**
     * Only positions above 0 are applied. A saved 0 leaves the bar where it was, so resetting is
     * left to resetSeekBar.
     */
    private void restoreProgress(String file) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(file);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.formatTime(progress));
                }
            }
        }
    }

    /**
     * The item is visible only with a bound service, a shown track, the service on this playlist,
     * and its current index different from the shown one. For example, service on index 3 and
     * screen on 5 shows it; the menu is invalidated only when the visibility actually flips.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem == null) {
            return;
        }
        boolean currentVisible = gotoTrackItem.isVisible();
        boolean newVisible = audioService != null && trackIndex != -1;
        if (newVisible) {
            newVisible = isPlaylistPlaying();
            if (newVisible) {
                newVisible = (playlist == null) || (playlist.getCurrentIndex() != trackIndex);
            }
        }
        if (currentVisible != newVisible) {
            gotoTrackItem.setVisible(newVisible);
            supportInvalidateOptionsMenu();
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText == null) {
            return;
        }
        totalTimeText.setText(time);
    }

    private void updateDownloadMenuItems() {
        boolean refresh = false;
        // With no cache service or playlist, every download-related item is hidden.
        if ((audioCacheService == null) || (playlist == null)) {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refresh = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refresh = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refresh = true;
            }
        }
        else {
            String fromUri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Download and cancel are considered only for downloadable items that are not
            // yet cached.
            boolean downloadableItem = (currentItem != null) &&
                    currentItem.isDownloadable() && !audioCacheService.isCached(fromUri);

            // Update "download" menu item visibility
            if (downloadItem != null) {
                // Download needs both a downloadable, uncached item and a cache status that allows
                // a new download.
                boolean newVisible = downloadableItem && isDownloadable(fromUri);
                boolean currentVisible = downloadItem.isVisible();
                if (currentVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    refresh = true;
                }
            }

            // Update "cancel download" menu item visibility
            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                // Here cancel is offered only while the status is DOWNLOADING.
                boolean newVisible = downloadableItem && (audioCacheService != null) &&
                        (audioCacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING);
                if (currentVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    refresh = true;
                }
            }

            // Update "delete" menu item visibility
            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                // Delete depends only on whether the file is cached, not on the item being
                // downloadable.
                boolean newVisible = audioCacheService.isCached(getCurrentUri());
                if (currentVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    refresh = true;
                }
            }
        }

        // Invalidates once, and only if some visibility changed, which avoids redrawing the
        // toolbar on every progress broadcast.
        if (refresh) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Visually returns to the start; the cache's saved index is not touched.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void syncPlaybackUi() {
        // Always looks the bar up again, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        // found means the service plays this playlist at the shown track; only then do its live
        // duration and position belong on this screen.
        Playlist servicePlaylist = null;
        boolean found = false;
        if (playlist != null) {
            servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                if (audioService.trackIndex == trackIndex) {
                    found = true;
                }
            }
        }

        // Live values are used only once the player is prepared. Otherwise the saved cache
        // position is shown, or 0 when nothing is known.
        if (audioService.isPrepared() && found) {
            // The service and activity are in sync
            int duration = audioService.getDuration();
            seekBar.setMax(duration);
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.formatTime(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTimeText(TimeFormat.formatTime(duration));
            }
            else {
                setTotalTimeText("0:00");
            }

            // Starts the once-a-second progressUpdater loop; it keeps re-posting itself while the
            // service plays.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        }
        else {
            AudioItem audioItem = null;
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
            }
            if ((audioCacheService != null) && (audioItem != null)) {
                int progress = audioCacheService.getProgress(audioItem.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.formatTime(progress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            else {
                seekBar.setProgress(0);
            }
        }

        // Replaces any earlier listener each time this runs. Only user drags act. The player seeks
        // only when it is on this track, but the position is saved to the cache either way, so a
        // drag while stopped sets where the next play starts.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (audioService != null)) {
                    Playlist servicePlaylist = null;
                    boolean found = false;
                    if (playlist != null) {
                        servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist)) {
                            if (audioService.trackIndex == trackIndex) {
                                audioService.seekTo(progress);
                                found = true;
                            }
                        }
                    }
                    setCurrentTimeText(TimeFormat.formatTime(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setIndex(getCurrentUri(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Pause is offered only when the service is playing this very track; otherwise the play
        // button shows.
        updatePlayPauseButtons(audioService.isPlaying() && found);
    }

    /**
     * The time text is forced visible because the blinker may have stopped on a hidden tick.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until the time view has been looked up by setCurrentTimeText; the text starts
     * visible and the blinker then toggles it.
     */
    private void startBlink() {
        if ((blinker == null) || (currentTimeText == null)) {
            return;
        }
        blinker.start();
        currentTimeText.setVisibility(View.VISIBLE);
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once onStop clears the seek bar or the service is gone.
            if ((seekBar == null) || (audioService == null)) {
                return;
            }

            // While paused it still draws one final update, but it re-posts only while playing, so
            // pausing ends the loop after that tick.
            if (!audioService.isPlaying() && !audioService.isPaused()) {
                return;
            }

            Playlist servicePlaylist = null;
            boolean found = false;
            if (playlist != null) {
                servicePlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(servicePlaylist)) {
                    if (audioService.trackIndex == trackIndex) {
                        found = true;
                    }
                }
            }

            if (found) {
                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.formatTime(progress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only an empty playlist is replaced, so a playlist adopted from the service survives a
        // stop and start.
        if (playlist == null) {
            playlist = Podcast32296_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast32296_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A track shown before takes precedence; otherwise the launch intent's TRACK_INDEX
            // extra, if any, is opened.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int openIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (openIndex != -1) {
                        showTrack(openIndex);
                    }
                }
            }
        }

        // Read again on each start, so a play mode changed in the preferences screen applies on
        // return.
        playerSource = PodcastPreferences.getPlayMode(this);

        // The pending flag stops a second bind while the first callback has not yet arrived.
        if (!serviceConnected && !serviceBindPending) {
            serviceBindPending = true;
            // This START intent is only bound, not started; the service is started only when
            // playback is requested through startAndBind.
            Intent audioIntent = new Intent("com.pelvemex.JWEs.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", 2);
            // Establish connection (asynchronous)
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent cacheIntent = new Intent("com.pelvemex.JWEs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Establish connection (asynchronous)
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts are received only between onStart and onStop; changes made while
        // stopped are picked up again through onServiceConnected and showTrack.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.pelvemex.JWEs.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.pelvemex.JWEs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.pelvemex.JWEs.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.pelvemex.JWEs.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.pelvemex.JWEs.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (fileDownloadReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.pelvemex.JWEs.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.pelvemex.JWEs.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.pelvemex.JWEs.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.pelvemex.JWEs.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                registerReceiver(fileDownloadReceiver, downloadFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.pelvemex.JWEs.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.pelvemex.JWEs.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Usually returns early here because the services were unbound in onStop;
        // onServiceConnected then draws the screen.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving happens directly when bound; otherwise a SAVE_CACHE intent carries the file name
        // to the service so positions and statuses still persist.
        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast32296_cache.dat");
        }
        else {
            Intent cacheIntent = new Intent("com.pelvemex.JWEs.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.pelvemex.JWEs.extra.FILENAME", "Podcast32296_cache.dat");
            startService(cacheIntent);
        }

        // Unbind from the service
        if (serviceConnected || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBindPending = false;
            audioService = null;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloadReceiver != null) {
            unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the next start looks these views up again. The progressUpdater loop also
        // stops when it finds seekBar null.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Download progress, cancel and error for the shown episode; broadcasts for other uris return
     * early.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvemex.JWEs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }

                String currentFile = getCurrentUri();

                if (!fromUri.equals(currentFile)) {
                    return;
                }

                long progressBytes = intent.getLongExtra("com.pelvemex.JWEs.extra.PROGRESS_BYTES", 0);
                long totalBytes  = intent.getLongExtra("com.pelvemex.JWEs.extra.TOTAL_BYTES", 0);

                // With a known size, the bar counts in kilobytes and hides once progress reaches
                // the total. With an unknown size (0), only the byte count is shown and the bar is
                // left as it was.
                if (totalBytes > 0) {
                    showStatusMessage(TimeFormat.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    int progressKb = TimeFormat.toKilobytes(progressBytes);
                    int totalKb = TimeFormat.toKilobytes(totalBytes);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setMax(totalKb);
                        downloadProgress.setProgress(progressKb);
                        downloadProgress.setVisibility(progressKb >= totalKb ? View.GONE : View.VISIBLE);
                    }
                }
                else {
                    showStatusMessage(TimeFormat.formatDownloadedBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }

                updateDownloadMenuItems();

                return;
            }

            // The progress bar is hidden and the status reads CANCELLED until the next status
            // change.
            if ("com.pelvemex.JWEs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }

                String currentFile = getCurrentUri();

                if (!fromUri.equals(currentFile)) {
                    return;
                }
                showCacheState(CacheItem.CacheStatus.CANCELLED);
                if (downloadProgress == null) {
                    downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                }
                if (downloadProgress != null) {
                    downloadProgress.setVisibility(View.GONE);
                }
                updateDownloadMenuItems();
                return;
            }

            if ("com.pelvemex.JWEs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }

                String currentFile = getCurrentUri();

                if (!fromUri.equals(currentFile)) {
                    return;
                }

                // A supplied message is shown inside the error_message string; without one, the
                // generic ERROR label is used.
                String errorMessage = intent.getStringExtra("com.pelvemex.JWEs.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    showStatusMessage(context.getString(R.string.error_message, errorMessage));
                }
                else {
                    showCacheState(CacheItem.CacheStatus.ERROR);
                }

                if (downloadProgress == null) {
                    downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                }
                if (downloadProgress != null) {
                    downloadProgress.setVisibility(View.GONE);
                }
                updateDownloadMenuItems();
                return;
            }
        }
    }

    /**
     * Cache-service broadcasts: list loaded, download started or finished, delete, cancel, error
     * and status changes, each applied only to the shown episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvemex.JWEs.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pelvemex.JWEs.extra.FILENAME");
                // LOADED matters only for this podcast's cache file, since the menus depend on it.
                if ((filename != null) && filename.equals("Podcast32296_cache.dat")) {
                    updateDownloadMenuItems();
                }
                return;
            }

            if ("com.pelvemex.JWEs.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }
                String currentFile = getCurrentUri();
                if (fromUri.equals(currentFile)) {
                    updateDownloadMenuItems();
                }
                return;
            }

            if ("com.pelvemex.JWEs.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.pelvemex.JWEs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String currentFile = getCurrentUri();
                    if (fromUri.equals(currentFile)) {
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        updateDownloadMenuItems();

                        // With autoplay, the file is marked PLAYING at the service's current
                        // position, or by status alone when it is not on this episode, and playback is
                        // started. Without autoplay, it is marked DOWNLOADED the same way.
                        boolean autoPlay = intent.getBooleanExtra("com.pelvemex.JWEs.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            Intent playIntent = new Intent("com.pelvemex.JWEs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            showCacheState(CacheItem.CacheStatus.PLAYING);
                            if ((fromUri != null) && (audioCacheService != null) && (playlist != null)) {
                                // isCurrentTrackActive already requires a bound service, so
                                // getPosition is read only when this track is live; otherwise -1
                                // selects the status-only update.
                                int saveIndex = isCurrentTrackActive() ? audioService.getPosition() : -1;
                                if (saveIndex != -1) {
                                    audioCacheService.setStatusAt(fromUri, saveIndex, CacheItem.CacheStatus.PLAYING);
                                }
                                else {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                }
                            }
                            // The play intent carries the track and player type but no SEEK_TO
                            // extra.
                            playIntent.putExtra("com.pelvemex.JWEs.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", 2);
                            startAndBind(playIntent);
                        }
                        else {
                            showCacheState(CacheItem.CacheStatus.DOWNLOADED);
                            if ((fromUri != null) && (audioCacheService != null) && (playlist != null)) {
                                int saveIndex = isCurrentTrackActive() ? audioService.getPosition() : -1;
                                if (saveIndex != -1) {
                                    audioCacheService.setStatusAt(fromUri, saveIndex, CacheItem.CacheStatus.DOWNLOADED);
                                }
                                else {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
                return;
            }

            if ("com.pelvemex.JWEs.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String currentFile = getCurrentUri();
                    if (fromUri.equals(currentFile)) {
                        // The deleted message stays up for 4.5 seconds, then the status line is
                        // recomputed: PLAYING or PAUSED from the live player, or else the cache
                        // status for whatever episode is shown by then.
                        showStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheState(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            showCacheState(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else {
                                            if (audioCacheService != null) {
                                                showCacheState(audioCacheService.getStatus(getCurrentUri()));
                                            }
                                        }
                                    }
                                    else {
                                        if (audioCacheService != null) {
                                            showCacheState(audioCacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                    // After a delete the cached file is gone, so the menus are
                                    // refreshed as well.
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast32296_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if ("com.pelvemex.JWEs.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String currentFile = getCurrentUri();
                    if (fromUri.equals(currentFile)) {
                        showCacheState(CacheItem.CacheStatus.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
                return;
            }

            if ("com.pelvemex.JWEs.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvemex.JWEs.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String currentFile = getCurrentUri();
                    if (fromUri.equals(currentFile)) {
                        String errorMessage = intent.getStringExtra("com.pelvemex.JWEs.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            showStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            showCacheState(CacheItem.CacheStatus.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
                return;
            }

            if ("com.pelvemex.JWEs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action names the file in the FILE extra, not FROM_URI.
                String file = intent.getStringExtra("com.pelvemex.JWEs.extra.FILE");
                if ((file != null) && (file.length() > 0)) {
                    String currentFile = getCurrentUri();
                    if (file.equals(currentFile)) {
                        String statusString = intent.getStringExtra("com.pelvemex.JWEs.extra.STATUS");
                        if (statusString != null) {
                            // A status name that is not a CacheStatus constant makes valueOf throw
                            // IllegalArgumentException.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                            showCacheState(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
                return;
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvemex.JWEs.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.pelvemex.JWEs.extra.STATE");
                int playerType = intent.getIntExtra("com.pelvemex.JWEs.extra.PLAYER_TYPE", 0);
                AudioItem serviceAudioItem = intent.getParcelableExtra("com.pelvemex.JWEs.extra.CURRENT_ITEM");
                // State is applied only for player type 2, and only when the playlist's current
                // index is the shown track and the service's item matches it. For example, showing
                // index 4 while the playlist is at 2 falls through.
                if ((playerType == 2) && (playlist != null) &&
                        (serviceAudioItem != null) && (playlist.getCurrentIndex() == trackIndex)) {
                    boolean found = serviceAudioItem.matches(playlist.getCurrentItem());
                    if (found) {
                        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playerState);
                        updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                        if (playbackState == AudioService.PlaybackState.Playing) {
                            syncPlaybackUi();
                            stopBlink();
                            showCacheState(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
                        }
                        else if (playbackState == AudioService.PlaybackState.Paused) {
                            startBlink();
                            showCacheState(CacheItem.CacheStatus.PAUSED);
                        }
                        else if (playbackState == AudioService.PlaybackState.Stopped) {
                            resetSeekBar();
                            stopBlink();
                            showCacheState(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
                        }
                        else if (playbackState == AudioService.PlaybackState.Preparing) {
                            stopBlink();
                            if (playlist != null) {
                                AudioItem currentItem = playlist.getItem(trackIndex);
                                if ((currentItem != null) && currentItem.isDownloadable()) {
                                    if ((audioCacheService == null) || !audioCacheService.isCached(currentItem.uri)) {
                                        showStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                        // Goes to updateGotoTrackItem only on Playing, when the service may have
                        // moved to a track other than the one shown.
                        if (AudioService.PlaybackState.valueOf(playerState) == AudioService.PlaybackState.Playing) {
                            updateGotoTrackItem();
                        }
                        return;
                    }
                }
                // Any state that does not belong to the shown episode leaves the screen at 0:00
                // with the play button and no blinking.
                resetSeekBar();
                updatePlayPauseButtons(false);
                stopBlink();
                return;
            }

            if ("com.pelvemex.JWEs.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.pelvemex.JWEs.extra.FILE");
                if ((file != null) && isCurrentFile(file)) {
                    // The position is drawn and also saved as the file's cached index, so leaving
                    // and returning resumes from the last broadcast value.
                    int progress = intent.getIntExtra("com.pelvemex.JWEs.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.formatTime(progress));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setIndex(file, progress);
                    }
                }
                return;
            }

            // Consumed without any screen change.
            if ("com.pelvemex.JWEs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            if ("com.pelvemex.JWEs.broadcast.TRACK_CHANGED".equals(action)) {
                int openIndex = intent.getIntExtra("com.pelvemex.JWEs.extra.TRACK_INDEX", -1);
                // If the service moves to the track already shown, nothing is redrawn. Otherwise
                // the screen follows the service to the new track of this playlist.
                if (openIndex == trackIndex || !isPlaylistPlaying()) {
                    return;
                }
                showTrack(openIndex);
                return;
            }

            if ("com.pelvemex.JWEs.broadcast.ERROR".equals(action)) {
                // The label is shown only while bound; the error does not say which file failed.
                if (audioService != null) {
                    showCacheState(CacheItem.CacheStatus.ERROR);
                }
                return;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32296_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored under "Track" and read back in onCreate; the playlist itself is not saved.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the shared helper this activity and the "material" key.
        return parentChecker.isReachable(this,"material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        // A primary of -1 leaves the backgrounds alone. The accent is passed on in every case, and
        // there -1 means the theme colour.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeLayout != null) {
                episodeLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyAccentColor(accent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Ids 11 to 19 are the ones onCreateContextMenu adds with addMenuItem, so changes to one
        // side must match the other.
        switch (id) {
            case 11: { // Download/play
                if (audioCacheService != null) {
                    // When unbound, the same request goes through a DOWNLOAD intent with AUTOPLAY
                    // true, so the cache service starts it on its own.
                    audioCacheService.download(getCurrentUri(), false, true);
                }
                else {
                    Intent downloadIntent = new Intent("com.pelvemex.JWEs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.pelvemex.JWEs.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.pelvemex.JWEs.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }
            }
            break;
            case 12: { // Download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false, false);
                }
                else {
                    Intent downloadIntent = new Intent("com.pelvemex.JWEs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.pelvemex.JWEs.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.pelvemex.JWEs.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
            }
            return true;
            case 13: { // Cancel download
                if (audioCacheService != null) {
                    // Cancel does nothing when the cache service is unbound; no intent fallback
                    // exists for it.
                    audioCacheService.cancelDownload(getCurrentUri());
                }
            }
            return true;
            case 14: { // Stream
                playWithMode(PlayMode.STREAM);
            }
            break;
            case 15: { // Play/resume
                playWithMode(playerSource);
            }
            break;
            case 16: { // Pause
                // Pause acts only when the service is on the shown track.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
            }
            return true;
            case 17: { // Stop
                // STOP goes out whenever the service holds this playlist, even if it is on another
                // track.
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.pelvemex.JWEs.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
            }
            return true;
            case 18: { // Rewind
                // The player seeks to 0 and the playlist's current item gets saved index 0, which
                // may differ from the shown episode. The shown seek bar resets only when the shown
                // track is the live one.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setIndex(currentItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
            }
            return true;
            case 19: { // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                }
                else {
                    Intent deleteIntent = new Intent("com.pelvemex.JWEs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.pelvemex.JWEs.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
            }
            return true;
            default: {
                return super.onContextItemSelected(item);
            }
        }

        String activityName = getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The header title is set first, so an empty menu still has a title when the services or
        // playlist are missing.
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService == null) || (playlist == null)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);

        boolean playingTrack = audioService != null && isCurrentTrackActive() && audioService.isPlaying();

        // The first branch covers downloadable items that are not yet cached; local, asset, live
        // and already cached items fall to the play/pause/stop branch below.
        if ((audioItem != null) && audioItem.isDownloadable() && !audioCacheService.isCached(getCurrentUri())) {
            // Download entries need the downloadEnabled switch and a status that allows a new
            // download; cancel is offered for both QUEUED and DOWNLOADING.
            if (downloadEnabled && isDownloadable(getCurrentUri())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            boolean showStream = false;
            if (audioCacheService != null) {
                CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentUri());
                // Stream is hidden while the file is streaming, downloading, downloaded, playing
                // or paused; NONE and other states allow it.
                showStream = status != CacheItem.CacheStatus.STREAMING &&
                             status != CacheItem.CacheStatus.DOWNLOADING &&
                             status != CacheItem.CacheStatus.DOWNLOADED &&
                             status != CacheItem.CacheStatus.PLAYING &&
                             status != CacheItem.CacheStatus.PAUSED;
            }
            if (showStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            if (playingTrack) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            // Stop is offered only for the shown track when it is playing or paused.
            boolean canStop = audioService != null && isCurrentTrackActive() &&
                    (audioService.isPlaying() || audioService.isPaused());
            if (canStop) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        else {
            // With no service bound, isCurrentTrackActive is false, so Play is always offered
            // here.
            if (audioService == null) {
                if (!isCurrentTrackActive() || (audioService == null) || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                if (!isCurrentTrackActive() || (audioService == null) || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (playingTrack) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                boolean canStop = audioService != null && isCurrentTrackActive() &&
                        (audioService.isPlaying() || audioService.isPaused());
                if (canStop) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind appears only when the seek bar has been looked up and is past 0.
        if (seekBar != null) {
            if (seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
        }

        // Delete appears for any cached file, whichever branch ran above.
        if (audioCacheService.isCached(getCurrentUri())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case R.id.stop: {
                if (isPlaylistPlaying()) {
                   Intent stopIntent = new Intent("com.pelvemex.JWEs.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                   startService(stopIntent);
                }
                return true;
            }
            case R.id.rewind: {
                // The same rewind as context item 18: the service seeks, the playlist's current
                // item gets index 0, and the bar resets only if the shown track is live.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setIndex(currentItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            }
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, and a toast says so instead of
                    // changing the screen.
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    return true;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences: {
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
            }
            case R.id.share: {
                // Builds "title (artist, album, date) uri" from the fields that are present. For
                // example, title T with artist A and album B gives "T (A, B) uri". A date that
                // fails to parse is left out, and with no playlist the channel title is shared
                // instead.
                String tracktext = "";
                String channelTitle = getTitle().toString();
                String trackDetails = "";
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        tracktext = audioItem.title;
                        String trackArtist = audioItem.artist;
                        String trackAlbum = audioItem.album;
                        String trackDate = audioItem.date;
                        boolean haveArtist = (trackArtist != null) && (trackArtist.length() > 0);
                        boolean haveAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                        boolean haveDate = (trackDate != null) && (trackDate.length() > 0);
                        trackDetails = tracktext;
                        if (haveArtist || haveAlbum || haveDate) {
                            trackDetails = tracktext + " (";
                            if (haveArtist) {
                                trackDetails += trackArtist;
                                if (haveAlbum) {
                                    trackDetails += ", " + trackAlbum;
                                }
                                if (haveDate) {
                                    Date pubdate = DateParser.parse(trackDate);
                                    if (pubdate != null) {
                                        trackDetails += ", " + DateUtils.formatDateTime(this, pubdate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAlbum) {
                                trackDetails += trackAlbum;
                                if (haveDate) {
                                    Date pubdate = DateParser.parse(trackDate);
                                    if (pubdate != null) {
                                        trackDetails += ", " + DateUtils.formatDateTime(this, pubdate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDate) {
                                Date pubdate = DateParser.parse(trackDate);
                                if (pubdate != null) {
                                    trackDetails += DateUtils.formatDateTime(this, pubdate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackDetails += ")";
                        }
                        trackDetails += " ";
                        trackDetails += audioItem.uri;
                    }
                    tracktext = trackDetails;
                }
                else {
                    tracktext = channelTitle;
                }
                // A plain-text ACTION_SEND, so the system chooser picks the receiving app.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, tracktext));
                startActivity(shareIntent);
                return true;
            }
            case R.id.delete: {
                // Deleting when unbound goes through a DELETE intent carrying the current uri.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                    return true;
                }
                Intent deleteIntent = new Intent("com.pelvemex.JWEs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.pelvemex.JWEs.extra.FROM_URI", getCurrentUri());
                startService(deleteIntent);
                return true;
            }
            case R.id.download: {
                // Plain download without autoplay; the intent fallback sets AUTOPLAY false to
                // match.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false, false);
                } else {
                    Intent downloadIntent = new Intent("com.pelvemex.JWEs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.pelvemex.JWEs.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.pelvemex.JWEs.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The references are stored so that later updaters can change visibility without a menu
        // argument.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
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

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Same rule as updateGotoTrackItem, recomputed each time the menu is prepared: the service
        // on this playlist with a current index other than the shown one.
        if (gotoTrackItem != null) {
            if ((playlist == null) || (audioService == null)) {
                gotoTrackItem.setVisible(false);
            }
            else {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(playingPlaylist && (currentIndex != -1) &&
                        (currentIndex != trackIndex));
            }
        }
        // Cancel here covers QUEUED as well as DOWNLOADING. With the switch off, no cache service
        // or no playlist, all three download items are hidden.
        if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
            String fileName = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadableItem = (audioItem != null) && audioItem.isDownloadable() && !audioCacheService.isCached(fileName);

            if (downloadItem != null) {
                downloadItem.setVisible(downloadableItem && isDownloadable(fileName));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadableItem && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
            }
        }
        else {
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

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent replaces the stored one, so later getIntent calls see its extras. The
        // playlist is replaced only when the manager has one, and -1 keeps the shown episode.
        if (intent != null) {
            setIntent(intent);
            Playlist managerPlaylist = Podcast32296_PlaylistManager.getCurrentPlaylist();
            if (managerPlaylist != null) {
                playlist = managerPlaylist;
            }
            int openIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (openIndex != -1)
                showTrack(openIndex);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast32296_activity_title);

        // The stub is inflated with the episode_controls layout. NO_ID leaves the inflated root
        // with the id from its layout, and a null view hides the stub.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        getPlayButton();
        if (playButton != null) {
            // Play, pause and the buttons area all open the context menu on long press as well as
            // reacting to taps.
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        getPauseButton();
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }

        if (analyticsCode == -1) {
            analyticsCode = ShareTextHelper.getAnalyticsCode(this, "com.pelvemex.JWEs.Podcast32296");
        }

        // playlist is normally still null at this point, so the restored index is drawn by
        // onStart, which calls showTrack when trackIndex is not -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int openIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast32296_PlaylistManager.getCurrentPlaylist();
                showTrack(openIndex);
            }
        }

        final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Tints the controls with the theme colour until onToolbarSwatchReady supplies an accent.
        applyAccentColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads into the same content ad container that onCreate uses.
        final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
    }
}
