/*
 * Calls a bound client makes on the audio cache, each keyed by the audio's source URI.
 */
package com.renvafen.fkasuwanci;

import android.app.PendingIntent;

/**
 * What a bound client asks of the audio cache.
 */
public interface AudioCacheApi {
	boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
			PendingIntent autoplayIntent);

	boolean queueDownload(String fromUri);

	CacheItem getItem(String fromUri);

	boolean hasItem(String fromUri);

	boolean isCached(String fromUri);

	String getPath(String fromUri);
}
