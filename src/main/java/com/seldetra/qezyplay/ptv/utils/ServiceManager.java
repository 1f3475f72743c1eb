package com.seldetra.qezyplay.ptv.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a connected network; the player picks its error messages by it.
 */
public class ServiceManager {

	private final Context context;

	public ServiceManager(Context context) {
		this.context = context;
	}

	public boolean checkNetworkOn() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
