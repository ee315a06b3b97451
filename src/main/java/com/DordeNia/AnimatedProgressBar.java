/*
 * Draws a filled bar whose width follows a 0–100 progress value, easing each change over 500 ms.
 * setProgress clamps the value, converts it to a target pixel width from the measured width and
 * passes the difference to animateWidth. Each ProgressAnimation frame writes animatedWidth and
 * invalidates, and onDraw fills bounds from the left edge to that width. Reaching 100 fades the
 * view out, and any later setProgress fades it back in. Only the progress number goes through
 * instance-state save and restore.
 */
package com.DordeNia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.app.AppController;
import com.plus.fb.pro.R;

import java.util.ArrayDeque;
import java.util.Queue;

public class AnimatedProgressBar extends View {

    /**
     * progress stays in 0..100; barColor is overwritten on every draw.
     */
    private int progress = 0, barColor;
    private boolean bidirectionalAnimate = true;

    /**
     * Filled width in pixels; setProgress sets it to 0, and otherwise only animation frames change
     * it.
     */
    private int animatedWidth = 0;

    private final Interpolator alphaInterpolator = new LinearInterpolator();
    private final Interpolator progressInterpolator = new CubicEaseInterpolator();

    /**
     * Waiting animations; the final frame of each ProgressAnimation starts the one at the head.
     */
    private final Queue<Animation> pendingAnimations = new ArrayDeque<>();
    private final Paint paint = new Paint();
    private final Rect bounds = new Rect();

    public AnimatedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public AnimatedProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AnimatedProgressBar, 0, 0);
        try {
            // index 0: bar color, index 1: animate both ways
            barColor = attributes.getColor(0, Color.RED);
            bidirectionalAnimate = attributes.getBoolean(1, false);
        } finally {
            attributes.recycle();
        }
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The color comes from the app-wide dark setting on each draw, replacing the styled color
        // read in initAttributes.
        if(AppController.getInstance().isDark())
            barColor = Color.parseColor("#2299dd");
        else
            barColor = Color.parseColor("#FF4081");

        paint.setColor(barColor);
        paint.setStrokeWidth(10);

        bounds.right = bounds.left + animatedWidth;
        canvas.drawRect(bounds, paint);
    }

    public void setProgress(int progress) {
        if (progress > 100) {
            progress = 100;
        } else if (progress < 0) {
            progress = 0;
        }

        if (getAlpha() < 1) {
            fadeIn();
        }

        // Before the first layout this is 0, so every target width is 0.
        int width = getMeasuredWidth();

        bounds.left = 0;
        bounds.top = 0;
        bounds.bottom = getBottom() - getTop();

        // A decrease restarts the animation from an empty bar unless the bar animates both ways.
        if (progress < this.progress && !bidirectionalAnimate) {
            this.animatedWidth = 0;
        } else if (progress == this.progress && progress == 100) {
            fadeOut();
        }

        this.progress = progress;

        // Target minus current width. For example, width 400, progress 50 and animatedWidth 100
        // give 50*400/100 = 200, so delta is 100. Multiplying before dividing keeps integer
        // precision.
        int delta = (this.progress * width / 100) - this.animatedWidth;
        if (delta != 0) {
            this.animateWidth(this.animatedWidth, delta, width);
        }
    }

    private void animateWidth(int startWidth, int deltaWidth, int maxWidth) {
        Animation animation = new ProgressAnimation(startWidth, deltaWidth, maxWidth);
        animation.setDuration(500);
        animation.setInterpolator(progressInterpolator);

        // A new animation waits only behind others already queued; otherwise startAnimation runs
        // it now, replacing any animation the view is running.
        if (!pendingAnimations.isEmpty()) {
            pendingAnimations.add(animation);
        } else {
            startAnimation(animation);
        }
    }

    private void fadeIn() {
        this.animate()
                .alpha(1)
                .setDuration(200)
                .setInterpolator(alphaInterpolator)
                .start();
    }

    private void fadeOut() {
        this.animate()
                .alpha(0)
                .setDuration(200)
                .setInterpolator(alphaInterpolator)
                .start();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            progress = bundle.getInt("progressState");
            // Hands View the Parcelable it saved under instanceState; animatedWidth keeps its
            // current value until the next setProgress.
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putInt("progressState", progress);
        return bundle;
    }

    private class ProgressAnimation extends Animation {
        private int startWidth;
        private int deltaWidth;
        private int maxWidth;

        ProgressAnimation(int startWidth, int deltaWidth, int maxWidth) {
            this.startWidth = startWidth;
            this.deltaWidth = deltaWidth;
            this.maxWidth = maxWidth;
        }

        @Override
        public boolean willChangeTransformationMatrix() {
            return false;
        }

        @Override
        public boolean willChangeBounds() {
            return false;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Start 100, delta 100 and eased time 0.5 give 150.
            int newWidth = startWidth + (int) (deltaWidth * interpolatedTime);

            // Frames past maxWidth are skipped, so the bar never draws wider than the width the
            // animation was made for.
            if (newWidth <= maxWidth) {
                animatedWidth = newWidth;
                AnimatedProgressBar.this.invalidate();
            }

            // Time within 0.00001 of 1 counts as the final frame, which checks the current
            // progress field, not the value this animation was made for.
            if (Math.abs(1 - interpolatedTime) < 0.00001) {
                if (progress >= 100) {
                    fadeOut();
                }
                if (!pendingAnimations.isEmpty()) {
                    startAnimation(pendingAnimations.poll());
                }
            }
        }
    }
}
