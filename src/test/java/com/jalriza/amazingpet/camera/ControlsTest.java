/*
 * Checks the camera screen's custom controls by measuring each one at a fixed size, drawing it
 * into a bitmap and counting pixels of a colour in chosen regions. State changes such as retake,
 * recording or playing are checked by drawing again. Timed hides are driven by moving the main
 * looper's clock, so nothing waits on real time. Native graphics mode makes the drawn pixels real.
 */
package com.jalriza.amazingpet.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Measures the view in the given space, lays it out at its measured size and draws it. */
    private static Bitmap draw(View view, int width, int height) {
        // Exact specs offer the full space, but some controls measure themselves smaller.
        // ConfirmButton gives 100x100 from 300x100, so the layout and the bitmap follow the
        // measured size.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** How many pixels in [left, right) x [top, bottom) are mostly of the given colour. */
    private static int count(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
        int count = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                int pixel = bitmap.getPixel(x, y);
                // The alpha above 128 and the per-channel tolerance of under 64 let anti-aliased
                // edge pixels still count.
                if (Color.alpha(pixel) > 128 && Math.abs(Color.red(pixel) - Color.red(color)) < 64
                        && Math.abs(Color.green(pixel) - Color.green(color)) < 64
                        && Math.abs(Color.blue(pixel) - Color.blue(color)) < 64) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void idle(long millis) {
        // idleFor moves the main looper's clock and runs every task due by then, which is how the
        // animations and delayed hides finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void photoButtonShowsTheCameraIconOrTheRetakeWord() {
        PhotoButton button = new PhotoButton(context);
        // At 200px the black camera body fills (79, 84)-(121, 116) around a white lens of radius
        // 10.8; the word spans about 72px.
        Bitmap photo = draw(button, 200, 200);
        // Columns 80 and 81 over rows 85 to 114 give 60 pixels, all inside the camera body.
        assertEquals(2 * 30, count(photo, Color.BLACK, 80, 85, 82, 115));
        assertEquals(Color.WHITE, photo.getPixel(100, 100));
        // This strip, left of the body, stays empty in photo mode. The retake word reaches into
        // it.
        assertEquals(0, count(photo, Color.BLACK, 64, 80, 76, 120));
        assertEquals(Color.WHITE, photo.getPixel(100, 30));

        button.setRetakeMode(true);
        Bitmap retake = draw(button, 200, 200);
        // Less than half of the 40x30 body area is black, so the camera icon is gone.
        assertTrue(count(retake, Color.BLACK, 80, 85, 120, 115) < 40 * 30 / 2);
        assertTrue(count(retake, Color.BLACK, 64, 80, 76, 120) > 10);
    }

    @Test
    public void confirmButtonDrawsTheSubmitImageOrACheckMarkAndStaysSquare() {
        ConfirmButton button = new ConfirmButton(context);
        Bitmap drawn = draw(button, 300, 100);
        assertEquals(100, button.getMeasuredWidth());
        assertEquals(100, button.getMeasuredHeight());
        // The placeholder is a green disc; the 20% inset leaves the corners empty.
        assertEquals(1, count(drawn, 0xFF2E7D32, 50, 50, 51, 51));
        // (15, 15) lies in the 20-pixel inset at the corner.
        assertEquals(0, Color.alpha(drawn.getPixel(15, 15)));

        // Answering with system resources makes the app's own image unreachable, so the button
        // must fall back to drawing the check mark.
        Context withoutImage = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return Resources.getSystem();
            }
        };
        Bitmap check = draw(new ConfirmButton(withoutImage), 100, 100);
        assertEquals(1, count(check, Color.WHITE, 42, 78, 43, 79));
        assertEquals(0, count(check, 0xFF2E7D32, 0, 0, 100, 100));
    }

    @Test
    public void recordButtonShowsACircleOrWhileRecordingASmallerSquare() {
        RecordButton button = new RecordButton(context);
        Bitmap idle = draw(button, 300, 200);
        // The 300x200 space gives a 200px square.
        assertEquals(200, button.getMeasuredWidth());
        assertEquals(Color.RED, idle.getPixel(100, 100));
        // (150, 100) is 50px right of the centre. It is red for the circle, but not in the smaller
        // recording square below.
        assertEquals(Color.RED, idle.getPixel(150, 100));
        // Near the top edge the pixel is white, outside the red shape.
        assertEquals(Color.WHITE, idle.getPixel(100, 8));

        button.setRecording(true);
        Bitmap recording = draw(button, 200, 200);
        assertEquals(Color.RED, recording.getPixel(100, 100));
        // (138, 138) is 38px out on both axes, which is still within the square's corner.
        assertEquals(Color.RED, recording.getPixel(138, 138));
        assertNotEquals(Color.RED, recording.getPixel(150, 100));
    }

    @Test
    public void playPauseButtonShowsATriangleOrTwoBars() {
        PlayPauseButton button = new PlayPauseButton(context);
        Bitmap play = draw(button, 160, 160);
        assertEquals(Color.WHITE, play.getPixel(80, 80));
        // The triangle reaches right of the centre, where the pause bars leave nothing at (100,
        // 80).
        assertEquals(Color.WHITE, play.getPixel(100, 80));

        button.setPlaying(true);
        Bitmap pause = draw(button, 160, 160);
        assertEquals(Color.WHITE, pause.getPixel(69, 80));
        assertEquals(Color.WHITE, pause.getPixel(91, 80));
        // The gap between the bars, x 76 to 84, holds no white.
        assertEquals(0, count(pause, Color.WHITE, 76, 60, 85, 100));
        assertNotEquals(Color.WHITE, pause.getPixel(100, 80));
    }

    @Test
    public void focusViewShowsABoxAtThePointUntilItsAnimationEnds() {
        FocusView focus = new FocusView(context);
        // The view starts hidden and only showFocus makes it visible.
        assertEquals(View.GONE, focus.getVisibility());
        focus.showFocus(150, 150);
        assertEquals(View.VISIBLE, focus.getVisibility());
        // It starts as a 210px box around (150, 150): corner lines along x = 45 and 255, a dot
        // at the point, nothing in between.
        Bitmap drawn = draw(focus, 300, 300);
        assertTrue(count(drawn, 0xFFFFEB3B, 43, 50, 48, 95) > 80);
        assertTrue(count(drawn, 0xFFFFEB3B, 253, 205, 258, 250) > 80);
        assertTrue(count(drawn, 0xFFFFEB3B, 148, 148, 152, 152) > 4);
        // Only the corner lines and the dot are drawn, so the area between them is empty.
        assertEquals(0, count(drawn, 0xFFFFEB3B, 60, 60, 140, 140));
        // After a second the animation has ended and the view hides itself.
        idle(1000);
        assertEquals(View.GONE, focus.getVisibility());

        focus.showFocus(100, 120);
        // hideFocus hides the view at once, without waiting for the animation.
        focus.hideFocus();
        assertEquals(View.GONE, focus.getVisibility());
    }

    @Test
    public void focusIndicatorStaysInsideTheViewAndHidesASecondAfterItsResult() {
        FocusIndicatorView indicator = new FocusIndicatorView(context);
        // Attached to a window, where its delayed hide can run.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(indicator);
        // The first layout gives the view its 300x300 size, which showFocusIndicator needs to keep
        // the box inside.
        draw(indicator, 300, 300);
        // Here (5, 290) is near the bottom-left corner. A 180px box centred there would spill out,
        // so its centre is moved to (90, 210).
        indicator.showFocusIndicator(5, 290);
        // Kept inside, the 180px box spans (0, 120)-(180, 300).
        Bitmap drawn = draw(indicator, 300, 300);
        assertTrue(count(drawn, 0xFFE0E0E0, 0, 125, 3, 160) > 30);
        assertTrue(count(drawn, 0xFFE0E0E0, 177, 260, 180, 297) > 30);

        indicator.showFocusSuccess();
        // At 999 ms the box is still drawn, and at 1000 ms it is gone, so the hide comes exactly
        // one second after the result.
        idle(999);
        assertTrue(count(draw(indicator, 300, 300), 0xFFE0E0E0, 0, 0, 300, 300) > 0);
        idle(1);
        assertEquals(0, count(draw(indicator, 300, 300), 0xFFE0E0E0, 0, 0, 300, 300));

        indicator.showFocusIndicator(150, 150);
        // A failed result hides the box after the same second.
        indicator.showFocusFailed();
        idle(1000);
        assertEquals(0, count(draw(indicator, 300, 300), 0xFFE0E0E0, 0, 0, 300, 300));

        indicator.showFocusIndicator(150, 150);
        // hideFocusIndicator clears the box immediately.
        indicator.hideFocusIndicator();
        assertEquals(0, count(draw(indicator, 300, 300), 0xFFE0E0E0, 0, 0, 300, 300));
    }
}
