/*
 * Starts the playlist manager services of Podcast32296 and Podcast32297 with the action names and
 * extras the list screens use, against a feed on a local HTTP server. Manager96 and Manager97
 * extend the real managers and override only getResources, so every track-files array resolves to
 * the static files array each test sets. send() starts a fresh service instance and polls the main
 * looper until a new broadcast appears, returning it as the answer. Each test seeds or clears a
 * manager's static playlist slot, sends EXPAND, SAVE or LOAD, and checks the answer's action and
 * STATUS extra and the playlist the manager then holds.
 */
package com.pelvemex.JWEs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The playlist managers' LOAD, EXPAND and SAVE, sent as the list screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra the managers read and of the STATUS extra in their answers.
     */
    private static final String EXTRA = "com.pelvemex.JWEs.PlaylistManager.extra.";
    /**
     * The age limit sent with every SAVE and LOAD; the stale case writes a playlist two days old.
     */
    private static final long ONE_DAY = DateUtils.DAY_IN_MILLIS;

    /** The track arrays the managers read: the test points the feed entry at its own server. */
    static String[] files;

    /** The managers as they are, reading the track arrays from this test instead of the app's resources. */
    public static class Manager96 extends Podcast32296_PlaylistManager {
        /**
         * The service reads its arrays through getResources, so the override is enough to replace
         * them.
         */
        @Override
        public Resources getResources() { return testArrays(super.getResources()); }
    }

    public static class Manager97 extends Podcast32297_PlaylistManager {
        @Override
        public Resources getResources() { return testArrays(super.getResources()); }
    }

    /**
     * Shares the real assets, display metrics and configuration, so only getStringArray answers
     * differently.
     */
    private static Resources testArrays(Resources r) {
        return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Chooses by the entry name's suffix: "_files" gives the files array, "_types"
                // gives {"podcast"}, and any other name, such as titles or descriptions, gives
                // {"Test podcast"}.
                String name = getResourceEntryName(id);
                return name.endsWith("_files") ? files : name.endsWith("_types") ? new String[] {"podcast"}
                        : new String[] {"Test podcast"};
            }
        };
    }

    /** One manager: its service class, its name in actions, and its static playlist slot. */
    private static class Manager {
        final Class<? extends Service> service;
        final String podcast;
        /**
         * slot writes the manager's static playlist and held reads it; 32296 uses the
         * current-playlist pair and 32297 the loaded-playlist pair.
         */
        final Consumer<Playlist> slot;
        final Supplier<Playlist> held;
        /**
         * In the order files, titles, descriptions, types; expand() sends them by index in that
         * order.
         */
        final int[] arrays;

        Manager(Class<? extends Service> service, String podcast, Consumer<Playlist> slot, Supplier<Playlist> held,
                int... arrays) {
            this.service = service;
            this.podcast = podcast;
            this.slot = slot;
            this.held = held;
            this.arrays = arrays;
        }
    }

    private static final Manager[] MANAGERS = {
            new Manager(Manager96.class, "Podcast32296", Podcast32296_PlaylistManager::setCurrentPlaylist,
                    Podcast32296_PlaylistManager::getCurrentPlaylist, R.array.Podcast32296_track_files,
                    R.array.Podcast32296_track_titles, R.array.Podcast32296_track_descriptions, R.array.Podcast32296_track_types),
            new Manager(Manager97.class, "Podcast32297", Podcast32297_PlaylistManager::setLoadedPlaylist,
                    Podcast32297_PlaylistManager::getLoadedPlaylist, R.array.Podcast32297_track_files,
                    R.array.Podcast32297_track_titles, R.array.Podcast32297_track_descriptions, R.array.Podcast32297_track_types),
    };

    private Application app;
    private HttpServer server;
    private String host;

    @Before
    public void serveFeed() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        // The root context catches every path; only /feed.xml gets 200 with the feed, any other
        // path 404, which is what makes /gone.xml fail.
        server.createContext("/", exchange -> {
            byte[] body = feed().getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/feed.xml");
            // A length of -1 declares a response with no body.
            exchange.sendResponseHeaders(found ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? body : new byte[0]);
            }
        });
        server.start();
        // Resets the static array so a previous test's change cannot leak in.
        files = new String[] {host + "/feed.xml"};
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String feed() {
        // The item without an enclosure is expected to be dropped, leaving two episodes in feed
        // order, "Second" before "First"; the channel title, author and image URL become the
        // playlist's and items' album, artist and image.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Test Cast</title><itunes:author>Host</itunes:author><image><url>" + host + "/i.png</url><title>x</title></image>"
                + "<item><title>Second</title><description>Two</description><pubDate>Tue, 02 Dec 2025 10:00:00 +0000</pubDate>"
                + "<enclosure url=\"" + host + "/2.mp3\" type=\"audio/mpeg\"/><itunes:duration>1:15</itunes:duration></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>First</title><description>One</description><pubDate>Mon, 01 Dec 2025 10:00:00 +0000</pubDate>"
                + "<enclosure url=\"" + host + "/1.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>";
    }

    /** Starts the manager with the action and waits for its answer broadcast. */
    private Intent send(Manager m, String action, Intent extras) throws Exception {
        // Copies the extras into a new intent and adds an action built from the manager's podcast
        // name.
        Intent intent = new Intent(extras).setAction("com.pelvemex.JWEs." + m.podcast + ".PlaylistManager.action." + action);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts already sent are counted, so the first one appended after this start is taken
        // as the answer.
        int seen = sent.size();
        // A new service instance per action; all playlist state between actions lives in the
        // managers' static slots and the saved file.
        Robolectric.buildService(m.service, intent).create().startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Idling each round delivers broadcasts posted to the main thread by the service's
            // work.
            shadowOf(Looper.getMainLooper()).idle();
            if (sent.size() > seen) {
                return sent.get(seen);
            }
        }
        throw new AssertionError("no answer to " + action);
    }

    private Intent expand(Manager m) throws Exception {
        Playlist.Builder seed = new Playlist.Builder(app);
        seed.playlistId = m.podcast + "/test";
        // The seed carries only the id; after EXPAND the held playlist must still have that id,
        // with the feed's episodes added.
        m.slot.accept(seed.build());
        return send(m, "EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", m.arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", m.arrays[1]).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", m.arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", m.arrays[3]).putExtra(EXTRA + "FILENAME", m.podcast + "_playlist.json"));
    }

    private static Intent file(Manager m) {
        // One day as the age limit; a freshly saved playlist passes it.
        return new Intent().putExtra(EXTRA + "FILENAME", m.podcast + "_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", ONE_DAY);
    }

    private String broadcast(Manager m, String name) {
        return "com.pelvemex.JWEs." + m.podcast + ".PlaylistManager.broadcast." + name;
    }

    private void assertEpisodes(Manager m) {
        Playlist pl = m.held.get();
        assertNotNull(pl);
        assertEquals(m.podcast + "/test", pl.id);
        assertEquals(2, pl.size());
        AudioItem second = pl.getItem(0);
        assertEquals("Second", second.title);
        assertEquals("Two", second.description);
        assertEquals(host + "/2.mp3", second.uri);
        assertEquals("Tue, 02 Dec 2025 10:00:00 +0000", second.date);
        // A duration of "1:15" is read as 75 seconds.
        assertEquals(75, second.duration);
        assertEquals("Host", second.artist);
        assertEquals("Test Cast", second.album);
        assertTrue(second.isDownloadable());
        assertEquals(host + "/1.mp3", pl.getItem(1).uri);
        assertEquals("Test Cast", pl.title);
        assertEquals(host + "/i.png", pl.imageUrl);
    }

    @Test
    public void expandThenSaveAndLoadGiveTheFeedsEpisodes() throws Exception {
        for (Manager m : MANAGERS) {
            assertEquals(broadcast(m, "PLAYLIST_EXPANDED"), expand(m).getAction());
            assertEpisodes(m);
            assertEquals(broadcast(m, "PLAYLIST_SAVED"), send(m, "SAVE", file(m)).getAction());
            // Clearing the slot makes the later LOAD the only way the episodes can come back, from
            // the saved file.
            m.slot.accept(null);
            assertEquals(broadcast(m, "PLAYLIST_LOADED"), send(m, "LOAD", file(m)).getAction());
            assertEpisodes(m);
        }
    }

    @Test
    public void aFileOlderThanTheAgeLimitOrUnreadableIsNotLoaded() throws Exception {
        for (Manager m : MANAGERS) {
            Playlist.Builder old = new Playlist.Builder(m.podcast + "/test", null);
            // Two days old against a one-day limit, so LOAD answers NOT_LOADED with STATUS
            // "STALE".
            old.updatedMillis = System.currentTimeMillis() - 2 * ONE_DAY;
            m.slot.accept(old.build());
            assertEquals(broadcast(m, "PLAYLIST_SAVED"), send(m, "SAVE", file(m)).getAction());
            Intent answer = send(m, "LOAD", file(m));
            assertEquals(broadcast(m, "PLAYLIST_NOT_LOADED"), answer.getAction());
            assertEquals("STALE", answer.getStringExtra(EXTRA + "STATUS"));

            // Replaces the saved playlist with text that is not one, so LOAD answers with STATUS
            // "ERROR_LOADING" instead of "STALE".
            try (OutputStream out = app.openFileOutput(m.podcast + "_playlist.json", Context.MODE_PRIVATE)) {
                out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
            }
            answer = send(m, "LOAD", file(m));
            assertEquals(broadcast(m, "PLAYLIST_NOT_LOADED"), answer.getAction());
            assertEquals("ERROR_LOADING", answer.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void loadWithoutFileNameAndUnreachableFeedEndInError() throws Exception {
        for (Manager m : MANAGERS) {
            // A LOAD without FILENAME gets an ERROR answer, not NOT_LOADED.
            Intent answer = send(m, "LOAD", new Intent());
            assertEquals(broadcast(m, "ERROR"), answer.getAction());
            assertEquals("ERROR_LOADING", answer.getStringExtra(EXTRA + "STATUS"));

            // The feed path now returns 404, so EXPAND answers ERROR with "ERROR_EXPANDING"; the
            // array is restored before the next manager runs.
            files = new String[] {host + "/gone.xml"};
            answer = expand(m);
            assertEquals(broadcast(m, "ERROR"), answer.getAction());
            assertEquals("ERROR_EXPANDING", answer.getStringExtra(EXTRA + "STATUS"));
            files = new String[] {host + "/feed.xml"};
        }
    }
}
