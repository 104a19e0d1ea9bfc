/*
 * Worker that records a finished download in a cache file whose map may not be loaded, then writes
 * that file. It reports SAVED, or ERROR when reading or writing fails.
 */
package com.renvafen.fkasuwanci;

import android.content.Intent;

import com.renvafen.fkasuwanci.CacheItem.CacheStatus;

import java.io.IOException;

/**
 * Records KEY as downloaded to PATH in the map of the cache file AUDIO_CACHE_FILENAME, which is
 * no longer current, and writes that file: the registered map if there is one, else the one in
 * the file, else a new one.
 */
public class AudioCacheUpdater extends CacheWorkerService {
	public AudioCacheUpdater() {
		super("com.renvafen.fkasuwanci.AudioCacheUpdater.broadcast.", true);
	}

	@Override
	String handleRequest(Intent request, Intent result) {
		String filename = request.getStringExtra("com.renvafen.fkasuwanci.extra.AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra("com.renvafen.fkasuwanci.extra.KEY");
		String resultName = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if(map == null && getFileStreamPath(filename).exists()) {
				map = AudioCacheMap.load(this, filename);
			}
			if(map == null) {
				// A file that was never saved gets a new map, so the download is still recorded.
				map = new AudioCacheMap(null);
			}
			// setPath and setFlag create the item if the map lacks it.
			map.setPath(key, request.getStringExtra("com.renvafen.fkasuwanci.extra.PATH"));
			map.setFlag(key, true);
			// A map read from the file has null listeners, since they are transient, so no status
			// notification follows for it.
			map.setStatus(key, CacheStatus.DOWNLOADED);
			map.save(this, filename);
			resultName = "SAVED";
		} catch(IOException e) {
			// reported as ERROR
		}
		return resultName;
	}
}
