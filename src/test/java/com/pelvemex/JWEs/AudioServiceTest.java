/*
 * Robolectric tests of AudioService playing a two-track playlist on ShadowMediaPlayer, whose media
 * info gives the tracks 60 s and 30 s with a 100 ms preparation delay. The service is built
 * directly, and send() feeds it intents through onStartCommand, then idles the main looper at once
 * so state changes and broadcasts are visible. idle(ms) advances simulated time to drive
 * preparation, playback position and track completion. A receiver collects every player broadcast,
 * and sent() and last() search them by action.
 */
package com.pelvemex.JWEs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player driven by its own intents, as the screens send them, on Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String ACTION = "com.pelvemex.JWEs.audio.action.";
	private static final String BROADCAST = "com.pelvemex.JWEs.broadcast.";
	private static final String EXTRA = "com.pelvemex.JWEs.extra.";
	private static final String ONE = "http://podcast.test/one.mp3";
	private static final String TWO = "http://podcast.test/two.mp3";

	private Application app;
	private AudioService service;
	private Playlist playlist;
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new MediaInfo(60000, 100));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new MediaInfo(30000, 100));
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
			filter.addAction(BROADCAST + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// The titles "One" and "Two" are what the now-playing text and the error messages are
		// checked against.
		playlist = new Playlist.Builder("Podcast32296/test", null).addTracks(new String[] {ONE, TWO},
				new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"remote", "remote"}).build();
		service = startService();
	}

	private AudioService startService() {
		AudioService started = Robolectric.buildService(AudioService.class).create().get();
		started.setPlaylist(playlist);
		// playerType is set to 2 by hand, the same value send() puts in PLAYER_TYPE alongside a
		// track index; STATE_CHANGED is expected to report it.
		started.playerType = 2;
		return started;
	}

	private void send(String action, int track, int seekTo) {
		Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
		// A negative track or seekTo leaves that extra out, as PAUSE, STOP and NEXT send no track.
		// A track index always comes with player type 2.
		if (track >= 0) {
			intent.putExtra(EXTRA + "TRACK_INDEX", track);
			intent.putExtra(EXTRA + "PLAYER_TYPE", 2);
		}
		if (seekTo >= 0) {
			intent.putExtra(EXTRA + "SEEK_TO", seekTo);
		}
		service.onStartCommand(intent, 0, 1);
		idle(0);
	}

	private void idle(long millis) {
		// idleFor advances the looper clock and runs the delayed messages that fall due within
		// that span; 0 runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private List<Intent> sent(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : received) {
			if ((BROADCAST + action).equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	private Intent last(String action) {
		List<Intent> found = sent(action);
		assertFalse(action + " not sent", found.isEmpty());
		return found.get(found.size() - 1);
	}

	@Test
	public void playReachesPlayingAndTellsTheScreens() {
		send("PLAY", 1, 0);
		// Right after PLAY the player is still preparing, because the 100 ms delay of TWO has not
		// yet passed.
		assertEquals(AudioService.PlaybackState.Preparing, service.state);
		idle(100);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertTrue(service.isStreaming());
		assertEquals(30000, service.getDuration());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		Intent track = last("TRACK_CHANGED");
		assertEquals(1, track.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		assertEquals(TWO, ((AudioItem) track.getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);
		Intent state = last("STATE_CHANGED");
		assertEquals("Playing", state.getStringExtra(EXTRA + "STATE"));
		assertEquals(2, state.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
		assertEquals("Two", service.getNowPlayingText());
	}

	@Test
	public void pauseThenPlayResumesWhereItPausedAndStopEnds() {
		send("PLAY", 0, 0);
		// 100 ms to prepare and then 5000 ms of playback, so the pause must report position 5000.
		idle(100 + 5000);
		send("PAUSE", -1, -1);
		assertEquals(AudioService.PlaybackState.Paused, service.state);
		assertEquals(5000, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
		// Three seconds paused must not move the position: resuming continues at 5000, and without
		// a new track no second TRACK_CHANGED is sent.
		idle(3000);
		send("PLAY", 0, -1);
		assertEquals(AudioService.PlaybackState.Playing, service.state);
		assertEquals(5000, service.getPosition());
		assertEquals(1, sent("TRACK_CHANGED").size());
		service.seekTo(20000);
		idle(0);
		assertEquals(20000, service.getPosition());
		send("STOP", -1, -1);
		assertEquals(AudioService.PlaybackState.Stopped, service.state);
		assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
		// After STOP the position reads -1.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void endOfTrackMovesOnAsTheRepeatModeSays() {
		send("PLAY", 0, 0);
		// 100 ms to prepare, 60 s for ONE, then 100 ms for TWO to prepare: by now playback has
		// moved on to index 1.
		idle(100 + 60000 + 100);
		assertEquals(1, service.trackIndex);
		assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
		assertEquals(AudioService.PlaybackState.Playing, service.state);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK replays index 1 after its 30 s; ALL_TRACKS then wraps from the last track back
		// to index 0.
		idle(30000 + 100);
		assertEquals(1, service.trackIndex);
		assertEquals(AudioService.PlaybackState.Playing, service.state);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		idle(30000 + 100);
		assertEquals(0, service.trackIndex);
		assertEquals(0, playlist.getCurrentIndex());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With repeat OFF, NEXT goes to index 1, and at its end the service stops with the
		// playlist left on the last track.
		send("NEXT", -1, -1);
		idle(100 + 30000);
		assertEquals(AudioService.PlaybackState.Stopped, service.state);
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void aSourceThatFailsEndsInErrorWithAMessage() {
		// addException makes setting TWO as the data source throw, so the failure happens inside
		// PLAY itself and needs no looper time.
		ShadowMediaPlayer.addException(DataSource.toDataSource(TWO), new IOException("gone"));
		send("PLAY", 1, 0);
		assertEquals(AudioService.PlaybackState.Stopped, service.state);
		assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("Two"));

		received.clear();
		// A negative preparation delay keeps ONE's preparation from completing on its own, so the
		// error listener invoked by hand is the only outcome.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new MediaInfo(60000, -1));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The create listener captures the shadow of the player that PLAY creates, so the error
		// can be raised on it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		send("PLAY", 0, 0);
		players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		idle(0);
		assertEquals(AudioService.PlaybackState.Stopped, service.state);
		assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("One"));
	}

	@Test
	public void aDownloadedEpisodePlaysFromItsCachedFile() {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// The cache records ONE as downloaded at /cache/one.mp3, and its binder is registered for
		// the START bind, so the player reaches this instance.
		cache.setPath(ONE, "/cache/one.mp3");
		cache.setDownloaded(ONE, true);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.pelvemex.JWEs.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/cache/one.mp3"), new MediaInfo(60000, 100));
		service = startService();
		// Idled so the pending bind to the cache is delivered before caching is enabled.
		idle(0);
		service.setCacheEnabled(true);
		send("PLAY", 0, 0);
		idle(100);
		assertEquals(AudioService.PlaybackState.Playing, service.state);
		assertTrue(service.isCached());
		assertNotNull(service.getCurrentItem());
		// Playing from the cache marks ONE as PLAYING. Switching to track 1 then marks ONE as
		// STOPPED and TWO, which is not cached, as STREAMING.
		assertEquals(CacheItem.CacheStatus.PLAYING, cache.getStatus(ONE));
		send("PLAY", 1, 0);
		idle(100);
		assertEquals(CacheItem.CacheStatus.STOPPED, cache.getStatus(ONE));
		assertEquals(CacheItem.CacheStatus.STREAMING, cache.getStatus(TWO));
	}
}
