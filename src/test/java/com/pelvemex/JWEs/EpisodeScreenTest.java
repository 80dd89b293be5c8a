/*
 * Drives each of three podcast episode screens through Robolectric against a local HTTP server
 * that serves a three-item RSS feed and slow 40 KiB episode bodies. setUp places a one-track
 * playlist pointing at the feed where that podcast's screens look for it, listens for the cache's
 * LOADED broadcast, and makes AudioService and AudioCacheService bindable with their own binders
 * so the screen and the test share one instance of each. open() starts the screen, through the
 * list screen for 32295, and returns only once the cache has loaded. await() then repeatedly hands
 * queued startService intents to service controllers and advances the main looper until
 * asynchronous playback, download or list work shows its effect. tearDown destroys the screen
 * before the server and the services it is bound to.
 */
package com.pelvemex.JWEs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Each episode screen as the app starts it: its podcast's playlist in the playlist manager (for
 * 32295, loaded by its list screen), TRACK_INDEX in the intent, AudioService and AudioCacheService
 * bound; episode files and the feed come from a local HTTP server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeScreenTest {
	/**
	 * Used only for the TRACK_CHANGED broadcast's extra; the intents that start the screens use
	 * the bare key "TRACK_INDEX".
	 */
	private static final String EXTRA = "com.pelvemex.JWEs.extra.";
	/**
	 * All three feed items carry this date, so the expected relative and short dates are the same
	 * for every episode.
	 */
	private static final String PUB_DATE = "Sun, 05 Jan 2020 10:00:00 GMT";

	/**
	 * Each row becomes the constructor argument and, through "{0}", the label of that run.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each name is at once the class prefix of the list and episode screens, the prefix of the
		// activity-title string and playlist id, and the key place() uses to choose where the
		// playlist goes.
		return Arrays.asList(new Object[][] {{"Podcast32295"}, {"Podcast32296"}, {"Podcast32297"}});
	}

	private final String podcast;
	private HttpServer server;
	private String base;
	private Application app;
	private ServiceController<AudioCacheService> cacheController;
	private ServiceController<AudioService> audioController;
	/**
	 * Services other than the two audio services that get started during a test, keyed by class
	 * name so later intents reach the same instance; each is destroyed in tearDown.
	 */
	private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
	/**
	 * Set by the LOADED receiver and never cleared within a test, so a second open() in the same
	 * test does not wait for a new load.
	 */
	private boolean cacheLoaded;
	/**
	 * The screen tearDown destroys; a second open() overwrites it, so an earlier screen must be
	 * destroyed by the test itself.
	 */
	private ActivityController<? extends AndromoActivity> screen;

	public EpisodeScreenTest(String podcast) {
		this.podcast = podcast;
	}

	@Before
	public void setUp() throws Exception {
		// Reports external storage as mounted to any code that checks its state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every MediaPlayer source reports a 60000 ms duration after a 10 ms preparation delay, so
		// any URI, local path or server URL, plays as a one-minute track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
		// Port 0 lets the system choose a free port; base is built from the port actually bound,
		// after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets a slow episode response run alongside the feed or another request
		// instead of blocking them.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/feed.xml", ex -> respond(ex, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8), 0));
		// Contexts match by path prefix, so /episode1.mp3 to /episode3.mp3 all land here and get
		// 40 KiB of zeros sent as eight 5 KiB parts with 150 ms pauses, about 1.2 s per file, long
		// enough to see download progress.
		server.createContext("/episode", ex -> respond(ex, "audio/mpeg", new byte[40 * 1024], 150));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		app = RuntimeEnvironment.getApplication();

		// The playlist in its manager, as the list screen leaves it; for 32295, the saved file its list screen loads.
		Playlist.Builder builder = new Playlist.Builder(podcast + "/test", null);
		builder.itemClassName = "com.pelvemex.JWEs." + podcast + "_Episode";
		// The single track is the feed URL with type "podcast"; the assertions expect the screens
		// to see its three items as episodes 1 to 3.
		place(builder.addTracks(new String[] {base + "/feed.xml"}, new String[] {podcast},
				new String[] {""}, new String[] {"podcast"}).build());

		// Registered on the application before the cache service is created, so a LOADED broadcast
		// sent from its creation onward is not missed.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				cacheLoaded = true;
			}
		}, new IntentFilter("com.pelvemex.JWEs.AudioCache.broadcast.LOADED"), Context.RECEIVER_NOT_EXPORTED);
		// Only created here; any start commands it receives arrive later through
		// runStartedServices.
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		// The screen's bind with this action then connects to this controller's service, the same
		// object cache() inspects.
		bindable("com.pelvemex.JWEs.AudioCache.action.START", AudioCacheService.class, cacheController.get());
		audioController = Robolectric.buildService(AudioService.class).create();
		bindable("com.pelvemex.JWEs.audio.action.START", AudioService.class, audioController.get());
	}

	@After
	public void tearDown() {
		if (screen != null) {
			// Destroying the screen first lets it unbind while the services still exist.
			screen.pause().stop().destroy();
		}
		// Stops at once; a slow episode response still in flight is cut off.
		server.stop(0);
		audioController.destroy();
		cacheController.destroy();
		for (ServiceController<? extends Service> worker : workers.values()) {
			worker.destroy();
		}
	}

	@Test
	public void showsTitleDateAndDescription() {
		AndromoActivity activity = open(1);

		assertEquals("Episode 2", text(activity, R.id.title_text));
		// Track index 1 is shown one-based as episode 2 of the three feed items.
		assertEquals("2 of 3", text(activity, R.id.track_text));
		Date date = DateParser.parse(PUB_DATE);
		// The expected text comes from the same DateUtils call with the current time, so the
		// assertion does not depend on when the run happens.
		assertEquals(DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
				DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(), text(activity, R.id.date_text));
		assertEquals("About episode 2", text(activity, R.id.description_text));
		// The activity title string is looked up by the name "<podcast>_activity_title".
		assertEquals(app.getString(app.getResources().getIdentifier(podcast + "_activity_title", "string", app.getPackageName())),
				activity.getTitle().toString());
	}

	@Test
	public void playStreamsOrDownloadsAsThePlayModeSays() {
		AndromoActivity activity = open(0);
		activity.findViewById(R.id.play).performClick();
		await(() -> audio().isPlaying());
		// With no play-mode preference set, playback is expected to stream from the server.
		assertTrue(audio().isStreaming());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		screen.pause().stop().destroy();

		// commit() writes synchronously, so the next screen reads DOWNLOAD when it starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		activity = open(2);
		String uri = base + "/episode3.mp3";
		activity.findViewById(R.id.play).performClick();
		// The URI check keeps the wait from passing on the episode the first screen started, which
		// may still be playing.
		await(() -> audio().isPlaying() && audio().getCurrentItem().uri.equals(uri));
		assertTrue(cache().isCached(uri));
		assertTrue(audio().isCached());
	}

	@Test
	public void pauseBlinksTheTimeAndStopResets() {
		AndromoActivity activity = open(0);
		activity.findViewById(R.id.play).performClick();
		await(() -> audio().isPlaying());
		// 1.5 s of looper time lets the status and time displays refresh at least once after
		// playback begins.
		idle(1500);
		assertEquals("Streaming", text(activity, R.id.status_text));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

		activity.findViewById(R.id.pause).performClick();
		await(() -> audio().isPaused());
		assertEquals("Paused", text(activity, R.id.status_text));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		boolean hidden = false;
		// While paused the time display blinks; four samples over 2 s must catch at least one
		// invisible phase, whatever the phase at the start.
		for (int i = 0; i < 4; i++) {
			idle(500);
			hidden |= activity.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE;
		}
		assertTrue(hidden);

		// Stop is an options-menu item, so it is clicked through the shadow rather than through a
		// view.
		shadowOf(activity).clickMenuItem(R.id.stop);
		await(() -> audio().isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals("", text(activity, R.id.status_text));
		// A second after stop the time display must be visible, so stop ends the blinking that
		// pause began.
		idle(1000);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void downloadShowsProgressAndEndsDownloaded() {
		AndromoActivity activity = open(1);
		// menu() prepares a fresh menu each call, so item visibility reflects the download state
		// at that moment.
		assertTrue(menu(activity).findItem(R.id.download).isVisible());
		shadowOf(activity).clickMenuItem(R.id.download);

		// Both conditions must hold together: a status such as "Downloading X of Y" while the
		// progress bar shows; the 1.2 s response gives the polling time to see it.
		await(() -> text(activity, R.id.status_text).matches("Downloading .+ of .+")
				&& activity.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE);
		await(() -> text(activity, R.id.status_text).equals("Downloaded"));
		assertEquals(View.GONE, activity.findViewById(R.id.download_progress).getVisibility());
		assertTrue(cache().isCached(base + "/episode2.mp3"));
		assertFalse(menu(activity).findItem(R.id.download).isVisible());
	}

	@Test
	public void deleteRemovesTheDownload() {
		AndromoActivity activity = open(1);
		String uri = base + "/episode2.mp3";
		// The download is started on the cache service directly, so the screen has to learn of the
		// cached file from the cache for Delete to be offered.
		cache().download(uri, false, false);
		await(() -> cache().isCached(uri));
		File file = new File(cache().getFilePath(uri));
		assertTrue(menu(activity).findItem(R.id.delete).isVisible());

		shadowOf(activity).clickMenuItem(R.id.delete);
		// The file's removal and the "Deleted" status are awaited together rather than assumed
		// right after the click.
		await(() -> !file.exists() && "Deleted".equals(text(activity, R.id.status_text)));
		assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
		assertFalse(cache().isCached(uri));
		assertFalse(menu(activity).findItem(R.id.delete).isVisible());
	}

	@Test
	public void shareSendsTheEpisodeText() {
		AndromoActivity activity = open(1);
		shadowOf(activity).clickMenuItem(R.id.share);

		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		// The share text uses a short absolute date, unlike the relative date shown on the screen.
		String date = DateUtils.formatDateTime(activity, DateParser.parse(PUB_DATE).getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		// The expected text joins item 2's title and author, the channel title and the date, then
		// the enclosure URL, all passed through the listening_to format.
		assertEquals(app.getString(R.string.listening_to, "Episode 2 (Host 2, Show " + podcast + ", " + date + ") "
				+ base + "/episode2.mp3"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void followsTrackChangesOfItsOwnPlaylistOnly() {
		// A second playlist with another id becomes the player's current one and is marked
		// Playing, so a track change arrives that belongs to another podcast.
		Playlist other = new Playlist.Builder("Other/test", null).addTracks(new String[] {base + "/episode1.mp3"},
				new String[] {"Other"}, new String[] {""}, new String[] {"remote"}).build();
		audio().setPlaylist(other);
		other.playbackState = AudioService.PlaybackState.Playing;
		AndromoActivity activity = open(1);
		// Index 0 would show "Episode 1" if the screen followed this broadcast; the title must
		// stay "Episode 2".
		app.sendBroadcast(new Intent("com.pelvemex.JWEs.broadcast.TRACK_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "TRACK_INDEX", 0));
		idle(0);
		assertEquals("Episode 2", text(activity, R.id.title_text));

		activity.findViewById(R.id.play).performClick();
		await(() -> audio().isPlaying());
		// NEXT goes straight to the service; the queued start is delivered by runStartedServices
		// inside await, and the screen, now playing its own playlist, must move to episode 3.
		app.startService(new Intent("com.pelvemex.JWEs.audio.action.NEXT", null, app, AudioService.class));
		await(() -> text(activity, R.id.title_text).equals("Episode 3"));
	}

	@Test
	public void upOpensTheListOfItsPodcast() {
		AndromoActivity activity = open(0);
		// Up navigation must be enabled in the action bar for home to act as Up.
		assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		// Up must start the list screen, whose class name is the bare podcast name, and finish
		// this screen.
		assertEquals("com.pelvemex.JWEs." + podcast, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void trackIndexOutOfRangeShowsNoEpisode() {
		// Index 7 is outside the three episodes; clicking play and preparing the menu must neither
		// finish the screen nor give the player a track.
		AndromoActivity activity = open(7);
		activity.findViewById(R.id.play).performClick();
		// Builds and prepares the menu only so its callbacks run with no episode; the menu itself
		// is not checked.
		menu(activity);
		idle(0);

		assertFalse(activity.isFinishing());
		assertEquals("", text(activity, R.id.title_text));
		assertFalse(audio().hasTrack());
	}

	@Test
	public void stopBeforeTheServicesConnectReleasesThemAndTheNextStartBindsAgain() throws Exception {
		// Connections bound before the screen starts are counted so the assertions look only at
		// the screen's own.
		int others = shadowOf(app).getBoundServiceConnections().size();
		// Not resumed and the looper not idled, so the screen is stopped before any service
		// connection is delivered.
		screen = Robolectric.buildActivity(type(), new Intent(app, type()).putExtra("TRACK_INDEX", 0)).create().start();
		screen.stop();
		idle(0);
		// Even without having connected, the stopped screen must have released both bindings.
		assertEquals(others, shadowOf(app).getBoundServiceConnections().size());

		screen.restart();
		idle(0);
		// The restart must bind the audio and cache services again: two more than before.
		assertEquals(others + 2, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void playsALocalEpisodeBeforeTheCacheConnects() throws Exception {
		Playlist.Builder builder = new Playlist.Builder(podcast + "/local", null);
		place(builder.addTracks(new String[] {"/sdcard/local.mp3"}, new String[] {"Local"}, new String[] {""},
				new String[] {"local"}).build());
		// For 32295 the list screen must load the saved file; checking the id keeps a playlist
		// still held in the manager from satisfying the wait.
		if (podcast.equals("Podcast32295")) {
			Robolectric.buildActivity(Podcast32295.class).setup();
			await(() -> Podcast32295_PlaylistManager.getPlaylist() != null
					&& Podcast32295_PlaylistManager.getPlaylist().id.equals(podcast + "/local"));
		}
		// A bind with the PLAY action then reaches the same AudioService as one with START.
		bindable("com.pelvemex.JWEs.audio.action.PLAY", AudioService.class, audio());
		// Unlike open(), this neither calls setup() nor waits for cacheLoaded, so play is clicked
		// before the cache's connection and load are delivered.
		screen = Robolectric.buildActivity(type(), new Intent(app, type()).putExtra("TRACK_INDEX", 0)).create().start().resume();
		screen.get().findViewById(R.id.play).performClick();
		await(() -> audio().isPlaying());
		// The local path plays as given, without going through the server.
		assertEquals("/sdcard/local.mp3", audio().getCurrentItem().uri);
	}

	/** Leaves the playlist where the podcast's screens take it from; for 32295, the saved file its list screen loads. */
	private void place(Playlist playlist) throws IOException {
		// 32295's screens take the playlist from the saved file; the other two read static slots
		// in their managers.
		if (podcast.equals("Podcast32295")) {
			new Playlist.PlaylistFile(playlist).save(app, "Podcast32295_playlist.json");
		} else if (podcast.equals("Podcast32296")) {
			Podcast32296_PlaylistManager.setCurrentPlaylist(playlist);
		} else {
			Podcast32297_PlaylistManager.setLoadedPlaylist(playlist);
		}
	}

	private Class<? extends AndromoActivity> type() throws ClassNotFoundException {
		// The episode screen class is found by name; a parameter with no matching class ends the
		// run in open()'s AssertionError.
		return Class.forName("com.pelvemex.JWEs." + podcast + "_Episode").asSubclass(AndromoActivity.class);
	}

	/**
	 * Starts the screen at the episode; both services bind and the cache loads its file. Podcast
	 * 32295's screen is reached as the app reaches it: its launcher entry lists the episodes and
	 * a tap on the row opens the screen.
	 */
	private AndromoActivity open(int trackIndex) {
		try {
			Class<? extends AndromoActivity> type = type();
			Intent intent = new Intent(app, type).putExtra("TRACK_INDEX", trackIndex);
			if (podcast.equals("Podcast32295")) {
				// Limited to the app's package; the loop below requires the list screen to be
				// among its launcher entries.
				Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
				boolean entry = false;
				for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
					entry |= info.activityInfo.name.equals(Podcast32295.class.getName());
				}
				assertTrue(entry);
				ListView rows = Robolectric.buildActivity(Podcast32295.class, launcher.setClass(app, Podcast32295.class)).setup().get().getListView();
				// The list holds three rows only once the feed has been fetched and expanded,
				// which this waits for.
				await(() -> rows.getCount() == 3);
				assertEquals("Episode 3", rows.getItemAtPosition(2));
				// Passes trackIndex as both position and id without a row view, so an index past
				// the rows, such as 7, still reaches the list's click handling.
				rows.performItemClick(null, trackIndex, trackIndex);
				// The intent the list screen started replaces the one built above, so the screen
				// receives the extras exactly as the list sets them.
				intent = shadowOf(app).getNextStartedActivity();
				assertEquals(type.getName(), intent.getComponent().getClassName());
			}
			// setup() runs create, start, post-create, resume and makes the screen visible.
			screen = Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// Returns only after the cache has broadcast LOADED, so menu items that depend on cached
		// files are settled.
		await(() -> cacheLoaded);
		return screen.get();
	}

	/** The options menu as the platform builds and prepares it. */
	private static Menu menu(AndromoActivity activity) {
		// A PopupMenu supplies an empty Menu bound to the activity; the activity's own callbacks
		// then fill it and set each item's visibility.
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private AudioService audio() {
		return audioController.get();
	}

	private AudioCacheService cache() {
		return cacheController.get();
	}

	private void bindable(String action, Class<? extends Service> type, Service service) {
		Intent intent = new Intent(action, null, app, type);
		// onBind runs once here; every bindService with a matching intent receives the binder it
		// returned.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
	}

	private static String text(AndromoActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void idle(long millis) {
		// Advances the paused main looper's clock by millis and runs what falls due; idle(0) runs
		// only tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the started services (the player, the cache and its workers) and the main looper until the condition holds. */
	private void await(BooleanSupplier condition) {
		// Ten seconds of wall-clock time; each round runs queued services, advances 10 ms of
		// looper time, checks, then sleeps 10 ms so the server and worker threads can progress.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			runStartedServices();
			idle(10);
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		throw new AssertionError("condition not reached");
	}

	private void runStartedServices() {
		Intent intent;
		// Drains every startService intent the application has recorded, including ones queued by
		// services run in this loop.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = name.equals(AudioService.class.getName()) ? audioController
					: name.equals(AudioCacheService.class.getName()) ? cacheController : workers.get(name);
			if (controller == null) {
				try {
					// A worker is built once with its first intent and kept, so its later starts
					// reach the same instance.
					controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				workers.put(name, controller);
			}
			// Every delivery uses flags 0 and start id 1.
			controller.withIntent(intent).startCommand(0, 1);
		}
	}

	private String feed() {
		StringBuilder items = new StringBuilder();
		// Items 1 to 3 each get title "Episode i", description "About episode i", author "Host i",
		// an enclosure at base + "/episode" + i + ".mp3" and a duration of one minute.
		for (int i = 1; i <= 3; i++) {
			items.append("<item><title>Episode ").append(i).append("</title><description>About episode ").append(i)
					.append("</description><pubDate>").append(PUB_DATE).append("</pubDate><itunes:author>Host ").append(i)
					.append("</itunes:author><enclosure url=\"").append(base).append("/episode").append(i)
					.append(".mp3\" type=\"audio/mpeg\"/><itunes:duration>1:00</itunes:duration></item>");
		}
		return "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
				+ "<channel><title>Show " + podcast + "</title>" + items + "</channel></rss>";
	}

	/** Sends the body in eight parts, pausing between them, so a download takes a while. */
	private static void respond(HttpExchange ex, String type, byte[] body, long pauseMillis) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// The full length is declared before the first part is sent, so a client can show how much
		// of the total it has.
		ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			// Rounds up so eight parts cover the body: 40960 bytes give 5120-byte parts; a
			// 1001-byte feed gives 126-byte parts with a last part of 119.
			int part = (body.length + 7) / 8;
			for (int at = 0; at < body.length; at += part) {
				out.write(body, at, Math.min(part, body.length - at));
				out.flush();
				// The feed is sent with a zero pause; the sleep also follows the last part, so an
				// episode takes the full 1.2 s.
				Thread.sleep(pauseMillis);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag; parts not yet written are not sent.
			Thread.currentThread().interrupt();
		}
	}
}
