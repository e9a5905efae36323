// Stand-in: Volley's HttpStack under the short name the app calls.
package com.a.a.a;

import com.android.volley.toolbox.HttpStack;

public interface j extends HttpStack {
}
