/*
 * Drives PhotoActivity through Robolectric against the two cameras from CameraStandIn. It checks
 * which camera and sizes are picked, the preview and capture requests, the permission flow, pinch
 * zoom and tap focus, and saving, showing and retaking the circular photo. It also checks confirm
 * and close results and closing on pause. Each test starts from setUp, which resets
 * CameraStandIn's shared lists and registers the cameras before any activity opens one. start()
 * then supplies the surface texture and runs the camera threads, because the preview only begins
 * once the texture exists. Helpers click through the window, so only visible views on top receive
 * taps.
 */
package com.jalriza.amazingpet.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.ImageReader;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriza.amazingpet.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoActivityTest {
    private ActivityController<PhotoActivity> controller;
    private PhotoActivity activity;
    private TextureView texture;

    @Before
    public void setUp() {
        // This must run before the activity is built. Otherwise requests and events from an
        // earlier test would remain in the static lists, and no cameras would be registered.
        CameraStandIn.install();
        // Granting by default lets the other tests open the camera. The permission test denies it
        // itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Starts the screen as the launcher does and plays the compositor that makes the texture. */
    private void start() {
        // setup() runs create, start and resume.
        controller = Robolectric.buildActivity(PhotoActivity.class).setup();
        activity = controller.get();
        // Robolectric makes no surface texture on its own, so the preview would never start
        // without this step.
        showTexture();
        // Runs the opening and session callbacks posted on the camera thread and the main thread.
        CameraStandIn.advance(0);
    }

    private void showTexture() {
        texture = activity.findViewById(R.id.textureView);
        texture.setSurfaceTexture(new SurfaceTexture(0));
        // Skips the callback when the activity has set no listener.
        if (texture.getSurfaceTextureListener() != null) {
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(
                    texture.getSurfaceTexture(), texture.getWidth(), texture.getHeight());
        }
    }

    private static long cameraThreads() {
        // The activity's background work runs on threads of this name, so the count shows whether
        // one was started or stopped.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("CameraBackground")).count();
    }

    /** The view of this type that PhotoActivity adds above its layout. */
    private <T extends View> T added(Class<T> type) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // Requiring the exact class and no id picks out the views the activity creates in
            // code, not the ones from the layout file.
            if (child.getClass() == type && child.getId() == View.NO_ID) {
                return type.cast(child);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private File takePhoto() {
        Gestures.click(activity.findViewById(R.id.photoButton));
        // Runs the capture callback and the work that writes the file.
        CameraStandIn.advance(0);
        File[] files = activity.getExternalFilesDir(null).listFiles();
        // Exactly one file must be in the app's external files directory, so a second save would
        // fail here.
        assertEquals(1, files.length);
        return files[0];
    }

    /** JPEG keeps colours only roughly. */
    private static void assertColor(int expected, int actual) {
        // The failure message is the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void opensTheBackCameraWithItsSizesAndStartsThePreview() {
        start();
        // Only the back camera was opened, and nothing was closed.
        assertEquals("[open " + CameraStandIn.BACK + "]", CameraStandIn.events.toString());
        ImageReader reader = CameraStandIn.readers.values().iterator().next();
        // The back camera lists 4000x3000 too, yet the reader is 3840x2160.
        assertEquals(3840, reader.getWidth());
        assertEquals(2160, reader.getHeight());
        CaptureRequest preview = CameraStandIn.lastPreview();
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) preview.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) preview.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) preview.get(CaptureRequest.FLASH_MODE));
        // The 320x470 view takes the 320x240 preview, shown upright as 240:320.
        assertEquals(320, texture.getWidth());
        assertEquals(426, texture.getHeight());

        CircleMaskView mask = added(CircleMaskView.class);
        Bitmap drawn = draw(mask);
        // 0.42 of the height is where the mask puts the circle's centre: 0.5 minus 0.08.
        int centreY = (int) (mask.getHeight() * 0.42f);
        assertEquals(0, Color.alpha(drawn.getPixel(mask.getWidth() / 2, centreY)));
        assertTrue(Color.alpha(drawn.getPixel(2, 2)) > 100);
        // A radius of 0.48 of the short side does not reach the bottom edge, so it stays dark.
        assertTrue(Color.alpha(drawn.getPixel(mask.getWidth() / 2, mask.getHeight() - 2)) > 100);
    }

    @Test
    public void withoutABackCameraOrUltraHdTheFirstCameraAndLargestSizeAreTaken() {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CAMERA_SERVICE);
        // Leaving only the front camera, whose largest JPEG size is 2560x1440.
        shadowOf(manager).removeCamera(CameraStandIn.BACK);
        start();
        assertEquals("[open " + CameraStandIn.FRONT + "]", CameraStandIn.events.toString());
        ImageReader reader = CameraStandIn.readers.values().iterator().next();
        assertEquals(2560, reader.getWidth());
        assertEquals(1440, reader.getHeight());
        // Sizes are the sensor's way round: 432x240 fits the portrait view turned, shown as 240:432.
        assertEquals(261, texture.getWidth());
        assertEquals(470, texture.getHeight());
    }

    @Test
    public void asksForTheCameraAndOpensItOnlyWhenGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request uses code 2001, which the later answers must match.
        assertEquals(2001, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        // No camera is opened while the permission is missing.
        assertEquals("[]", CameraStandIn.events.toString());

        // The dialog pauses the screen; its answer comes just before the screen resumes.
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(2001, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        controller.resume();
        CameraStandIn.advance(0);
        assertEquals("[open " + CameraStandIn.BACK + "]", CameraStandIn.events.toString());
        // Granting must not end the screen, and must open the back camera on resume.
        assertFalse(activity.isFinishing());

        // A denial ends the screen.
        activity.onRequestPermissionsResult(2001, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pinchZoomsIntoTheCentreUpToTheDeviceLimit() {
        start();
        TextView zoomText = added(TextView.class);
        // The fingers spread from 100 to 180 to 360px around the view's centre. Zooming 2x on the
        // 4000x3000 array keeps a centred 2000x1500 crop, starting at (1000, 750).
        Gestures.pinch(texture, 160, 213, 100, 180, 360);
        assertEquals(new Rect(1000, 750, 3000, 2250), CameraStandIn.lastPreview().get(CaptureRequest.SCALER_CROP_REGION));
        assertEquals("2.0x", zoomText.getText().toString());
        assertEquals(View.VISIBLE, zoomText.getVisibility());

        // This pinch would go past 4x, so the crop stops at the MAX_DIGITAL_ZOOM limit: 1000x750,
        // starting at (1500, 1125).
        Gestures.pinch(texture, 160, 213, 100, 180, 400);
        assertEquals(new Rect(1500, 1125, 2500, 1875), CameraStandIn.lastPreview().get(CaptureRequest.SCALER_CROP_REGION));
        assertEquals("4.0x", zoomText.getText().toString());
        // The zoom label hides a second after the last change.
        CameraStandIn.advance(1000);
        assertEquals(View.GONE, zoomText.getVisibility());
    }

    @Test
    public void tapFocusesOnThePointThenGoesBackToContinuousFocus() {
        start();
        Gestures.tap(texture, 160, 200);
        assertEquals(View.VISIBLE, added(FocusView.class).getVisibility());
        // The first request sent for a tap cancels any running autofocus trigger.
        assertEquals(1, CameraStandIn.captures.size());
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_CANCEL,
                (int) CameraStandIn.captures.get(0).get(CaptureRequest.CONTROL_AF_TRIGGER));

        // The focus start follows 50 ms later on the camera thread. At 49 ms nothing has been sent
        // yet.
        CameraStandIn.runCameraThreads(49);
        assertEquals(1, CameraStandIn.captures.size());
        CameraStandIn.runCameraThreads(1);
        CaptureRequest focus = CameraStandIn.captures.get(1);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) focus.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) focus.get(CaptureRequest.CONTROL_AF_TRIGGER));
        // (160, 200) in the 320x426 view is (2000, 1408) on the 4000x3000 array.
        MeteringRectangle[] regions = {new MeteringRectangle(1850, 1258, 300, 300, 1000),
                new MeteringRectangle(1700, 1108, 600, 600, 500)};
        assertArrayEquals(regions, focus.get(CaptureRequest.CONTROL_AF_REGIONS));
        assertArrayEquals(regions, focus.get(CaptureRequest.CONTROL_AE_REGIONS));
        // The preview holds the point and AUTO mode while the camera focuses, with no trigger.
        CaptureRequest held = CameraStandIn.lastPreview();
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) held.get(CaptureRequest.CONTROL_AF_MODE));
        assertArrayEquals(regions, held.get(CaptureRequest.CONTROL_AF_REGIONS));
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) held.get(CaptureRequest.CONTROL_AF_TRIGGER));
        int previews = CameraStandIn.repeating.size();

        // The capture completes with focus locked, and 500 ms later the preview goes back to
        // continuous focus. At 499 ms no new preview has been sent.
        CameraStandIn.runCameraThreads(499);
        assertEquals(previews, CameraStandIn.repeating.size());
        CameraStandIn.runCameraThreads(1);
        assertEquals(previews + 1, CameraStandIn.repeating.size());
        CaptureRequest preview = CameraStandIn.lastPreview();
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) preview.get(CaptureRequest.CONTROL_AF_MODE));
        // Going back also drops the metering regions rather than keeping the tapped point.
        assertNull(preview.get(CaptureRequest.CONTROL_AF_REGIONS));
        assertNull(preview.get(CaptureRequest.CONTROL_AE_REGIONS));
    }

    @Test
    public void shutterSavesTheCircleOfTheFrameAndShowsIt() throws Exception {
        // A green frame with a red spot in the middle of the crop. The camera turns the 3840x2160
        // frame upright in EXIF only: upright, 2160x3840, the circle spans (43, 576)-(2116, 2649),
        // its centre (1079, 1612) being (1612, 1080) in the frame as the sensor sees it.
        CameraStandIn.picture = canvas -> {
            canvas.drawColor(Color.GREEN);
            Paint red = new Paint();
            red.setColor(Color.RED);
            canvas.drawCircle(1612, 1080, 100, red);
        };
        // The shutter does nothing while the camera is open but its session not yet made.
        controller = Robolectric.buildActivity(PhotoActivity.class).setup();
        activity = controller.get();
        // Takes the CameraBackground looper with the largest thread id.
        ShadowLooper camera = shadowOf(ShadowLooper.getAllLoopers().stream()
                .filter(looper -> looper.getThread().getName().equals("CameraBackground"))
                .max(Comparator.comparingLong(looper -> looper.getThread().getId())).get());
        // Pausing holds the camera thread's tasks so the session cannot be created yet.
        camera.pause();
        showTexture();
        // Runs one task: the camera opens, but its session is still pending, which is the state
        // the comment above describes.
        camera.runOneTask();
        Gestures.click(activity.findViewById(R.id.photoButton));
        // The click in that state sends no capture.
        assertTrue(CameraStandIn.captures.isEmpty());
        camera.unPause();
        CameraStandIn.advance(0);
        File photo = takePhoto();
        assertEquals(1, CameraStandIn.captures.size());
        // 90 is the back sensor's orientation for the portrait screen, and CameraStandIn writes it
        // to EXIF only.
        assertEquals(90, (int) CameraStandIn.captures.get(0).get(CaptureRequest.JPEG_ORIENTATION));

        byte[] bytes = Files.readAllBytes(photo.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The side is the circle's diameter: 2160 * 0.48 * 2 = 2073.6, truncated to 2073.
        assertEquals(2073, saved.getWidth());
        assertEquals(2073, saved.getHeight());
        assertColor(Color.RED, saved.getPixel(1036, 1036));
        // (1036, 300) is inside the circle but far from the red spot, so it is green. The corner
        // at (5, 5) is outside the circle and is black.
        assertColor(Color.GREEN, saved.getPixel(1036, 300));
        assertColor(Color.BLACK, saved.getPixel(5, 5));

        ImageView shown = added(ImageView.class);
        assertEquals(View.VISIBLE, shown.getVisibility());
        // The shown bitmap is the saved crop, not the full frame.
        assertEquals(2073, ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        // The preview and the mask hide, the shutter becomes a retake button, and confirm appears.
        assertEquals(View.GONE, texture.getVisibility());
        assertEquals(View.GONE, added(CircleMaskView.class).getVisibility());
        assertTrue(((PhotoButton) activity.findViewById(R.id.photoButton)).isRetakeMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.confirmButton).getVisibility());
    }

    @Test
    public void retakeDeletesThePhotoAndBringsThePreviewBack() {
        start();
        File photo = takePhoto();
        // In retake mode the same button deletes the file and returns to the preview.
        Gestures.click(activity.findViewById(R.id.photoButton));
        assertFalse(photo.exists());
        assertEquals(View.VISIBLE, texture.getVisibility());
        assertEquals(View.VISIBLE, added(CircleMaskView.class).getVisibility());
        assertEquals(View.GONE, added(ImageView.class).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.confirmButton).getVisibility());
        assertFalse(((PhotoButton) activity.findViewById(R.id.photoButton)).isRetakeMode());
    }

    @Test
    public void confirmReturnsThePhotoOnlyWhenOneWasSaved() {
        start();
        File photo = takePhoto();
        Gestures.click(activity.findViewById(R.id.confirmButton));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result carries the file path and the full frame's size, 3840x2160, not the crop's
        // size.
        assertEquals(photo.getPath(), result.getStringExtra("photoPath"));
        assertEquals(3840, result.getIntExtra("width", 0));
        assertEquals(2160, result.getIntExtra("height", 0));
        assertTrue(activity.isFinishing());

        // A new screen with no photo taken.
        start();
        // performClick is used because the confirm button stays hidden before a photo, so a click
        // through the window would miss it.
        activity.findViewById(R.id.confirmButton).performClick();
        // Without a saved photo, confirm cancels.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeCancelsAndBackIsIgnored() {
        start();
        // Back is swallowed, so the screen stays open.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        Gestures.click(activity.findViewById(R.id.closeButton));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseClosesTheCameraAndResumeOpensItAgain() {
        // The baseline count allows for CameraBackground threads that already exist.
        long threads = cameraThreads();
        start();
        assertEquals(threads + 1, cameraThreads());
        controller.pause();
        // Pausing stops the background thread and closes the session before the device.
        assertEquals(threads, cameraThreads());
        assertEquals("[open 1, close session, close device]", CameraStandIn.events.toString());
        int previews = CameraStandIn.repeating.size();
        controller.resume();
        CameraStandIn.advance(0);
        // On resume the earlier reader is closed before the back camera opens again, and one new
        // preview request starts.
        assertEquals("[open 1, close session, close device, close reader, open 1]",
                CameraStandIn.events.toString());
        assertEquals(previews + 1, CameraStandIn.repeating.size());
    }
}
