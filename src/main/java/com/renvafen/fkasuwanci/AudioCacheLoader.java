/*
 * Worker that reads a saved cache file and passes its map to AudioCacheService.registerCacheMap
 * under that file name. Its one result broadcast is LOADED, FILE_NOT_FOUND when the private file
 * is absent, or ERROR when reading fails.
 */
package com.renvafen.fkasuwanci;

import android.content.Intent;

import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name. Its results
 * carry MERGE_AND_DELETE as it was given.
 */
public class AudioCacheLoader extends CacheWorkerService {
	public AudioCacheLoader() {
		super("com.renvafen.fkasuwanci.AudioCacheLoader.broadcast.", false);
	}

	@Override
	String handleRequest(Intent request, Intent result) {
		String filename = request.getStringExtra("com.renvafen.fkasuwanci.extra.FILENAME");
		String resultName = "FILE_NOT_FOUND";
		if(getFileStreamPath(filename).exists()) {
			try {
				AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
				resultName = "LOADED";
			} catch(IOException e) {
				// This covers unreadable files and files holding another class, which load
				// rethrows as IOException. No map is registered in that case.
				resultName = "ERROR";
			}
		}
		return resultName;
	}
}
