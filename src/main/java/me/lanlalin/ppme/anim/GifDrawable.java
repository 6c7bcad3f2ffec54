/*
 * Builds an AnimationDrawable from a GIF stream. The constructor decodes the first image
 * synchronously to fix the size and the first frame, and FrameLoader then appends the rest, either
 * inline or on a new thread. The stream is wrapped in a 32 KB BufferedInputStream unless it
 * already is one.
 */
package me.lanlalin.ppme.anim;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Animation drawable built from the frames of a GIF stream.
 */
public class GifDrawable extends AnimationDrawable {
	/**
	 * Loads the remaining frames after the first one.
	 */
	private Runnable loader = new FrameLoader(this);

	private int width;
	private int height;

	private int currentFrame;

	boolean finished;
	GifDecoder decoder;
	Bitmap currentBitmap;

	public GifDrawable(InputStream gifDataStream) {
		this(gifDataStream, false);
	}

	public GifDrawable(InputStream gifDataStream, boolean singleThreaded) {
		super();

		InputStream bufferedStream = !BufferedInputStream.class
				.isInstance(gifDataStream) ? new BufferedInputStream(
				gifDataStream, 32768) : gifDataStream;

		finished = false;
		decoder = new GifDecoder();
		decoder.read(bufferedStream);

		// The stream must yield at least one image; otherwise currentBitmap is null here.
		currentBitmap = decoder.getFrame(0);
		height = currentBitmap.getHeight();
		width = currentBitmap.getWidth();
		this.addFrame(new BitmapDrawable(currentBitmap), decoder.getDelay(0));
		// A loop count of 0 makes the animation repeat, and any other value plays it once.
		this.setOneShot(decoder.getLoopCount() != 0);
		this.setVisible(true, true);
		if (singleThreaded) {
			loader.run();
		} else {
			new Thread(loader).start();
		}
	}

	public boolean selectDrawable(int frameNumber) {
		currentFrame = frameNumber;
		return super.selectDrawable(frameNumber);
	}

	/**
	 * Because this is a no-op, AnimationDrawable cannot time its own frame advances.
	 */
	@Override
	public void scheduleSelf(Runnable what, long when) {
		// Self-scheduling is disabled
	}

	public int getMinimumHeight() {
		return this.height;
	}

	public int getMinimumWidth() {
		return this.width;
	}

	public int getIntrinsicHeight() {
		return this.height;
	}

	public int getIntrinsicWidth() {
		return this.width;
	}

}
