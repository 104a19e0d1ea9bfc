/*
 * Store of cache items for one cache file. Getters return a throwaway empty item for unknown keys,
 * while setters create and keep one, so reading never adds a key. generateFileName picks free
 * download paths. mergeFrom folds another file's map into this one and deletes the other map's
 * duplicate downloads on a background task. Listeners are always called after the lock is
 * released.
 */
package com.renvafen.fkasuwanci;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.renvafen.fkasuwanci.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache map of one cache file: its audio items keyed by their URI. A cache file is the app's
 * private file of that name, holding the map in Java serialization; the listeners are not saved.
 * The map is changed on the main thread and saved off it, so its members lock it.
 */
public class AudioCacheMap implements Serializable {
	private static final long serialVersionUID = 1L;

	public interface MapDeleteListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Transient, so a map read by load has both listeners null until they are set again.
	 */
	public transient AudioCacheListener statusListener;
	public transient MapDeleteListener deleteListener;
	/**
	 * Guarded by this map's lock: obtainItem and holdsPath are reached only from synchronized
	 * members or blocks.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(MapDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	static AudioCacheMap load(Context context, String filename) throws IOException {
		try(ObjectInputStream stream = new ObjectInputStream(context.openFileInput(filename))) {
			AudioCacheMap result = (AudioCacheMap) stream.readObject();
			return result;
		} catch(ClassNotFoundException | ClassCastException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Locked so that no setter changes the items while they are being written.
	 */
	synchronized void save(Context context, String filename) throws IOException {
		try(ObjectOutputStream stream = new ObjectOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE))) {
			stream.writeObject(this);
		}
	}

	public synchronized boolean contains(String key) {
		boolean result = items.containsKey(key);
		return result;
	}

	/**
	 * @return the item, or an empty one for an unknown key
	 */
	public synchronized CacheItem getItem(String key) {
		// The empty item is not stored, so setting fields on it changes nothing in the map.
		CacheItem result = items.get(key);
		if(result == null) {
			result = CacheItem.empty();
		}
		return result;
	}

	public synchronized boolean isCached(String key) {
		boolean result = getItem(key).flag;
		return result;
	}

	/**
	 * @return the path, "" for an unknown key
	 */
	public synchronized String getPath(String key) {
		String result = getItem(key).path;
		return result;
	}

	/**
	 * The caller must hold the lock. Unlike getItem, this stores the new item.
	 */
	private CacheItem obtainItem(String key) {
		CacheItem result = items.get(key);
		if(result == null) {
			result = CacheItem.empty();
			items.put(key, result);
		}
		return result;
	}

	public synchronized void setPath(String key, String path) {
		obtainItem(key).path = path;
	}

	public synchronized void setFlag(String key, boolean flag) {
		obtainItem(key).flag = flag;
	}

	public synchronized void setProgress(String key, int progress) {
		obtainItem(key).progress = progress;
	}

	/**
	 * Tells statusListener when the status changes, outside the lock.
	 */
	public void setStatus(String key, CacheStatus status) {
		boolean changed;
		// Setting the same status twice sends one notification, because the second call finds no
		// change under the lock.
		synchronized(this) {
			CacheItem item = obtainItem(key);
			changed = item.status != status;
			item.status = status;
		}
		// The field is read once, so a change between the null check and the call cannot matter.
		AudioCacheListener listener = statusListener;
		if(changed && listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * @return the folder for downloaded audio
	 */
	public String getDirectory() {
		String result = new File(Environment.getExternalStorageDirectory(), "audio_cache")
				.getAbsolutePath();
		return result;
	}

	/**
	 * @return a path in getDirectory() that neither a file nor an item holds yet, named after the
	 * last segment of the URI and keeping its extension
	 */
	public synchronized String generateFileName(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if(name == null || name.length() == 0) {
			name = "audio";
		}
		String extension = "";
		int pos = name.lastIndexOf('.');
		// Because pos must be above 0, a leading dot stays in the name: ".mp3" gets no extension.
		if(pos > 0) {
			extension = name.substring(pos);
			name = name.substring(0, pos);
		}
		String result = new File(getDirectory(), name + extension).getAbsolutePath();
		// Tries song.mp3, then song-1.mp3, song-2.mp3 and so on, until neither a file on disk nor
		// any item holds the path.
		for(int i = 1; new File(result).exists() || holdsPath(result); i++) {
			result = new File(getDirectory(), name + "-" + i + extension).getAbsolutePath();
		}
		return result;
	}

	private boolean holdsPath(String path) {
		boolean result = false;
		for(CacheItem item : items.values()) {
			result |= path.equals(item.path);
		}
		return result;
	}

	/**
	 * Copies the other map's items that this map lacks or holds uncached. Where both hold a key
	 * cached at different paths, this map's file stays and the other's is deleted, reported
	 * through deleteListener.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> otherItems;
		// Copies the other map under its own lock and releases that lock before locking this map,
		// so no thread ever holds both locks here.
		synchronized(other) {
			otherItems = new HashMap<>(other.items);
		}
		List<String> obsoleteKeys = new ArrayList<>();
		synchronized(this) {
			for(Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
				CacheItem item = items.get(entry.getKey());
				CacheItem otherItem = entry.getValue();
				// A local item that is absent or uncached is replaced by a copy, even if the other
				// map's item is uncached too.
				if(item == null || !item.flag) {
					items.put(entry.getKey(), otherItem.copy());
				} else if(otherItem.flag && !item.path.equals(otherItem.path)) {
					obsoleteKeys.add(entry.getKey());
				}
			}
		}
		// Deletions start only after this map's lock is released. Each runs as an AsyncTask and
		// reports on the main thread.
		for(String key : obsoleteKeys) {
			String path = otherItems.get(key).path;
			FileDeleteTask task = new FileDeleteTask(success -> {
				// deleteListener is read when the deletion finishes, not when the merge starts.
				if(deleteListener != null) {
					deleteListener.onFileDeleted(key, path, success);
				}
			});
			task.execute(path);
		}
	}
}
