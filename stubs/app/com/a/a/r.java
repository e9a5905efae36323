// Stand-in: Volley's RequestQueue under the short name the app calls; hands on to
// com.mcxiaoke.volley:library.
package com.a.a;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class r extends RequestQueue {
	public r(Cache cache, Network network) {
		super(cache, network);
	}

	/** start */
	public void a() {
		start();
	}

	/** add */
	public void a(Request<?> request) {
		add(request);
	}

	/** cancelAll by tag */
	public void a(Object tag) {
		cancelAll(tag);
	}
}
