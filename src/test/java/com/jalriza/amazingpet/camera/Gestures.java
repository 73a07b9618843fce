package com.jalriza.amazingpet.camera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** Touches as fingers make them, given to a view the way its window would. */
final class Gestures {
    /** The second finger (pointer index 1) going down and lifting. */
    static final int SECOND_FINGER_DOWN =
            MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    static final int SECOND_FINGER_UP =
            MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    private Gestures() {}

    static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x, y));
    }

    /** Taps the middle of {@code target} through the window, where any view on top takes it. */
    static void click(View target) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        tap(target.getRootView(), at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Two fingers placed one above the other around (x, y), {@code gaps[0]} apart, then moved to
     * each following gap in turn and lifted.
     */
    static void pinch(View view, float x, float y, float... gaps) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x, y - gaps[0] / 2));
        view.dispatchTouchEvent(event(down, SECOND_FINGER_DOWN, x, y - gaps[0] / 2, x, y + gaps[0] / 2));
        for (float gap : gaps) {
            view.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, x, y - gap / 2, x, y + gap / 2));
        }
        float last = gaps[gaps.length - 1];
        view.dispatchTouchEvent(event(down, SECOND_FINGER_UP, x, y - last / 2, x, y + last / 2));
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x, y - last / 2));
    }

    /** An event with one pointer per (x, y) pair. */
    static MotionEvent event(long downTime, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties,
                coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
