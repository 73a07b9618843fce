/*
 * Runs a full-screen Camera2 capture screen: it opens the first back-facing camera, or else the
 * first camera listed, streams a preview into a texture view under overlay views, and handles
 * pinch zoom and tap-to-focus. Control runs from onCreate through the permission and texture
 * checks to openCamera, then stateCallback.onOpened, then createCameraPreviewSession, whose
 * onConfigured starts the repeating preview. A shutter press sends a still request to an
 * ImageReader. Its listener, on the background HandlerThread, turns the JPEG upright from EXIF,
 * crops a circle, writes the file and switches the UI to review mode. The shared request builder,
 * the camera fields and backgroundHandler are used from both the UI and camera threads; onPause
 * closes the camera and stops that thread, and onResume starts them again.
 */
package com.jalriza.amazingpet.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.jalriza.amazingpet.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 拍照Activity - 使用Camera2 API，圆形取景框，双指变焦和点击对焦
 */
public class PhotoActivity extends Activity {
    private static final String TAG = "PhotoActivity";
    
    /**
     * Preview target. Its SurfaceTexture buffer is sized to previewSize, and it gets its aspect
     * ratio only after a session is configured. Its touch listener feeds both the pinch detector
     * and tap-to-focus.
     */
    private AutoFitTextureView textureView;
    /**
     * Created in initViews and added over the layout at full size. It shows the cropped bitmap
     * after a capture and is cleared and hidden again by retakePhoto.
     */
    private ImageView previewImageView;
    /**
     * Added in initViews at full size above previewImageView. It is hidden while a cropped photo
     * is on screen and shown again on retake.
     */
    private CircleMaskView circleMaskView;
    /**
     * One button serves two actions: its click calls takePhoto or retakePhoto depending on
     * isPhotoTaken, and setRetakeMode keeps its look in step with that flag.
     */
    private PhotoButton photoButton;
    /**
     * Hidden until a photo is saved; the image listener shows it and retakePhoto hides it.
     */
    private TextView confirmButton;
    private ImageView closeButton;
    private FocusView focusView;  // 点击对焦聚焦框视图
    
    /**
     * Set in onOpened and cleared on disconnect, error and onPause. Capture, zoom and focus treat
     * null as "no live camera" and return early, and onResume reopens the camera when it is null.
     */
    private CameraDevice cameraDevice;
    /**
     * Holds whichever session last reached onConfigured, the full one or the preview-only retry.
     * It is the second guard checked before any capture, zoom or focus request.
     */
    private CameraCaptureSession captureSession;
    /**
     * One builder is shared by the preview, zoom, tap-to-focus and the restart after capture. Any
     * key set on it stays in every request built from it afterwards. The UI and camera threads
     * both use it, so each change and the request built from it are made holding its lock.
     */
    private CaptureRequest.Builder captureRequestBuilder;
    /**
     * Chosen in openCamera. applyZoom and handleFocusTouch look the characteristics up again by
     * this id on every call instead of caching them.
     */
    private String cameraId;

    // 分别记录拍照和预览的最终尺寸
    private Size photoSize;          // 拍照分辨率
    /**
     * Chosen in openCamera. If it is still null, createCameraPreviewSession builds one from the
     * view size.
     */
    private Size previewSize;        // 预览分辨率（用于预览布局比例）

    /**
     * JPEG reader at photoSize that holds at most two images. Its surface is the second output of
     * the session, and takePhoto targets it alone.
     */
    private ImageReader imageReader;
    
    // 变焦相关
    private float currentZoom = 1.0f;
    /**
     * Starts at 5 and is lowered by applyZoom to the device's maximum digital zoom when that is
     * smaller. Until the first applyZoom call, onScale clamps against 5.
     */
    private float maxZoom = 5.0f;
    private float minZoom = 1.0f;
    /**
     * Built in initViews. onScale multiplies currentZoom by each event's scale factor and clamps
     * the result.
     */
    private ScaleGestureDetector scaleGestureDetector;
    private TextView zoomText;
    
    /**
     * Camera state callbacks, capture callbacks, the ImageReader listener and the delayed focus
     * steps all run on this thread. It is null between stopBackgroundThread and the next
     * startBackgroundThread.
     */
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;
    
    /**
     * Written on the camera thread by the image listener and read on the UI thread. Null means
     * there is no saved photo to return or delete.
     */
    private String photoPath;
    /**
     * Chooses what photoButton does: false takes a photo, true retakes. Only the image listener
     * sets it, after a successful save, and only retakePhoto clears it.
     */
    private boolean isPhotoTaken = false;
    
    // 传感器方向（用于计算预览宽高比）
    // Camera Sensor Orientation：一般为 90 / 270
    private int sensorOrientation = 90;
    /**
     * Set in openCamera; it picks which of the two JPEG_ORIENTATION formulas takePhoto uses.
     */
    private boolean frontFacing = false;

    /**
     * These values are for a back camera with a 90-degree sensor: each display rotation step
     * subtracts 90 degrees, mod 360. takePhoto turns them by the sensorOrientation and facing read
     * in openCamera.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    
    static {
        // 屏幕旋转方向到 JPEG 方向角度的映射
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }
    
    /**
     * Matched in onRequestPermissionsResult to pick out the CAMERA request among any others.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 2001;

    /**
     * This listener is attached in onCreate, when the texture is not yet available, and when the
     * CAMERA permission is granted. Otherwise the camera is opened directly.
     */
    private final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            Log.d(TAG, "onSurfaceTextureAvailable: " + width + "x" + height);
            // By the time this runs the view has been laid out, so chooseBestPreviewSize inside
            // openCamera can read a real view width and height instead of falling back to
            // 1080x1920.
            if (checkCameraPermission()) {
                openCamera();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
            // The preview buffer size and aspect ratio stay as set when the session was
            // configured; a resize does not reopen or reconfigure the camera.
            Log.d(TAG, "onSurfaceTextureSizeChanged: " + width + "x" + height);
            // 这里只打印日志
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            Log.d(TAG, "onSurfaceTextureDestroyed");
            android.widget.Toast.makeText(PhotoActivity.this,
                "【警告】TextureView的Surface被销毁了！", android.widget.Toast.LENGTH_LONG).show();
            // Returning true lets the TextureView release the SurfaceTexture; onPause has already
            // closed the session that drew into it.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        }
    };

    /**
     * Passed to manager.openCamera with backgroundHandler, so these callbacks run on the camera
     * thread, not the UI thread.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            Log.d(TAG, "Camera onOpened");
            // The device must be stored before createCameraPreviewSession, which reads
            // cameraDevice to build the request builder and the session.
            cameraDevice = camera;
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            Log.w(TAG, "Camera onDisconnected");
            android.widget.Toast.makeText(PhotoActivity.this, "相机断开连接！", android.widget.Toast.LENGTH_LONG).show();
            // The device is closed and the field cleared so takePhoto, zoom and focus become
            // no-ops. onResume will reopen the camera because cameraDevice is null.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Log.e(TAG, "Camera onError: " + error);
            android.widget.Toast.makeText(PhotoActivity.this,
                "相机错误代码: " + error + " (1=设备中断, 2=使用中, 3=禁用, 4=致命错误, 5=服务错误)",
                android.widget.Toast.LENGTH_LONG).show();
            camera.close();
            cameraDevice = null;
        }
    };

    /**
     * Used only for still captures from takePhoto. When the still completes, it resubmits the
     * preview from the shared builder, so the current zoom crop and focus settings carry on.
     */
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
            Log.d(TAG, "Photo capture completed");
            try {
                // 拍照后恢复连续预览
                if (captureSession != null && captureRequestBuilder != null) {
                    // The builder is locked so the request cannot be built while a UI-thread zoom
                    // or the focus steps are changing keys on it.
                    synchronized (captureRequestBuilder) {
                        CaptureRequest previewRequest = captureRequestBuilder.build();
                        captureSession.setRepeatingRequest(previewRequest, null, backgroundHandler);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error restarting preview after capture", e);
            }
        }
    };

    /**
     * Registered on backgroundHandler in openCamera, so decoding, cropping and file writing all
     * happen off the UI thread.
     */
    private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireLatestImage skips any older queued frame, so with two images buffered only
            // the newest JPEG is saved.
            Image image = reader.acquireLatestImage();
            if (image != null) {
                // A JPEG Image has one plane holding the compressed bytes. They are copied into an
                // array so the Image can be closed before the slow decode.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                // saveImage decodes, crops and writes on the camera thread, and returns null on
                // any failure. The UI below then stays in photo mode and says so.
                photoPath = saveImage(bytes);
                // Closing gives the buffer back to the reader. With maxImages set to 2, images
                // that are never closed would stop further deliveries after two.
                image.close();
                
                // View changes must happen on the UI thread. photoPath is read there after being
                // set here on the camera thread.
                runOnUiThread(() -> {
                    if (photoPath == null) {
                        Toast.makeText(PhotoActivity.this, "拍照失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    isPhotoTaken = true;
                    photoButton.setRetakeMode(true);
                    confirmButton.setVisibility(View.VISIBLE);
                    Toast.makeText(PhotoActivity.this, "拍照完成", Toast.LENGTH_SHORT).show();
                });
            }
        }
    };
    
    @Override
    protected void onResume() {
        // Runs after onCreate on first launch and after every onPause. The thread is started again
        // because onPause stopped it.
        super.onResume();
        android.widget.Toast.makeText(this,
            "【生命周期】onResume恢复了，重启后台线程", android.widget.Toast.LENGTH_SHORT).show();

        // 重启后台线程
        startBackgroundThread();

        // 如果 SurfaceTexture 已可用且之前已打开相机但被暂停，则重新打开相机
        if (textureView != null && textureView.isAvailable() && cameraDevice == null) {
            // Reopens only when the texture already exists and no device is held. Otherwise the
            // texture listener, if one is set, does the open.
            if (checkCameraPermission()) {
                android.widget.Toast.makeText(this, "重新打开相机...", android.widget.Toast.LENGTH_SHORT).show();
                openCamera();
            }
        }
    }
    
    @Override
    protected void onPause() {
        android.widget.Toast.makeText(this,
            "【生命周期】onPause被调用，关闭相机会话但不finish", android.widget.Toast.LENGTH_LONG).show();

        // 仅关闭相机和会话，不结束Activity
        try {
            // The session is closed before its device. The ImageReader is kept here and replaced
            // when openCamera runs again, or closed in onDestroy.
            if (null != captureSession) {
                captureSession.close();
                captureSession = null;
            }
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error closing camera in onPause", e);
        }
        // quitSafely lets messages that are already due run and drops delayed ones, such as
        // pending focus steps. join blocks the UI thread until the thread ends.
        stopBackgroundThread();
        super.onPause();
    }

    @Override
    protected void onStop() {
        android.widget.Toast.makeText(this, "【生命周期】onStop被调用了！", android.widget.Toast.LENGTH_LONG).show();
        Log.d(TAG, "onStop called - keeping activity alive (no finish)");
        super.onStop();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        // 添加调试日志
        Log.d(TAG, "onCreate");
        
        // 保持屏幕常亮
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        initViews();
        startBackgroundThread();
        
        // 检查权限并打开相机
        if (checkCameraPermission()) {
            // 如果 TextureView 已经可用，直接打开相机
            if (textureView.isAvailable()) {
                Log.d(TAG, "TextureView available in onCreate, opening camera");
                openCamera();
            } else {
                // 否则等待 TextureView 可用
                Log.d(TAG, "TextureView NOT available in onCreate, set listener");
                // Without this listener nothing would open the camera once the texture arrived,
                // since this branch does not call openCamera.
                textureView.setSurfaceTextureListener(textureListener);
            }
        } else {
            Log.d(TAG, "Requesting CAMERA permission");
            // The grant or denial comes back in onRequestPermissionsResult.
            requestCameraPermission();
        }
    }
    
    /**
     * Finds the layout views, then adds overlays with addContentView in this order: zoom label,
     * cropped-photo view, mask, focus view. Views added later sit on top of earlier ones.
     */
    private void initViews() {
        textureView = findViewById(R.id.textureView);
        closeButton = findViewById(R.id.closeButton);
        photoButton = findViewById(R.id.photoButton);
        confirmButton = findViewById(R.id.confirmButton);
        
        Log.d(TAG, "initViews: textureView=" + (textureView != null));
        Log.d(TAG, "initViews: closeButton=" + (closeButton != null));
        
        // 确保关闭按钮有图标
        if (closeButton != null) {
            try {
                int resId = R.drawable.close;
                Log.d(TAG, "Setting close button image, resId=" + resId);
                closeButton.setImageResource(resId);
                Log.d(TAG, "Close button image resource set successfully");
            } catch (Exception e) {
                Log.e(TAG, "Error setting close button image: " + e.getMessage(), e);
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "closeButton is null! Cannot set image.");
        }
        
        // 初始化变焦提示
        zoomText = new TextView(this);
        zoomText.setTextColor(android.graphics.Color.WHITE);
        zoomText.setTextSize(16);
        zoomText.setText("1.0x");
        zoomText.setBackgroundColor(android.graphics.Color.argb(128, 0, 0, 0));
        zoomText.setPadding(20, 10, 20, 10);
        FrameLayout.LayoutParams zoomParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        zoomParams.gravity = android.view.Gravity.TOP | android.view.Gravity.END;
        zoomParams.setMargins(0, 80, 30, 0);
        addContentView(zoomText, zoomParams);
        zoomText.setVisibility(View.GONE);
        
        // 初始化预览图像视图（用于显示裁剪后的图片）
        previewImageView = new ImageView(this);
        previewImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewImageView.setBackgroundColor(android.graphics.Color.BLACK);
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        addContentView(previewImageView, previewParams);
        previewImageView.setVisibility(View.GONE);
        
        // 添加圆形遮罩视图
        circleMaskView = new CircleMaskView(this);
        FrameLayout.LayoutParams maskParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        addContentView(circleMaskView, maskParams);
        Log.d(TAG, "CircleMaskView added");
        
        // 添加聚焦框视图
        focusView = new FocusView(this);
        FrameLayout.LayoutParams focusParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        addContentView(focusView, focusParams);
        Log.d(TAG, "FocusView added");
        
        // 初始化双指缩放手势检测器
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (cameraDevice == null || captureSession == null) {
                    return false;
                }
                
                float scaleFactor = detector.getScaleFactor();
                float newZoom = currentZoom * scaleFactor;
                newZoom = Math.max(minZoom, Math.min(newZoom, maxZoom));
                
                // applyZoom is called only on a real change, so a pinch held at a clamp limit does
                // not keep resubmitting the repeating request.
                if (newZoom != currentZoom) {
                    currentZoom = newZoom;
                    applyZoom(currentZoom);
                }
                return true;
            }
            
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                zoomText.setVisibility(View.VISIBLE);
                return true;
            }
            
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // The label is hidden one second after the pinch ends. A new pinch in that time
                // shows it again at once.
                zoomText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        zoomText.setVisibility(View.GONE);
                    }
                }, 1000);
            }
        });
        
        // 设置TextureView触摸监听器（用于变焦和对焦）
        textureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees every event first. The first finger of a pinch arrives as
                // ACTION_DOWN before scaling starts, so it also starts a focus at that point.
                boolean handled = scaleGestureDetector.onTouchEvent(event);
                
                // 如果不是缩放操作，处理点击对焦
                if (!scaleGestureDetector.isInProgress() && event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The tap counts as handled only when a camera and session exist; otherwise
                    // the detector's result is returned.
                    if (cameraDevice != null && captureSession != null) {
                        handleFocusTouch(event.getX(), event.getY());
                        handled = true;
                    }
                }
                return handled;
            }
        });
        
        closeButton.setOnClickListener(v -> {
            android.widget.Toast.makeText(this, "⭕ 用户点击了左上角关闭按钮", android.widget.Toast.LENGTH_LONG).show();
            // RESULT_CANCELED with no data tells the caller that no photo is coming back.
            setResult(RESULT_CANCELED);
            finish();
        });
        
        photoButton.setOnClickListener(v -> {
            // isPhotoTaken is set only after a successful save, so a failed capture leaves the
            // button taking photos.
            if (isPhotoTaken) {
                // 重拍
                retakePhoto();
            } else {
                // 拍照
                takePhoto();
            }
        });
        
        confirmButton.setOnClickListener(v -> {
            // 确认
            confirmPhoto();
        });
    }
    
    /**
     * A thread that is already running is kept: onCreate and then onResume both call this.
     */
    private void startBackgroundThread() {
        if (backgroundThread != null) {
            return;
        }
        // The thread name shows in thread dumps. Its Looper is what backgroundHandler posts to.
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }
    
    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            // quitSafely is followed by join so no camera callback is still running once the
            // fields are cleared.
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                // The fields are cleared only after join returns, so an interrupted join leaves
                // them set.
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                Log.e(TAG, "Error stopping background thread", e);
            }
        }
    }
    
    private boolean checkCameraPermission() {
        // Checked before every open path, and checked again inside openCamera just before
        // manager.openCamera.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }
    
    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                REQUEST_CAMERA_PERMISSION);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults, which Android sends when the request is cancelled, is treated
            // the same as a denial and finishes the Activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "CAMERA permission granted");
                // onResume follows the dialog and opens the camera if the texture is available;
                // otherwise the listener opens it once the texture is.
                textureView.setSurfaceTextureListener(textureListener);
            } else {
                android.widget.Toast.makeText(this,
                    "❌ 相机权限被拒绝，即将退出",
                    android.widget.Toast.LENGTH_LONG).show();
                Log.w(TAG, "CAMERA permission denied, finishing activity");
                finish();
            }
        }
    }
    
    /**
     * Picks the camera, reads its orientation and facing, chooses photo and preview sizes, makes a
     * new ImageReader and then opens the device asynchronously. The session is built later in
     * onOpened. backgroundHandler must already exist.
     */
    private void openCamera() {
        Log.d(TAG, "openCamera called");
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraIds = manager.getCameraIdList();
            Log.d(TAG, "CameraId list length=" + (cameraIds != null ? cameraIds.length : 0));
            // The first id is the default. The loop below replaces it with the first back-facing
            // camera, and an empty list leaves null, which is reported and ends the method.
            cameraId = cameraIds.length > 0 ? cameraIds[0] : null; // 默认使用第一个
            
            // 优先选择后置摄像头
            for (String id : cameraIds) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
            
            if (cameraId == null) {
                Log.e(TAG, "No camera found");
                android.widget.Toast.makeText(this, "未找到可用摄像头", android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            
            // 获取传感器方向（用于计算预览宽高比）
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (orientation != null) {
                sensorOrientation = orientation;
            }
            // Comparing through Integer.valueOf(...).equals keeps a missing LENS_FACING value from
            // unboxing null; it then counts as not front-facing.
            frontFacing = Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT)
                    .equals(characteristics.get(CameraCharacteristics.LENS_FACING));
            
            // 选择拍照分辨率（优先 3840x2160，否则取面积最大的）
            photoSize = chooseBestPhotoSize(characteristics);
            Log.d(TAG, "Selected photo size: " + photoSize.getWidth() + "x" + photoSize.getHeight());

            // 选择预览分辨率（根据 TextureView 的宽高和相机支持的尺寸挑选）
            previewSize = chooseBestPreviewSize(characteristics);
            Log.d(TAG, "Selected preview size: " + previewSize.getWidth() + "x" + previewSize.getHeight());
            
            // 创建ImageReader; the one from before a pause is closed first
            if (imageReader != null) {
                imageReader.close();
            }
            // The reader uses photoSize, the size of the stills, not previewSize.
            imageReader = ImageReader.newInstance(photoSize.getWidth(),
                photoSize.getHeight(), ImageFormat.JPEG, 2);
            imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);
            
            // 打开相机
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Calling manager.openCamera");
                // Asynchronous: the result comes back on backgroundHandler through stateCallback.
                manager.openCamera(cameraId, stateCallback, backgroundHandler);
            } else {
                Log.e(TAG, "CAMERA permission not granted at openCamera");
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "Error opening camera", e);
            android.widget.Toast.makeText(this, "❌ 打开相机失败: " + e.getMessage() + "，即将退出",
                android.widget.Toast.LENGTH_LONG).show();
            // An access failure ends the screen with no result set.
            finish();
        }
    }
    
    /**
     * 选择拍照分辨率，优先 3840x2160，否则使用面积最大的尺寸
     */
    private Size chooseBestPhotoSize(CameraCharacteristics characteristics) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] jpegSizes = map.getOutputSizes(ImageFormat.JPEG);
        if (jpegSizes == null || jpegSizes.length == 0) {
            Log.w(TAG, "No JPEG output sizes reported, fallback to 1920x1080");
            return new Size(1920, 1080);
        }

        List<Size> allSizes = new ArrayList<>(Arrays.asList(jpegSizes));
        // 按面积从大到小排序
        Collections.sort(allSizes, new Comparator<Size>() {
            @Override
            public int compare(Size lhs, Size rhs) {
                // The products are computed as long, and sorting is by descending area with
                // Long.compare(b, a).
                long a = (long) lhs.getWidth() * lhs.getHeight();
                long b = (long) rhs.getWidth() * rhs.getHeight();
                return Long.compare(b, a);
            }
        });

        // Because the list is sorted by area, an exact 3840x2160 match wins over any larger size.
        for (Size size : allSizes) {
            Log.d(TAG, "Available photo size: " + size.getWidth() + "x" + size.getHeight());
            if (size.getWidth() == 3840 && size.getHeight() == 2160) {
                return size;
            }
        }

        // 不支持 3840x2160 时，使用面积最大的那个
        return allSizes.get(0);

    }
    
    /**
     * 根据 TextureView 的大小以及相机支持尺寸，选择不超过目标宽高的最大预览分辨率
     */
    private Size chooseBestPreviewSize(CameraCharacteristics characteristics) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            Log.w(TAG, "StreamConfigurationMap is null, fallback preview size 1920x1080");
            return new Size(1920, 1080);
        }

        Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
        if (previewSizes == null || previewSizes.length == 0) {
            Log.w(TAG, "No SurfaceTexture output sizes, fallback preview size 1920x1080");
            return new Size(1920, 1080);
        }

        List<Size> allSizes = new ArrayList<>(Arrays.asList(previewSizes));

        // 期望的目标尺寸：使用 TextureView 实际大小；如果尚未测量则使用 1080x1920
        int targetWidth = textureView != null ? textureView.getWidth() : 0;
        int targetHeight = textureView != null ? textureView.getHeight() : 0;
        // Before layout the view reports 0, so a 1080x1920 portrait target is assumed.
        if (targetWidth <= 0 || targetHeight <= 0) {
            targetWidth = 1080;
            targetHeight = 1920;
        }

        // Camera sizes are given the sensor's way round, so the view is turned the way the aspect
        // ratio is turned. Example: a 1080x1920 portrait view with a 90-degree sensor is compared
        // as 1920x1080, so 1920x1080 passes.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        boolean portrait = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
        if (portrait == (sensorOrientation == 90 || sensorOrientation == 270)) {
            int tmp = targetWidth;
            targetWidth = targetHeight;
            targetHeight = tmp;
        }

        // 优先找：宽/高 <= 目标宽高 的尺寸
        List<Size> bigEnough = new ArrayList<>();
        for (Size size : allSizes) {
            if (size.getWidth() <= targetWidth && size.getHeight() <= targetHeight) {
                bigEnough.add(size);
            }
        }

        if (!bigEnough.isEmpty()) {
            // 按面积从大到小排序，选最大的一个
            Collections.sort(bigEnough, new Comparator<Size>() {
                @Override
                public int compare(Size lhs, Size rhs) {
                    long a = (long) lhs.getWidth() * lhs.getHeight();
                    long b = (long) rhs.getWidth() * rhs.getHeight();
                    return Long.compare(b, a);
                }
            });
            // This is the largest of the sizes that fit, by area.
            return bigEnough.get(0);
        }

        // 兜底：没有小于目标尺寸的情况下，选面积最大的那个
        Collections.sort(allSizes, new Comparator<Size>() {
            @Override
            public int compare(Size lhs, Size rhs) {
                long a = (long) lhs.getWidth() * lhs.getHeight();
                long b = (long) rhs.getWidth() * rhs.getHeight();
                return Long.compare(b, a);
            }
        });
        return allSizes.get(0);
    }
    
    /**
     * Called from onOpened on the camera thread. Each call makes a new shared builder that targets
     * only the preview surface, and a session with both the preview and the reader surfaces. A
     * null handler for the session callbacks makes them use this thread's Looper.
     */
    private void createCameraPreviewSession() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // Returns without a session when the view has no SurfaceTexture; capture, zoom and
            // focus stay disabled because captureSession remains null.
            if (texture == null) {
                Log.e(TAG, "SurfaceTexture is null in createCameraPreviewSession");
                return;
            }
            // 预览尺寸：使用已选定的 previewSize
            if (previewSize == null) {
                // 兜底：如果 previewSize 未初始化，使用 TextureView 尺寸或默认 1920x1080
                previewSize = new Size(textureView.getWidth() > 0 ? textureView.getWidth() : 1920,
                        textureView.getHeight() > 0 ? textureView.getHeight() : 1080);
            }
            // Without this the buffer would keep the view's size and the camera output would not
            // match previewSize.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(texture);
            
            // The builder targets only the preview, so repeating requests never fill the
            // ImageReader; stills use their own builder in takePhoto.
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureRequestBuilder.addTarget(previewSurface);
            
            Log.d(TAG, "Creating capture session with preview="
                + previewSize.getWidth() + "x" + previewSize.getHeight()
                + ", photo=" + photoSize.getWidth() + "x" + photoSize.getHeight());
            // The reader's surface must be declared now, or takePhoto's capture into it is
            // rejected by this session.
            List<Surface> outputs = Arrays.asList(previewSurface, imageReader.getSurface());
            cameraDevice.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // The device was closed, by onPause or an error, before configuration
                    // finished, so the session is dropped.
                    if (cameraDevice == null) {
                        return;
                    }

                    // Stored before the first request so zoom and focus, which check
                    // captureSession, work as soon as the preview runs.
                    captureSession = session;
                    try {
                        // 设置预览的连续自动对焦、自动曝光，关闭闪光灯
                        synchronized (captureRequestBuilder) {
                            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                                CaptureRequest.CONTROL_AE_MODE_ON);
                            captureRequestBuilder.set(CaptureRequest.FLASH_MODE,
                                CaptureRequest.FLASH_MODE_OFF);

                            CaptureRequest previewRequest = captureRequestBuilder.build();
                            captureSession.setRepeatingRequest(previewRequest, null, backgroundHandler);
                        }
                        Log.d(TAG, "Preview repeating request started");

                        // 在成功配置预览之后，根据实际 previewSize 设置 AspectRatio
                        final int arW = previewSize.getWidth();
                        final int arH = previewSize.getHeight();
                        final int rotation = getWindowManager().getDefaultDisplay().getRotation();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Example: preview 1920x1080 in portrait with a 90-degree sensor
                                // swaps to 1080x1920, a tall ratio for the view.
                                int finalW = arW;
                                int finalH = arH;
                                // 若屏幕竖屏（Surface.ROTATION_0 或 180），且 sensorOrientation 为 90 or 270，纵横比应互换
                                if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                                        && (sensorOrientation == 90 || sensorOrientation == 270)) {
                                    int tmp = finalW;
                                    finalW = finalH;
                                    finalH = tmp;
                                }
                                // 如果屏幕是横屏（ROTATION_90 或 ROTATION_270），并且 sensorOrientation 为 0 / 180，也需要交换一次
                                else if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                                        && (sensorOrientation == 0 || sensorOrientation == 180)) {
                                    int tmp = finalW;
                                    finalW = finalH;
                                    finalH = tmp;
                                }
                                // 最终把预览尺寸比例传给 AutoFitTextureView
                                textureView.setAspectRatio(finalW, finalH);
                                Log.d(TAG, "AspectRatio set to " + finalW + ":" + finalH);
                            }
                        });
                    } catch (CameraAccessException e) {
                        Log.e(TAG, "Error creating capture session", e);
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    Log.e(TAG, "onConfigureFailed for capture session, retry with preview-only");
                    Toast.makeText(PhotoActivity.this, "相机配置失败，正在重试...", Toast.LENGTH_SHORT).show();
                    
                    // 重试：只保留预览
                    try {
                        cameraDevice.createCaptureSession(Collections.singletonList(previewSurface),
                                new CameraCaptureSession.StateCallback() {
                                    @Override
                                    public void onConfigured(@NonNull CameraCaptureSession s2) {
                                        try {
                                            // The session is stored before the request is sent so
                                            // later guards pass.
                                            captureSession = s2;
                                            synchronized (captureRequestBuilder) {
                                                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                                                    CaptureRequest.CONTROL_AE_MODE_ON);
                                                captureRequestBuilder.set(CaptureRequest.FLASH_MODE,
                                                    CaptureRequest.FLASH_MODE_OFF);
                                                captureSession.setRepeatingRequest(captureRequestBuilder.build(),
                                                    null, backgroundHandler);
                                            }
                                            Log.d(TAG, "Preview-only session started");
                                        } catch (Exception e) {
                                            Log.e(TAG, "Preview-only session failed", e);
                                            Toast.makeText(PhotoActivity.this, "相机配置失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onConfigureFailed(@NonNull CameraCaptureSession s2) {
                                        Log.e(TAG, "Preview-only onConfigureFailed");
                                        Toast.makeText(PhotoActivity.this, "相机配置失败", Toast.LENGTH_SHORT).show();
                                    }
                                }, backgroundHandler);
                    } catch (Exception e) {
                        Log.e(TAG, "Fallback createCaptureSession error", e);
                        Toast.makeText(PhotoActivity.this, "相机配置失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }, null);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Error creating camera preview session", e);
        }
    }
    
    /**
     * Builds a separate still builder that targets only the reader, so the preview is not drawn
     * into. Only the keys set here go into the still, not the crop region or focus regions on the
     * shared builder. The saved image arrives in imageAvailableListener, and captureCallback
     * restarts the preview.
     */
    private void takePhoto() {
        if (cameraDevice == null || captureSession == null) {
            return;
        }
        
        try {
            CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(imageReader.getSurface());
            
            // 设置自动对焦、自动曝光（自动闪光）
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            // 设置 JPEG 方向，由屏幕方向决定
            int displayOrientation = ORIENTATIONS.get(getWindowManager().getDefaultDisplay().getRotation());
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, frontFacing
                    ? (sensorOrientation + 450 - displayOrientation) % 360
                    : (displayOrientation + sensorOrientation + 270) % 360);
            
            // A preview-only session, after a failed configuration, lacks the reader's surface
            // and rejects the capture with IllegalArgumentException.
            captureSession.capture(captureBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException | IllegalArgumentException e) {
            Log.e(TAG, "Error taking photo", e);
            Toast.makeText(this, "拍照失败", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Runs on the camera thread. It decodes the full JPEG, turns it upright by its EXIF tag, crops
     * the circle, writes a quality-95 JPEG into the app's external files directory under a
     * millisecond timestamp name, posts the preview and returns the path. Any exception gives
     * null.
     */
    private String saveImage(byte[] bytes) {
        try {
            // 从原始字节数组解码图片
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                Log.e(TAG, "Failed to decode image");
                return null;
            }
            // Most cameras record JPEG_ORIENTATION in EXIF instead of turning the pixels, so the
            // frame is turned upright here before the circle is placed on it.
            int exifOrientation = new ExifInterface(new ByteArrayInputStream(bytes)).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotation tags are handled. Mirrored or transposed tags, or a
            // missing tag, count as 0 and leave the pixels as decoded.
            int degrees = exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : exifOrientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : exifOrientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees != 0) {
                Matrix rotation = new Matrix();
                rotation.postRotate(degrees);
                // With filter on, the rotated copy is smoothed. The original is recycled right
                // away to release its memory before the crop allocates more.
                Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), rotation, true);
                bitmap.recycle();
                bitmap = upright;
            }
            
            // 裁剪成圆形（圆心稍微偏上一点点，背景为透明）
            Bitmap croppedBitmap = cropCircleFromBitmap(bitmap);
            // The source is no longer needed. The cropped bitmap is not recycled because the
            // preview view will display it.
            bitmap.recycle();
            
            if (croppedBitmap == null) {
                Log.e(TAG, "Failed to crop circle");
                return null;
            }
            
            // 以 JPEG 格式保存裁剪后的图片
            File file = new File(getExternalFilesDir(null), 
                    "photo_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream output = new FileOutputStream(file)) {
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, output);
            }
            
            Log.d(TAG, "Cropped photo saved: " + file.getAbsolutePath() + 
                    ", size: " + croppedBitmap.getWidth() + "x" + croppedBitmap.getHeight());
            
            // 在 UI 线程显示裁剪后的预览
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The UI-thread post happens before the path is returned, so the preview can
                    // appear before the listener's own UI update runs.
                    showCroppedPreview(croppedBitmap);
                }
            });
            
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "Error saving photo", e);
            return null;
        }
    }
    
    /**
     * 从相机帧中裁剪出圆形图片：居中偏上，背景透明
     */
    private Bitmap cropCircleFromBitmap(Bitmap source) {
        int photoWidth = source.getWidth();
        int photoHeight = source.getHeight();
        
        // 最小边的 0.48 倍作为半径
        float circleRadiusRatio = 0.48f;
        float radius = Math.min(photoWidth, photoHeight) * circleRadiusRatio;
        
        float centerX = photoWidth / 2.0f;
        // 稍微向上偏移一点点，让圆心比画面中心略高
        float centerY = photoHeight / 2.0f - photoHeight * 0.08f;
        
        int diameter = (int) (radius * 2);
        // Clamping to [0, dimension - diameter] keeps the square inside the frame, even though the
        // centre is raised by 8 percent of the height.
        int left = Math.max(0, Math.min((int) (centerX - radius), photoWidth - diameter));
        int top = Math.max(0, Math.min((int) (centerY - radius), photoHeight - diameter));
        
        // 保证裁剪不越界
        int size = Math.min(diameter, Math.min(photoWidth - left, photoHeight - top));
        
        // The square crop is taken from the frame first; the circle is then masked out of it.
        Bitmap originalCircle = Bitmap.createBitmap(source, left, top, size, size);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(output);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setColor(android.graphics.Color.WHITE);
        float cx = size / 2.0f;
        float cy = size / 2.0f;
        float innerRadius = size / 2.0f;
        // The white disc only marks coverage. With SRC_IN the photo is drawn only where the disc
        // is, and the ARGB_8888 pixels outside it keep zero alpha.
        canvas.drawCircle(cx, cy, innerRadius, paint);
        paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(originalCircle, 0, 0, paint);
        originalCircle.recycle();
        
        return output;
    }
    
    /**
     * 显示裁剪后的预览：隐藏相机预览，显示静态图
     */
    private void showCroppedPreview(Bitmap croppedBitmap) {
        // 隐藏相机预览和圆形遮罩
        textureView.setVisibility(View.GONE);
        circleMaskView.setVisibility(View.GONE);
        
        // 显示裁剪后的图片预览
        previewImageView.setImageBitmap(croppedBitmap);
        previewImageView.setVisibility(View.VISIBLE);
    }
    
    /**
     * The camera is not restarted: the repeating preview was resumed after the capture, so showing
     * the texture again is enough. The previous file is deleted and the result of that delete is
     * not checked.
     */
    private void retakePhoto() {
        isPhotoTaken = false;
        photoButton.setRetakeMode(false);
        confirmButton.setVisibility(View.GONE);
        
        // 隐藏预览图像，显示相机预览和圆形遮罩
        previewImageView.setVisibility(View.GONE);
        // The view's reference to the cropped bitmap is dropped here.
        previewImageView.setImageBitmap(null);
        textureView.setVisibility(View.VISIBLE);
        circleMaskView.setVisibility(View.VISIBLE);
        
        // 删除之前的照片
        if (photoPath != null) {
            File file = new File(photoPath);
            file.delete();
            photoPath = null;
        }
    }
    
    /**
     * Without a saved path the Activity finishes with no result set. With one, the width and
     * height extras are photoSize, the capture resolution, not the cropped bitmap's size.
     */
    private void confirmPhoto() {
        android.widget.Toast.makeText(this, "✅ 用户点击了右下角确认按钮", android.widget.Toast.LENGTH_LONG).show();
        if (photoPath != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("photoPath", photoPath);
            resultIntent.putExtra("width", photoSize.getWidth());
            resultIntent.putExtra("height", photoSize.getHeight());
            setResult(RESULT_OK, resultIntent);
        }
        finish();
    }
    
    /**
     * 应用变焦
     * 
     * 注意：只修改 SCALER_CROP_REGION，不修改 CONTROL_AF_MODE 和 CONTROL_AF_TRIGGER，
     * 以保证相机持续对焦能一直保持
     */
    private void applyZoom(float zoom) {
        if (cameraDevice == null || captureSession == null || captureRequestBuilder == null) {
            return;
        }
        
        try {
            CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            
            Float maxDigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            // Without a reported maximum of at least 1.0 nothing is applied, and currentZoom keeps
            // the value onScale already stored.
            if (maxDigitalZoom == null || maxDigitalZoom < 1.0f) {
                Log.w(TAG, "Digital zoom not supported");
                return;
            }
            
            // Clamping again here covers callers that pass a value outside the device's range, and
            // keeps currentZoom equal to what is actually applied.
            maxZoom = Math.min(5.0f, maxDigitalZoom);
            zoom = Math.max(minZoom, Math.min(zoom, maxZoom));
            currentZoom = zoom;
            
            Rect sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (sensorSize == null) {
                Log.w(TAG, "Sensor rect is null");
                return;
            }
            
            int centerX = sensorSize.width() / 2;
            int centerY = sensorSize.height() / 2;
            
            // Integer division rounds down, so the region can come out a pixel smaller than an
            // exact 1/zoom share of the array.
            int newWidth = (int) (sensorSize.width() / zoom);
            int newHeight = (int) (sensorSize.height() / zoom);
            
            Rect cropRegion = new Rect(
                centerX - newWidth / 2,
                centerY - newHeight / 2,
                centerX + newWidth / 2,
                centerY + newHeight / 2
            );
            
            // 只设置裁剪区域，不修改对焦模式和对焦触发器，保持持续对焦
            synchronized (captureRequestBuilder) {
                captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler);
            }
            
            final String zoomStr = String.format("%.1fx", zoom);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    zoomText.setText(zoomStr);
                }
            });
            
            Log.d(TAG, "Zoom applied: " + zoom + "x");
        } catch (CameraAccessException e) {
            Log.e(TAG, "Error applying zoom", e);
        }
    }
    
    /**
     * 处理触摸点对焦
     * 
     * 先取消当前对焦，稍后临时切换到 AUTO 模式进行点击对焦，对焦完成后再恢复到持续对焦。
     */
    private void handleFocusTouch(float x, float y) {
        if (cameraDevice == null || captureSession == null) {
            return;
        }
        
        try {
            // 显示聚焦框动画
            focusView.showFocus(x, y);
            
            CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            
            Rect sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (sensorSize == null) {
                Log.w(TAG, "Sensor rect is null, cannot focus");
                return;
            }
            
            // 检查是否支持对焦
            int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (afModes == null) {
                Log.w(TAG, "Camera does not support auto focus");
                return;
            }
            
            // 检查是否支持 AUTO 模式或 CONTINUOUS_PICTURE 模式
            boolean supportsAuto = false;
            // Either AUTO or CONTINUOUS_PICTURE is enough to go on, although the tap then switches
            // the preview to AUTO.
            for (int mode : afModes) {
                if (mode == CaptureRequest.CONTROL_AF_MODE_AUTO || 
                    mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                    supportsAuto = true;
                    break;
                }
            }
            
            if (!supportsAuto) {
                Log.w(TAG, "Camera does not support auto focus");
                return;
            }
            
            // 将屏幕坐标转换为相机坐标
            int viewWidth = textureView.getWidth();
            int viewHeight = textureView.getHeight();
            
            // The mapping scales each view coordinate to the active array. Example: view
            // 1080x1920, tap at (540, 960), array 4000x3000 gives (2000, 1500).
            int cameraX = (int) (x / viewWidth * sensorSize.width());
            int cameraY = (int) (y / viewHeight * sensorSize.height());
            
            // 创建聚焦区域（传感器较短边的 1/10）
            int dimension = Math.min(sensorSize.width(), sensorSize.height()) / 10;
            // Near an edge, left and top are clamped to 0 and right and bottom to the array. A tap
            // at x 0 gives left 0 and right 300.
            int left = Math.max(cameraX - dimension / 2, 0);
            int top = Math.max(cameraY - dimension / 2, 0);
            int right = Math.min(left + dimension, sensorSize.width());
            int bottom = Math.min(top + dimension, sensorSize.height());
            
            MeteringRectangle focusArea = new MeteringRectangle(left, top, right - left, bottom - top, MeteringRectangle.METERING_WEIGHT_MAX);
            
            // 第二个区域：尺寸加倍，权重减半
            int outerDimension = dimension * 2;
            int outerLeft = Math.max(cameraX - outerDimension / 2, 0);
            int outerTop = Math.max(cameraY - outerDimension / 2, 0);
            int outerRight = Math.min(outerLeft + outerDimension, sensorSize.width());
            int outerBottom = Math.min(outerTop + outerDimension, sensorSize.height());
            
            // The outer area gets half of METERING_WEIGHT_MAX, which is 500 of 1000, so the tapped
            // point counts more.
            MeteringRectangle outerArea = new MeteringRectangle(outerLeft, outerTop, 
                    outerRight - outerLeft, outerBottom - outerTop, MeteringRectangle.METERING_WEIGHT_MAX / 2);
            
            // Final so the delayed runnable can capture it; both areas are used for AF and AE.
            final MeteringRectangle[] focusAreas = {focusArea, outerArea};
            
            // 先取消当前的对焦
            // A trigger belongs to its one request, so the builder goes back to IDLE and the
            // repeating requests built from it later do not repeat it.
            synchronized (captureRequestBuilder) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                captureSession.capture(captureRequestBuilder.build(), null, backgroundHandler);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            }
            
            // 延迟 50ms 触发 AF
            backgroundHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        final CaptureRequest focusRequest;
                        synchronized (captureRequestBuilder) {
                            // 设置 AF/AE 区域
                            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, focusAreas);
                            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, focusAreas);

                            // 临时切换到 AUTO 模式并触发 AF
                            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                            // Exposure compensation is set to 0 here and stays on the shared
                            // builder afterwards.
                            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
                            // The repeating preview takes the regions and AUTO mode too, else its
                            // continuous AF would override the tap at once; the trigger goes in
                            // the single request alone.
                            captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler);
                            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                            // Only this single request carries START; the repeating preview was
                            // built just before the trigger was set.
                            focusRequest = captureRequestBuilder.build();
                            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                        }

                        // 提交对焦请求
                        captureSession.capture(focusRequest, new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                                         @NonNull CaptureRequest request,
                                                         @NonNull TotalCaptureResult result) {
                                super.onCaptureCompleted(session, request, result);
                                
                                // The state is only logged. Continuous AF is restored whether the
                                // lens reports focused or not focused.
                                Integer afState = result.get(TotalCaptureResult.CONTROL_AF_STATE);
                                Log.d(TAG, "Focus state: " + afState);
                                
                                // 对焦完成后，延迟一段时间再恢复到持续对焦模式
                                try {
                                    // Waits 500 ms so the AUTO result holds on screen before
                                    // continuous AF takes over again.
                                    backgroundHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                synchronized (captureRequestBuilder) {
                                                    // 清除聚焦触发器
                                                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                                        CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                                                    // 恢复到持续对焦模式
                                                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                                    // 清除聚焦区域，让对焦区域恢复全局测光
                                                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, null);
                                                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, null);
                                                    captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler);
                                                }
                                                
                                                Log.d(TAG, "Focus completed and resumed continuous AF at (" + x + ", " + y + ")");
                                            } catch (CameraAccessException e) {
                                                Log.e(TAG, "Error resuming continuous AF", e);
                                            }
                                        }
                                    }, 500); // 延迟 500ms 再恢复持续对焦
                                } catch (Exception e) {
                                    Log.e(TAG, "Error in focus callback", e);
                                }
                            }
                        }, backgroundHandler);
                    } catch (CameraAccessException e) {
                        Log.e(TAG, "Error starting focus", e);
                    }
                }
            }, 50); // 延迟 50ms 触发
            
        } catch (Exception e) {
            Log.e(TAG, "Error handling focus touch", e);
        }
    }

    /**
     * With this empty, the back key does nothing; the Activity finishes only through the close or
     * confirm buttons, a permission denial or a camera access failure.
     */
    @Override
    public void onBackPressed() {
        // 禁用系统返回键
    }

    /**
     * 空实现：预览比例由 AutoFitTextureView 的 aspectRatio 控制
     */
    private void applyPreviewTransform(int viewWidth, int viewHeight) {
    }
    
    @Override
    protected void onDestroy() {
        // 打印堆栈信息，查看谁调用了onDestroy
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        StringBuilder trace = new StringBuilder("onDestroy调用栈:\n");
        for (int i = 0; i < Math.min(10, stackTrace.length); i++) {
            trace.append(stackTrace[i].toString()).append("\n");
        }
        Log.e(TAG, trace.toString());
        
        android.widget.Toast.makeText(this, 
            "【生命周期】onDestroy被调用了！Activity即将销毁！请查看Logcat", 
            android.widget.Toast.LENGTH_LONG).show();
        
        super.onDestroy();
        // The thread is stopped before the camera objects are closed. If onPause already stopped
        // it, this does nothing, because the field is null.
        stopBackgroundThread();
        if (captureSession != null) {
            try {
                captureSession.close();
            } catch (Exception e) {
                Log.e(TAG, "Error closing capture session", e);
            }
        }
        if (cameraDevice != null) {
            cameraDevice.close();
        }
        // The last ImageReader is closed here.
        if (imageReader != null) {
            imageReader.close();
        }
    }
}
