/*
 * Draws a pulsing ring over the view's background while a repeating animator runs. start() makes
 * an animator from 0 to 1 over one second that stores the fraction and invalidates, and onDraw
 * turns that fraction into a radius and an alpha. stop() cancels the animator and redraws once, so
 * the ring disappears.
 */
package com.melsavio.voicerecorder;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The record button: its background is the button image, and while recording a ring grows from
 * the button's middle to its edge and fades, again and again.
 */
public class CircleWaveContainer extends View {
	private final Paint mWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ValueAnimator mWave;
	private float mWaveFraction;

	public CircleWaveContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mWavePaint.setStyle(Paint.Style.STROKE);
		// Four density-independent pixels, e.g. 8 px at density 2.
		mWavePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
		mWavePaint.setColor(Color.rgb(0xE5, 0x39, 0x35));
	}

	public void changeBG(int drawableRes) {
		setBackgroundResource(drawableRes);
	}

	public void start() {
		// Cancelling first keeps repeated start calls from leaving two animators driving the same
		// fraction.
		stop();
		mWave = ValueAnimator.ofFloat(0f, 1f);
		mWave.setDuration(1000);
		mWave.setRepeatCount(ValueAnimator.INFINITE);
		mWave.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mWaveFraction = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mWave.start();
	}

	public void stop() {
		if (mWave != null) {
			mWave.cancel();
			mWave = null;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A null animator means no ring is drawn; mWaveFraction keeps its last value but is not
		// used.
		if (mWave == null) {
			return;
		}
		float max = Math.min(getWidth(), getHeight()) / 2f;
		mWavePaint.setAlpha((int) (255 * (1 - mWaveFraction)));
		// The radius runs from half to all of the largest fitting radius while alpha falls to 0;
		// e.g. a 200x100 view at fraction 0.5 gives max 50, radius 37.5 and alpha 127.
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, max * (0.5f + 0.5f * mWaveFraction), mWavePaint);
	}
}
