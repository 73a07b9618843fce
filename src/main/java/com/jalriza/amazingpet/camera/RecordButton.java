/*
 * Draws a record control: a white 8 px ring holding a red disc while idle, which
 * setRecording(true) turns into a smaller red rounded square. onDraw derives every size from the
 * current width and height. onMeasure makes the view square so both shapes stay centred with equal
 * margins.
 */
package com.jalriza.amazingpet.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 录制按钮：外圈白色圆圈，录制中时中心变为红色正方形
 */
public class RecordButton extends View {

    private static final float OUTER_CIRCLE_WIDTH = 8f;
    private static final int OUTER_CIRCLE_COLOR = 0xFFFFFFFF;
    private static final int INNER_COLOR = 0xFFFF0000;
    // 内圆比例：0.65 表示外圈尺寸的 65%（向中心靠拢）
    private static final float INNER_CIRCLE_RATIO = 0.65f;
    // 内方块比例：0.45 表示外圈尺寸的 45%（向中心靠拢）
    private static final float INNER_SQUARE_RATIO = 0.45f;

    private Paint outerCirclePaint;
    private Paint innerPaint;
    private boolean isRecording = false;

    public RecordButton(Context context) {
        super(context);
        init();
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        outerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerCirclePaint.setColor(OUTER_CIRCLE_COLOR);
        outerCirclePaint.setStyle(Paint.Style.STROKE);
        outerCirclePaint.setStrokeWidth(OUTER_CIRCLE_WIDTH);

        innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerPaint.setColor(INNER_COLOR);
        innerPaint.setStyle(Paint.Style.FILL);
    }

    public void setRecording(boolean recording) {
        // Skips the redraw when the state is unchanged.
        if (this.isRecording != recording) {
            this.isRecording = recording;
            invalidate();
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        float centerX = width / 2f;
        float centerY = height / 2f;
        // Inset by the stroke width so the ring fits; for a 160 px square the radius is 72, and
        // the stroke reaches radius 76, 4 px inside the edge.
        float outerRadius = Math.min(width, height) / 2f - OUTER_CIRCLE_WIDTH;
        canvas.drawCircle(centerX, centerY, outerRadius, outerCirclePaint);

        // 内部：圆或正方形（根据录制状态），向中心靠拢
        if (isRecording) {
            // 录制中：红色正方形，向中心靠拢（比外圈尺寸小）
            float squareSize = outerRadius * 2f * INNER_SQUARE_RATIO; // 正方形边长为外圈的 45%
            // The side is 45% of the ring's diameter, e.g. 2 * 72 * 0.45 = 64.8 px, so halfSize is
            // 32.4.
            float halfSize = squareSize / 2f;
            RectF squareRect = new RectF(
                    centerX - halfSize,
                    centerY - halfSize,
                    centerX + halfSize,
                    centerY + halfSize
            );
            // A fixed 8 px corner radius, whatever the button size.
            float corner = 8f;
            canvas.drawRoundRect(squareRect, corner, corner, innerPaint);
        } else {
            // 未录制：红色圆形，向中心靠拢（比外圈尺寸小）
            float innerRadius = outerRadius * INNER_CIRCLE_RATIO; // 内圆半径为外圈的 65%
            // Here the ratio applies to the radius: 72 * 0.65 gives a 93.6 px wide disc, which
            // shrinks to the 64.8 px square while recording.
            canvas.drawCircle(centerX, centerY, innerRadius, innerPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        // Uses the smaller measured side for both dimensions, so min(width, height) in onDraw is
        // the full side.
        setMeasuredDimension(size, size);
    }
}
