/*
 * Darkens everything outside a circle placed where the photo is cropped. Each draw rebuilds one
 * path from the view's rectangle plus that circle and fills it with translucent black.
 */
package com.jalriza.amazingpet.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * 圆形取景框：圆外变暗，圆内透明
 * 圆的位置与 PhotoActivity.cropCircleFromBitmap 裁剪照片的规则一致：
 * 半径为短边的 0.48 倍，圆心比中心高出高度的 0.08 倍
 */
public class CircleMaskView extends View {

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();

    public CircleMaskView(Context context) {
        super(context);
        maskPaint.setColor(0xB3000000);
        // With even-odd filling, the circle lies inside the rectangle twice and is left unfilled,
        // which makes it the clear hole.
        maskPath.setFillType(Path.FillType.EVEN_ODD);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        maskPath.reset();
        maskPath.addRect(0, 0, width, height, Path.Direction.CW);
        // The centre lands at 0.42 of the height.
        maskPath.addCircle(width / 2f, height / 2f - height * 0.08f,
                Math.min(width, height) * 0.48f, Path.Direction.CW);
        canvas.drawPath(maskPath, maskPaint);
    }
}
