/*
 * Draws tap-to-focus feedback: four corner brackets and a centre dot inside a fixed 180 px square
 * around the touch point. showFocusIndicator places the square, and an 800 ms ValueAnimator then
 * shrinks it to 80%. showFocusSuccess or showFocusFailed freezes it at 80% and posts a hide one
 * second later, and hideFocusIndicator clears it. All these calls share focusRect, scale and the
 * single animator, and onDraw reads them on each invalidate.
 */
package com.jalriza.amazingpet.camera;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * 画面定点反馈 UI 组件
 * 用于显示点击对焦时的视觉反馈
 */
public class FocusIndicatorView extends View {

    private Paint focusPaint;
    private Rect focusRect;
    /**
     * Gates onDraw: nothing is drawn until showFocusIndicator sets it, and nothing after
     * hideFocusIndicator clears it.
     */
    private boolean isVisible = false;
    private ValueAnimator focusAnimator;
    /**
     * Multiplier that onDraw applies to focusRect's size about its fixed centre; it stays between
     * 1.0 and 0.8.
     */
    private float scale = 1.0f;
    private boolean isFocusing = true; // 是否正在对焦（true=对焦中，false=已完成）
    /**
     * Held as one instance so that removeCallbacks in showFocusIndicator matches exactly the hide
     * that showFocusSuccess or showFocusFailed posted.
     */
    private final Runnable hideRunnable = this::hideFocusIndicator;

    public FocusIndicatorView(Context context) {
        super(context);
        init();
    }

    public FocusIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FocusIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 初始化画笔
     */
    private void init() {
        focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        focusPaint.setStyle(Paint.Style.STROKE);
        focusPaint.setStrokeWidth(5f);
        // 浅灰色
        focusPaint.setColor(0xFFE0E0E0);
        // 增加阴影效果，提升可见度
        focusPaint.setShadowLayer(10f, 0f, 0f, 0x80000000);
        focusRect = new Rect();
    }

    /**
     * 显示对焦指示器
     * @param x 触摸点 X 坐标（相对于 View 的坐标）
     * @param y 触摸点 Y 坐标（相对于 View 的坐标）
     */
    public void showFocusIndicator(int x, int y) {
        // 框更大，更明显
        int size = 180;
        // 确保框不会超出 View 边界
        int left = Math.max(size / 2, Math.min(x, getWidth() - size / 2));
        // Clamps the centre so the whole square fits; with a 1080 px wide view, a tap at x = 30
        // gives max(90, min(30, 990)) = 90, so the square spans 0 to 180. In a view narrower than
        // 180 px the max wins and the square reaches past the far edge.
        int top = Math.max(size / 2, Math.min(y, getHeight() - size / 2));
        
        focusRect.set(left - size / 2, top - size / 2, left + size / 2, top + size / 2);
        isVisible = true;
        isFocusing = true;
        scale = 1.0f;
        // An earlier result's delayed hide would hide this new indicator.
        removeCallbacks(hideRunnable);

        // 取消之前的动画
        if (focusAnimator != null && focusAnimator.isRunning()) {
            focusAnimator.cancel();
        }
        
        // 创建缩放动画：初始大 -> 逐渐缩小到稳定大小
        focusAnimator = ValueAnimator.ofFloat(0f, 1f);
        focusAnimator.setDuration(800);
        focusAnimator.setInterpolator(new DecelerateInterpolator());
        focusAnimator.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            // 从 1.0 缩放到 0.8（更稳定的大小）
            if (progress < 0.8f) {
                isFocusing = true;
                // 对焦过程中：从 1.0 逐渐缩小到 0.8
                scale = 1.0f - (progress / 0.8f) * 0.2f;
            } else {
                isFocusing = false;
                // 对焦完成后：保持稳定大小
                scale = 0.8f;
            }
            invalidate();
        });
        focusAnimator.start();
        
        invalidate();
    }

    /**
     * 显示对焦成功状态（框保持缩小后的大小）
     */
    public void showFocusSuccess() {
        // Cancelling first stops the update listener from overwriting the fixed scale set below.
        if (focusAnimator != null && focusAnimator.isRunning()) {
            focusAnimator.cancel();
        }
        
        // 对焦成功：框保持缩小后的大小
        isFocusing = false;
        scale = 0.8f; // 保持稳定的大小
        invalidate();
        
        // 1秒后隐藏
        postDelayed(hideRunnable, 1000);
    }

    /**
     * 显示对焦失败状态（稍后消失）
     */
    public void showFocusFailed() {
        if (focusAnimator != null && focusAnimator.isRunning()) {
            focusAnimator.cancel();
        }
        
        // 对焦失败：保持缩小后的大小，稍后消失
        isFocusing = false;
        scale = 0.8f;
        invalidate();
        
        // 1秒后隐藏
        postDelayed(hideRunnable, 1000);
    }

    /**
     * 隐藏对焦指示器
     */
    public void hideFocusIndicator() {
        if (focusAnimator != null && focusAnimator.isRunning()) {
            focusAnimator.cancel();
        }
        // Puts the fields back to their idle values; onDraw returns early while isVisible is
        // false.
        isVisible = false;
        isFocusing = true;
        scale = 1.0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // focusRect starts out empty, so this also covers a draw before the first
        // showFocusIndicator call.
        if (!isVisible || focusRect.isEmpty()) {
            return;
        }

        // 计算中心点
        int centerX = focusRect.centerX();
        int centerY = focusRect.centerY();
        int width = focusRect.width();
        int height = focusRect.height();

        // 根据缩放比例调整大小
        int scaledWidth = (int) (width * scale);
        int scaledHeight = (int) (height * scale);
        int left = centerX - scaledWidth / 2;
        int top = centerY - scaledHeight / 2;
        int right = centerX + scaledWidth / 2;
        int bottom = centerY + scaledHeight / 2;

        // 画线长加长，更明显
        int lineLength = (int) (scaledWidth * 0.25f);
        
        // 设置画笔
        focusPaint.setStrokeWidth(5f);
        focusPaint.setStrokeCap(Paint.Cap.ROUND);
        
        // 绘制四个角的边框（类似对焦框的样式）
        // 左上角
        canvas.drawLine(left, top, left + lineLength, top, focusPaint);
        canvas.drawLine(left, top, left, top + lineLength, focusPaint);
        
        // 右上角
        canvas.drawLine(right - lineLength, top, right, top, focusPaint);
        canvas.drawLine(right, top, right, top + lineLength, focusPaint);
        
        // 左下角
        canvas.drawLine(left, bottom - lineLength, left, bottom, focusPaint);
        canvas.drawLine(left, bottom, left + lineLength, bottom, focusPaint);
        
        // 右下角
        canvas.drawLine(right - lineLength, bottom, right, bottom, focusPaint);
        canvas.drawLine(right, bottom - lineLength, right, bottom, focusPaint);

        // 在中心绘制一个小实心圆点
        focusPaint.setStyle(Paint.Style.FILL);
        // The paint colour is opaque, so the dot gets 255 * 0.8 = 204 alpha. Style and alpha are
        // restored afterwards because the same paint draws the brackets on the next frame.
        focusPaint.setAlpha((int)(focusPaint.getAlpha() * 0.8f));
        canvas.drawCircle(centerX, centerY, 3f, focusPaint);
        focusPaint.setStyle(Paint.Style.STROKE);
        focusPaint.setAlpha(255);
    }
}
