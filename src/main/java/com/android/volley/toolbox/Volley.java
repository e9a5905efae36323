/*
 * Builds a ready-to-use RequestQueue from a Context. It backs the queue with a disk cache in the
 * app's cache directory and a BasicNetwork over an HTTP stack. When the caller passes no stack,
 * one is chosen by platform level.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {
	public static RequestQueue newRequestQueue(Context context) {
		return newRequestQueue(context, null);
	}

	public static RequestQueue newRequestQueue(Context context,
			HttpStack httpStack) {
		// Cached responses go under a "volley" subfolder of the app cache directory.
		File cacheDir = new File(context.getCacheDir(), "volley");
		String packageName = context.getPackageName();
		String userAgent = "volley/0";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					packageName, 0);
			// The user agent becomes package name, slash, version code: package x.y at version 7
			// gives "x.y/7". If the package lookup fails, it stays "volley/0".
			userAgent = new StringBuilder(String.valueOf(packageName))
					.append("/").append(info.versionCode).toString();
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Only the HttpClientStack branch receives the user agent. A caller-supplied stack is used
		// unchanged.
		if (httpStack == null)
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				httpStack = new HttpClientStack(
						AndroidHttpClient.newInstance(userAgent));
			} else {
				httpStack = new HurlStack();
			}
		BasicNetwork basicNetwork = new BasicNetwork(httpStack);
		RequestQueue requestQueue = new RequestQueue(new DiskBasedCache(
				cacheDir), basicNetwork);
		// The queue is started before it is returned, so callers can add requests right away.
		requestQueue.start();
		return requestQueue;
	}
}
