/*
 * close() makes the decoder read every remaining frame. The loop then appends frames 1 onward,
 * with their delays, to the owner, whose first frame was added at construction, and finally marks
 * loading finished.
 */
package me.lanlalin.ppme.anim;

import android.graphics.drawable.BitmapDrawable;

/**
 * Loads the remaining frames into the owning drawable.
 */
 class FrameLoader implements Runnable {
    final GifDrawable owner;

    FrameLoader(GifDrawable owner){
        this.owner = owner;
    }

    public void run() {
        this.owner.decoder.close();
        int numFrames = this.owner.decoder.getFrameCount();

        for (int i=1; i < numFrames; i++) {
            this.owner.currentBitmap = this.owner.decoder.getFrame(i);
            int delay = this.owner.decoder.getDelay(i);
            this.owner.addFrame(new BitmapDrawable(this.owner.currentBitmap), delay);
        }
        this.owner.finished = true;
        this.owner.decoder = null;
    }
}
