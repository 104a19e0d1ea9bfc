/*
 * Base of the cache workers. onStartCommand records each request as pending and queues it on a
 * single-thread executor. That task calls the subclass's handleRequest, sends the result it names,
 * then posts a check to the main thread that stops the service once nothing is pending.
 * pendingRequests is shared by the worker thread, the main thread and onDestroy. send broadcasts
 * only for a request still listed, so once onDestroy has sent CANCELLED and cleared the list, a
 * late worker result is dropped.
 */
package com.renvafen.fkasuwanci;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A started service of the audio cache that handles its requests one at a time off the main
 * thread. Each of its broadcasts carries the extras of its request. It stops itself when no
 * request is left; destroyed before that, it ends each request not done with CANCELLED.
 */
abstract class CacheWorkerService extends Service {
	/**
	 * Every broadcast action is this prefix followed by the result name, such as the prefix plus
	 * "ERROR".
	 */
	private final String broadcastPrefix;
	/**
	 * When true, each start puts the service in the foreground with an ongoing notification on the
	 * "audio_cache" channel.
	 */
	private final boolean foreground;
	/**
	 * Requests started but not yet ended, either by a last broadcast or by onDestroy. Guarded by
	 * its own lock.
	 */
	private final List<Intent> pendingRequests = new ArrayList<>();
	/**
	 * Volatile because the worker thread reads it while the main thread sets it in onDestroy.
	 */
	private volatile boolean destroyed;
	/**
	 * Only the main thread writes it. stopSelf with the latest id does not stop the service if a
	 * newer start arrived after it.
	 */
	private int lastStartId;
	/**
	 * A single thread, so requests run one after another in the order they were started.
	 */
	private ExecutorService executor;
	private Handler mainHandler;

	CacheWorkerService(String broadcastPrefix, boolean foreground) {
		this.broadcastPrefix = broadcastPrefix;
		this.foreground = foreground;
	}

	/**
	 * Runs off the main thread.
	 * @param result the last broadcast of the request, to take any extra it adds
	 * @return the name of that broadcast
	 */
	abstract String handleRequest(Intent request, Intent result);

	@Override
	public void onCreate() {
		super.onCreate();
		executor = Executors.newSingleThreadExecutor();
		mainHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(foreground) {
			Notification notification = new NotificationCompat.Builder(this, "audio_cache")
					.setContentTitle(getString(R.string.audio_manager_notification_channel))
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setOngoing(true)
					.build();
			startForeground(R.id.audio_cache_work_notification, notification);
		}
		lastStartId = startId;
		// The request is listed before its task is queued, so the worker's send finds it.
		synchronized(pendingRequests) {
			pendingRequests.add(intent);
		}
		executor.execute(() -> {
			// A request reached after onDestroy was already answered with CANCELLED, so it is
			// skipped.
			if(!destroyed) {
				// The action starts blank: handleRequest may add extras to result before its
				// returned name completes the action.
				Intent result = resultFor(intent, "");
				result.setAction(broadcastPrefix + handleRequest(intent, result));
				send(intent, result, true);
			}
			// Posted even for a skipped request, so every request leads to one check on the main
			// thread.
			mainHandler.post(this::stopWhenDone);
		});
		return START_NOT_STICKY;
	}

	private void stopWhenDone() {
		boolean done;
		synchronized(pendingRequests) {
			done = pendingRequests.isEmpty();
		}
		if(done && !destroyed) {
			stopSelf(lastStartId);
		}
	}

	@Override
	public void onDestroy() {
		synchronized(pendingRequests) {
			// Set under the lock, so send cannot broadcast between the CANCELLED broadcasts and
			// the clear.
			destroyed = true;
			for(Intent request : pendingRequests) {
				LocalBroadcastManager.getInstance(this).sendBroadcast(resultFor(request, "CANCELLED"));
			}
			pendingRequests.clear();
		}
		// Interrupts a running request, which FileDownloader also notices by polling isCancelled.
		executor.shutdownNow();
		super.onDestroy();
	}

	boolean isCancelled() {
		return destroyed;
	}

	/**
	 * @return the broadcast NAME of this service with the extras of the request
	 */
	Intent resultFor(Intent request, String name) {
		// The request's extras are copied, so a receiver can tell which file or URI a broadcast is
		// about.
		Intent result = new Intent(broadcastPrefix + name);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(request);
		return result;
	}

	/**
	 * Sends a broadcast of a request that is not done yet. The last one ends the request.
	 */
	void send(Intent request, Intent result, boolean last) {
		synchronized(pendingRequests) {
			// False once the request has ended or been cancelled, and then nothing is sent.
			if(pendingRequests.contains(request)) {
				LocalBroadcastManager.getInstance(this).sendBroadcast(result);
				if(last) {
					pendingRequests.remove(request);
				}
			}
		}
	}
}
