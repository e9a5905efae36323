// Stand-in: Volley's StringRequest under the short name the app calls; hands the app's
// listeners on to Volley's.
package com.a.a.a;

import com.a.a.ab;
import com.a.a.v;
import com.a.a.w;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class n extends StringRequest {
	public n(int method, String url, final w<String> listener, final v errorListener) {
		super(method, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				listener.a(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				errorListener.a(new ab(error));
			}
		});
	}

	/** setRetryPolicy */
	public void a(RetryPolicy retryPolicy) {
		setRetryPolicy(retryPolicy);
	}

	/** setTag */
	public void a(Object tag) {
		setTag(tag);
	}
}
