package com.a.a.a;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.a.a.r;

import java.io.File;

public class o {
	/**
	 * Uses the two-argument overload with no stack, so the stack is chosen from the SDK level
	 * below.
	 */
	public static r a(Context context) {
		return a(context, (j) null);
	}

	public static r a(Context context,
			j httpStack) {
		File cacheDir = new File(context.getCacheDir(), "volley");
		String packageName = context.getPackageName();
		String versionName = "volley/0";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					packageName, 0);
			// Gives "packageName/versionCode", e.g. "pkg/12" for versionCode 12. If the package
			// lookup fails, "volley/0" stays. The value is only used as the AndroidHttpClient user
			// agent.
			versionName = new StringBuilder(String.valueOf(packageName))
					.append("/").append(info.versionCode).toString();
		} catch (PackageManager.NameNotFoundException e) {
		}
		// A stack passed in by the caller is used as is. Only a null stack is picked by SDK level,
		// and API levels below 9 take the AndroidHttpClient path.
		if (httpStack == null)
			if (Build.VERSION.SDK_INT < 9) {
				g httpClientStack = new g(
						AndroidHttpClient.newInstance(versionName));
				httpStack = httpClientStack;
			} else {
				k hurlStack = new k();
				httpStack = hurlStack;
			}
		a basicNetwork = new a(httpStack);
		r requestQueue = new r(new d(
				cacheDir), basicNetwork);
		requestQueue.a();
		return requestQueue;
	}
}
