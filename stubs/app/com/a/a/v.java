// Stand-in: Volley's Response.ErrorListener under the short name the app implements.
package com.a.a;

public interface v {
	void a(ab error);
}
