/*
 * Plays one video file at a time through a MediaPlayer that draws into a Surface built from this
 * view's SurfaceTexture, and lets the user pinch-zoom and pan the picture. The shown picture is
 * set by one matrix, rebuilt on every change: first the base matrix that fits the video's aspect
 * ratio to the view, then the user zoom about the view centre, then the pan in screen pixels.
 * Touch events go to the ScaleGestureDetector first and then to the drag and click logic; when the
 * last finger lifts, a delayed task animates the zoom back to 100%. setVideoPath and surface
 * creation may happen in either order, because each attaches the surface if the other has already
 * run.
 */
package com.jalriza.amazingpet.camera;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

/**
 * 可缩放的视频播放视图
 * 支持双指缩放、单指点击
 * <p>
 * 功能特性：
 * - 双指缩放：支持缩小到100%，放大到300%
 * - 放大后可单指或双指拖动
 * - 单指点击：在未放大时触发点击监听
 * - 平滑动画：手指全部抬起后平滑恢复到100%
 */
public class ZoomableVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "ZoomableVideoView";

    // 缩放相关参数
    private static final float MIN_SCALE = 1.0f;    // 最小缩放比例（100% - 正常大小）
    /**
     * Upper bound of the user zoom; onScale clamps scaleFactor to the range from MIN_SCALE to
     * this, so 300% of the fitted size.
     */
    private static final float MAX_SCALE = 3.0f;    // 最大缩放比例

    /**
     * Rebuilt from baseMatrix on every applyTransformation call, so it never builds up changes
     * from earlier calls.
     */
    private Matrix matrix = new Matrix();
    /**
     * Identity until adjustBaseTransform runs, which needs both the video size and a laid-out
     * view.
     */
    private Matrix baseMatrix = new Matrix(); // 基础变换矩阵（包含视频自适应缩放）
    /**
     * One of the two base scales stays 1 and the other is 1 or less; constrainTranslation
     * multiplies them by scaleFactor to find how far each axis can pan.
     */
    private float baseScaleX = 1.0f; // 视频基础X缩放
    private float baseScaleY = 1.0f; // 视频基础Y缩放
    /**
     * User zoom on top of the base fit, 1.0 meaning the fitted size.
     */
    private float scaleFactor = MIN_SCALE;
    /**
     * Pan in view pixels, applied after scaling, so 10 means 10 on-screen pixels at any zoom.
     */
    private float translateX = 0;
    private float translateY = 0;
    private ScaleGestureDetector scaleGestureDetector;

    // 手势相关
    private float lastTouchX = 0;
    /**
     * Anchor for single-finger drags, moved on every single-finger move event and reset to the
     * remaining finger when one of two fingers lifts.
     */
    private float lastTouchY = 0;
    /**
     * A value of 0 on either axis makes the next two-finger move skip its drag test, because the
     * test at the move handler requires both to be above 0.
     */
    private float lastCenterX = 0;  // 上一次两指中心点X
    private float lastCenterY = 0;  // 上一次两指中心点Y
    /**
     * Set once a move actually pans the view; a true value stops the release from counting as a
     * click.
     */
    private boolean isDragging = false;
    private View.OnClickListener onClickListener;
    private ValueAnimator resetAnimator; // 重置动画
    /**
     * True only between starting the reset animation and its end or cancel; it stops a second
     * reset from starting.
     */
    private boolean isResetting = false; // 是否正在重置
    /**
     * Set when a pinch ends and cleared on the next ACTION_DOWN and in the delayed release task,
     * so a touch that included a pinch is not taken as a click.
     */
    private boolean scaleEndTriggered = false; // 缩放结束标志
    private int activePointerCount = 0; // 当前活动手指数量

    // 视频控制
    private MediaPlayer mediaPlayer;
    /**
     * Made from the SurfaceTexture when it becomes available and released in release().
     */
    private Surface surface;

    // 视频尺寸
    private int videoWidth = 0;
    /**
     * Both stay 0 until the player is prepared, and adjustBaseTransform does nothing while either
     * is 0.
     */
    private int videoHeight = 0;

    // 回调接口
    private OnPlayStateChangeListener playStateChangeListener;
    private OnVideoPreparedListener videoPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnZoomChangeListener zoomChangeListener;

    public ZoomableVideoView(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor used when the view is inflated from a layout; both constructors end in init, so
     * the detector exists before any touch arrives.
     */
    public ZoomableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Registers this view for its own surface lifecycle, so the player gets its output Surface
     * through onSurfaceTextureAvailable.
     */
    private void init() {
        setSurfaceTextureListener(this);

        // 初始化缩放手势检测器 - 使用带有onScaleEnd的监听器
        scaleGestureDetector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    // The detector reports the change since the previous event, so the factor is
                    // multiplied in: 2.0 times 1.8 gives 3.6, clamped to 3.0; 1.005 lands under
                    // the snap bound below and becomes exactly 1.0 with the pan cleared.
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // 如果正在重置，取消重置动画
                        if (isResetting && resetAnimator != null) {
                            // Cancelling a ValueAnimator runs onAnimationCancel and then
                            // onAnimationEnd, and the end handler sets the scale to 100% and the
                            // pan to 0, so the pinch then continues from 100%.
                            resetAnimator.cancel();
                            isResetting = false;
                        }

                        // 计算新的缩放比例
                        float newScaleFactor = scaleFactor * detector.getScaleFactor();

                        // 将缩放限制在最小值和最大值之间
                        scaleFactor = Math.max(MIN_SCALE, Math.min(newScaleFactor, MAX_SCALE));

                        // 如果达到最大值，记录日志
                        if (scaleFactor >= MAX_SCALE - 0.01f) {
                            Log.d(TAG, "Scale reached MAX: " + MAX_SCALE + ", current: " + scaleFactor);
                        }

                        // 当缩放接近最小值时，重置平移并精确设置为正常大小
                        if (scaleFactor <= MIN_SCALE + 0.01f) {
                            // Clearing the pan at 100% keeps the fitted picture centred, since no
                            // pan room exists there.
                            translateX = 0;
                            translateY = 0;
                            scaleFactor = MIN_SCALE; // 精确设置为100%
                        }

                        applyTransformation();
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        Log.d(TAG, "onScaleEnd called, scaleFactor: " + scaleFactor);
                        scaleEndTriggered = true;
                    }
                });

    }

    /**
     * The detector sees each event first, so isInProgress below already reflects this event;
     * returning true keeps the view receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        int action = event.getAction();
        // Masking removes the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match whichever finger caused them.
        int actionCode = action & MotionEvent.ACTION_MASK;

        // 更新活动手指数量
        activePointerCount = event.getPointerCount();

        switch (actionCode) {
            // Start of a new gesture: anchors and per-gesture flags are reset so nothing carries
            // over from the last touch.
            case MotionEvent.ACTION_DOWN:
                // 手指按下
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                lastCenterX = event.getX();
                lastCenterY = event.getY();
                isDragging = false;
                scaleEndTriggered = false; // 重置缩放结束标志
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // 第二个手指按下
                // The two-finger drag is measured from the centre of both fingers, not the first.
                if (event.getPointerCount() == 2) {
                    lastCenterX = (event.getX(0) + event.getX(1)) / 2;
                    lastCenterY = (event.getY(0) + event.getY(1)) / 2;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // 有一个手指抬起
                // 更新中心点为剩余手指的位置
                if (event.getPointerCount() == 2) {
                    // During ACTION_POINTER_UP the count still includes the finger that is
                    // leaving, so 2 means one finger stays; its index is whichever of 0 and 1 did
                    // not lift, and re-anchoring on it stops the next single-finger move from
                    // jumping.
                    int remainingIndex = event.getActionIndex() == 0 ? 1 : 0;
                    lastTouchX = event.getX(remainingIndex);
                    lastTouchY = event.getY(remainingIndex);
                    lastCenterX = lastTouchX;
                    lastCenterY = lastTouchY;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // 手指移动
                if (scaleFactor > MIN_SCALE) {
                    // Panning only happens above 100%; at 100% there is no pan room, and
                    // constrainTranslation would clamp any pan to 0.
                    if (event.getPointerCount() == 1) {
                        // 单指拖动 - 只在不是缩放手势时才进行拖动
                        if (!scaleGestureDetector.isInProgress()) {
                            // The anchor is updated on every event, so the 3-pixel threshold
                            // applies to each event's step rather than the total: steps of 2
                            // pixels per event never pan the view.
                            float deltaX = event.getX() - lastTouchX;
                            float deltaY = event.getY() - lastTouchY;

                            // 只有移动距离足够大才开始拖动
                            float dragThreshold = 3.0f;
                            float totalMove = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);

                            if (totalMove > dragThreshold) {
                                translateX += deltaX;
                                translateY += deltaY;
                                constrainTranslation();
                                applyTransformation();
                                isDragging = true;
                            }
                            lastTouchX = event.getX();
                            lastTouchY = event.getY();
                        }
                    } else if (event.getPointerCount() == 2) {
                        // 双指拖动
                        float centerX = (event.getX(0) + event.getX(1)) / 2;
                        float centerY = (event.getY(0) + event.getY(1)) / 2;

                        // 计算双指距离
                        double currentDistance = Math.sqrt(
                                Math.pow(event.getX(0) - event.getX(1), 2) +
                                        Math.pow(event.getY(0) - event.getY(1), 2)
                        );

                        // 判断是否应该拖动（双指中心点移动距离大于阈值）
                        boolean shouldDrag = false;
                        if (lastCenterX > 0 && lastCenterY > 0) {
                            float centerMove = (float) Math.sqrt(
                                    Math.pow(centerX - lastCenterX, 2) + Math.pow(centerY - lastCenterY, 2)
                            );
                            // 中心点移动超过5像素且不在缩放中，则认为是拖动手势
                            shouldDrag = centerMove > 5.0f && !scaleGestureDetector.isInProgress();
                        }

                        // While a pinch is active only the midpoint is tracked, so a drag that
                        // follows the pinch starts from the current midpoint instead of jumping.
                        if (scaleGestureDetector.isInProgress()) {
                            // 正在进行缩放，不处理拖动
                            lastCenterX = centerX;
                            lastCenterY = centerY;
                        } else if (shouldDrag) {
                            // 双指拖动处理
                            float deltaX = centerX - lastCenterX;
                            float deltaY = centerY - lastCenterY;

                            // 更新平移量
                            translateX += deltaX;
                            translateY += deltaY;

                            // 约束平移范围
                            constrainTranslation();
                            applyTransformation();
                            isDragging = true;

                            lastCenterX = centerX;
                            lastCenterY = centerY;
                        } else {
                            // 更新上一次中心点
                            lastCenterX = centerX;
                            lastCenterY = centerY;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            // ACTION_UP and ACTION_CANCEL are both treated as the end of the gesture.
            case MotionEvent.ACTION_CANCEL:
                // 手指抬起，重置所有状态
                activePointerCount = 0;

                // 短暂延迟后，如果视频仍被放大则平滑恢复到正常大小
                postDelayed(() -> {
                    if (scaleFactor > MIN_SCALE + 0.01f && !isResetting) {
                        Log.d(TAG, "ACTION_UP: All fingers released, starting reset animation from scale: " + scaleFactor);
                        resetToNormalScale();
                    }
                    scaleEndTriggered = false;
                }, 100); // 100ms延迟

                // 检测单击事件
                if (!isDragging && !scaleEndTriggered && !scaleGestureDetector.isInProgress()
                        && scaleFactor <= MIN_SCALE + 0.01f) {
                    // A click is delivered only at about 100% scale with no drag or scale gesture
                    // in this touch. A tap on a zoomed view never reaches the listener.
                    if (onClickListener != null) {
                        onClickListener.onClick(this);
                    }
                }
                // Cleared here as well as on ACTION_DOWN, so the flag never outlives the gesture
                // that set it.
                isDragging = false;
                break;
        }
        return true;
    }

    /**
     * 约束平移范围，防止视频移出边界
     */
    private void constrainTranslation() {
        // Before layout the view has no size, so the pan is left unclamped.
        if (getWidth() == 0 || getHeight() == 0) return;

        // 计算当前缩放后的尺寸（包括基础缩放和缩放因子）
        float currentScaleX = baseScaleX * scaleFactor;
        float currentScaleY = baseScaleY * scaleFactor;

        float scaledWidth = getWidth() * currentScaleX;
        float scaledHeight = getHeight() * currentScaleY;

        // 计算最大可平移距离; a side still smaller than the view stays centred
        float maxTranslateX = Math.max(0, (scaledWidth - getWidth()) / 2);
        float maxTranslateY = Math.max(0, (scaledHeight - getHeight()) / 2);

        // 限制平移范围
        translateX = Math.max(-maxTranslateX, Math.min(translateX, maxTranslateX));
        translateY = Math.max(-maxTranslateY, Math.min(translateY, maxTranslateY));

        Log.d(TAG, String.format("Constrained translation: (%.1f, %.1f), max: (%.1f, %.1f), scale: (%.2f, %.2f)",
                translateX, translateY, maxTranslateX, maxTranslateY, currentScaleX, currentScaleY));
    }

    /**
     * 应用缩放和平移变换
     */
    private void applyTransformation() {
        // Starting from the base matrix each time makes zoom and pan absolute values rather than
        // increments.
        matrix.set(baseMatrix);

        // 计算缩放中心点（视图中心）
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;

        // 应用缩放
        matrix.postScale(scaleFactor, scaleFactor, centerX, centerY);

        // 应用平移
        matrix.postTranslate(translateX, translateY);

        setTransform(matrix);
        invalidate();

        // 通知缩放变化
        if (zoomChangeListener != null) {
            // Called on every transform update, including pure pans and each frame of the reset
            // animation, not only when the scale changes.
            zoomChangeListener.onZoomChanged(scaleFactor);
        }

        Log.d(TAG, String.format("Scale: %.2f, Translate: (%.0f, %.0f)", scaleFactor, translateX, translateY));
    }

    /**
     * 设置视频路径并准备播放
     */
    public void setVideoPath(String path) {
        // An existing player is returned to the Idle state with reset so it can take a new data
        // source; otherwise a new one is created.
        try {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
            } else {
                mediaPlayer = new MediaPlayer();
            }
            mediaPlayer.setDataSource(path);
            // If the surface does not exist yet, onSurfaceTextureAvailable attaches it once the
            // texture is ready.
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }

            // 视频准备完成后自动播放
            mediaPlayer.setOnPreparedListener(mp -> {
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                Log.d(TAG, "Video prepared: " + videoWidth + "x" + videoHeight);

                // 调整基础变换以适应视频
                adjustBaseTransform();

                // 开始播放
                mp.start();

                // 通知播放状态变化
                if (playStateChangeListener != null) {
                    playStateChangeListener.onPlayStateChanged(true);
                }

                // 通知视频准备完成
                if (videoPreparedListener != null) {
                    videoPreparedListener.onVideoPrepared(mp.getDuration());
                }
            });

            // 错误监听
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                // Returning false makes MediaPlayer go on to call its OnCompletionListener, so an
                // error also reaches onCompletionListener and reports the play state as stopped.
                Log.e(TAG, "MediaPlayer error: what=" + what + ", extra=" + extra);
                return false;
            });

            // 播放完成监听
            mediaPlayer.setOnCompletionListener(mp -> {
                Log.d(TAG, "Video playback completed");

                // 通知播放完成
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion();
                }

                // 通知播放状态变化
                if (playStateChangeListener != null) {
                    playStateChangeListener.onPlayStateChanged(false);
                }
            });

            // With looping off the completion listener fires at the end of the video.
            mediaPlayer.setLooping(false);
            // Returns at once; playback starts from the prepared listener above.
            mediaPlayer.prepareAsync();

            Log.d(TAG, "Video path set: " + path);
        } catch (Exception e) {
            Log.e(TAG, "Error setting video path: " + e.getMessage(), e);
            // Reported as the player's own errors are: completion and a stopped play state.
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion();
            }
            if (playStateChangeListener != null) {
                playStateChangeListener.onPlayStateChanged(false);
            }
        }
    }

    /**
     * 根据视频尺寸调整基础变换矩阵
     */
    private void adjustBaseTransform() {
        // Returns without touching baseMatrix if the video or view size is still unknown, so the
        // previous fit stays in place.
        if (videoWidth == 0 || videoHeight == 0) return;

        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (viewWidth == 0 || viewHeight == 0) return;

        // 计算缩放比例以适应视图
        float videoRatio = (float) videoWidth / videoHeight;
        float viewRatio = (float) viewWidth / viewHeight;

        // 重置基础矩阵
        baseMatrix.reset();

        // 计算基础缩放（自适应缩放）
        float scaleX = 1.0f;
        float scaleY = 1.0f;

        if (videoRatio > viewRatio) {
            // 视频更宽，按宽度适应，压缩高度
            scaleY = viewRatio / videoRatio;
        } else {
            // 视频更高，按高度适应，压缩宽度
            scaleX = videoRatio / viewRatio;
        }

        // 计算缩放中心点
        float centerX = viewWidth / 2f;
        float centerY = viewHeight / 2f;

        // 应用基础缩放（自适应缩放）
        baseMatrix.setScale(scaleX, scaleY, centerX, centerY);

        // 保存基础缩放比例
        this.baseScaleX = scaleX;
        this.baseScaleY = scaleY;

        // 应用初始变换
        applyTransformation();

        Log.d(TAG, String.format("Video adjusted - View: %dx%d, Video: %dx%d, Base scale: %.2fx%.2f",
                viewWidth, viewHeight, videoWidth, videoHeight, scaleX, scaleY));
    }

    /**
     * 播放视频
     */
    public void play() {
        // Notifies only when playback actually changes from stopped to playing.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            if (playStateChangeListener != null) {
                playStateChangeListener.onPlayStateChanged(true);
            }
        }
    }

    /**
     * 暂停视频
     */
    public void pause() {
        // Notifies only if the player was playing.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if (playStateChangeListener != null) {
                playStateChangeListener.onPlayStateChanged(false);
            }
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        // Unlike pause, stop does not notify playStateChangeListener.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    /**
     * 是否正在播放
     */
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * 获取当前播放位置（毫秒）
     */
    public int getCurrentPosition() {
        // Returns 0 when no player exists; getDuration below does the same.
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * 获取视频总时长（毫秒）
     */
    public int getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    /**
     * 跳转到指定位置
     */
    public void seekTo(int msec) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(msec);
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // Called from onSurfaceTextureDestroyed as well; afterwards setVideoPath creates a new
        // player and a new surface comes from the next onSurfaceTextureAvailable.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * 重置MediaPlayer状态，用于切换视频
     */
    public void reset() {
        // Stops if playing, then returns the player to Idle; if either step throws, the player is
        // released and dropped so the next setVideoPath creates a new one.
        if (mediaPlayer != null) {
            try {
                // 先停止播放
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                // 重置到Idle状态
                mediaPlayer.reset();
            } catch (Exception e) {
                Log.e(TAG, "Error resetting MediaPlayer: " + e.getMessage());
                // 如果出错，释放MediaPlayer
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * 重置缩放和平移
     */
    public void resetTransform() {
        // Jumps straight to 100% with no pan, without animation.
        scaleFactor = MIN_SCALE;
        translateX = 0;
        translateY = 0;
        applyTransformation();
        Log.d(TAG, "Transform reset");
    }

    /**
     * 以动画方式重置到正常大小（100%）
     */
    private void resetToNormalScale() {
        // 检查是否已经在重置
        if (isResetting) {
            Log.d(TAG, "Already resetting, skip");
            return;
        }

        // 取消之前的重置动画（如果存在）
        if (resetAnimator != null && resetAnimator.isRunning()) {
            resetAnimator.cancel();
        }

        // 标记开始重置
        isResetting = true;

        // 保存当前状态用于动画
        final float startScale = scaleFactor;
        final float startTranslateX = translateX;
        final float startTranslateY = translateY;

        // 记录日志
        Log.d(TAG, "resetToNormalScale: startScale=" + startScale
                + ", translate=(" + startTranslateX + ", " + startTranslateY + ")");

        // 创建平滑动画
        resetAnimator = ValueAnimator.ofFloat(0f, 1f);
        resetAnimator.setDuration(300); // 300毫秒动画时长

        resetAnimator.addUpdateListener(animation -> {
            // 检查View是否已被销毁
            if (getHandler() == null) {
                if (resetAnimator != null) {
                    resetAnimator.cancel();
                }
                return;
            }

            float progress = animation.getAnimatedFraction();
            // 减速曲线，让动画更自然
            float easedProgress = 1 - (1 - progress) * (1 - progress);

            // 插值计算中间值
            scaleFactor = startScale + (MIN_SCALE - startScale) * easedProgress;
            translateX = startTranslateX * (1 - easedProgress);
            translateY = startTranslateY * (1 - easedProgress);

            applyTransformation();

            // 记录动画进度
            if (progress % 0.1f < 0.05f || progress > 0.95f) {
                Log.d(TAG, "Reset animation progress: " + (int) (progress * 100) + "%, scale: " + String.format("%.2f", scaleFactor));
            }
        });

        resetAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.d(TAG, "Reset animation started");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // 确保最终值正确
                scaleFactor = MIN_SCALE;
                translateX = 0;
                translateY = 0;
                applyTransformation();

                isResetting = false;
                Log.d(TAG, "Scale reset to 100% completed");
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Only clears the flag; onAnimationEnd still follows a cancel.
                isResetting = false;
                Log.d(TAG, "Reset animation cancelled");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // 启动动画
        resetAnimator.start();
    }

    // ==================== 公开方法 ====================

    /**
     * 设置点击监听
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Stored here instead of being passed to View, so clicks come only from the release test
        // in onTouchEvent.
        this.onClickListener = listener;
    }

    /**
     * 设置播放状态变化监听
     */
    public void setOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        this.playStateChangeListener = listener;
    }

    /**
     * 设置缩放变化监听
     */
    public void setOnZoomChangeListener(OnZoomChangeListener listener) {
        this.zoomChangeListener = listener;
    }

    /**
     * 设置视频准备完成监听
     */
    public void setOnVideoPreparedListener(OnVideoPreparedListener listener) {
        this.videoPreparedListener = listener;
    }

    /**
     * 设置播放完成监听
     */
    public void setOnCompletionListener(OnCompletionListener listener) {
        this.onCompletionListener = listener;
    }

    // ==================== SurfaceTexture监听 ====================

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Attaches the new surface to a player that was created before the texture was ready.
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
        Log.d(TAG, "SurfaceTexture available: " + width + "x" + height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // Only logged; the base fit is not recomputed here.
        Log.d(TAG, "SurfaceTexture size changed: " + width + "x" + height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the SurfaceTexture be released; the player is released too, so a
        // later video needs setVideoPath again.
        release();
        return true;
    }

    /**
     * Called for each new video frame; no work is needed per frame.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    // ==================== 回调接口 ====================

    /**
     * 播放状态变化监听
     */
    public interface OnPlayStateChangeListener {
        /**
         * 播放状态变化
         *
         * @param isPlaying true:播放中, false:暂停
         */
        void onPlayStateChanged(boolean isPlaying);
    }

    /**
     * 视频准备完成监听
     */
    public interface OnVideoPreparedListener {
        /**
         * 视频准备完成
         *
         * @param duration 视频总时长（毫秒）
         */
        void onVideoPrepared(int duration);
    }

    /**
     * 播放完成监听
     */
    public interface OnCompletionListener {
        /**
         * 播放完成
         */
        void onCompletion();
    }

    /**
     * 缩放变化监听
     */
    public interface OnZoomChangeListener {
        /**
         * 缩放比例变化
         *
         * @param scale 缩放比例
         */
        void onZoomChanged(float scale);
    }
}
