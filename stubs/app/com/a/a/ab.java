// Stand-in: Volley's VolleyError under the short name the app receives.
package com.a.a;

import com.android.volley.VolleyError;

public class ab extends VolleyError {
	public ab(Throwable cause) {
		super(cause);
	}
}
