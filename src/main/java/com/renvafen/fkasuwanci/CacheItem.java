/*
 * Mutable record of one cached URI, serialized as part of an AudioCacheMap and changed by that map
 * under its lock.
 */
package com.renvafen.fkasuwanci;

import java.io.Serializable;

/**
 * One audio item of a cache map. The flag is true while the file at path is cached.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum CacheStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path = "";
	public CacheStatus status = CacheStatus.READY;
	public boolean flag;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * Copies every field, so after a merge the two maps never share an item that either could
	 * change.
	 */
	CacheItem copy() {
		CacheItem result = new CacheItem();
		result.path = path;
		result.status = status;
		result.flag = flag;
		result.progress = progress;
		return result;
	}
}
