/*
 * Keeps an in-memory map from remote audio URIs to locally cached files and drives worker services
 * that load, save, update and download that cache. Requests arrive as start-command intents or
 * through the bound API. The service starts FileDownloader, AudioCacheLoader, AudioCacheSaver or
 * AudioCacheUpdater, and their results come back as local broadcasts. Four inner receivers apply
 * those results to cacheMap and re-broadcast them under AudioCache actions. Shared state includes
 * the current map and its filename, the in-flight load and save names that block duplicate starts,
 * and a download set and counter that decide when the foreground notification is dropped. A save
 * is due when the last status change is newer than the last completed save.
 */
package com.renvafen.fkasuwanci;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.renvafen.fkasuwanci.AudioCacheMap.MapDeleteListener;
import com.renvafen.fkasuwanci.CacheItem.CacheStatus;
import com.renvafen.fkasuwanci.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Name of the cache file whose save is in flight, or empty when none is running; startSaver
	 * will not start a second save for the same name.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private String savingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the cache file whose load is in flight, or empty; startLoader uses it to ignore a
	 * repeat request, and the loader receiver uses it to match results.
	 */
	private String loadingFilename;
	private AudioCacheUpdaterReceiver updaterReceiver;

	public AudioCacheService() {
	}

	/**
	 * Extra listener told of each status change after the local broadcast is sent; while it is
	 * null, only the broadcast goes out.
	 */
	private AudioCacheListener externalListener;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Cache file the current cacheMap belongs to. Empty until setCurrentFile runs. SAVE_CACHE and
	 * LOAD_CACHE use it when their intent has no filename, and it tags each download so results
	 * can be matched back.
	 */
	String currentFilename = "";
	/**
	 * Cache file waiting to be loaded once the running save ends; each saver outcome starts its
	 * loader and clears it, and startLoader clears it when it starts that same file.
	 */
	private String pendingFilename = "";

	/**
	 * Wall-clock time of the latest status change or load; compared with lastSaveTime to decide
	 * whether the map holds unsaved changes.
	 */
	private long lastTouchTime;
	/**
	 * Wall-clock time the saver last reported SAVED for the file being saved.
	 */
	private long lastSaveTime;

	/**
	 * Number of downloads started by startDownload that still hold the foreground notification.
	 * Each decrement clamps it at zero. When it reaches zero, the map is saved and the
	 * notification is removed.
	 */
	private int activeDownloads;
	/**
	 * URIs this service is tracking as downloading; created on first add and set back to null when
	 * it empties, so null means none.
	 */
	private Set<String> downloadingSet;

	/**
	 * Cache maps shared by every instance of the service, keyed by cache filename, so a map can be
	 * found by name alone.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Turns the map's delete results into a DELETED broadcast, or into an ERROR broadcast carrying
	 * a readable message with the path.
	 */
	private MapDeleteListener mapDeleteListener = (filename, path, success) -> {
		if(success) {
			broadcastDeleted(filename, path);
		} else {
			broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
		}
	};
	AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
	/**
	 * Each status change marks the map as having unsaved changes by updating lastTouchTime, then
	 * broadcasts STATUS_CHANGE with the status enum name and the item key.
	 */
	private AudioCacheListener statusListener = (filename, status) -> {
		lastTouchTime = System.currentTimeMillis();
		Intent intent = new Intent();
		intent.setAction("com.renvafen.fkasuwanci.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvafen.fkasuwanci.extra.STATUS", status.name());
		intent.putExtra("com.renvafen.fkasuwanci.extra.FILE", filename);
		this.broadcastManager.sendBroadcast(intent);

		if(externalListener != null) {
			externalListener.onStatusChanged(filename, status);
		}
	};

	LocalBroadcastManager broadcastManager;

	/**
	 * Registers or unregisters a map by name: a null map removes the entry, and a null or empty
	 * filename does nothing; the registry is created on first use.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map) {
		if(filename != null && filename.length() > 0) {
			if(cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if(cacheMaps != null) {
				if(map != null) {
					cacheMaps.put(filename, map);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Called by anyone who wants to check whether the cache map for a given filename has been
	 * deleted (happens when merging to a pre-existing cache map for the same file).
	 * @return true if the filename was marked as not found
	 */
	static boolean isNotFound(Context context, String filename) {
		// Reads the flag stored under "notfound_" plus the filename in the private
		// "AudioCacheService" preferences; it defaults to false, and an empty filename always
		// gives false.
		boolean result = false;
		if(filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
					Context.MODE_PRIVATE);
			if(prefs != null) {
				result = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return result;
	}

	/**
	 * Writes the current map under currentFilename only when hasNewerChanges reports unsaved
	 * changes.
	 */
	private void saveIfChanged() {
		if(hasNewerChanges()) {
			startSaver(currentFilename, cacheMap);
		}
	}

	private void startSaver(String filename, AudioCacheMap map) {
		// The saver intent carries only the filename, so the map is first published in the static
		// registry under that name, where getCacheMap can find it.
		if(filename != null && filename.length() > 0 && map != null) {
			// A request for a file already being saved is dropped, not queued; savingFilename is
			// cleared when the saver reports SAVED, CANCELLED or ERROR.
			if(!filename.equals(savingFilename)) {
				Intent saverIntent = new Intent(this, AudioCacheSaver.class);
				registerCacheMap(filename, map);
				saverIntent.putExtra("com.renvafen.fkasuwanci.extra.FILENAME", filename);
				savingFilename = filename;
				// ContextCompat uses startForegroundService on Android O and later and plain
				// startService before that.
				ContextCompat.startForegroundService(this,
						saverIntent);
			}
		}
	}

	/**
	 * Returns null when the name is null or empty, when nothing has been registered yet, or when
	 * the name is unknown.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap result = null;
		if(filename != null && filename.length() > 0) {
			if(cacheMaps != null) {
				result = cacheMaps.get(filename);
			}
		}
		return result;
	}

	/**
	 * Records in private preferences that a cache file was merged away. apply() writes
	 * asynchronously. This class only ever sets the flag to true and never clears it.
	 */
	private static void markNotFound(Context context, String filename) {
		if(filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
				Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * We have changes to save to the CacheMap if the time of the newest change happened later than
	 * the time of the latest save.
	 * @return true if anything has changed to our AudioCacheMap that hasn't been saved yet
	 */
	private boolean hasNewerChanges() {
		// Both times start at 0, so a fresh service with no status change reports false; a touch
		// at 5000 after a save at 4000 reports true.
		boolean result = lastTouchTime > lastSaveTime;
		return result;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused, so later progress updates change this same builder; the
		// "audio_cache" channel it names is created in onCreate on Android O and later.
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}


	/**
	 * Lazily creates the set; adding a URI that is already present changes nothing.
	 */
	private void addDownloading(String uri) {
		if(downloadingSet == null) {
			downloadingSet = new android.support.v4.util.ArraySet<>();
		}
		downloadingSet.add(uri);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before the receivers below are registered and before any broadcaster method
		// runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O on; this one is low importance, hidden
		// on the lock screen, and has no badge, lights or vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager
					.createNotificationChannel(channel);
		}

		// A missing or shared EMPTY map is replaced with a fresh one, so the status listener below
		// is never set on the shared EMPTY instance.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapDeleteListener);
		}
		cacheMap.statusListener = statusListener;

		// Each receiver is registered only while its field is null, so the same receiver is not
		// registered twice.
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renvafen.fkasuwanci.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.renvafen.fkasuwanci.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.renvafen.fkasuwanci.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.renvafen.fkasuwanci.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.renvafen.fkasuwanci.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renvafen.fkasuwanci.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.renvafen.fkasuwanci.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.renvafen.fkasuwanci.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Start with no save in flight, so the first startSaver call is not blocked.
				savingFilename = "";
			}
		}

		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renvafen.fkasuwanci.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.renvafen.fkasuwanci.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.renvafen.fkasuwanci.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.renvafen.fkasuwanci.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renvafen.fkasuwanci.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.renvafen.fkasuwanci.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.renvafen.fkasuwanci.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no worker result can reach this instance while it
		// is shutting down.
		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// savingFilename was just reset to empty, so this final save is not skipped as a
		// duplicate; it has to run before cacheMap is set to null, because startSaver needs the
		// map.
		saveIfChanged();

		// Prevent further callbacks
		if(cacheMap != null) {
			// The map can stay in the static registry and be reused later, so its listeners are
			// detached to keep it from calling back into this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the platform to call onRebind, not onBind, when a client binds
		// again.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the command action; actions that are not listed fall through and do
		// nothing.
		String act = intent.getAction();
		if(act.equals("com.renvafen.fkasuwanci.AudioCache.action.START")) {
			// Nothing to do
		} else if (act.equals("com.renvafen.fkasuwanci.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.renvafen.fkasuwanci.extra.FILENAME");
			// With no FILENAME extra, or an empty one, the save falls back to the current file; if
			// both are empty, startSaver ignores the request.
			if((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged =
					intent.getBooleanExtra("com.renvafen.fkasuwanci.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set and no status change since the last save, nothing is
			// written; without the flag, the save always runs.
			if(!onlyIfChanged || hasNewerChanges()) {
				saveCache(
						filename);
			}
		} else if (act.equals("com.renvafen.fkasuwanci.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.renvafen.fkasuwanci.extra.FILENAME");
			if((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// A load for a file already being loaded is ignored inside startLoader.
			startLoader(filename);
		} else if (act.equals("com.renvafen.fkasuwanci.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (act.equals("com.renvafen.fkasuwanci.AudioCache.action.DOWNLOAD")) {
			startDownload(
					intent.getStringExtra("com.renvafen.fkasuwanci.extra.FROM_URI"),
					intent.getBooleanExtra("com.renvafen.fkasuwanci.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.renvafen.fkasuwanci.extra.AUTOPLAY", false),
					intent.getParcelableExtra(
							"com.renvafen.fkasuwanci.extra.AUTOPLAY_INTENT")
			);
		} else if (act.equals("com.renvafen.fkasuwanci.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("com.renvafen.fkasuwanci.extra.FROM_URI"));
		}
		// START_NOT_STICKY: if the process is killed, the platform does not restart the service to
		// redeliver a null intent.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Generic error broadcast with an empty FILE extra, used when there is no message to pass on.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.renvafen.fkasuwanci.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvafen.fkasuwanci.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//////////                                                                            /////////
	//////////     PUBLIC API                                                             /////////
	//////////                                                                            /////////
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Saves the current cache map under the given filename.
	 * @param cacheFilename the file to save the cache map to
	 */
	void saveCache(String cacheFilename) {
		// Uses the current map whatever filename is given, so the same map can be written under
		// another name.
		startSaver(cacheFilename, cacheMap);
	}

	/**
	 * Makes the cache map of the given file the current one, loading it if it isn't known yet.
	 * @param cacheFilename the cache file
	 * @param merge whether to merge the previous cache map into an already known one
	 */
	void setCurrentFile(String cacheFilename, boolean merge) {
		// For an unknown file, a fresh empty map is made current and registered under that name,
		// and its loader is started. A known map is adopted, rewired to this service's listeners,
		// and, if requested, merged with the map that was current.
		AudioCacheMap map = getCacheMap(cacheFilename);
		if(map == null) {
			cacheMap = new AudioCacheMap(mapDeleteListener);
			cacheMap.statusListener = statusListener;
			registerCacheMap(cacheFilename, cacheMap);
			startLoader(cacheFilename);
		} else {
			map.deleteListener = mapDeleteListener;
			map.statusListener = statusListener;
			// No merge happens when the known map is already the current one, which avoids merging
			// a map into itself.
			if(merge && cacheMap != null && map != cacheMap) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		// Set last, so later downloads and loader results are matched against the new file.
		currentFilename = cacheFilename;
	}

	/**
	 * @return true if the item is already downloading, already cached or its download was started
	 */
	@Override
	public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
			PendingIntent autoplayIntent) {
		boolean result = false;
		// A URI already in downloadingSet counts as success and starts no second download.
		if(isDownloading(fromUri)) {
			result = true;
		} else {
			if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
				// An entry marked cached is trusted only if its file still exists on disk; if the
				// file is missing, the call falls through and downloads it again.
				if (!overwrite && cacheMap.isCached(fromUri)) {
					String path = cacheMap.getPath(fromUri);
					File f = new File(path);
					if (f.exists()) {
						cacheMap.setStatus(fromUri, CacheStatus.READY);
						Intent intent = new Intent();
						intent.setAction("com.renvafen.fkasuwanci.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.renvafen.fkasuwanci.extra.FROM_URI", fromUri);
						intent.putExtra("com.renvafen.fkasuwanci.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(intent);

						result = true;
					}
				}
				// With no connection and no cache hit, the result stays false and no status,
				// notification or counter is changed.
				if(!result && ConnectivityChecker.isConnected()) {
					// Only a download that starts holds the foreground notification, so a cache hit
					// or an offline call leaves activeDownloads as it was.
					Notification notification = getNotificationBuilder()
							.setContentText("")
							.build();
					++activeDownloads;
					// The same notification id is later used by the progress updates, so they
					// replace this notification and do not add another.
					startForeground(R.id.audio_download_notification, notification);
					cacheMap.setStatus(fromUri, CacheStatus.QUEUED);
					// The cache directory is created before the file name is generated, so the
					// downloader has somewhere to write.
					new File(cacheMap.getDirectory()).mkdirs();
					String localFilename = cacheMap.generateFileName(fromUri);
					// The local path is stored in the map first, and then read back for TO_PATH,
					// so the map and the downloader agree on the target.
					cacheMap.setPath(fromUri, localFilename);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.renvafen.fkasuwanci.extra.FROM_URI", fromUri);
					intent.putExtra("com.renvafen.fkasuwanci.extra.TO_PATH", cacheMap.getPath(fromUri));
					intent.putExtra("com.renvafen.fkasuwanci.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.renvafen.fkasuwanci.extra.AUTOPLAY", autoplay);
					// Tags the download with its cache file, so the receivers can tell whether a
					// result belongs to the current map or must be handed to the updater.
					intent.putExtra("com.renvafen.fkasuwanci.extra.AUDIO_CACHE_FILENAME", currentFilename);
					intent.putExtra("com.renvafen.fkasuwanci.extra.TIMESTAMP", System.currentTimeMillis());
					if(autoplayIntent != null) {
						intent.putExtra("com.renvafen.fkasuwanci.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					intent.putExtra("com.renvafen.fkasuwanci.extra.OVERWRITE", false);
					ArrayList<String> mimeTypes = new ArrayList<>();
					mimeTypes.add("text/html");
					// Passes text/html as the single MIME type the downloader must not accept.
					intent.putStringArrayListExtra("com.renvafen.fkasuwanci.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
					startService(intent);
					result = true;
					// Recorded only after the service start, so isDownloading reports it from here
					// on and a repeat request returns early.
					addDownloading(fromUri);
				}
			}
		}
		return result;
	}

	@Override
	public boolean queueDownload(String fromUri) {
		// A plain download: no overwrite, no autoplay and no autoplay intent.
		boolean result = startDownload(fromUri, false, false, null);
		return result;
	}

	/**
	 * Returns true as soon as the URI is marked cached, before the file is deleted. The real
	 * outcome comes later as a DELETED or ERROR broadcast. If the file is already gone, the flag
	 * is cleared and the status is set to READY with no broadcast.
	 */
	public boolean deleteItem(final String fromUri) {
		boolean result = false;
		if(cacheMap != null) {
			if(fromUri != null && fromUri.length() > 0) {
				if(cacheMap.isCached(fromUri)) {
					result = true;
					final String filename = fromUri;
					final String path = cacheMap.getPath(filename);
					if(path != null && path.length() > 0) {
						File f = new File(path);
						if(f.exists()) {

							// Runs when the delete task finishes; only a successful delete clears
							// the item's flag and resets it to READY, and a failure leaves the
							// entry as it was.
							FileDeleteCallback callback = success -> {
								if(success) {
									cacheMap.setFlag(filename, false);
									cacheMap.setStatus(filename, CacheStatus.READY);
									broadcastDeleted(filename, path);
								} else {
									broadcastErrorMessage(filename,
											getString(R.string.unable_to_delete_file, path));
								}
							};
							FileDeleteTask task = new FileDeleteTask(callback);
							task.execute(path);
						} else {
							cacheMap.setFlag(filename, false);
							cacheMap.setStatus(filename, CacheStatus.READY);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Each setter does nothing when there is no current map, which is the case after onDestroy.
	 */
	public void setItemProgress(String fromUri, int progress) {
		if(cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		}
	}

	public void setItemStatus(String fromUri, CacheStatus status) {
		if(cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}

	public void setItemFlag(String fromUri, boolean flag) {
		if(cacheMap != null) {
			cacheMap.setFlag(fromUri, flag);
		}
	}

	@Override
	public CacheItem getItem(String fromUri) {
		// Falls back to CacheItem.empty() instead of null when no map is current.
		CacheItem result;
		if(cacheMap != null) {
			result = cacheMap.getItem(fromUri);
		} else {
			result = CacheItem.empty();
		}
		return result;
	}

	@Override
	public boolean hasItem(String fromUri) {
		boolean result = false;
		if(cacheMap != null) {
			result = cacheMap.contains(fromUri);
		}
		return result;
	}

	@Override
	public boolean isCached(String fromUri) {
		boolean result = false;
		if(cacheMap != null) {
			result = cacheMap.isCached(fromUri);
		}
		return result;
	}

	@Override
	public String getPath(String fromUri) {
		// Returns an empty path when no map is current.
		String result = "";
		if(cacheMap != null) {
			result = cacheMap.getPath(fromUri);
		}
		return result;
	}

	// BROADCASTERS

	boolean isDownloading(String fromUri) {
		// Null-safe: a missing set or a null URI both mean the URI is not downloading.
		boolean result = downloadingSet != null && fromUri != null && downloadingSet.contains(fromUri);
		return result;
	}
	
	/**
	 * These broadcasters all go through LocalBroadcastManager, so only receivers in this process
	 * see them.
	 */
	void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.renvafen.fkasuwanci.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvafen.fkasuwanci.extra.FROM_URI", fromUri);
		intent.putExtra("com.renvafen.fkasuwanci.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.renvafen.fkasuwanci.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvafen.fkasuwanci.extra.FROM_URI", fromUri);
		intent.putExtra("com.renvafen.fkasuwanci.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.renvafen.fkasuwanci.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvafen.fkasuwanci.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries both a readable message and the cache file it concerns.
	 */
	void broadcastErrorMessage(String filename, String errMsg) {
		Intent intent = new Intent();
		intent.setAction("com.renvafen.fkasuwanci.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvafen.fkasuwanci.extra.ERROR_MESSAGE", errMsg);
		intent.putExtra("com.renvafen.fkasuwanci.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.renvafen.fkasuwanci.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvafen.fkasuwanci.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	// LOADER

	void startLoader(String filename) {
		// Ignores empty names and names already being loaded. Starting a load for the pending file
		// clears pendingFilename, so the saver receiver will not start that load a second time.
		if(filename != null && filename.length() > 0) {
			if(!filename.equals(loadingFilename)) {
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.renvafen.fkasuwanci.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(loaderIntent);
				if(filename.equals(pendingFilename)) {
					pendingFilename = "";
				}
			}
		}
	}

	/**
	 * Applies loader outcomes. A plain LOADED installs the map only if its file is still current.
	 * A MERGE_AND_DELETE load folds another cache file into the current one and then removes that
	 * file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.renvafen.fkasuwanci.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.renvafen.fkasuwanci.extra.FILENAME");
				if(filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra(
							"com.renvafen.fkasuwanci.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete) {
						boolean success = false;
						// Merging happens only for a file other than the current one whose map is
						// already in the registry; otherwise success stays false and nothing is
						// broadcast.
						if(!filename.equals(currentFilename)) {
							AudioCacheMap otherMap = getCacheMap(filename);
							if(otherMap != null) {
								otherMap.deleteListener = mapDeleteListener;
								otherMap.statusListener = statusListener;
								if (otherMap != cacheMap && cacheMap != null) {
									// The current entries are merged into the other map, and that
									// map is then registered under the current filename, so the
									// combined map takes the current file's place.
									otherMap.mergeFrom(cacheMap);
								}
								cacheMap = otherMap;
								registerCacheMap(currentFilename, cacheMap);

								// Delete the cache file
								File f = getFileStreamPath(filename);
								String path = f.getAbsolutePath();
								if(f.exists()) {
									FileDeleteCallback callback = deleted -> {
									};
									FileDeleteTask task = new FileDeleteTask(callback);
									task.execute(path);
								}

								// Marks the merged file as not found and drops it from the
								// registry, so isNotFound and getCacheMap reflect that it is gone.
								markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								success = true;
							}
						}
						if(success) {
							// Marks the merged map as changed, so the next saveIfChanged writes it
							// under the current filename.
							lastTouchTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A load that finishes after the current file has changed is not applied.
						// For example, if current moved from A to B while A was loading, A's
						// LOADED only clears loadingFilename.
						if (filename.equals(currentFilename)) {
							setCurrentFile(filename, true);
							if(filename.equals(pendingFilename)) {
								pendingFilename = "";
							}
							lastTouchTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						} else if(filename.equals(loadingFilename)) {
							loadingFilename = "";
						}
					}
				}
			} else if("com.renvafen.fkasuwanci.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.renvafen.fkasuwanci.extra.FILENAME");
				// Only a cancel for the load in flight is passed on; cancels for other names are
				// ignored.
				if(filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if("com.renvafen.fkasuwanci.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.renvafen.fkasuwanci.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.renvafen.fkasuwanci.extra.MERGE_AND_DELETE", false);
				// A missing file during a merge is just recorded as not found, and no error is
				// broadcast; a plain load of the in-flight file reports an error.
				if(mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if("com.renvafen.fkasuwanci.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.renvafen.fkasuwanci.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.renvafen.fkasuwanci.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped silently; only a plain load of the in-flight
				// file broadcasts an error.
				if(!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	// SAVER

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Each saver outcome counts only when it names the file being saved. It then clears
		 * savingFilename and starts any load that was waiting on the save, so loads queued behind
		 * a save run after it.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.renvafen.fkasuwanci.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.renvafen.fkasuwanci.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					// Set to now, so hasNewerChanges stays false until the next status change.
					lastSaveTime = System.currentTimeMillis();

					Intent outgoingIntent = new Intent();
					outgoingIntent.setAction("com.renvafen.fkasuwanci.AudioCache.broadcast.SAVED");
					outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outgoingIntent.putExtra("com.renvafen.fkasuwanci.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(outgoingIntent);
					savingFilename = "";
					if(pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if("com.renvafen.fkasuwanci.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.renvafen.fkasuwanci.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if(pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if("com.renvafen.fkasuwanci.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.renvafen.fkasuwanci.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if(pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	// DOWNLOADER

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.renvafen.fkasuwanci.extra.AUDIO_CACHE_FILENAME");
			boolean forCurrentFile = filename != null && filename.equals(currentFilename);

			if("com.renvafen.fkasuwanci.FileDownloader.broadcast.DOWNLOADING".equals(intent.getAction())) {
				String fromUri = intent.getStringExtra("com.renvafen.fkasuwanci.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					// A DOWNLOADING event also adds the URI to the set, so downloads that
					// startDownload did not start are tracked as well.
					if(forCurrentFile || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.renvafen.fkasuwanci.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
						addDownloading(fromUri);
						Intent outgoingIntent = new Intent();
						outgoingIntent.setAction("com.renvafen.fkasuwanci.AudioCache.broadcast.DOWNLOADING");
						outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outgoingIntent.putExtra("com.renvafen.fkasuwanci.extra.FROM_URI", fromUri);
						outgoingIntent.putExtra("com.renvafen.fkasuwanci.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(outgoingIntent);
					}
				}
			}

			if("com.renvafen.fkasuwanci.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.renvafen.fkasuwanci.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					boolean inUse = false;
					if(forCurrentFile || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.renvafen.fkasuwanci.extra.TO_PATH");
						// Sets the cached flag and DOWNLOADED status before any autoplay intent is
						// sent and before the DOWNLOADED broadcast.
						cacheMap.setFlag(fromUri, true);
						cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.renvafen.fkasuwanci.extra.AUTOPLAY", false);
						if(autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.renvafen.fkasuwanci.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null) {
								try {
									// A cancelled autoplay intent is ignored, and handling of the
									// download carries on.
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// do nothing
								}
							}
						}
						// inUse must be worked out before the URI is removed from the set below;
						// after that, isDownloading would report false.
						if(forCurrentFile || isDownloading(fromUri)) {
							inUse = true;
						}
						if(downloadingSet != null) {
							downloadingSet.remove(fromUri);
							if(downloadingSet.isEmpty()) {
								downloadingSet = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// Only a download this service counted releases a slot. When the last one
						// ends, the map is saved and the foreground notification is removed
						// together with the service's foreground state.
						if(inUse) {
							--activeDownloads;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs even if the current map also recorded the URI above. The updater gets
					// all the original extras plus KEY and PATH, so it can record the download in
					// the file the download was tagged with.
					if(!forCurrentFile) {
						// The download belongs to another cache file: let the updater record it there
						String localFilename = intent.getStringExtra("com.renvafen.fkasuwanci.extra.TO_PATH");
						if(filename != null && filename.length() > 0
								&& fromUri != null && fromUri.length() > 0
								&& localFilename != null && localFilename.length() > 0) {
							Intent updaterIntent = new Intent(
									"com.renvafen.fkasuwanci.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							if(intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.renvafen.fkasuwanci.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.renvafen.fkasuwanci.extra.KEY", fromUri);
							updaterIntent.putExtra("com.renvafen.fkasuwanci.extra.PATH", localFilename);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			if("com.renvafen.fkasuwanci.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.renvafen.fkasuwanci.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(forCurrentFile || cacheMap.contains(fromUri)) {
						long bytesCopied = intent.getLongExtra("com.renvafen.fkasuwanci.extra.PROGRESS_BYTES", 0);
						long bytesTotal = intent.getLongExtra("com.renvafen.fkasuwanci.extra.TOTAL_BYTES", 0);
						final String toPath = intent.getStringExtra("com.renvafen.fkasuwanci.extra.TO_PATH");

						// Shows only the last path segment: "/data/files/audio/a1.mp3" becomes
						// "a1.mp3". If there is no slash, it splits on a backslash, and with
						// neither, the whole path is kept.
						String targetFilename = "";
						if(toPath != null) {
							targetFilename = toPath;
							int pos = targetFilename.lastIndexOf('/');
							if(pos < 0) {
								pos = targetFilename.lastIndexOf('\\');
							}
							if(pos >= 0) {
								targetFilename = targetFilename.substring(pos + 1);
							}
						}

						// For example, 5,000,000 of 10,000,000 bytes shows a half-full bar; both
						// values are narrowed to int for setProgress.
						Notification notification = getNotificationBuilder()
								.setContentText(targetFilename)
								.setProgress((int) bytesTotal, (int) bytesCopied, false)
								.build();
						notificationManager.notify(
								R.id.audio_download_notification,
								notification);
					}
				}
			}

			if("com.renvafen.fkasuwanci.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.renvafen.fkasuwanci.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(forCurrentFile || cacheMap.contains(fromUri)) {
						// Marks the item CANCELLED, then releases its slot if it was being
						// tracked, in the same way as a finished download.
						cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
						boolean inUse = false;
						if(forCurrentFile || isDownloading(fromUri)) {
							inUse = true;
						}
						if(inUse) {
							if(downloadingSet != null) {
								downloadingSet.remove(fromUri);
								if(downloadingSet.isEmpty()) {
									downloadingSet = null;
								}
							}
							--activeDownloads;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			if("com.renvafen.fkasuwanci.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.renvafen.fkasuwanci.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(forCurrentFile || cacheMap.contains(fromUri)) {
						cacheMap.setStatus(fromUri, CacheStatus.ERROR);
						String errMsg = intent.getStringExtra("com.renvafen.fkasuwanci.extra.ERROR_MESSAGE");
						// A download error carries its message without a FILE extra; with no
						// message, the generic error broadcast is sent.
						if(errMsg != null && errMsg.length() > 0) {
							Intent outgoingIntent = new Intent();
							outgoingIntent.setAction("com.renvafen.fkasuwanci.AudioCache.broadcast.ERROR");
							outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							outgoingIntent.putExtra("com.renvafen.fkasuwanci.extra.ERROR_MESSAGE", errMsg);
							broadcastManager.sendBroadcast(outgoingIntent);
						} else {
							broadcastError();
						}
						boolean inUse = false;
						if(forCurrentFile || isDownloading(fromUri)) {
							inUse = true;
						}
						if(inUse) {
							if(downloadingSet != null) {
								downloadingSet.remove(fromUri);
								if(downloadingSet.isEmpty()) {
									downloadingSet = null;
								}
							}
							--activeDownloads;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles updater results for downloads that belonged to another cache file. The URI arrives
	 * as KEY and the local path as PATH.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.renvafen.fkasuwanci.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.renvafen.fkasuwanci.extra.KEY");
				if(fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.renvafen.fkasuwanci.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.renvafen.fkasuwanci.extra.AUTOPLAY", false);
					if(autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.renvafen.fkasuwanci.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// do nothing
							}
						}
					}
					// isDownloading being true guarantees downloadingSet is not null here, so the
					// remove below is reached only with a live set.
					if(isDownloading(fromUri)) {
						downloadingSet.remove(fromUri);
						if(downloadingSet.isEmpty()) {
							downloadingSet = null;
						}
						broadcastDownloaded(fromUri, toPath);
						--activeDownloads;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// Even for a URI this service was not tracking, listeners still get
						// DOWNLOADED, but no slot is released.
						broadcastDownloaded(fromUri, toPath);

					}
				}
			} else if("com.renvafen.fkasuwanci.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.renvafen.fkasuwanci.extra.KEY");
				if(fromUri != null && fromUri.length() > 0) {
					// A cancel releases a slot only for a URI still being tracked; otherwise it
					// changes nothing and broadcasts nothing.
					if(isDownloading(fromUri)) {
						downloadingSet.remove(fromUri);
						if(downloadingSet.isEmpty()) {
							downloadingSet = null;
						}
						--activeDownloads;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if("com.renvafen.fkasuwanci.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.renvafen.fkasuwanci.extra.KEY");
				if(fromUri != null && fromUri.length() > 0) {
					// An updater error is treated like a cancel: the slot is released and no error
					// broadcast is sent.
					if(isDownloading(fromUri)) {
						downloadingSet.remove(fromUri);
						if(downloadingSet.isEmpty()) {
							downloadingSet = null;
						}
						--activeDownloads;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
