/*
 * Runs the decoder's full, sampled pass and appends every kept frame after the first to the
 * drawable with its delay. It then marks the drawable loaded and drops the decoder.
 */
package com.milera.twain;

import android.graphics.drawable.BitmapDrawable;

class FrameLoader implements Runnable {
	final AnimatedGifDrawable drawable;
	
	FrameLoader(AnimatedGifDrawable drawable) {
		this.drawable = drawable;
	}
	
	@Override
	public void run() {
		drawable.decoder.decodeFrames(true, drawable.cacheSize);
		int count = drawable.decoder.getFrameCount();

		for(int i = 1; i < count; i++) {
			drawable.currentFrame = drawable.decoder.getFrame(i);
			int dur = drawable.decoder.getDelay(i);
			drawable.addFrame(new BitmapDrawable(drawable.context.getResources(), drawable.currentFrame), dur);
		}
		drawable.loaded = true;
		drawable.decoder = null;
	}
}
