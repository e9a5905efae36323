// Stand-in: Volley's HurlStack under the short name the app calls.
package com.a.a.a;

import com.android.volley.toolbox.HurlStack;

public class k extends HurlStack implements j {
}
