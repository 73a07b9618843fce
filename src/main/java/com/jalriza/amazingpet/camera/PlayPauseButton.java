/*
 * Draws a white ring holding a play triangle, or two rounded pause bars while isPlaying is true,
 * all with a soft dark shadow. onSizeChanged caches the centre and radius that onDraw and both
 * icon helpers use. setPlaying switches the icon and redraws only when the state changes.
 */
package com.jalriza.amazingpet.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 播放/暂停按钮：白圈 + 图标
 * 未播放：白圈 + 三角形播放图标
 * 播放中：白圈 + 两条竖排平行线（暂停图标）
 */
public class PlayPauseButton extends View {

    private Paint circlePaint;   // 外圈画笔
    private Paint iconPaint;     // 图标画笔
    /**
     * Zero until onSizeChanged first runs after layout.
     */
    private float centerX, centerY;
    private float radius;
    private boolean isPlaying = false;   // 是否正在播放

    public PlayPauseButton(Context context) {
        super(context);
        init();
    }

    public PlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // 圆圈画笔
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(8f);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setShadowLayer(12f, 0f, 0f, 0x88000000);

        // 图标画笔
        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setStyle(Paint.Style.FILL);
        iconPaint.setColor(Color.WHITE);
        iconPaint.setShadowLayer(8f, 0f, 0f, 0x88000000);

        // 使用软件绘制图层
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        // The 20 px inset leaves room for the 8 px stroke and its 12 px shadow blur; a 200 px
        // square gives radius 80.
        radius = Math.min(w, h) / 2f - 20f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制白色圆圈
        canvas.drawCircle(centerX, centerY, radius, circlePaint);

        if (isPlaying) {
            // 播放中：绘制暂停图标（两条竖排平行线）
            drawPauseIcon(canvas);
        } else {
            // 未播放：绘制播放三角形
            drawPlayIcon(canvas);
        }
    }

    /**
     * 绘制播放三角形图标
     */
    private void drawPlayIcon(Canvas canvas) {
        Path path = new Path();
        float iconSize = radius * 0.5f;

        // 三角形顶点（居中，略微向左偏移）
        float offset = -0.1f * iconSize;
        // With radius 80, iconSize is 40 and offset is -4. The flat edge runs at centerX - 24 from
        // centerY - 40 to centerY + 40, and the tip sits at centerX + 36, so the triangle is 60 px
        // wide and shifted 4 px left.
        path.moveTo(centerX - iconSize / 2 + offset, centerY - iconSize);
        path.lineTo(centerX - iconSize / 2 + offset, centerY + iconSize);
        path.lineTo(centerX + iconSize + offset, centerY);
        path.close();

        canvas.drawPath(path, iconPaint);
    }

    /**
     * 绘制暂停图标（两条竖排平行线）
     */
    private void drawPauseIcon(Canvas canvas) {
        float iconSize = radius * 0.5f;
        float barWidth = iconSize * 0.35f;  // 每条竖线的宽度
        float barHeight = iconSize * 1.8f;  // 每条竖线的高度
        // With iconSize 40, each bar is 14 by 72 px and the bars are 16 px apart, the left one
        // running from centerX - 22 to centerX - 8.
        float gap = iconSize * 0.4f;        // 两条线之间的间距

        // 左竖线
        RectF leftBar = new RectF(
                centerX - gap / 2 - barWidth,
                centerY - barHeight / 2,
                centerX - gap / 2,
                centerY + barHeight / 2
        );

        // 右竖线
        RectF rightBar = new RectF(
                centerX + gap / 2,
                centerY - barHeight / 2,
                centerX + gap / 2 + barWidth,
                centerY + barHeight / 2
        );

        // 绘制两条竖线（圆角矩形）
        float cornerRadius = barWidth * 0.2f;
        canvas.drawRoundRect(leftBar, cornerRadius, cornerRadius, iconPaint);
        canvas.drawRoundRect(rightBar, cornerRadius, cornerRadius, iconPaint);
    }

    /**
     * 设置播放状态
     */
    public void setPlaying(boolean playing) {
        if (isPlaying != playing) {
            isPlaying = playing;
            invalidate();
        }
    }

    /**
     * 获取播放状态
     */
    public boolean isPlaying() {
        return isPlaying;
    }
}
