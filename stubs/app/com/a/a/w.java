// Stand-in: Volley's Response.Listener under the short name the app implements.
package com.a.a;

public interface w<T> {
	void a(T response);
}
