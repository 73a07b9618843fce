/*
 * Drives a ZoomableVideoView inside a 300x400 Robolectric activity, checking playback through the
 * shadow media player and pinch, drag and tap gestures through synthetic touch events. setUp
 * records every listener callback as a string in heard and every reported zoom in zooms, so
 * assertions can compare whole event sequences in order. Time moves only when idle advances the
 * main looper's clock, which lets the tests check the preparation delay, the playback position and
 * the animated zoom return at exact moments.
 */
package com.jalriza.amazingpet.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ZoomableVideoViewTest {
    private ZoomableVideoView view;
    /**
     * Callbacks in arrival order, compared through List.toString, so both the order and the count
     * of events matter.
     */
    private final List<String> heard = new ArrayList<>();
    private final List<Float> zooms = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ZoomableVideoView(activity);
        activity.setContentView(view, new FrameLayout.LayoutParams(300, 400));
        // Runs the looper tasks left from the activity setup before any listener is attached.
        idle(0);
        view.setOnPlayStateChangeListener(playing -> heard.add("playing " + playing));
        view.setOnVideoPreparedListener(duration -> heard.add("prepared " + duration));
        view.setOnCompletionListener(() -> heard.add("completed"));
        view.setOnClickListener(v -> heard.add("click"));
        view.setOnZoomChangeListener(zooms::add);
    }

    /**
     * Advances the main looper's clock by the given time and runs every task due by then; idle(0)
     * runs only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the view's 3x3 transform as nine values, read by index through the Matrix constants
     * such as MSCALE_X and MTRANS_Y.
     */
    private float[] transform() {
        float[] values = new float[9];
        view.getTransform(new Matrix()).getValues(values);
        return values;
    }

    @Test
    public void playsAVideoByItselfAndAnswersItsControls() {
        String path = "/sdcard/clip.mp4";
        // MediaInfo(5000, 100) gives the clip a 5000 ms duration and a 100 ms preparation delay,
        // so the view is not playing until idle(100).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo(5000, 100));
        view.setVideoPath(path);
        assertFalse(view.isPlaying());
        idle(100);
        assertTrue(view.isPlaying());
        // The view starts playing by itself and reports that before it reports the duration.
        assertEquals("[playing true, prepared 5000]", heard.toString());
        assertEquals(5000, view.getDuration());

        view.pause();
        assertFalse(view.isPlaying());
        view.seekTo(2000);
        // The looper has to run before the seek shows in getCurrentPosition.
        idle(0);
        assertEquals(2000, view.getCurrentPosition());
        view.play();
        idle(1000);
        // Resuming at 2000 and idling 1000 ms gives 2000 + 1000 = 3000.
        assertEquals(3000, view.getCurrentPosition());
        // Another 2000 ms passes the 5000 ms end, so completion and a final playing false follow
        // the resume's playing true.
        idle(2000);
        assertFalse(view.isPlaying());
        assertEquals("[playing true, prepared 5000, playing false, playing true, completed, playing false]",
                heard.toString());

        view.play();
        view.stop();
        assertFalse(view.isPlaying());
        view.reset();
        view.release();
        assertEquals(0, view.getDuration());
    }

    @Test
    public void pinchZoomsUpToThreeTimesAndADragStaysInsideTheView() {
        // Two fingers spread from 180 to 360px apart: 2x. The lower one lifts, the upper drags on.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(Gestures.event(down, MotionEvent.ACTION_DOWN, 150, 150));
        view.dispatchTouchEvent(Gestures.event(down, Gestures.SECOND_FINGER_DOWN, 150, 150, 150, 250));
        // The expected 2x is 360 / 180, not 360 / 100, so this first move's span has to serve as
        // the pinch's base.
        view.dispatchTouchEvent(Gestures.event(down, MotionEvent.ACTION_MOVE, 150, 110, 150, 290));
        view.dispatchTouchEvent(Gestures.event(down, MotionEvent.ACTION_MOVE, 150, 20, 150, 380));
        assertEquals(2f, zooms.get(zooms.size() - 1), 0.01f);
        view.dispatchTouchEvent(Gestures.event(down, Gestures.SECOND_FINGER_UP, 150, 20, 150, 380));
        // Only the finger at y 20 remains; moving it to y 50 drags the picture 30 px down.
        view.dispatchTouchEvent(Gestures.event(down, MotionEvent.ACTION_MOVE, 150, 50));
        // Zooming 2x about y 200 gives a translation of 200 - 2 * 200 = -200, and the drag adds
        // 30.
        assertEquals(-200f + 30f, transform()[Matrix.MTRANS_Y], 0.01f);
        // Dragged far right, the zoomed picture stops with its left edge on the view's.
        view.dispatchTouchEvent(Gestures.event(down, MotionEvent.ACTION_MOVE, 1150, 50));
        view.dispatchTouchEvent(Gestures.event(down, MotionEvent.ACTION_UP, 1150, 50));
        // A 1000 px drag would push the left edge far past the view, so the expected 0 shows the
        // edge is held at the view's left side; the scale is read before the looper runs.
        assertEquals(0f, transform()[Matrix.MTRANS_X], 0.01f);
        assertEquals(2f, transform()[Matrix.MSCALE_X], 0.01f);
        // Two fingers that keep their span and barely move neither zoom nor drag.
        float[] before = transform();
        view.dispatchTouchEvent(Gestures.event(down, MotionEvent.ACTION_DOWN, 150, 150));
        view.dispatchTouchEvent(Gestures.event(down, Gestures.SECOND_FINGER_DOWN, 150, 150, 150, 250));
        view.dispatchTouchEvent(Gestures.event(down, MotionEvent.ACTION_MOVE, 150, 152, 150, 252));
        view.dispatchTouchEvent(Gestures.event(down, Gestures.SECOND_FINGER_UP, 150, 152, 150, 252));
        view.dispatchTouchEvent(Gestures.event(down, MotionEvent.ACTION_UP, 150, 152));
        // A 2 px move of both fingers with an unchanged 100 px span must leave the translation
        // unchanged.
        assertEquals(before[Matrix.MTRANS_Y], transform()[Matrix.MTRANS_Y], 0.01f);

        zooms.clear();
        // Starting at 2x, spreading from 180 to 390 px would give about 4.33x, so the expected 3
        // is the upper limit.
        Gestures.pinch(view, 150, 200, 100, 180, 390, 390);
        assertEquals(3f, zooms.get(zooms.size() - 1), 0.01f);
        for (float zoom : zooms) {
            assertTrue(zoom > 1f && zoom <= 3f);
        }
        // No pinch or drag in this test may count as a click.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void aTapClicksOnlyAtNormalSizeAndTheZoomGoesBackWhenTheFingersLift() {
        Gestures.tap(view, 150, 200);
        assertEquals("[click]", heard.toString());
        // A pinch in and back out to normal size is no click.
        Gestures.pinch(view, 150, 200, 100, 300, 100);
        assertEquals("[click]", heard.toString());

        Gestures.pinch(view, 150, 200, 100, 180, 360);
        Gestures.tap(view, 150, 200);
        // At 2x the tap is not reported as a click, and it leaves the zoom at 2x.
        assertEquals("[click]", heard.toString());
        assertEquals(2f, transform()[Matrix.MSCALE_X], 0.01f);
        zooms.clear();
        // The return to normal size runs on the looper and is done within 400 ms.
        idle(400);
        assertEquals(1f, transform()[Matrix.MSCALE_X], 0.001f);
        assertEquals(1f, zooms.get(zooms.size() - 1), 0.001f);
        // A value strictly between 1.1 and 1.9 shows the zoom passes through steps on the way back
        // instead of jumping to 1.
        assertTrue(zooms.stream().anyMatch(zoom -> zoom > 1.1f && zoom < 1.9f));

        Gestures.pinch(view, 150, 200, 100, 180, 360);
        // resetTransform restores scale 1 and translation 0 at once, with no idle needed.
        view.resetTransform();
        assertEquals(1f, transform()[Matrix.MSCALE_X], 0.001f);
        assertEquals(0f, transform()[Matrix.MTRANS_X], 0.001f);
    }

    @Test
    public void aWideVideoZoomedInDragsOnlyWhereItOverflowsTheView() {
        // 1600x900 fits the 300x400 view at 300x169; at 2x it is 600x338, still shorter than the view.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Sets the shadow player's private video size fields so that every player created
            // afterwards reports a 1600x900 video.
            ReflectionHelpers.setField(shadow, "videoWidth", 1600);
            ReflectionHelpers.setField(shadow, "videoHeight", 900);
        });
        // A zero preparation delay lets idle(0) finish preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/wide.mp4"),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        view.setVideoPath("/sdcard/wide.mp4");
        idle(0);
        Gestures.pinch(view, 150, 200, 100, 180, 360);
        float[] before = transform();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(Gestures.event(down, MotionEvent.ACTION_DOWN, 150, 200));
        view.dispatchTouchEvent(Gestures.event(down, MotionEvent.ACTION_MOVE, 100, 150));
        // At 600 px wide the picture overflows the 300 px view, so a 50 px drag left moves it by
        // the full 50.
        assertEquals(before[Matrix.MTRANS_X] - 50, transform()[Matrix.MTRANS_X], 0.01f);
        // At about 338 px high the picture is shorter than the 400 px view, so the vertical part
        // of the drag is ignored.
        assertEquals(before[Matrix.MTRANS_Y], transform()[Matrix.MTRANS_Y], 0.01f);
    }
}
