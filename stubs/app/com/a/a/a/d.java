// Stand-in: Volley's DiskBasedCache under the short name the app calls.
package com.a.a.a;

import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

public class d extends DiskBasedCache {
	public d(File rootDirectory) {
		super(rootDirectory);
	}
}
