package com.milera.twain;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Back as the phone does it for this app: the fragment back stack pops first, else the activity
 * finishes (Robolectric's own shadow always finishes).
 */
@Implements(Activity.class)
public class PhoneActivity extends ShadowActivity {
	@RealObject
	Activity activity;

	@Implementation
	@Override
	protected void onBackPressed() {
		FragmentManager fm = activity.getFragmentManager();
		if (!fm.isStateSaved() && fm.popBackStackImmediate())
			return;
		activity.finish();
	}
}
