package com.milera.twain;

import android.graphics.Bitmap;

/*
 * Class that describes a GIF frame.
 */
class GifFrame {
    public Bitmap image;
    public int delay;

    public GifFrame(Bitmap image, int delay) {
        this.image = image;
        this.delay = delay;
    }
}
