/*
 * Exercises AudioCacheService downloads against a local HttpServer, with Host standing in for the
 * Android runtime. setUp fills a 100000-byte song from a fixed seed, creates the service with its
 * cache file set to "downloads", and then starts recording the downloaded, already-in-cache, error
 * and saved broadcasts into got. Each test starts a download and calls host.settle() until no work
 * is waiting. It then checks the broadcast extras, the files on disk and the cache item status.
 * The hits counter lets a test tell whether a URL reached the server a second time.
 */
package com.MiraLor.Latestsong.SAINtJHN;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
	/**
	 * Filled in setUp from Random(7), so every run serves the same bytes and the cached file can
	 * be compared byte for byte.
	 */
	private final byte[] song = new byte[100000];
	/**
	 * Counts requests answered by handlers registered through serve(); the hand-written handler in
	 * cancelStopsDownload does not touch it.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private HttpServer server;
	private Host host;
	private AudioCacheService service;
	private List<Intent> got;

	@Before
	public void setUp() throws Exception
	{
		new Random(7).nextBytes(song);
		// Port 0 lets the system pick a free port, which serve() and cancelStopsDownload read back
		// to build URLs; a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		host = new Host();
		service = host.service(AudioCacheService.class);
		service.setCurrentFile("downloads");
		// Settling before listen() runs any work started by setCurrentFile first, so its
		// broadcasts never reach got.
		host.settle();
		got = host.listen(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
			AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED);
	}

	@After
	public void tearDown()
	{
		// A delay of 0 stops the server without waiting for open exchanges to finish.
		server.stop(0);
	}

	/**
	 * Registers a handler that answers every request on path with the given status, Content-Type
	 * and body, and returns the absolute URL for it.
	 */
	private String serve(String path, final int code, final String type, final byte[] body)
	{
		server.createContext(path, x ->
		{
			hits.incrementAndGet();
			x.getResponseHeaders().set("Content-Type", type);
			// A length of -1 tells HttpExchange that no body follows, which the empty 404 body
			// needs; any other body is sent with its exact length.
			x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Returns the chosen string extra of each recorded broadcast with this action, in arrival
	 * order, or an empty list if none arrived.
	 */
	private List<String> extras(String action, String extra)
	{
		List<String> result = new ArrayList<>();
		for (Intent intent : got)
		{
			if (action.equals(intent.getAction()))
			{
				result.add(intent.getStringExtra(extra));
			}
		}
		return result;
	}

	@Test
	public void downloadsTrack() throws IOException
	{
		// the progress shown as each PROGRESS reaches the service
		final NotificationManager notes = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
		final List<Integer> shown = new ArrayList<>();
		// Intent matching requires the filter to hold every category the intent carries, so
		// CATEGORY_DEFAULT is added as in Host.listen.
		IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.application).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Notification note = shadowOf(notes).getNotification(R.id.audio_download_notification);
				shown.add(note == null ? -1 : note.extras.getInt(Notification.EXTRA_PROGRESS));
			}
		}, filter);

		String url = serve("/morning_tide.mp3", 200, "audio/mpeg", song);
		assertTrue(service.download(url));
		host.settle();

		String path = service.getCachedFilePath(url);
		// The path in the first DOWNLOADED broadcast must match the one the service reports for
		// the URL.
		assertEquals(path, extras(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.EXTRA_TO_PATH).get(0));
		assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
		// A SAVED broadcast naming "downloads" shows that the cache list was written to the file
		// chosen in setUp.
		assertTrue(extras(AudioCacheService.BROADCAST_SAVED, AudioCacheService.EXTRA_FILENAME).contains("downloads"));
		assertTrue(shown.contains(song.length));
	}

	@Test
	public void sameTrackIsNotFetchedAgain() throws IOException
	{
		String url = serve("/city_lights.mp3", 200, "audio/mpeg", song);
		service.download(url);
		host.settle();
		// A repeated download of a cached URL still returns true, but it is answered from the
		// cache.
		assertTrue(service.download(url));
		host.settle();

		assertEquals(1, extras(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.EXTRA_FROM_URI).size());
		// The server saw only the first request, so the second call fetched nothing.
		assertEquals(1, hits.get());
		assertTrue(shadowOf(service).isForegroundStopped());

		// a later download still ends with the cache saved
		got.clear();
		// Because got was cleared, the SAVED check below can only match broadcasts from this new
		// download.
		String next = serve("/morning_tide.mp3", 200, "audio/mpeg", song);
		service.download(next);
		host.settle();
		assertTrue(extras(AudioCacheService.BROADCAST_SAVED, AudioCacheService.EXTRA_FILENAME).contains("downloads"));
		// The saved cache file must now list the new URL.
		assertTrue(new String(Files.readAllBytes(service.getFileStreamPath("downloads").toPath())).contains(next));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsDownload() throws InterruptedException
	{
		final CountDownLatch arrived = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// Declares the full length but sends only the first 1000 bytes, then holds the response
		// open for up to 10 seconds so that the cancel arrives mid-transfer.
		server.createContext("/slow_river.mp3", x ->
		{
			x.sendResponseHeaders(200, song.length);
			try
			{
				x.getResponseBody().write(song, 0, 1000);
				x.getResponseBody().flush();
				arrived.countDown();
				release.await(10, TimeUnit.SECONDS);
				x.getResponseBody().write(song, 1000, song.length - 1000);
			}
			catch (IOException | InterruptedException e)
			{
				// the client may have gone
			}
			x.close();
		});
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow_river.mp3";

		service.download(url);
		// Only the recorded start intents are handed to the service here, and the latch below
		// confirms that the first bytes were sent before cancelling.
		host.deliver();
		assertTrue(arrived.await(10, TimeUnit.SECONDS));
		service.cancelDownload(url);
		host.deliver();
		// Releasing the handler only after the cancel lets the server finish or fail, while
		// settle() runs what the cancel left queued.
		release.countDown();
		host.settle();

		assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
		assertFalse(service.isCached(url));
		assertFalse(new File(service.getCachedFilePath(url)).exists());
		// A cancelled download leaves neither the finished file nor the partial file.
		assertFalse(new File(service.getPartialFilePath(url)).exists());
	}

	@Test
	public void errorsAreReported()
	{
		// The empty body makes serve() send the 404 with no body at all.
		String missing = serve("/missing.mp3", 404, "text/plain", new byte[0]);
		// A 200 response whose type is HTML must still count as an error, and its message must
		// name the type.
		String page = serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
		service.download(missing);
		host.settle();
		service.download(page);
		host.settle();

		List<String> messages = extras(AudioCacheService.BROADCAST_ERROR, AudioCacheService.EXTRA_FILE);
		assertTrue(messages.contains("HTTP 404 Not Found"));
		assertTrue(messages.toString().contains("text/html"));
		// Both failures must end in ERROR with no finished or partial file left behind.
		for (String url : new String[] { missing, page })
		{
			assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
			assertFalse(service.isCached(url));
			assertFalse(new File(service.getCachedFilePath(url)).exists());
			assertFalse(new File(service.getPartialFilePath(url)).exists());
		}
	}

	@Test
	public void autoplayIntentIsSent()
	{
		// FLAG_IMMUTABLE is passed so the PendingIntent cannot be changed by whoever sends it.
		PendingIntent autoplay = PendingIntent.getBroadcast(host.application, 0,
			new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		String url = serve("/autoplay.mp3", 200, "audio/mpeg", song);
		service.download(url, false, true, autoplay);
		host.settle();

		int sent = 0;
		// Counts the broadcasts the shadow application recorded with the autoplay action; exactly
		// one must have been sent.
		for (Intent intent : shadowOf(host.application).getBroadcastIntents())
		{
			sent += "test.AUTOPLAY".equals(intent.getAction()) ? 1 : 0;
		}
		assertEquals(1, sent);
	}
}
