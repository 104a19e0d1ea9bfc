/*
 * Scripted run for trying the cache by hand. Each step maps to a service call, a started service
 * or a host hook, and host.pump() follows every step except QUEUE. The URIs seen are kept in
 * first-use order and printed with their final items before the host is destroyed.
 */
package com.renvafen.fkasuwanci;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Starts the audio cache the way an app does and runs the steps of -Drun, split by ';':
 * an action of AudioCacheService (DOWNLOAD and DELETE take a URI, SAVE_CACHE and LOAD_CACHE a
 * file name or none), QUEUE uri (queueDownload through the binder; the next step starts before it
 * ends), CURRENT name (setCurrentFile), FORGET name (its map leaves the registry, as when the app
 * starts anew), MERGE name (AudioCacheLoader with MERGE_AND_DELETE) or OFFLINE (the network goes
 * away). Every other step runs to its end. -Dcache names the first current file. Prints every broadcast, then each URI's item.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
	@Test
	public void run() {
		ServiceHost host = new ServiceHost(true);
		// An empty -Dcache means no file is made current before the steps run.
		String cache = System.getProperty("cache", "");
		if(cache.length() > 0) {
			host.service.setCurrentFile(cache, false);
			host.pump();
		}
		Set<String> uris = new LinkedHashSet<>();
		// An empty -Drun gives one empty step, which starts nothing.
		for(String step : System.getProperty("run", "").split(";")) {
			// The appended space makes a one-word step split into two parts: "SAVE_CACHE" gives
			// "SAVE_CACHE" and "".
			String[] words = (step.trim() + " ").split(" ", 2);
			String argument = words[1].trim();
			System.out.println("> " + step.trim());
			if(words[0].equals("QUEUE")) {
				uris.add(argument);
				host.service.queueDownload(argument);
				// Skips the pump, so the download may still be running when the next step starts.
				continue;
			} else if(words[0].equals("CURRENT")) {
				host.service.setCurrentFile(argument, false);
			} else if(words[0].equals("FORGET")) {
				AudioCacheService.registerCacheMap(argument, null);
			} else if(words[0].equals("MERGE")) {
				host.context.startService(new Intent(host.context, AudioCacheLoader.class)
						.putExtra(ServiceHost.EXTRA + "FILENAME", argument)
						.putExtra(ServiceHost.EXTRA + "MERGE_AND_DELETE", true));
			} else if(words[0].equals("OFFLINE")) {
				host.goOffline();
			} else if(words[0].equals("DOWNLOAD") || words[0].equals("DELETE")) {
				uris.add(argument);
				host.start(words[0], "FROM_URI", argument);
			} else if(words[0].length() > 0) {
				// Any other word is started as an action with FILENAME, for example "LOAD_CACHE
				// saved".
				host.start(words[0], "FILENAME", argument);
			}
			host.pump();
		}
		for(String uri : uris) {
			CacheItem item = host.service.getItem(uri);
			System.out.println(uri + ": status=" + item.status + " cached=" + item.flag
					+ " path=" + item.path);
		}
		host.destroy();
	}
}
