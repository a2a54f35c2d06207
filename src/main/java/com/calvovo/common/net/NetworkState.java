package com.calvovo.common.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Watches the connectivity of the device.<br>
 * 
 * {@link #networkState} is kept current while a receiver is registered, and each
 * instance posts {@link #NETWORK_STATE_CHANGED} to its handler when the state changes.
 */
public class NetworkState {
	
	/** Message posted to the handlers when the state changes. */
	public static final int NETWORK_STATE_CHANGED = 0xD600;
	
	/** State: connected. */
	public static final int NETWORK_CONNECTED = 0xD601;
	
	/** State: disconnected. */
	public static final int NETWORK_DISCONNECTED = 0xD609;
	
	/** The current state. */
	public static int networkState = NETWORK_CONNECTED;
	
	/** Instances that take the change message. */
	static final ArrayList<NetworkState> sInstances = new ArrayList<NetworkState>();
	
	/** The connectivity receiver (one for the app). */
	static BroadcastReceiver sReceiver = null;
	
	/** The application context the receiver is registered with */
	static Context sContext = null;
	
	/** Handler of this instance */
	Handler mHandler = null;
	
	
	/**
	 * Starts watching (once for the app) and returns a new instance for the caller.
	 * 
	 * @param context
	 * @return
	 */
	public static NetworkState prepare(Context context) {
		final Context app = context.getApplicationContext();
		NetworkState state = new NetworkState();
		synchronized (sInstances) {
			networkState = readState(app);
			if (sReceiver == null || sContext != app) {
				// a new application drops what the old one registered
				sInstances.clear();
				sContext = app;
				sReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context c, Intent intent) {
						update(readState(app));
					}
				};
				IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					app.registerReceiver(sReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					app.registerReceiver(sReceiver, filter);
				}
			}
			sInstances.add(state);
		}
		return state;
	}
	
	/**
	 * Sets the handler that gets the change message.
	 * 
	 * @param handler
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	/**
	 * Stops the messages to this instance's handler.
	 */
	public void removeHandler() {
		mHandler = null;
		synchronized (sInstances) {
			sInstances.remove(this);
		}
	}
	
	/**
	 * Stops watching altogether.
	 * 
	 * @param context
	 */
	public void clear(Context context) {
		removeHandler();
		synchronized (sInstances) {
			sInstances.clear();
			if (sReceiver != null) {
				try {
					sContext.unregisterReceiver(sReceiver);
				} catch (IllegalArgumentException e) {
					// not registered
				}
				sReceiver = null;
				sContext = null;
			}
		}
	}
	
	
	/**
	 * Reads the state from the connectivity service.
	 */
	static int readState(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		return (info != null && info.isConnected()) ? NETWORK_CONNECTED : NETWORK_DISCONNECTED;
	}
	
	/**
	 * Keeps the new state and tells every handler when it differs.
	 */
	static void update(int state) {
		synchronized (sInstances) {
			if (state == networkState) return;
			networkState = state;
			for (NetworkState instance : sInstances) {
				Handler handler = instance.mHandler;
				if (handler != null) {
					handler.obtainMessage(NETWORK_STATE_CHANGED).sendToTarget();
				}
			}
		}
	}
}
