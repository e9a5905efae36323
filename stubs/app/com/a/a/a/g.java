// Stand-in: Volley's HttpClientStack under the short name the app calls.
package com.a.a.a;

import com.android.volley.toolbox.HttpClientStack;

import org.apache.http.client.HttpClient;

public class g extends HttpClientStack implements j {
	public g(HttpClient client) {
		super(client);
	}
}
