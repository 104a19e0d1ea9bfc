/*
 * Tests of the audio cache service through a host: binding, status broadcasts, saving and loading
 * cache files, merging another file in, saving on stop, and deleting cached files. Each check
 * looks at the broadcasts received for a given result name.
 */
package com.renvafen.fkasuwanci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.renvafen.fkasuwanci.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private final ServiceHost host = new ServiceHost(false);

	@Test
	public void startCreatesChannel() {
		NotificationManager manager =
				(NotificationManager) host.context.getSystemService(Context.NOTIFICATION_SERVICE);
		// This string is also the title of the workers' notifications, which are posted on the
		// "audio_cache" channel.
		assertEquals(host.context.getString(R.string.audio_manager_notification_channel),
				manager.getNotificationChannel("audio_cache").getName());
	}

	@Test
	public void bindHandsOverServiceThatBroadcastsStatus() {
		assertSame(host.controller.get(), host.service);
		host.service.setItemStatus("k", CacheStatus.QUEUED);
		host.pump();
		// The STATUS extra holds the enum's name, and FILE holds the item key.
		Intent intent = host.received("STATUS_CHANGE").get(0);
		assertEquals("QUEUED", intent.getStringExtra(ServiceHost.EXTRA + "STATUS"));
		assertEquals("k", intent.getStringExtra(ServiceHost.EXTRA + "FILE"));
	}

	@Test
	public void saveThenLoadBack() {
		host.service.setCurrentFile("saved", false);
		host.pump();
		// Making a never-saved file current yields exactly one ERROR broadcast.
		assertEquals("a file that does not exist", 1, host.received("ERROR").size());
		host.service.setItemFlag("k", true);
		host.service.setItemStatus("k", CacheStatus.DOWNLOADED);
		// An empty FILENAME saves the current file, as the SAVED broadcast naming "saved" shows.
		host.start("SAVE_CACHE", "FILENAME", "");
		assertEquals("saved", host.received("SAVED").get(0).getStringExtra(ServiceHost.EXTRA + "FILENAME"));
		// Nothing has changed since the last save, so ONLY_IF_CHANGED writes nothing and the SAVED
		// count stays at 1.
		host.context.startService(new Intent(ServiceHost.ACTION + "SAVE_CACHE")
				.setClass(host.context, AudioCacheService.class)
				.putExtra(ServiceHost.EXTRA + "ONLY_IF_CHANGED", true));
		host.pump();
		assertEquals("unchanged, not saved again", 1, host.received("SAVED").size());

		// Forgetting the registered map makes setCurrentFile read the file back from disk.
		AudioCacheService.registerCacheMap("saved", null);
		host.service.setCurrentFile("saved", false);
		host.pump();
		assertEquals(1, host.received("LOADED").size());
		assertTrue(host.service.isCached("k"));
		assertEquals(CacheStatus.DOWNLOADED, host.service.getItem("k").status);

		AudioCacheService.registerCacheMap("saved", null);
		// LOAD_CACHE with no name reloads the current file.
		host.start("LOAD_CACHE", "FILENAME", "");
		assertEquals(2, host.received("LOADED").size());
		assertTrue(host.service.isCached("k"));

		// A load whose file stopped being current before it ended still lets the next one start.
		AudioCacheService.registerCacheMap("saved", null);
		AudioCacheService.registerCacheMap("known", new AudioCacheMap(null));
		host.service.setCurrentFile("saved", false);
		// Switching away at once means the load of "saved" ends while "known" is current.
		host.service.setCurrentFile("known", false);
		host.pump();
		host.service.setCurrentFile("saved", false);
		host.start("LOAD_CACHE", "FILENAME", "");
		assertEquals(3, host.received("LOADED").size());
	}

	@Test
	public void mergeAndDeleteTakesOverOtherFile() {
		host.service.setCurrentFile("other", false);
		host.pump();
		host.service.setItemFlag("o", true);
		host.start("SAVE_CACHE", "FILENAME", "");
		// "other" now holds a cached item o in its saved file, and "current" gets item c.
		host.service.setCurrentFile("current", false);
		host.pump();
		host.service.setItemFlag("c", true);
		host.context.startService(new Intent(host.context, AudioCacheLoader.class)
				.putExtra(ServiceHost.EXTRA + "FILENAME", "other")
				.putExtra(ServiceHost.EXTRA + "MERGE_AND_DELETE", true));
		host.pump();
		assertEquals("other", host.received("LOADED").get(0).getStringExtra(ServiceHost.EXTRA + "FILENAME"));
		assertTrue(host.service.isCached("o") && host.service.isCached("c"));
		// The merge keeps the same current map object registered under "current".
		assertSame(host.service.cacheMap, AudioCacheService.getCacheMap("current"));
		// The merged file is deleted afterwards and is then reported as not found.
		assertFalse(host.context.getFileStreamPath("other").exists());
		assertTrue(AudioCacheService.isNotFound(host.context, "other"));
	}

	@Test
	public void stopSavesChangedMap() throws Exception {
		host.service.setCurrentFile("stopped", false);
		host.pump();
		host.service.setItemStatus("k", CacheStatus.QUEUED);
		// Destroying the host must write the changed map, which is read back here with
		// AudioCacheMap.load.
		host.destroy();
		assertEquals(CacheStatus.QUEUED,
				AudioCacheMap.load(host.context, "stopped").getItem("k").status);
	}

	@Test
	public void deleteRemovesCachedFileOrReportsError() throws Exception {
		// Deleting a local file needs no network.
		host.goOffline();
		host.pump();
		File file = File.createTempFile("audio", ".mp3");
		// The item points at a real temporary file, so the deletion can be checked on disk.
		host.service.cacheMap.setPath("k", file.getPath());
		host.service.setItemFlag("k", true);
		host.start("DELETE", "FROM_URI", "k");
		Intent deleted = host.received("DELETED").get(0);
		// DELETED carries the removed path as TO_PATH.
		assertEquals(file.getPath(), deleted.getStringExtra(ServiceHost.EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(host.service.isCached("k"));

		// File.delete cannot remove a folder that still has a file inside, so this deletion fails.
		File folder = new File(file.getParent(), "not-empty");
		new File(folder, "inside").mkdirs();
		host.service.cacheMap.setPath("k", folder.getPath());
		host.service.setItemFlag("k", true);
		// deleteItem accepts the request, and the failure arrives later as an ERROR broadcast with
		// the formatted message.
		assertTrue(host.service.deleteItem("k"));
		host.pump();
		assertEquals(host.context.getString(R.string.unable_to_delete_file, folder.getPath()),
				host.received("ERROR").get(0).getStringExtra(ServiceHost.EXTRA + "ERROR_MESSAGE"));
	}
}
