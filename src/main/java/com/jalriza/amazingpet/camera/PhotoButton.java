/*
 * Draws a round shutter control: a white outline ring, a white filled disc inside it and a black
 * centre icon. The icon is a simple camera glyph by default, or the text "重拍" after
 * setRetakeMode(true). onDraw recomputes every size from the current width and height, and
 * setRetakeMode triggers a redraw.
 */
package com.jalriza.amazingpet.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 拍照按钮
 * 中心图标在拍照、重拍模式之间切换
 */
public class PhotoButton extends View {

    private Paint outerPaint;  // 外圆画笔
    private Paint innerPaint;  // 内圆画笔
    private Paint iconPaint;   // 图标画笔
    
    private boolean isRetakeMode = false;  // 是否为重拍/确认模式

    public PhotoButton(Context context) {
        super(context);
        init();
    }

    public PhotoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerPaint.setColor(Color.WHITE);
        outerPaint.setStyle(Paint.Style.STROKE);
        outerPaint.setStrokeWidth(8);
        
        innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerPaint.setColor(Color.WHITE);
        innerPaint.setStyle(Paint.Style.FILL);
        
        // 图标画笔
        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setColor(Color.BLACK);
        iconPaint.setStyle(Paint.Style.FILL);
        iconPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int width = getWidth();
        int height = getHeight();
        float cx = width / 2f;
        float cy = height / 2f;
        
        // 外圆半径（留出边距）
        float outerRadius = Math.min(width, height) / 2f - 10;
        // 绘制外圆
        canvas.drawCircle(cx, cy, outerRadius, outerPaint);
        
        // 内圆半径（外圆半径 - 边距）
        float innerRadius = outerRadius - 8;
        // 绘制内圆
        canvas.drawCircle(cx, cy, innerRadius, innerPaint);
        
        // 根据模式绘制图标
        if (isRetakeMode) {
            drawRetakeIcon(canvas, cx, cy, outerRadius);
        } else {
            drawCameraIcon(canvas, cx, cy, outerRadius);
        }
    }
    
    /**
     * 绘制相机图标（拍照模式）
     */
    private void drawCameraIcon(Canvas canvas, float cx, float cy, float outerRadius) {
        // All icon sizes are fractions of outerRadius; at 90 the icon is 54, so the body measures
        // 43.2 by 32.4 px.
        float iconSize = outerRadius * 0.6f;  // 图标大小为外圆的60%
        
        // 绘制简单的相机图标（一个矩形框 + 一个圆形镜头）
        // 相机主体（矩形）
        float rectWidth = iconSize * 0.8f;
        float rectHeight = iconSize * 0.6f;
        RectF cameraBody = new RectF(
            cx - rectWidth / 2,
            cy - rectHeight / 2,
            cx + rectWidth / 2,
            cy + rectHeight / 2
        );
        canvas.drawRect(cameraBody, iconPaint);
        
        // 镜头（圆形）, white on the black body
        float lensRadius = iconSize * 0.2f;
        // innerPaint is a white fill, so the lens shows white against the black body; at iconSize
        // 54 its radius is 10.8.
        canvas.drawCircle(cx, cy, lensRadius, innerPaint);
        
        // 镜头右上方的小圆点
        float dotRadius = iconSize * 0.08f;
        // Placed at the lens's upper-right diagonal offset, with a radius of 8% of iconSize, also
        // in white.
        canvas.drawCircle(cx + lensRadius, cy - lensRadius, dotRadius, innerPaint);
    }
    
    /**
     * 绘制重拍图标
     */
    private void drawRetakeIcon(Canvas canvas, float cx, float cy, float outerRadius) {
        // 字体大小根据外圆尺寸动态调整
        float baseTextSize = outerRadius * 0.5f;
        // The text size is 40% of outerRadius, 36 px at radius 90. The baseline sits 0.3 x
        // baseTextSize (13.5 px) below centre to centre the glyphs roughly, and the centre
        // alignment set in init centres them horizontally.
        iconPaint.setTextSize(baseTextSize * 0.8f);
        canvas.drawText("重拍", cx, cy + baseTextSize * 0.3f, iconPaint);
    }
    
    /**
     * 设置重拍/确认模式
     * @param isRetakeMode true=重拍/确认模式，false=拍照模式
     */
    public void setRetakeMode(boolean isRetakeMode) {
        this.isRetakeMode = isRetakeMode;
        // Redraws even when the mode is unchanged.
        invalidate();
    }
    
    /**
     * 获取是否为重拍/确认模式
     */
    public boolean isRetakeMode() {
        return isRetakeMode;
    }
}
