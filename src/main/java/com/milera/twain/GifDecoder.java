package com.milera.twain;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.util.Vector;

public class GifDecoder {
	/**
	 * for animated gifs
	 */
	protected Bitmap previousFrame;
	protected int disposal = 0;
	protected int frameWidth;
    protected int frameHeight;
    
    protected int lastDisposal = 0;
    protected int disposalColor;
    protected int lastFrameLeft;
    protected int lastFrameTop;
    protected int lastFrameWidth;
    protected int lastFrameHeight;
    
    /**
     * Output Data
     */
    protected Bitmap currentImage;
    protected int[] activeColorTable;

    /**
     * Decoded frames
     */
    protected Vector<GifFrame> frames;

    /**
     * Input data
     */
    protected BufferedInputStream input;

    /**
     * Logical screen size
     */
    protected int width;
    protected int height;

    /**
     * Global color table used
     */
    protected boolean hasGlobalColorTable;
    protected int[] globalColorTable;

    protected int globalColorTableSize;

    /**
     * Iterative block data buffer.
     */
    protected byte[] blockBufferData = new byte[256];
    protected int blockSize = 0;

    /**
     * Current frame parameters.
     */
    protected boolean hasLocalColorTable;
    protected int[] localColorTable;
    protected int localColorTableSize;

    protected boolean transparency = false;

    /**
     * LZW decoder working arrays
     */
    protected short[] prefixTable;
    protected byte[] suffixTable;
    protected byte[] pixelStack;
    protected byte[] indexPixels;
    
    protected int delay = 0; // mSec
    protected int loopCount = 1;
    protected int transparentIndex;
    
    /**
     * Logical display parameters.
     */
    protected int bgColor;
    protected int bgIndex;
    protected int pixelAspectRatio;

    /**
     * Interlace flag.
     */
    protected boolean interlace;

    /**
     * Top-left position of the current frame in the logical screen.
     */
    protected int frameLeft, frameTop;

    /**
     * Decoding status code.
     */
    protected int status;

    /* Internal saved state. */
    private int savedFrameCount = 0;
    private boolean isDecoding = false;

    /**
     * Returns number of frames.
     */
    public int getFrameCount() {
        return frames.size();
    }
    
    public int getDelay(int n) {
    	delay = -1;
    	if((n >= 0) && (n < frames.size())) {
    		delay = frames.elementAt(n).delay;
    		if (delay < 20) { // very short delays are shown as 100 ms
    			delay = 100;
    		}
    	}
    	return delay;
    }
    
    /**
     * Reads and decodes a gif image from given stream.
     * @param in
     * @return gif's status code
     */
    public int readStream(BufferedInputStream in) {
    	reset();
        if(in != null) {
        	input = in;
            readHeader();
            if(!hasError()) {
            	readContents(true, 1); // reads until the end of first frame
                if(frameCount < 0) {
                    status = STATUS_FORMAT_ERROR;
                }
            }
            input.mark(327680000);
        } else {
        	status = STATUS_OPEN_ERROR;
        }
        isDecoding = true;
        return status;
    }
    
    public void decodeFrames(boolean full, int cacheSize)
    {
    	try {
    		int actualSampleSize = 1;
	    	status = STATUS_OK;
	    	if(full) {
	    		long frameSize = (long) getFirstFrame().getByteCount() * savedFrameCount;
	    		while(frameSize / actualSampleSize > cacheSize) {
	    			actualSampleSize += 1;
	    		}
	    		input.reset();
	    		frameCount = 1;
	    	}
			readContents(full, actualSampleSize);
	    	if(full){
	    		input.close();
	    		input = null;
	    	} else {
	    		savedFrameCount = frameCount;
	    	}
    	} catch(Exception e) {
    	}
    }
    
    public Bitmap getFirstFrame() {
    	return getFrame(0);
    }
    
    public Bitmap getFrame(int n) {
    	Bitmap frame = null;
        if(frames.size() <= 0) {
        	frame = null;
        } else {
	    	n = n % frames.size();
	        GifFrame frameData = frames.elementAt(n);
	        frame = frameData.image;
        }
        return frame;
    }

    /**
     * Main file parser. Reads GIF content blocks.
     */
    protected void readContents(boolean buildImages, int sampleSize) {
        /**
         * Read GIF file content blocks.
         */
        boolean done = false;
        while(!done && !hasError()) {
            int code = readByte();
            switch (code) {
                case 0x2C : // image separator
                    readFrame(buildImages, sampleSize);
                    if(isDecoding) continue; else break; // only the first frame is read before decoding starts
                case 0x21 : // extension
                    code = readByte();
                    switch (code) {
                        case 0xf9 : // graphics control extension
                            readGraphicControl();
                            continue;
                        case 0xff : // application extension
	                        readBlock();
	                        String app = "";
	                        for(int i = 0; i < 11; i++) {
	                        	app += (char) blockBufferData[i];
	                        }
	                        if(app.equals("NETSCAPE2.0")) {
	                            readNetscapeExtension();
	                        } else
	                            skipBlock(); // don't care
	                        continue;
                        case 0xfe : // comment extension
                        	skipBlock();
                            continue;
                        case 0x01 : // plain text extension
                        	skipBlock();
                            continue;
                        default : // uninteresting extension
                         	skipBlock();
                         	continue;
                    }
                case 0x3b : // terminator
                    done = true;
                    break;
                default:
                	status = STATUS_FORMAT_ERROR;
            }
            break;
        }
    }

    public int getLoopCount() {
        return loopCount;
    }
    
    /**
     * Reads next frame image.
     * Built images are drawn over the image built before.
     */
    protected void readFrame(boolean buildImages, int sampleSize) {
        int savedTransparentColor = 0;

        // read frame header
        frameLeft = readShort();
        frameTop = readShort();
        frameWidth = readShort();
        frameHeight = readShort();

        if (frameLeft < 0 || frameTop < 0 || frameWidth < 0 || frameHeight < 0
                || (long) frameWidth * frameHeight > Integer.MAX_VALUE) {
            status = STATUS_FORMAT_ERROR;
            return;
        }

        int packed = readByte();

        hasLocalColorTable = (packed & 0x80) != 0; // local color table flag
        localColorTableSize = (int) Math.pow(2, (packed & 0x07) + 1);
        interlace = (packed & 0x40) != 0;

        if(hasLocalColorTable) {
            localColorTable = readColorTable(localColorTableSize);
            activeColorTable = localColorTable;
        } else {
            activeColorTable = globalColorTable;
            if(bgIndex == transparentIndex) {
                bgColor = 0;
            }
        }

        if (transparency && activeColorTable != null) {
            if (transparentIndex < 0 || transparentIndex >= activeColorTable.length) {
                status = STATUS_FORMAT_ERROR;
                return;
            }
            savedTransparentColor = activeColorTable[transparentIndex];
            activeColorTable[transparentIndex] = 0;
        }

        if(activeColorTable == null) {
            status = STATUS_FORMAT_ERROR;
        }

        // stream ready at start of the image data
        if (!hasError()) {
            decodePixels();
            
            skipBlock();
            if (!hasError()) {
                frameCount++;

                if (buildImages
                		&& (
                		frameCount > (savedFrameCount/sampleSize)*sampleSize //the last skipped frame
                		|| frameCount % sampleSize + 1 == 1 // #1, #5, #9, etc.
                		)) {
                	currentImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);                	
                	buildFrame(); 
                	
                	if(frameCount <= (savedFrameCount/sampleSize)*sampleSize ) {// not skipped image
                		delay *= sampleSize;
                	}
                	frames.addElement(new GifFrame(currentImage, delay));
                }
                         
                if (transparency) {
                    activeColorTable[transparentIndex] = savedTransparentColor;
                }
                
                saveFrameState();
            }
        }
    }
    
    /**
     * Reads color table as array
     * @param nColors int number of colors to read
     * @return int array containing 256 colors (packed ARGB with full alpha)
     */
    protected int[] readColorTable(int nColors) {
        int nBytes = 3 * nColors;
        int[] table = null;
        byte[] c = new byte[nBytes];
        int n = 0;
        try {
        	n = input.read(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (n < nBytes) {
        	status = STATUS_FORMAT_ERROR;
        } else {
            table = new int[256];
            int i = 0;
            int j = 0;
            while (i < nColors) {
                int r = ((int) c[j++]) & 0xff;
                int g = ((int) c[j++]) & 0xff;
                int b = ((int) c[j++]) & 0xff;
                table[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return table;
    }

    /**
     * creates currentImage by applying data to the previous one
     * must be done frame after frame
     */
    protected void buildFrame() {
    	int[] dest = new int[width * height];
        if (lastDisposal > 0) {
            if (lastDisposal == 3) {
                // use image before last
            	int n = frames.size() - 1;
                if (n > 0) {
                	previousFrame = getFrame(n - 1);
                } else {
                    previousFrame = null;
                }
            }

            // copy pixels
            if (previousFrame != null) {
            	previousFrame.getPixels(dest, 0, width, 0, 0, width, height);

                // fill in background color
                if (lastDisposal == 2) {
                    // fill last image rect area with background color
                    int c = 0;
                    if (!transparency) {
                        c = disposalColor;
                    }
                    for (int i = 0; i < lastFrameHeight && lastFrameTop + i < height; i++) {
                        int n1 = (lastFrameTop + i) * width + lastFrameLeft;
                        int n2 = n1 + Math.min(lastFrameWidth, width - lastFrameLeft);
                        for (int k = n1; k < n2; k++) {
                            dest[k] = c;
                        }
                    }
                }
            }
        }

        // copy each line's pixel color according to flags
        int pass = 1;
        int inc = 8;
        int iline = 0;
        for (int i = 0; i < frameHeight; i++) {
            int line = i;
            if (interlace) {
                if (iline >= frameHeight) {
                    pass++;
                    switch (pass) {
                        case 2 :
                            iline = 4;
                            break;
                        case 3 :
                            iline = 2;
                            inc = 4;
                            break;
                        case 4 :
                            iline = 1;
                            inc = 2;
                        default:
                    }
                }
                line = iline;
                iline += inc;
            }
            line += frameTop;
            if (line < height) {
                int k = line * width;
                int dx = k + frameLeft; // start of line in dest
                int dlim = dx + frameWidth; // end of dest line
                if ((k + width) < dlim) {
                    dlim = k + width; // past dest edge
                }
                int sx = i * frameWidth; // start of line in source
                while (dx < dlim) {
                    // map color and insert in destination
                    int index = ((int) indexPixels[sx++]) & 0xff;
                    int c = activeColorTable[index];
                    if (c != 0) {
                        dest[dx] = c;
                    }
                    dx++;
                }
            }
        }

        currentImage = Bitmap.createBitmap(dest, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Decodes the LZW image data of the current frame from the input stream
     * into indexPixels.
     */
    protected void decodePixels() {
        int npix = frameWidth * frameHeight;

        // allocate new pixel array
        if (indexPixels == null || indexPixels.length < npix) {
        	indexPixels = new byte[npix];
        }

        int available, clear, code_mask, code_size, end_of_information, in_code, old_code, bits, code, count, i, datum, data_size, first, top, bi, pi;

        if (prefixTable == null) {
        	prefixTable = new short[MAX_STACK_SIZE];
        }
        if (suffixTable == null) {
        	suffixTable = new byte[MAX_STACK_SIZE];
        }
        if (pixelStack == null) {
        	pixelStack = new byte[MAX_STACK_SIZE + 1];
        }

        //  Initialize GIF data stream decoder.
        data_size = readByte();
        if (data_size < 0 || (data_size < 31 && (1 << data_size) + 2 > MAX_STACK_SIZE) || data_size >= 31) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        clear = 1 << data_size;
        end_of_information = clear + 1;
        available = clear + 2;
        old_code = NULL_CODE;
        code_size = data_size + 1;
        code_mask = (1 << code_size) - 1;
        for (code = 0; code < clear; code++) {
        	prefixTable[code] = 0;
            suffixTable[code] = (byte) code;
        }

        //  Decode GIF pixel stream.
        datum = bits = count = first = top = pi = bi = 0;
        for (i = 0; i < npix;) {
            if (top == 0) {
                if (bits < code_size) {
                    //  Load bytes until there are enough bits for a code.
                    if (count == 0) {
                        //  Read a new data block.
                        count = readBlock();
                        if (count <= 0) {
                            break;
                        }
                        bi = 0;
                    }
                    datum += (((int) blockBufferData[bi]) & 0xff) << bits;
                    bits += 8;
                    bi++;
                    count--;
                    continue;
                }

                //  Get the next code.
                code = datum & code_mask;
                datum >>= code_size;
                bits -= code_size;

                //  Interpret the code
                if ((code > available) || (code == end_of_information)) {
                    break;
                }
                if (code == clear) {
                    //  Reset decoder.
                    code_size = data_size + 1;
                    code_mask = (1 << code_size) - 1;
                    available = clear + 2;
                    old_code = NULL_CODE;
                    continue;
                }
                if (old_code == NULL_CODE) {
                    pixelStack[top++] = suffixTable[code];
                    old_code = code;
                    first = code;
                    continue;
                }
                in_code = code;
                if (code == available) {
                    pixelStack[top++] = (byte) first;
                    code = old_code;
                }
                while (code > clear) {
                    pixelStack[top++] = suffixTable[code];
                    code = prefixTable[code];
                }

                first = ((int) suffixTable[code]) & 0xff;
                // Add a new string to the string table,
                // now that it's perfect
                if (available >= MAX_STACK_SIZE) {
                    break;
                }
                pixelStack[top++] = (byte) first;
                prefixTable[available] = (short) old_code;
                suffixTable[available] = (byte) first;
                available++;
				
                if (((available & code_mask) == 0) && (available < MAX_STACK_SIZE)) {
                    code_size++;
                    code_mask += available;
                }
                old_code = in_code;
            }
            
            //  Pop a pixel off the pixel stack.
            top--;
            indexPixels[pi++] = pixelStack[top];
            i++;
        }

        for (i = pi; i < npix; i++) {
            // clear missing pixels
            indexPixels[i] = 0;
        }
    }

    /**
     * Tells if error occured.
     * @return true if error occured, otherwise false
     */
    protected boolean hasError() {
        return status != STATUS_OK;
    }

    /**
     * Resets frame position and frame count.
     */
    protected void reset() {
        status = STATUS_OK;
        frameCount = 0;
        frames = new Vector<GifFrame>();
        globalColorTable = null;
        localColorTable = null;
    }
    
    /**
     * Reads a single byte from the input stream.
     */
    protected int readByte() {
        int curByte = 0;
        try {
            curByte = input.read();
        } catch (Exception e) {
            status = STATUS_FORMAT_ERROR;
        }
        return curByte;
    }
    
    /**
     * Reads next variable length block from input.
     * @return number of bytes stored in "buffer"
     */
    protected int readBlock() {
        blockSize = readByte();
        int n = 0;
        if (blockSize <= 0) {
            return n;
        }
        try {
            int count;
            for(; n < blockSize; n += count)
			{
            	count = input.read(blockBufferData, n, blockSize - n);
            	if(count == -1)
            		break;
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (n < blockSize) {
            status = STATUS_FORMAT_ERROR;
        }
        return n;
    }

    protected static final int STATUS_OK = 0;
    protected static final int STATUS_FORMAT_ERROR = 1;
    protected static final int STATUS_OPEN_ERROR = 2;

    // graphic control extension masks
    protected static final int GCE_MASK_DISPOSAL_METHOD = 0x1c;
    protected static final int GCE_MASK_TRANSPARENT_COLOR_FLAG = 0x01;

    /** code to represent no lzw prefix */
    protected static final int NULL_CODE = -1;
    protected static final int MAX_STACK_SIZE = 4096;
    
    /**
     * Total frame count.
     */
    protected int frameCount;
    
    /**
     * Reads GIF file header information.
     */
    protected void readHeader() {
        String id = "";
        for (int i = 0; i < 6; i++)
            id += (char) readByte();
        if (!id.startsWith("GIF")) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        readLogicalScreen();
        if (width <= 0 || height <= 0 || (long) width * height > Integer.MAX_VALUE) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        if (hasGlobalColorTable && !hasError()) {
            globalColorTable = readColorTable(globalColorTableSize);
            if (globalColorTable != null && bgIndex >= 0 && bgIndex < globalColorTable.length) {
                bgColor = globalColorTable[bgIndex];
            }
        }
    }

    /**
     * Reads Logical Screen Descriptor
     */
    protected void readLogicalScreen() {
        // logical screen size
        width = readShort();
        height = readShort();

        // packed fields
        int packed = readByte();
        hasGlobalColorTable = (packed & 0x80) != 0; // 1 : global color table flag
        // 2-4 : color resolution
        // 5 : gct sort flag
        globalColorTableSize = 2 << (packed & 7); // 6-8 : gct size
        bgIndex = readByte(); // background color index
        pixelAspectRatio = readByte(); // pixel aspect ratio
    }

    
    protected void readNetscapeExtension() {
        do {
            readBlock();
            if (blockBufferData[0] == 1) {
                // loop count sub-block
                int b1 = ((int) blockBufferData[1]) & 0xff;
                int b2 = ((int) blockBufferData[2]) & 0xff;
                loopCount = (b2 << 8) | b1;
            }
        } while ((blockSize > 0) && !hasError());
    }

    protected int readShort() {
        return readByte() | (readByte() << 8); // right-left concatenation
    }
    
    protected void readGraphicControl() {
        readByte(); // block size
        int packed = readByte();
        disposal = (packed & GCE_MASK_DISPOSAL_METHOD) >> 2; // disposal method
        if (disposal == 0) {
            disposal = 1; // elect to keep old image if discretionary
        }
        transparency = (packed & GCE_MASK_TRANSPARENT_COLOR_FLAG) != 0;
        
        delay = readShort() * 10; // delay in milliseconds
        transparentIndex = readByte(); // transparent color index
        readByte(); // block terminator
    }
    
    /**
     * Skips variable length blocks up to and including next zero length block.
     */
    protected void skipBlock() {
        do {
        	readBlock();
        } while ((blockSize > 0) && !hasError());
    }
    
    /**
     * Saves current frame's disposal code, frame location, frame size, and
     * image for use when building the next frame.
     */
    protected void saveFrameState() {
        lastDisposal = disposal;
        lastFrameLeft = frameLeft;
        lastFrameTop = frameTop;
        lastFrameWidth = frameWidth;
        lastFrameHeight = frameHeight;
        previousFrame = currentImage;
        disposalColor = bgColor;
        disposal = 0;
        transparency = false; // resets the transparency flag
        delay = 0; // resets the delay
        localColorTable = null;
    }
}
