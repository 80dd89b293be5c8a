/*
 * Robolectric tests of AudioCacheService against a local HTTP server that serves a full episode,
 * an HTML page and a slow stream. setUp starts the server, registers a receiver that collects
 * every cache broadcast into received, and gets the service the way a screen does, through its
 * binder. Work the cache hands to other services is picked up from Robolectric's started-service
 * queue by runStartedServices. await() alternates that with idling the main looper until the
 * wanted broadcast shows up. tearDown stops the server and destroys the cache and every worker
 * built.
 */
package com.pelvemex.JWEs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** The audio cache as the screens use it: bound through its binder, or driven by its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix shared by the cache's intents: actions follow it with "action." and broadcasts with
	 * "broadcast.".
	 */
	private static final String AUDIO_CACHE = "com.pelvemex.JWEs.AudioCache.";
	private static final String EXTRA = "com.pelvemex.JWEs.extra.";
	/**
	 * 100000 bytes, filled in setUp with i wrapped to a byte, so a truncated or shifted download
	 * fails the array comparison.
	 */
	private static final byte[] AUDIO = new byte[100000];

	private HttpServer server;
	private String base;
	/**
	 * Written on the server's threads and read on the test thread, hence volatile. Holds the
	 * Accept header of the last request answered by respond().
	 */
	private volatile String acceptHeader;
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * One controller per service class, so later intents for the same worker reach the same
	 * instance.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> workers = new HashMap<>();
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
		// Port 0 lets the system choose a free port, and base is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/episode.mp3", ex -> respond(ex, "audio/mpeg", AUDIO));
		server.createContext("/gone.mp3", ex -> respond(ex, "text/html; charset=utf-8",
				"<html><body>Not here</body></html>".getBytes(StandardCharsets.UTF_8)));
		// Announces 1000 KB but sends 1 KB every 20 ms, about 20 seconds in all, so a download is
		// still running when a test cancels it.
		server.createContext("/slow.mp3", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, 1000 * 1024);
			try (OutputStream out = ex.getResponseBody()) {
				for (int i = 0; i < 1000; i++) { out.write(new byte[1024]); out.flush(); Thread.sleep(20); }
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
			filter.addAction(AUDIO_CACHE + "broadcast." + action);
		}
		// The default category is added so that broadcasts carrying it still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);

		// As a screen does: bind with action START and read the service from the binder.
		Intent start = new Intent(AUDIO_CACHE + "action.START", null, app, AudioCacheService.class);
		controller = Robolectric.buildService(AudioCacheService.class, start).create();
		service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
	}

	@After
	public void tearDown() {
		server.stop(0);
		controller.destroy();
		for (ServiceController<? extends Service> worker : workers.values()) worker.destroy();
	}

	@Test
	public void downloadPutsFileInCacheAndSecondRequestFindsIt() throws IOException {
		String uri = base + "/episode.mp3";
		startCommand(new Intent(AUDIO_CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
		Intent done = await(AUDIO_CACHE + "broadcast.DOWNLOADED");

		String path = service.getFilePath(uri);
		assertEquals(uri, done.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, done.getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(path.startsWith(service.getCachePath()));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		// After a successful download the part file no longer exists, leaving only the final file.
		assertFalse(new File(service.getPartPath(uri)).exists());
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(uri));
		assertTrue(service.isCached(uri));
		// The request asked for any audio type, as respond() recorded.
		assertEquals("audio/*", acceptHeader);

		// A second request for a cached URI still returns true. It broadcasts ALREADY_IN_CACHE
		// with the autoplay flag, sets the status back to READY and starts no worker service.
		assertTrue(service.download(uri, false, true));
		Intent again = await(AUDIO_CACHE + "broadcast.ALREADY_IN_CACHE");
		assertEquals(path, again.getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(again.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		assertEquals(CacheItem.CacheStatus.READY, service.getStatus(uri));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void htmlAnswerEndsInErrorWithMessage() {
		String uri = base + "/gone.mp3";
		// The server answers 200 but with an HTML type. The error must name that type, and no file
		// may remain.
		assertTrue(service.download(uri, false, false));
		Intent error = await(AUDIO_CACHE + "broadcast.ERROR");

		assertEquals(uri, error.getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(uri));
		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void cancelStopsRunningDownload() {
		String uri = base + "/slow.mp3";
		assertTrue(service.download(uri, false, false));
		await(AUDIO_CACHE + "broadcast.DOWNLOADING");
		assertEquals(CacheItem.CacheStatus.DOWNLOADING, service.getStatus(uri));

		long started = System.currentTimeMillis();
		service.cancelDownload(uri);
		Intent cancelled = await(AUDIO_CACHE + "broadcast.CANCELLED");

		// The slow body would take about 20 s, so finishing within 5 s shows the cancel cut the
		// transfer short instead of waiting for it.
		assertTrue(System.currentTimeMillis() - started < 5000);
		assertEquals(uri, cancelled.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertFalse(new File(service.getPartPath(uri)).exists());
	}

	@Test
	public void selectingAnotherFileSavesCurrentAndLoadsOther() {
		String uri = base + "/kept.mp3";
		// Each selectFile saves the current backing file and then loads the new one, reported as
		// SAVED followed by LOADED.
		service.selectFile("first_cache.dat");
		await(AUDIO_CACHE + "broadcast.LOADED");
		// Progress 4321 and PAUSED are set only while the first file is selected. They must be
		// absent after switching to the second and back after reloading the first.
		service.setStatusAt(uri, 4321, CacheItem.CacheStatus.PAUSED);

		service.selectFile("second_cache.dat");
		assertEquals("first_cache.dat", await(AUDIO_CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals("second_cache.dat", await(AUDIO_CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertFalse(service.contains(uri));

		service.selectFile("first_cache.dat");
		assertEquals("first_cache.dat", await(AUDIO_CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(4321, service.getProgress(uri));
		assertEquals(CacheItem.CacheStatus.PAUSED, service.getStatus(uri));
	}

	@Test
	public void deleteRemovesFileAndBroadcastsDeleted() {
		String uri = base + "/episode.mp3";
		service.download(uri, false, false);
		await(AUDIO_CACHE + "broadcast.DOWNLOADED");
		File file = new File(service.getFilePath(uri));
		assertTrue(file.exists());

		startCommand(new Intent(AUDIO_CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", uri));
		Intent deleted = await(AUDIO_CACHE + "broadcast.DELETED");

		assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
		assertEquals(CacheItem.CacheStatus.READY, service.getStatus(uri));
	}

	private void respond(HttpExchange ex, String type, byte[] body) throws IOException {
		// Recorded before the response is sent, so the test thread sees it once the response
		// arrives.
		acceptHeader = ex.getRequestHeaders().getFirst("Accept");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private void startCommand(Intent intent) {
		controller.withIntent(intent).startCommand(0, 1);
	}

	/**
	 * Runs the services that the cache started (downloader, saver, loader: each on its own worker
	 * thread) and the main looper until the broadcast arrives; returns it and forgets earlier ones.
	 */
	private Intent await(String action) {
		// Ten-second limit; on timeout the error lists every broadcast still pending.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < received.size(); i++) {
				if (action.equals(received.get(i).getAction())) {
					Intent intent = received.get(i);
					// Removes the match and every broadcast before it, so a later await for the
					// same action needs a new broadcast.
					received.subList(0, i + 1).clear();
					return intent;
				}
			}
			// The 10 ms pause gives worker threads time to progress between polls.
			sleep();
		}
		throw new AssertionError("no " + action + " in " + received);
	}

	@SuppressWarnings("unchecked")
	private void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				// The service class comes from the intent's component, so only explicit intents
				// are handled; an unknown class fails the test.
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				ServiceController<? extends Service> worker = workers.get(type);
				if (worker == null) {
					worker = Robolectric.buildService(type, intent).create();
					workers.put(type, worker);
				}
				// Every command uses start id 1, also when the same worker is started again.
				worker.withIntent(intent).startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
