package com.milera.twain;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handles the service's messages to HomeFragment on the main thread. Messages that arrive while
 * the fragment is not attached are dropped.
 */
class HomeHandler extends Handler {
	private final WeakReference<HomeFragment> fragmentRef;

	HomeHandler(HomeFragment fragment) {
		super(Looper.getMainLooper());
		fragmentRef = new WeakReference<HomeFragment>(fragment);
	}

	@Override
	public void handleMessage(Message msg) {
		HomeFragment fragment = fragmentRef.get();

		if(fragment == null || fragment.getActivity() == null)
			return;

		switch(msg.what) {
		case 1:
			fragment.showStatus(R.string.status_listening);
			break;
		case 2:
			fragment.showStatus(R.string.status_heard);
			break;
		case 6:
			fragment.showStatus(R.string.status_silent);
			break;
		case 3:
			// arg1 1 marks the child's words, anything else is the bear's.
			if(msg.arg1 == 1)
				fragment.showHeard((String) msg.obj);
			else
				fragment.showAnswer((String) msg.obj);
			break;
		case 35:
		case 100:
			fragment.showAnswer((String) msg.obj);
			break;
		case 101:
			fragment.onServiceReady(msg.arg1);
			break;
		case 21:
			fragment.showReading((String) msg.obj);
			break;
		case 24:
			fragment.hideReading();
			break;
		case 32:
			((MainActivity) fragment.getActivity()).startBackgroundAnimation();
			break;
		case 33:
			((MainActivity) fragment.getActivity()).stopBackgroundAnimation();
			break;
		case 103:
			fragment.shutdown();
			break;
		}
	}
}
