/*
 * Draws a circular indicator in three layers, sized to the largest square inside the padding: a
 * full faint track, a spinning arc drawn only while a rotation animator exists, and a progress arc
 * starting at the top. progress is the target, which startGrow and setProgress change at once.
 * shownProgress is what onDraw paints, and the grow animator moves it toward the target. Each
 * animator update writes its field and invalidates, so onDraw always uses the latest values.
 */
package com.obroro.baike.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.obroro.baike.R;

/**
 * The unlock progress ring: a faint circle, a short arc that spins while waiting (startRotate)
 * and an arc from the top that fills clockwise with the progress (0 to 1). startGrow raises the
 * progress step by step with an animation; getProgress gives the value the ring is heading to.
 * Animations stop when the view leaves its window.
 */
public class RoundView extends View {

    /** Length of the spinning arc, degrees. */
    private static final float SPIN_SWEEP = 60;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint spinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    /** Target progress, 0 to 1. */
    private float progress;
    /** Progress currently drawn; follows progress during a grow animation. */
    private float shownProgress;
    private float rotation;
    private ValueAnimator rotateAnimator;
    private ValueAnimator growAnimator;

    public RoundView(Context context) {
        this(context, null);
    }

    public RoundView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The stroke is 4 dp in pixels, e.g. 8 px at density 2. All three paints share it, so the
        // arcs lie on one circle.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0x33FFFFFF);
        spinPaint.setStyle(Paint.Style.STROKE);
        spinPaint.setStrokeWidth(stroke);
        spinPaint.setStrokeCap(Paint.Cap.ROUND);
        spinPaint.setColor(0xCCFFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(getResources().getColor(R.color.app_style));
    }

    /**
     * Spins the short arc endlessly, one turn per duration milliseconds.
     */
    public void startRotate(long duration) {
        // A running spinner is cancelled before a new one replaces it, so two animators never
        // write rotation at once.
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
        rotateAnimator = ValueAnimator.ofFloat(0f, 360f);
        rotateAnimator.setDuration(duration);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rotation = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        rotateAnimator.start();
    }

    /**
     * Raises the progress by delta (the result is kept within 0 to 1) and animates the ring there
     * over duration milliseconds. getProgress returns the new value at once.
     */
    public void startGrow(float delta, long duration) {
        // The target moves at once: 0.8 plus 0.3 clamps to 1, so getProgress already reports 1
        // while the ring is still animating.
        progress = clamp(progress + delta);
        if (growAnimator != null) {
            growAnimator.cancel();
        }
        // Starting from shownProgress rather than the old target lets a grow issued mid-animation
        // continue from what is on screen, without a jump.
        growAnimator = ValueAnimator.ofFloat(shownProgress, progress);
        growAnimator.setDuration(duration);
        growAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shownProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        growAnimator.start();
    }

    /**
     * Sets the progress at once, without animation.
     */
    public void setProgress(float progress) {
        // The grow animator is stopped first; otherwise its next update would overwrite
        // shownProgress with an in-between value.
        if (growAnimator != null) {
            growAnimator.cancel();
            growAnimator = null;
        }
        this.progress = clamp(progress);
        this.shownProgress = this.progress;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
            rotateAnimator = null;
        }
        if (growAnimator != null) {
            growAnimator.cancel();
            growAnimator = null;
        }
        // With the animators gone, the ring jumps to the target. Because rotateAnimator is now
        // null, the spin arc is no longer drawn until startRotate is called again.
        shownProgress = progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = progressPaint.getStrokeWidth() / 2;
        // This is the largest square inside the padding, centred in the leftover space: a 200 by
        // 100 view without padding gives size 100, left 50 and top 0.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        // The oval is inset by half the stroke so the stroke stays inside the square. With an 8 px
        // stroke, that example gives the oval 54, 4 to 146, 96.
        oval.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(oval, 0, 360, false, trackPaint);
        if (rotateAnimator != null) {
            // Canvas angles start at 3 o'clock, so subtracting 90 puts rotation 0 at the top.
            canvas.drawArc(oval, rotation - 90, SPIN_SWEEP, false, spinPaint);
        }
        if (shownProgress > 0) {
            // The sweep is the fraction of a full turn, e.g. 0.25 gives 90 degrees, from the top
            // to 3 o'clock.
            canvas.drawArc(oval, -90, shownProgress * 360, false, progressPaint);
        }
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
