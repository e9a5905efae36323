/*
 * Wraps a GIF decoder in an AnimationDrawable. The constructor decodes the first frame and adds it
 * with its delay. It then hands the remaining frames to a FrameLoader, which runs either inline or
 * on a new thread and appends them. The decoder, context, cacheSize, currentFrame and loaded
 * fields are package-visible so the loader can reach them. The reported sizes come from the first
 * frame, and they stay zero when the stream-only constructor is used.
 */
package com.milera.twain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class AnimatedGifDrawable extends AnimationDrawable {
    GifDecoder decoder;
    Context context;
    int cacheSize;
    Bitmap currentFrame;
    boolean loaded;
    private int frameHeight;
    private int frameWidth;
    private Runnable frameLoader = new FrameLoader(this);

    public AnimatedGifDrawable(Context context, BufferedInputStream in, int cacheSize) {
        this(context, in, cacheSize, false);
    }
    
    public AnimatedGifDrawable(Context context, BufferedInputStream in, int cacheSize, boolean synch) {
    	this.context = context;
    	this.cacheSize = cacheSize;
    	loaded = false;
    	decoder = new GifDecoder();
    	decoder.readStream(in);
    	// readStream has already built the first frame's bitmap. This pass reads on through the
    	// stream without building bitmaps, and it stores the frame count that the full pass later
    	// uses to choose a sampling step that fits within cacheSize.
    	decoder.decodeFrames(false, 1);
    	currentFrame = decoder.getFrame(0);
    	frameHeight = currentFrame.getHeight();
    	frameWidth = currentFrame.getWidth();

    	addFrame(new BitmapDrawable(this.context.getResources(), currentFrame),
                 decoder.getDelay(0));
    	// A non-zero loop count makes the animation play once. The decoder's default is 1, so a
    	// GIF without the looping application extension also plays once.
    	setOneShot (decoder.getLoopCount() != 0);
    	
    	setVisible(true, true);
    	// With synch set, the constructor blocks until every frame has been added. Otherwise
    	// frames are appended from a background thread while the drawable is already visible and
    	// may be drawing.
    	if(synch) {
    		frameLoader.run();
    	} else {
    		new Thread(frameLoader).start();
    	}
    }
    
    public AnimatedGifDrawable(Context context, File gif, int cacheSize) throws FileNotFoundException {
    	this(context, gif, cacheSize, false);
    }
    
    public AnimatedGifDrawable(Context context, File gif, int cacheSize, boolean synch) throws FileNotFoundException {
    	this(context, new BufferedInputStream(new FileInputStream(gif), 32768), cacheSize, synch);
    }
    
    /**
     * This constructor only parses the header and first frame. No animation frames are added and
     * the intrinsic sizes stay zero, so it is meant for getFirstBitmap.
     */
    public AnimatedGifDrawable(BufferedInputStream in) {
    	decoder = new GifDecoder();
    	decoder.readStream(in);
    }
    
    public Bitmap getFirstBitmap() {
    	return decoder.getFirstFrame();
    }

    @Override
    public int getIntrinsicHeight() {
        return frameHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return frameWidth;
    }

    @Override
    public int getMinimumHeight() {
        return frameHeight;
    }

    @Override
    public int getMinimumWidth() {
        return frameWidth;
    }
}
