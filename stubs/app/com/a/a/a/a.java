// Stand-in: Volley's BasicNetwork under the short name the app calls.
package com.a.a.a;

import com.android.volley.toolbox.BasicNetwork;

public class a extends BasicNetwork {
	public a(j httpStack) {
		super(httpStack);
	}
}
