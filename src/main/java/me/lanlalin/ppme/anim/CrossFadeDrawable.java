/*
 * Cross-fades between the first two layers. During the first second of every four-second period,
 * one layer's alpha ramps from 255 to 0 while the other's ramps up, and both then hold until the
 * next period reverses the direction. Becoming visible resets the timer and schedules a redraw.
 * draw computes the alpha and always reschedules, so the loop runs until the drawable is hidden.
 */
package me.lanlalin.ppme.anim;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;

public final class CrossFadeDrawable extends LayerDrawable implements Runnable {
	public static CrossFadeDrawable create(Context context,
			int... drawableResIds) {
		final int n = drawableResIds.length;

		Drawable[] array = new Drawable[n];
		Resources resources = context.getResources();

		for (int i = 0; i < n; ++i) {
			array[i] = resources.getDrawable(drawableResIds[i]);
		}

		return new CrossFadeDrawable(array);
	}

	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		boolean changed = super.setVisible(visible, restart);
		if (visible) {
			if (changed || restart) {
				fadeAnimator.reset();
				scheduleSelf(this, fadeAnimator.nextFrameTime());
			}
		} else {
			unscheduleSelf(this);
		}
		return changed;
	}

	@Override
	public void draw(Canvas canvas) {
		final int alpha = fadeAnimator.computeAlpha();
		// At least two layers are required, and layers after the second are never drawn.
		final Drawable d1 = getDrawable(0);
		final Drawable d2 = getDrawable(1);

		d1.setAlpha(alpha);
		// The two alphas always sum to 255.
		d2.setAlpha(255 - alpha);

		d1.draw(canvas);
		d2.draw(canvas);

		scheduleSelf(this, fadeAnimator.nextFrameTime());
	}

	public void run() {
		invalidateSelf();
	}

	private final FadeAnimator fadeAnimator;

	private CrossFadeDrawable(Drawable[] layers) {
		super(layers);
		fadeAnimator = new FadeAnimator();
	}

	private static final class FadeAnimator extends
			AccelerateDecelerateInterpolator {
		private float startTime;
		private boolean fadingIn;

		private float elapsed;

		FadeAnimator() {
			reset();
		}

		void reset() {
			startTime = SystemClock.uptimeMillis();
			elapsed = 0;
			fadingIn = true;
		}

		long nextFrameTime() {
			// Frames are scheduled every 50 ms while a fade runs and every 800 ms while the alpha
			// is held.
			int delay = (elapsed >= 0.0f && elapsed <= 1000.0f) ? 50 : 800;
			return SystemClock.uptimeMillis() + delay;
		}

		int computeAlpha() {
			int alpha = 0;

			elapsed = SystemClock.uptimeMillis() - startTime;

			if (elapsed >= 0.0f) {
				while (elapsed > 4000.0f) {
					fadingIn = !fadingIn;
					elapsed -= 4000.0f;
					startTime += 4000.0f;
				}

				if (elapsed <= 1000.0f) {
					float rate = elapsed / 1000.0f;
					if (fadingIn) {
						// fadingIn reverses the ramp. For example, 500 ms in with fadingIn true
						// gives rate 0.5, which the interpolator maps to 0.5, so alpha is 127.
						rate = 1.0f - rate;
					}
					alpha = (int) (getInterpolation(rate) * 255.0f);
				} else {
					alpha = fadingIn ? 0 : 255;
				}
			} else {
				alpha = fadingIn ? 0 : 255;
			}

			return alpha;
		}
	}
}
