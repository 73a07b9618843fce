/*
 * A square confirm control that draws the "submit" drawable scaled into its bounds, or a white
 * two-stroke check mark when that bitmap could not be decoded. Every constructor calls init, which
 * loads the bitmap once. onMeasure forces equal sides, so onDraw can take the inset and the icon
 * size from one dimension.
 */
package com.jalriza.amazingpet.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * 确认按钮（显示 submit 图片，缺失时绘制打钩）
 */
public class ConfirmButton extends View {


    private static final String TAG = "ConfirmButton";

    private Paint paint;
    private Bitmap submitBitmap;

    /**
     * Fraction of the shorter side left empty on each edge around the bitmap; for a 120 px button
     * the inset is 24 px, leaving a 72 x 72 drawing area.
     */
    private static final float PADDING_RATIO = 0.2f; // 图片内边距比例

    public ConfirmButton(Context context) {
        super(context);
        init(context);
    }

    public ConfirmButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ConfirmButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Filtering smooths the image when drawBitmap scales it to the destination rect.
        paint.setFilterBitmap(true);
        
        // 加载 submit 图片
        // 优先使用 R.drawable.submit，失败时按名称查找资源
        try {
            int resId;
            try {
                resId = R.drawable.submit;
            } catch (Exception e) {
                // getIdentifier looks the drawable up by name in this app's package and yields 0
                // when no such resource exists, which the check below handles.
                resId = context.getResources().getIdentifier("submit", "drawable", context.getPackageName());
            }
            if (resId != 0) {
                // A null decode result leaves submitBitmap null, and onDraw then draws the vector
                // check mark instead.
                submitBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                Log.d(TAG, "Submit bitmap loaded successfully, resId=" + resId);
            } else {
                Log.w(TAG, "submit.png not found in drawable resources");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading submit bitmap: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A recycled bitmap can no longer be drawn, so it also takes the fallback path.
        if (submitBitmap != null && !submitBitmap.isRecycled()) {
            // 使用自身宽高（我们在 onMeasure 中已让其为正方形）
            int w = getWidth();
            int h = getHeight();
            float padding = Math.min(w, h) * PADDING_RATIO;
            int left = (int) padding;
            int right = (int) (w - padding);
            int top = (int) padding;
            int bottom = (int) (h - padding);
            Rect rect = new Rect(left, top, right, bottom);
            // A null source rect means the whole bitmap is stretched into rect, ignoring its own
            // aspect ratio.
            canvas.drawBitmap(submitBitmap, null, rect, paint);
        } else {
            // 后备矢量打钩
            int w = getWidth();
            int h = getHeight();
            // The check uses a wider 30% inset; for a 120 px square padding is 36, giving the
            // points (36, 78), (50.4, 93.6) and (84, 36).
            float padding = Math.min(w, h) * 0.3f;

            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStrokeWidth(4f);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);

            // 简单对号
            float p1x = padding;
            float p1y = h * 0.65f;
            float p2x = w * 0.42f;
            float p2y = h * 0.78f;
            float p3x = w - padding;
            float p3y = padding;

            canvas.drawLine(p1x, p1y, p2x, p2y, strokePaint);
            canvas.drawLine(p2x, p2y, p3x, p3y, strokePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 保证是正方形
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        // Takes the smaller measured side for both dimensions, so 200 x 120 becomes 120 x 120.
        setMeasuredDimension(size, size);
    }
}
