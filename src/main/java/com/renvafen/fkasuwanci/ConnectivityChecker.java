/*
 * Receiver for connectivity broadcasts. It stores in a static flag whether the active network is
 * connected, and any thread can read that flag through isConnected.
 */
package com.renvafen.fkasuwanci;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps the network state of the last CONNECTIVITY_CHANGE. Connected until one arrives.
 */
public class ConnectivityChecker extends BroadcastReceiver {
	private static volatile boolean connected = true;

	public static boolean isConnected() {
		return connected;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager manager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Having no active network counts as offline.
		connected = info != null && info.isConnected();
	}
}
