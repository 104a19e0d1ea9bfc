/*
 * Worker that serializes the map registered under a file name into that private file and
 * broadcasts SAVED or ERROR.
 */
package com.renvafen.fkasuwanci;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered for FILENAME to that cache file.
 */
public class AudioCacheSaver extends CacheWorkerService {
	public AudioCacheSaver() {
		super("com.renvafen.fkasuwanci.AudioCacheSaver.broadcast.", true);
	}

	@Override
	String handleRequest(Intent request, Intent result) {
		String filename = request.getStringExtra("com.renvafen.fkasuwanci.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String resultName = "ERROR";
		// If no map is registered for the name, the result is also ERROR and nothing is written.
		if(map != null) {
			try {
				map.save(this, filename);
				resultName = "SAVED";
			} catch(IOException e) {
				// reported as ERROR
			}
		}
		return resultName;
	}
}
