/*
 * Wraps a single drawable and lifts it upward with an accelerating motion that restarts every
 * second. setVisible resets the timer and schedules the first frame. Each scheduled run
 * invalidates, and draw then asks OffsetAnimator for the current lift and reschedules itself 50 ms
 * later. Scheduling stops once two cycles have wrapped.
 */
package me.lanlalin.ppme.anim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.animation.AccelerateInterpolator;

import me.lanlalin.ppme.R;
import me.lanlalin.ppme.ThisApplication;

public final class BounceDrawable extends LayerDrawable implements Runnable {
	public static BounceDrawable create(Context context, int drawableResId) {
		Drawable drawable = context.getResources().getDrawable(drawableResId);
		return new BounceDrawable(new Drawable[] { drawable });
	}

	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		boolean changed = super.setVisible(visible, restart);
		if (visible) {
			if (changed || restart) {
				offsetAnimator.reset();
				scheduleSelf(this, offsetAnimator.nextFrameTime());
			}
		} else {
			unscheduleSelf(this);
		}
		return changed;
	}

	@Override
	public void draw(Canvas canvas) {
		// A negative offset means cycles has reached 2: the layer is drawn in place and no further
		// frame is scheduled.
		int translateY = offsetAnimator.computeOffset();
		if (translateY < 0) {
			super.draw(canvas);
		} else {
			// Translating by the negated offset moves the drawing up. The second translate
			// restores the canvas for whatever is drawn afterwards.
			canvas.translate(0, -translateY);
			super.draw(canvas);
			canvas.translate(0, translateY);
			final long frameTime = offsetAnimator.nextFrameTime();
			if (frameTime > 0) {
				scheduleSelf(this, frameTime);
			}
		}
	}

	public void run() {
		invalidateSelf();
	}

	private final OffsetAnimator offsetAnimator;

	private BounceDrawable(Drawable[] layers) {
		super(layers);
		offsetAnimator = new OffsetAnimator();
	}

	private static final class OffsetAnimator extends AccelerateInterpolator {
		private float startTime;
		private int cycles;

		private float elapsed;

		private final int maximumOffset;

		OffsetAnimator() {
			maximumOffset = ThisApplication.getResDimension(R.dimen.anim_offset);
			reset();
		}

		void reset() {
			startTime = SystemClock.uptimeMillis();
			cycles = 0;
			elapsed = 0;
		}

		long nextFrameTime() {
			long result = -1;
			if (cycles < 2) {
				result = SystemClock.uptimeMillis() + 50;
			}
			return result;
		}

		int computeOffset() {
			int offset = -1;
			if (cycles < 2) {
				elapsed = SystemClock.uptimeMillis() - startTime;
				if (elapsed >= 0.0f) {
					if (elapsed > 1000.0f) {
						do {
							elapsed -= 1000.0f;
							startTime += 1000.0f;
						} while (elapsed > 1000.0f);
						// cycles counts wrap events, not seconds: one late frame that skips
						// several seconds still adds only one.
						cycles++;
					}
					// With its default factor, AccelerateInterpolator returns rate squared. For
					// example, 500 ms into a cycle with a 20 px maximum gives 0.25 × 20 = 5 px.
					float rate = elapsed / 1000.0f;
					rate = getInterpolation(rate);
					offset = (int) (rate * maximumOffset);
				} else {
					offset = 0;
				}
			}
			return offset;
		}
	}
}
