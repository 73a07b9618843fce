package com.jalriza.amazingpet.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

/**
 * Stand-in for the camera device, filling what Robolectric's camera2 shadows leave out: a session
 * made with a null handler runs on the caller's looper, captures complete their callback, a still
 * capture aimed at an ImageReader hands it a real JPEG of its size drawn by {@link #picture}, with
 * the requested JPEG orientation in its EXIF as most devices give it, and the requests sent are
 * kept for the tests to read.
 */
public final class CameraStandIn {
    /** The camera ids registered by {@link #install()}: a front camera first, then a back one. */
    static final String FRONT = "0";
    static final String BACK = "1";
    static final Rect ACTIVE_ARRAY = new Rect(0, 0, 4000, 3000);
    static final float MAX_DIGITAL_ZOOM = 4f;
    static final List<CaptureRequest> repeating = new ArrayList<>();
    static final List<CaptureRequest> captures = new ArrayList<>();
    /** What happened to the device: "open 1", "close session", "close device", "close reader". */
    static final List<String> events = new ArrayList<>();
    /** Paints the frame that a still capture turns into a JPEG; grey unless a test sets it. */
    static Consumer<Canvas> picture;

    static final Map<Surface, ImageReader> readers = new HashMap<>();
    private static byte[] jpeg;

    private CameraStandIn() {}

    /** Registers the two cameras and clears what an earlier test recorded. */
    static void install() {
        repeating.clear();
        captures.clear();
        events.clear();
        readers.clear();
        picture = canvas -> canvas.drawColor(0xFF808080);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(FRONT, camera(CameraCharacteristics.LENS_FACING_FRONT, 270,
                new Size(1280, 720), new Size(2560, 1440), new Size(320, 240), new Size(432, 240)));
        shadowOf(manager).addCamera(BACK, camera(CameraCharacteristics.LENS_FACING_BACK, 90,
                new Size(4000, 3000), new Size(3840, 2160), new Size(1920, 1080),
                new Size(640, 480), new Size(320, 240), new Size(240, 180)));
    }

    /** JPEG sizes are the sizes from 1280 wide up, preview sizes the rest. */
    private static CameraCharacteristics camera(int facing, int orientation, Size... sizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            // 0x21 is the internal (HAL) format that JPEG sizes are listed under.
            map.addOutputSize(size.getWidth() >= 1280 ? 0x21 : 0x22, size);
        }
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, ACTIVE_ARRAY);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, MAX_DIGITAL_ZOOM);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
                CameraCharacteristics.CONTROL_AF_MODE_AUTO,
                CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        return characteristics;
    }

    /**
     * Runs what the camera threads and the main thread have posted, after moving the clock. The
     * main thread's frames move the clock on too while an animation runs.
     */
    static void advance(long millis) {
        runCameraThreads(millis);
        for (int round = 0; round < 4; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            runCameraThreads(0);
        }
    }

    /** Moves the clock and runs what the camera threads have due, leaving the main thread be. */
    static void runCameraThreads(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** The garbage collector closes an earlier test's devices and sessions too; those are left out. */
    private static void closed(String event) {
        if (StackWalker.getInstance().walk(frames -> frames.noneMatch(
                frame -> frame.getMethodName().equals("finalize")))) {
            events.add(event);
        }
    }

    /** Records the orientation in EXIF and leaves the pixels as the sensor sees them. */
    private static byte[] withOrientation(byte[] jpeg, Integer degrees) {
        if (degrees == null) {
            return jpeg;
        }
        try {
            File file = File.createTempFile("frame", ".jpg");
            Files.write(file.toPath(), jpeg);
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                    String.valueOf(new int[] {1, 6, 3, 8}[degrees / 90]));
            exif.saveAttributes();
            byte[] bytes = Files.readAllBytes(file.toPath());
            file.delete();
            return bytes;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static CaptureRequest lastPreview() {
        return repeating.get(repeating.size() - 1);
    }

    @Implements(CameraDeviceImpl.class)
    public static class Device extends ShadowCameraDeviceImpl {
        @RealObject CameraDeviceImpl device;

        /** A device runs the session callbacks on the calling thread's looper when given none. */
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs,
                CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            events.add("open " + device.getId());
            super.createCaptureSession(outputs, callback,
                    handler != null ? handler : new Handler(Looper.myLooper()));
        }

        @Implementation
        @Override
        protected void close() {
            closed("close device");
            super.close();
        }
    }

    @Implements(CameraCaptureSessionImpl.class)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject CameraCaptureSessionImpl session;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request,
                CameraCaptureSession.CaptureCallback callback, Handler handler) {
            repeating.add(request);
            return 1;
        }

        /** Fills every ImageReader the request targets, then completes the callback. */
        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) {
            captures.add(request);
            (handler != null ? handler : new Handler(Looper.myLooper())).post(() -> {
                for (Surface target : request.getTargets()) {
                    ImageReader reader = readers.get(target);
                    if (reader != null) {
                        Bitmap frame = Bitmap.createBitmap(reader.getWidth(), reader.getHeight(),
                                Bitmap.Config.ARGB_8888);
                        picture.accept(new Canvas(frame));
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        jpeg = withOrientation(out.toByteArray(),
                                request.get(CaptureRequest.JPEG_ORIENTATION));
                        target.unlockCanvasAndPost(target.lockCanvas(null));
                    }
                }
                if (callback != null) {
                    callback.onCaptureCompleted(session, request, TotalCaptureResultBuilder.newBuilder()
                            .set(CaptureResult.CONTROL_AF_STATE,
                                    CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                            .build());
                }
            });
            return 1;
        }

        @Implementation
        @Override
        protected void close() {
            closed("close session");
            super.close();
        }
    }

    /** Robolectric's legacy reader, which notes the reader behind each surface it hands out. */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        @RealObject ImageReader reader;

        @Implementation
        @Override
        protected Surface nativeGetSurface() {
            Surface surface = super.nativeGetSurface();
            readers.put(surface, reader);
            return surface;
        }

        @Implementation
        @Override
        protected void close() {
            closed("close reader");
            super.close();
        }
    }

    /** A JPEG image holds the whole file in its one plane. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class JpegImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            byte[] bytes = jpeg;
            return new Image.Plane[] {new Image.Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(bytes);
                }
            }};
        }
    }
}
