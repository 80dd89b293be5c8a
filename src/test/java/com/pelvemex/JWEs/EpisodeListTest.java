/*
 * Parameterized Robolectric tests that run both episode-list screens, each with its episode
 * screen, through launch, feed loading, row taps and the row and options menus. servePodcast
 * starts a local server that answers the feed path with an RSS document of `episodes` items and
 * every other path with a 4000-byte audio body, and points the JVM's HTTP proxy at it. A
 * ServiceHost makes the screens' binds reach real services and delivers the ones they start, and
 * waitFor polls it until a condition holds. The row helpers lay the window out before reading list
 * children, because a ListView creates its rows during layout. stopServer releases any held
 * download and clears the properties.
 */
package com.pelvemex.JWEs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Both episode lists, started as the launcher starts them, against a podcast served on 127.0.0.1.
 * The track arrays name the podcast host's fixed address; the test serves the feed as the
 * network's HTTP proxy instead, so the app's requests reach the test's server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeListTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row gives the test name, the list screen and the episode screen that screen opens.
        return Arrays.asList(new Object[] {"Podcast32296", Podcast32296.class, Podcast32296_Episode.class},
                new Object[] {"Podcast32297", Podcast32297.class, Podcast32297_Episode.class});
    }

    private final String podcast;
    private final Class<? extends Activity> screen;
    private final Class<? extends Activity> episodeScreen;

    private HttpServer server;
    private String host;
    /**
     * Counted on server threads; the tests use it to tell a fresh feed download apart from a list
     * loaded from storage.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    /**
     * Number of feed items, read at each feed request, so a test can change it and see whether the
     * list was fetched again.
     */
    private volatile int episodes = 3;
    /** When set, episode downloads stop half way until it is counted down. */
    private volatile CountDownLatch holdDownloads;
    private ServiceHost services;

    public EpisodeListTest(String podcast, Class<? extends Activity> screen, Class<? extends Activity> episodeScreen) {
        this.podcast = podcast;
        this.screen = screen;
        this.episodeScreen = episodeScreen;
    }

    @Before
    public void servePodcast() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                // The feed is matched by exact path under the podcast's name, and any other path
                // is treated as an episode.
                if (path.equals("/" + podcast + "/feed.xml")) {
                    feedRequests.incrementAndGet();
                    byte[] feed = feed().getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, feed.length);
                    out.write(feed);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    // 4000 bytes are announced but sent as two halves of 2000 with a flush
                    // between, so a held latch leaves the client mid-download.
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 4000);
                    out.write(new byte[2000]);
                    out.flush();
                    // Read once into a local so that setting or clearing the latch meanwhile does
                    // not change this response.
                    CountDownLatch hold = holdDownloads;
                    if (hold != null) {
                        hold.await();
                    }
                    out.write(new byte[2000]);
                }
            } catch (InterruptedException e) {
                // An interrupt while held ends the response early, and the interrupt flag is
                // restored on the server's thread.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Episodes 1 to 4 get 60 s of media info with no preparation delay, which covers the extra
        // episode a refresh adds.
        for (int i = 1; i <= 4; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(i)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Created at the end of setup; its constructor turns on real binds for every screen
        // started afterwards.
        services = new ServiceHost();
    }

    @After
    public void stopServer() {
        if (holdDownloads != null) {
            holdDownloads.countDown();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        // Clearing REAL_BINDS stops real binds from carrying over to later tests in the same JVM.
        System.clearProperty(ServiceHost.REAL_BINDS);
        server.stop(0);
    }

    private String uri(int episode) {
        return host + "/" + podcast + "/episode" + episode + ".mp3";
    }

    /** The podcast's feed, newest episode first: "Talk n" … "Talk 1". */
    private String feed() {
        StringBuilder items = new StringBuilder();
        // Counts down from episodes so the items run newest first, putting the highest number in
        // row 0.
        for (int i = episodes; i >= 1; i--) {
            items.append("<item><title>Talk ").append(i).append("</title><pubDate>Mon, 0").append(i)
                    .append(" Dec 2025 06:00:00 +0000</pubDate><enclosure url=\"").append(uri(i))
                    .append("\" type=\"audio/mpeg\"/></item>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Test Cast</title>"
                + items + "</channel></rss>";
    }

    private interface Condition {
        boolean met() throws Exception;
    }

    /** Runs the app (main looper and started services) until the condition is met. */
    private void waitFor(Condition done) throws Exception {
        // Polls every 20 ms for up to 10 s. services.run() also idles the main looper, so each
        // check sees the app's latest state.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            services.run();
            if (done.met()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Starts the screen as the launcher does and waits until it lists that many episodes. */
    private ActivityController<? extends Activity> start(int rows) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launcher).setup();
        // Waits for the exact row count, which tells a finished list apart from an empty one.
        waitFor(() -> list(controller.get()).getCount() == rows);
        return controller;
    }

    private static ListView list(Activity activity) {
        // The list is the first child of the recycler container.
        return (ListView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** The row of that episode as the list shows it, laid out on a 480 x 800 window. */
    private static View row(Activity activity, int index) {
        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        return list(activity).getChildAt(index);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The entry of the row's context menu with that title, as a long press builds it; null if absent. */
    private static MenuItem rowMenuItem(Activity activity, int index, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu fills the builder as a long press would, so the entries match what the
        // screen offers for that row's current state.
        row(activity, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void chooseFromRowMenu(Activity activity, int index, int title) {
        MenuItem item = rowMenuItem(activity, index, title);
        assertNotNull(activity.getString(title), item);
        // Selection goes through onMenuItemSelected with the context-menu feature, the route a
        // real menu choice takes.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
    }

    private AudioService player() throws Exception {
        return services.service(new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class));
    }

    private AudioCacheService cache() throws Exception {
        return services.service(new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class));
    }

    @Test
    public void theFirstStartExpandsTheFeedAndListsItsEpisodes() throws Exception {
        // Rows follow the feed's newest-first order, and a single feed request shows the feed was
        // not fetched twice.
        Activity list = start(3).get();
        assertEquals("Talk 3", text(row(list, 0), R.id.episode_title));
        assertEquals("Talk 1", text(row(list, 2), R.id.episode_title));
        assertEquals(1, feedRequests.get());
    }

    @Test
    public void aSecondStartWithinADayLoadsTheSavedList() throws Exception {
        // The first screen runs its full lifecycle to destroy, and services.run() delivers
        // whatever service work that caused.
        start(3).pause().stop().destroy();
        services.run();
        // The server now offers 4 episodes, so a list that still shows 3 with one feed request
        // cannot have come from the feed.
        episodes = 4;
        Activity list = start(3).get();
        assertEquals("Talk 3", text(row(list, 0), R.id.episode_title));
        assertEquals(1, feedRequests.get());
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        Activity list = start(3).get();
        episodes = 4;
        // Refresh must fetch again: with 4 episodes now served, the new newest item leads the
        // list.
        shadowOf(list).clickMenuItem(R.id.refresh);
        waitFor(() -> list(list).getCount() == 4);
        assertEquals("Talk 4", text(row(list, 0), R.id.episode_title));
    }

    @Test
    public void stopBeforeTheServicesConnectReleasesThemAndTheNextStartBindsAgain() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Only create and start, with no resume and no waiting, so stop comes before any bind
        // callback has been delivered.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launcher).create().start();
        controller.stop();
        services.run();
        assertEquals(0, screenBindings());

        controller.restart();
        services.run();
        // After the restart the screen holds two bound connections again.
        assertEquals(2, screenBindings());
    }

    /** The screen's own connections that are bound now. */
    private long screenBindings() {
        // Counts only connections whose class is nested in the screen (its name starts with the
        // screen's name plus "$"), so ServiceHost's own binds are left out.
        return shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().stream()
                .filter(c -> c.getClass().getName().startsWith(screen.getName() + "$")).count();
    }

    @Test
    public void aTapOpensTheEpisodeScreenAtThatEpisode() throws Exception {
        Activity list = start(3).get();
        row(list, 1).performClick();
        // The tap starts the episode screen with an intent carrying the row index as TRACK_INDEX;
        // row 1 is "Talk 2".
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(episodeScreen.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
        Activity episode = Robolectric.buildActivity(episodeScreen, opened).setup().get();
        assertEquals("Talk 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void theRowMenuStreamsDownloadsCancelsDeletesAndShares() throws Exception {
        Activity list = start(3).get();
        chooseFromRowMenu(list, 0, R.string.audio_context_menu_stream);
        waitFor(() -> player().isPlaying());
        assertEquals(uri(3), player().getCurrentItem().uri);
        assertTrue(player().isStreaming());

        chooseFromRowMenu(list, 1, R.string.audio_context_menu_download);
        waitFor(() -> cache().isCached(uri(2)));
        File file = new File(cache().getFilePath(uri(2)));
        // 4000 bytes is the whole body the server sends, so the cached file is complete.
        assertEquals(4000, file.length());
        assertEquals(list.getString(R.string.cache_status_downloaded), text(row(list, 1), R.id.episode_status));
        chooseFromRowMenu(list, 1, R.string.audio_context_menu_delete);
        waitFor(() -> list.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(file.exists());

        // From here each episode download stalls after 2000 bytes until the latch is counted down,
        // keeping episode 1 in progress until the cancel entry appears.
        holdDownloads = new CountDownLatch(1);
        chooseFromRowMenu(list, 2, R.string.audio_context_menu_download);
        waitFor(() -> rowMenuItem(list, 2, R.string.audio_context_menu_cancel_download) != null);
        chooseFromRowMenu(list, 2, R.string.audio_context_menu_cancel_download);
        // Delivers the cancel to the cache before the latch releases the stalled transfer, so the
        // cancel ends it rather than completion.
        services.run();
        holdDownloads.countDown();
        waitFor(() -> cache().getStatus(uri(1)) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cache().isCached(uri(1)));

        chooseFromRowMenu(list, 2, R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Talk 1"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(uri(1)));
    }

    @Test
    public void theOptionsMenuSharesRepeatsGoesToTheCurrentTrackStopsAndOpensPreferences() throws Exception {
        Activity list = start(3).get();
        shadowOf(list).clickMenuItem(R.id.share);
        // The share text is the listening_to string filled in with the screen's title.
        assertEquals(list.getString(R.string.listening_to, list.getTitle()),
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // With nothing playing, going to the current track only shows a toast and opens nothing.
        assertNull(shadowOf(list).getNextStartedActivity());

        chooseFromRowMenu(list, 1, R.string.audio_context_menu_stream);
        waitFor(() -> player().isPlaying());
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(episodeScreen.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));

        int[] items = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.OFF};
        for (int i = 0; i < items.length; i++) {
            shadowOf(list).clickMenuItem(items[i]);
            assertEquals(modes[i], player().getPlaylist().repeatMode);
            // Each repeat choice reaches the player's playlist and is also stored under
            // REPEAT_MODE in that preference file.
            assertEquals(modes[i].name(), list.getSharedPreferences("com.pelvemex.JWEs.SoundBoardActivity", Context.MODE_PRIVATE)
                    .getString("REPEAT_MODE", null));
        }

        shadowOf(list).clickMenuItem(R.id.stop);
        // The stop is not seen at once, so the test waits until the player reports itself stopped.
        waitFor(() -> player().isStopped());

        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
