/*
 * Download tests against a local HTTP server whose responses depend on the path: a 404 for
 * /missing, a text/html type for .html, and, for /slow, a body that stalls after its first 1000
 * bytes until the release latch opens. They cover a full download with autoplay and map saving,
 * refused responses, cancellation, offline queueing, and a download that finishes after its cache
 * file stopped being current.
 */
package com.renvafen.fkasuwanci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.renvafen.fkasuwanci.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final byte[] AUDIO = new byte[200000];
	private final ServiceHost host = new ServiceHost(false);
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String url;

	@Before
	public void startServer() throws Exception {
		// One nonzero byte, so comparing the body checks its content and not only its length.
		AUDIO[12345] = 7;
		// Port 0 lets the system pick a free port, which is read back into url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type",
					path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// Content-Length is the full body even for a 404; the client refuses by status before
			// reading it.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, AUDIO.length);
			try(OutputStream body = exchange.getResponseBody()) {
				// The first 1000 bytes are flushed, so a /slow download is already in progress
				// while the handler waits.
				body.write(AUDIO, 0, 1000);
				body.flush();
				if(path.startsWith("/slow")) {
					release.await(20, TimeUnit.SECONDS);
				}
				body.write(AUDIO, 1000, AUDIO.length - 1000);
			} catch(InterruptedException | java.io.IOException e) {
				// the client went away
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// The latch is opened first, so a stalled /slow handler finishes instead of waiting its
		// full 20 seconds.
		release.countDown();
		server.stop(0);
	}

	private PendingIntent autoplayIntent() {
		// An immutable broadcast whose action autoplaySent looks for.
		return PendingIntent.getBroadcast(host.context, 0, new Intent("test.AUTOPLAY"),
				PendingIntent.FLAG_IMMUTABLE);
	}

	private boolean autoplaySent() {
		boolean result = false;
		// Robolectric records every broadcast sent through the context, including the one this
		// PendingIntent fires.
		for(Intent intent : shadowOf(host.context).getBroadcastIntents()) {
			result |= "test.AUTOPLAY".equals(intent.getAction());
		}
		return result;
	}

	@Test
	public void downloadCachesFileAndSavesMap() throws Exception {
		host.service.setCurrentFile("downloads", false);
		host.pump();
		assertTrue(host.service.startDownload(url + "/a.mp3", false, true, autoplayIntent()));
		host.pump();
		String path = host.service.getPath(url + "/a.mp3");
		// The broadcast's TO_PATH is the same path the item records.
		assertEquals(path, host.received("DOWNLOADED").get(0).getStringExtra(ServiceHost.EXTRA + "TO_PATH"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(host.service.isCached(url + "/a.mp3"));
		assertTrue(autoplaySent());
		// The service has left the foreground once the download ended.
		assertTrue(shadowOf(host.service).isForegroundStopped());
		assertEquals("downloads", host.received("SAVED").get(0).getStringExtra(ServiceHost.EXTRA + "FILENAME"));

		host.start("DOWNLOAD", "FROM_URI", url + "/a.mp3");
		// A cached URI is not fetched again; the answer is ALREADY_IN_CACHE with the stored path.
		assertEquals(path, host.received("ALREADY_IN_CACHE").get(0).getStringExtra(ServiceHost.EXTRA + "TO_PATH"));
		host.start("DOWNLOAD", "FROM_URI", url + "/b.mp3");
		// Only the b.mp3 download adds a SAVED; the cache hit writes nothing.
		assertEquals("a cache hit holds no download", 2, host.received("SAVED").size());
	}

	@Test
	public void refusedResponseEndsInError() {
		// One URI is refused by HTTP status, the other by content type.
		for(String uri : new String[] {url + "/missing.mp3", url + "/page.html"}) {
			host.start("DOWNLOAD", "FROM_URI", uri);
			assertEquals(CacheStatus.ERROR, host.service.getItem(uri).status);
			// Nothing is renamed and the .part file is removed, so no file exists at the item's
			// path.
			assertFalse(new File(host.service.getPath(uri)).exists());
		}
		assertEquals(2, host.received("ERROR").size());
	}

	@Test
	public void stoppedDownloaderCancels() {
		host.service.queueDownload(url + "/slow.mp3");
		// Waits until the body is being read, so the stop hits a running download.
		host.pumpUntil(() -> host.received("DOWNLOADING").size() > 0);
		// onDestroy broadcasts CANCELLED for the pending request and drops the worker's later
		// result.
		host.context.stopService(new Intent(host.context, FileDownloader.class));
		host.pump();
		assertEquals(CacheStatus.CANCELLED, host.service.getItem(url + "/slow.mp3").status);
		// The partial body stayed in the .part file, which is deleted, so nothing reaches the
		// path.
		assertFalse(new File(host.service.getPath(url + "/slow.mp3")).exists());
	}

	@Test
	public void offlineQueuesNothing() {
		host.goOffline();
		host.pump();
		// While offline, queueDownload refuses and creates no item.
		assertFalse(host.service.queueDownload(url + "/a.mp3"));
		assertFalse(host.service.hasItem(url + "/a.mp3"));
	}

	@Test
	public void lateDownloadIsRecordedInItsFile() throws Exception {
		host.service.setCurrentFile("first", false);
		host.pump();
		host.service.startDownload(url + "/a.mp3", false, true, autoplayIntent());
		// The current file changes before the download ends.
		host.service.setCurrentFile("second", false);
		host.pump();
		assertEquals(url + "/a.mp3",
				host.received("DOWNLOADED").get(0).getStringExtra(ServiceHost.EXTRA + "FROM_URI"));
		assertTrue(autoplaySent());
		AudioCacheMap first = AudioCacheMap.load(host.context, "first");
		// The finished download is recorded in "first", which is no longer current, and its file
		// exists.
		assertTrue(first.isCached(url + "/a.mp3"));
		assertTrue(new File(first.getPath(url + "/a.mp3")).exists());
		// The new current map has no item for this URI.
		assertFalse(host.service.hasItem(url + "/a.mp3"));
	}
}
