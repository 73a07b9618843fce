/*
 * Shows a yellow 150 px focus frame at a given point that pops in at 1.4x, settles to full size,
 * fades out over one second and then hides itself. showFocus restarts the animation and hideFocus
 * stops it. Both switch View visibility, which onDraw checks together with the animated alpha.
 */
package com.jalriza.amazingpet.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class FocusView extends View {

    private Paint focusPaint;
    private float centerX, centerY;
    /**
     * Side of the frame in pixels at scale 1; at the starting scale of 1.4 it is drawn 210 px
     * wide.
     */
    private float size = 150f;
    private float alpha = 0f;
    private float scale = 1f;
    private ValueAnimator animator;

    public FocusView(Context context) {
        super(context);
        init();
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        focusPaint.setStyle(Paint.Style.STROKE);
        focusPaint.setStrokeWidth(5f);
        // 黄色，更明显
        focusPaint.setColor(0xFFFFEB3B);
        focusPaint.setShadowLayer(10f, 0f, 0f, 0x80000000);

        // Starting GONE means the view neither draws nor takes layout space until showFocus is
        // called.
        setVisibility(GONE);
    }

    public void showFocus(float x, float y) {
        centerX = x;
        centerY = y;

        // Cancelling fires the old animator's end listener, which sets GONE; that is why VISIBLE
        // is set after this step.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        setVisibility(VISIBLE);
        alpha = 1f;
        scale = 1.4f;

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                // The phases follow the decelerated progress, not elapsed time. Below 0.25 the
                // frame shrinks (progress 0.125 gives scale 1.2), up to 0.6 it holds, and after
                // that alpha falls linearly, so 0.8 gives 0.5.
                if (progress < 0.25f) {
                    scale = 1.4f - (progress / 0.25f) * 0.4f;
                    alpha = 1f;
                } else if (progress < 0.6f) {
                    scale = 1f;
                    alpha = 1f;
                } else {
                    scale = 1f;
                    alpha = 1f - ((progress - 0.6f) / 0.4f);
                }
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs on a normal finish and also on cancel, so a cancelled animation ends in
                // GONE as well.
                setVisibility(GONE);
            }
        });
        animator.start();
    }

    public void hideFocus() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (getVisibility() != VISIBLE || alpha <= 0) {
            return;
        }

        // Alpha is reapplied on every frame because the centre-dot step below lowers it further.
        focusPaint.setAlpha((int)(alpha * 255));

        float currentSize = size * scale;
        float half = currentSize / 2f;

        float left = centerX - half;
        float top = centerY - half;
        float right = centerX + half;
        float bottom = centerY + half;

        // Bracket arms are a quarter of the current side, e.g. 37.5 px at scale 1.
        float lineLength = currentSize * 0.25f;

        canvas.drawLine(left, top, left + lineLength, top, focusPaint);
        canvas.drawLine(left, top, left, top + lineLength, focusPaint);

        canvas.drawLine(right - lineLength, top, right, top, focusPaint);
        canvas.drawLine(right, top, right, top + lineLength, focusPaint);

        canvas.drawLine(left, bottom - lineLength, left, bottom, focusPaint);
        canvas.drawLine(left, bottom, left + lineLength, bottom, focusPaint);

        canvas.drawLine(right - lineLength, bottom, right, bottom, focusPaint);
        canvas.drawLine(right, bottom - lineLength, right, bottom, focusPaint);

        focusPaint.setStyle(Paint.Style.FILL);
        focusPaint.setAlpha((int)(alpha * 255 * 0.8f));
        canvas.drawCircle(centerX, centerY, 3f, focusPaint);
        focusPaint.setStyle(Paint.Style.STROKE);
    }
}
