/*
 * Tests of AudioCacheMap on its own: lookups of unknown and uncached keys, the choice of free file
 * names, and the keep, copy and delete rules of mergeFrom.
 */
package com.renvafen.fkasuwanci;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	/**
	 * A fresh map for each test, with no delete listener.
	 */
	private final AudioCacheMap map = new AudioCacheMap(null);

	@Test
	public void cachedOnlyWhenKnownAndFlagged() {
		map.setPath("known", "/a.mp3");
		assertFalse(map.isCached("unknown"));
		// Having a path is not enough; the flag is what makes an item cached.
		assertFalse(map.isCached("known"));
		map.setFlag("known", true);
		assertTrue(map.isCached("known"));
		assertEquals("", map.getPath("unknown"));
	}

	@Test
	public void generatedNameIsFreeAndKeepsExtension() throws Exception {
		// The query is dropped, so the name is song.mp3 in the map's folder.
		String first = map.generateFileName("http://host/x/song.mp3?id=1");
		assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), first);
		// Once an item holds that path, the same name is not offered again.
		map.setPath("held", first);
		String second = map.generateFileName("http://host/y/song.mp3");
		// The folder may not exist yet, and createNewFile needs it.
		new File(map.getDirectory()).mkdirs();
		new File(second).createNewFile();
		// The new name must avoid both the held path and the file now on disk.
		String third = map.generateFileName("http://host/z/song.mp3");
		assertTrue(second.endsWith(".mp3") && !second.equals(first));
		assertTrue(third.endsWith(".mp3") && !third.equals(first) && !third.equals(second));
	}

	@Test
	public void mergeTakesMissingAndUncachedAndDeletesOtherCopy() throws Exception {
		File mine = File.createTempFile("mine", ".mp3");
		File theirs = File.createTempFile("theirs", ".mp3");
		List<String> reports = new ArrayList<>();
		map.deleteListener = (key, path, success) -> reports.add(key + " " + path + " " + success);
		map.setPath("both", mine.getPath());
		map.setFlag("both", true);
		map.setPath("uncached", "/old.mp3");
		AudioCacheMap other = new AudioCacheMap(null);
		other.setPath("both", theirs.getPath());
		other.setFlag("both", true);
		other.setPath("uncached", "/new.mp3");
		other.setFlag("uncached", true);
		// Uncached in the other map, yet copied because this map lacks the key.
		other.setPath("missing", "/missing.mp3");

		map.mergeFrom(other);
		// The deletion runs on a background task and reports through the main looper. The looper
		// is idled until the report arrives or about ten seconds pass.
		for(int i = 0; reports.isEmpty() && i < 2000; i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertEquals(mine.getPath(), map.getPath("both"));
		assertEquals("/new.mp3", map.getPath("uncached"));
		assertEquals("/missing.mp3", map.getPath("missing"));
		assertTrue(mine.exists());
		assertFalse(theirs.exists());
		assertEquals("both " + theirs.getPath() + " true", reports.get(0));
	}
}
