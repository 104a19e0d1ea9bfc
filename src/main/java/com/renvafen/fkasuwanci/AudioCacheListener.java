/*
 * Receives an item's new status, keyed by its URI, only when the status actually changes.
 */
package com.renvafen.fkasuwanci;

import com.renvafen.fkasuwanci.CacheItem.CacheStatus;

public interface AudioCacheListener {
	void onStatusChanged(String key, CacheStatus status);
}
