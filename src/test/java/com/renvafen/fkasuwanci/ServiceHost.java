/*
 * A Robolectric test harness stands in for the Android runtime around AudioCacheService. The
 * constructor resets static state, counts AsyncTask work, records local broadcasts, and starts and
 * binds the service. After that, start queues an intent and pump drives the main looper and any
 * queued service starts and stops until nothing is left to do. Tests then read what happened
 * through broadcasts and received.
 */
package com.renvafen.fkasuwanci;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the audio cache under Robolectric: starts AudioCacheService with START
 * and binds it, runs each service that the app starts until it stops itself or is stopped, and
 * records (or prints) every AudioCache broadcast.
 */
class ServiceHost {
	static final String ACTION = "com.renvafen.fkasuwanci.AudioCache.action.";
	static final String BROADCAST = "com.renvafen.fkasuwanci.AudioCache.broadcast.";
	static final String EXTRA = "com.renvafen.fkasuwanci.extra.";

	final Application context = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	final ServiceController<AudioCacheService> controller;
	final AudioCacheService service;
	private final ShadowApplication shadowApplication = shadowOf(context);
	/**
	 * Workers are keyed by class name. AudioCacheService is never put here, so pump waits only on
	 * the services it started.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private final AtomicInteger backgroundTasks = new AtomicInteger();
	private final boolean print;
	/**
	 * Shared by every onStartCommand call the host makes. The constructor uses 1, and each later
	 * delivery gets the next number.
	 */
	private int startId;

	@SuppressWarnings("unchecked")
	ServiceHost(boolean print) {
		this.print = print;
		// Each host is a new app process: Robolectric keeps static fields between tests.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		ReflectionHelpers.setStaticField(ConnectivityChecker.class, "connected", true);
		// AsyncTasks still run on a pool thread; the count tells when they are done.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			backgroundTasks.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					backgroundTasks.decrementAndGet();
				}
			});
		});
		IntentFilter filter = new IntentFilter();
		for(String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
				"ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
			filter.addAction(BROADCAST + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				record(intent);
			}
		}, filter);
		Intent intent = new Intent(ACTION + "START").setClass(context, AudioCacheService.class);
		controller = Robolectric.buildService(AudioCacheService.class, intent).create()
				.startCommand(0, ++startId);
		// The unchecked cast of the binder is why the constructor suppresses warnings. Tests call
		// the service directly through this reference.
		service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(intent)).getService();
	}

	/**
	 * Sends an action to AudioCacheService, as the app does, and runs all that follows.
	 */
	void start(String action, String extraName, String extraValue) {
		Intent intent = new Intent(ACTION + action).setClass(context, AudioCacheService.class);
		if(extraName != null) {
			intent.putExtra(EXTRA + extraName, extraValue);
		}
		// Under Robolectric this only queues the intent; runServices delivers it during pump.
		context.startService(intent);
		pump();
	}

	/**
	 * Takes the network away, as Android tells ConnectivityChecker.
	 */
	void goOffline() {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		// Unlike start, this does not call pump, so the caller decides when the change is
		// processed.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Matches the whole action, so received("SAVED") returns only BROADCAST + "SAVED" intents, in
	 * arrival order. It returns an empty list if there were none.
	 */
	List<Intent> received(String name) {
		List<Intent> result = new ArrayList<>();
		for(Intent intent : broadcasts) {
			if(intent.getAction().equals(BROADCAST + name)) {
				result.add(intent);
			}
		}
		return result;
	}

	void destroy() {
		controller.destroy();
		// Lets the workers and tasks that remain after the service is destroyed run to completion.
		pump();
	}

	/**
	 * Runs until no started service is left and no background task is running.
	 */
	void pump() {
		pumpUntil(() -> running.isEmpty() && backgroundTasks.get() == 0);
	}

	void pumpUntil(BooleanSupplier done) {
		// A wall-clock limit of 20 seconds turns a hang into a test failure.
		long deadline = System.currentTimeMillis() + 20000;
		boolean quiet = false;
		while(!quiet) {
			if(System.currentTimeMillis() > deadline) {
				throw new AssertionError("the audio cache did not settle");
			}
			// done is asked first, so what a finished background task posted is still seen.
			quiet = done.getAsBoolean() && shadowOf(getMainLooper()).isIdle();
			// Running the posted messages may start or stop services, or send broadcasts that
			// record picks up.
			shadowOf(getMainLooper()).idle();
			// The loop ends only after one round in which done held, the looper was already idle
			// and no service changed state. Any activity forces another round.
			quiet &= runServices();
			if(!quiet) {
				try {
					// Gives the pool threads time to finish and post their results.
					Thread.sleep(5);
				} catch(InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	/**
	 * @return true if no service was started or stopped
	 */
	private boolean runServices() {
		boolean result = true;
		Intent intent;
		while((intent = shadowApplication.getNextStartedService()) != null) {
			result = false;
			String name = intent.getComponent().getClassName();
			if(name.equals(AudioCacheService.class.getName())) {
				// The service built in the constructor receives its later starts directly, as a
				// running service would.
				controller.get().onStartCommand(intent, 0, ++startId);
			} else {
				ServiceController<? extends Service> worker = running.get(name);
				// A worker is created once per class, and later starts reuse it as long as it
				// stays in running.
				if(worker == null) {
					worker = Robolectric.buildService(serviceClass(name), intent).create();
					running.put(name, worker);
				}
				worker.get().onStartCommand(intent, 0, ++startId);
			}
		}
		while((intent = shadowApplication.getNextStoppedService()) != null) {
			ServiceController<? extends Service> worker =
					running.remove(intent.getComponent().getClassName());
			// Stop requests for AudioCacheService, or for a class that is not running, are dropped
			// without changing result.
			if(worker != null) {
				result = false;
				worker.destroy();
			}
		}
		// The keys are copied because entries are removed inside the loop. This catches workers
		// that called stopSelf.
		for(String name : new ArrayList<>(running.keySet())) {
			if(shadowOf(running.get(name).get()).isStoppedBySelf()) {
				result = false;
				running.remove(name).destroy();
			}
		}
		return result;
	}

	private static Class<? extends Service> serviceClass(String name) {
		try {
			// asSubclass throws ClassCastException if the class is not a Service.
			return Class.forName(name).asSubclass(Service.class);
		} catch(ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private void record(Intent intent) {
		broadcasts.add(intent);
		if(print) {
			StringBuilder line = new StringBuilder(intent.getAction().replace(BROADCAST, ""));
			Bundle extras = intent.getExtras();
			// Keys are sorted so the printed line is stable. For example, extra EXTRA + "x" = 3 on
			// a SAVED broadcast prints "SAVED x=3".
			for(String key : new TreeSet<>(extras.keySet())) {
				line.append(' ').append(key.replace(EXTRA, "")).append('=').append(extras.get(key));
			}
			System.out.println(line);
		}
	}
}
