/*
 * Shows a muted ExoPlayer video inside a PlayerView whose children are drawn through a matrix, so
 * subclasses can zoom and pan. The drawn matrix is baseMatrix, which fits the video to the view at
 * a scale of at most 2, followed by suppMatrix, which holds zoom and pan and alone decides
 * getScale. setVideo waits until layout gives the view a width, builds a fresh player, reads the
 * video size through MediaUtils and reports to a VideoLoadCallback. While an end position is set,
 * a handler loop checks the position every 50 ms and calls K with the start position once the end
 * is reached.
 */
package alpha.simplecropimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import u3.a0_2;

abstract class TouchVideoView extends PlayerView {
    ExoPlayer player;
    /**
     * Bounds from the last onLayout in parent coordinates; viewWidth and viewHeight, derived from
     * them, stay -1 before the first layout.
     */
    int viewBottom;
    int viewLeft;
    int viewRight;
    int viewTop;
    /**
     * Fit-to-view transform, rebuilt by applyVideoMatrix on each layout and each successful load.
     */
    protected Matrix baseMatrix = new Matrix();
    /**
     * Zoom and pan applied on top of baseMatrix; setVideo resets it, so each video starts at scale
     * 1.
     */
    protected Matrix suppMatrix = new Matrix();
    /**
     * Reused by every getDisplayMatrix call, so a caller that needs to keep the result must copy
     * it.
     */
    private final Matrix displayMatrix = new Matrix();
    /**
     * Scratch buffer that each getMatrixValue call overwrites.
     */
    private final float[] matrixValues = new float[9];
    private VideoInfo videoInfo = null;
    /**
     * Upper bound for zoomAt; it stays 0 until a setVideo call reaches its final lines.
     */
    float maxScale;
    int viewWidth = -1;
    int viewHeight = -1;
    /**
     * -1 means unset. endPosition also falls back to -1 when the media's known duration is
     * shorter, which turns the loop check off.
     */
    private long startPosition = -1;
    private long endPosition = -1;
    /**
     * Bound to the looper of the thread that constructs the view; position checks and zoom
     * animation all run on it.
     */
    protected Handler handler = new Handler();
    Runnable monitorRunnable = new Runnable() {
        @Override
        public void run() {
            checkPlaybackPosition();
        }
    };
    /**
     * Holds at most one deferred setVideo call; a second call made before layout replaces the
     * first.
     */
    private Runnable pendingRunnable = null;

    public TouchVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Rebuilds matrix as the video's rotate matrix followed by a uniform scale: the smaller of the
     * width and height ratios, each capped at 2. Example: info 1080x607 in a 1080x1920 view gives
     * ratios 1 and 3.16, so scale 1.
     */
    private void applyVideoMatrix(VideoInfo info, Matrix matrix) {
        float p_vw = getWidth();
        float p_vh = getHeight();
        float v_w = info.getWidth();
        float v_h = info.getHeight();
        matrix.reset();
        float sx = p_vw / v_w;
        float sy = p_vh / v_h;
        float auto_scale = Math.min(sx, 2.0f);
        float auto_scale2 = Math.min(auto_scale, Math.min(sy, 2.0f));
        matrix.postConcat(info.getRotateMatrix());
        matrix.postScale(auto_scale2, auto_scale2);
    }

    private float getMatrixScale(Matrix matrix) {
        // Index 0 of an Android Matrix's nine values is the x scale entry.
        return getMatrixValue(matrix, 0);
    }

    private void initView() {
    }

    // Seeks back to the start position once playback passes the end position; reschedules itself every 50 ms.
    private void checkPlaybackPosition() {
        // The repost sits in finally, so the loop continues even when reading the player throws;
        // it ends only through stopMonitoring or a null player.
        a0_2 activePlayer = this.player;
        if (activePlayer != null) {
            try {
                long currentPosition = activePlayer.getCurrentPosition();
                // A() must be true and an end position set; K receives at least 0 even while
                // startPosition is still -1.
                if (this.player.A() && this.endPosition > -1 && currentPosition >= this.endPosition) {
                    this.player.K(Math.max(this.startPosition, 0L));
                }
            } finally {
                this.handler.postDelayed(this.monitorRunnable, 50L);
            }
        }
    }

    private void startMonitoring() {
        Log.d("VideoViewTouch", "start monitoring");
        // Runs one check immediately on the calling thread, and that check queues the next.
        this.monitorRunnable.run();
    }

    private void stopMonitoring() {
        // Each check is the only thing that schedules the next one, so removing the queued one
        // ends the loop.
        this.handler.removeCallbacks(this.monitorRunnable);
        Log.d("VideoViewTouch", "end monitoring");
    }

    /**
     * Moves suppMatrix's scale linearly from its current value to zoomTo over durationMs,
     * reposting itself until that time has passed. Example: from 1 to 3 over 200 ms, the target at
     * 50 ms is 1 + 0.01 * 50 = 1.5. Each step goes through zoomAt, so the maxScale clamp and
     * recentring still apply.
     */
    protected void animateZoom(final float zoomTo, final float x, final float y, final float durationMs) {
        final float incrementPerMs = (zoomTo - getScale()) / durationMs;
        final float startScale = getScale();
        final long startTime = System.currentTimeMillis();
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                float t = Math.min(durationMs, currentTime - startTime);
                float targetScale = startScale + (incrementPerMs * t);
                zoomAt(targetScale, x, y);
                // t is capped at durationMs, so the last step lands exactly on zoomTo, or on
                // maxScale if lower, before posting stops.
                if (t < durationMs) {
                    handler.post(this);
                }
            }
        });
    }

    protected Matrix getDisplayMatrix() {
        // baseMatrix applies first and suppMatrix after it, so zoom and pan act in view pixels
        // after the fit.
        this.displayMatrix.set(this.baseMatrix);
        this.displayMatrix.postConcat(this.suppMatrix);
        return this.displayMatrix;
    }

    protected float getMatrixValue(Matrix matrix, int whichValue) {
        matrix.getValues(this.matrixValues);
        return this.matrixValues[whichValue];
    }

    public VideoInfo getVideoInfo() {
        return this.videoInfo;
    }

    public void onDestroy() {
        stopMonitoring();
        ExoPlayer activePlayer = this.player;
        if (activePlayer != null) {
            activePlayer.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The loop ends before j(false) is called, so no check runs while paused.
        stopMonitoring();
        a0_2 activePlayer = this.player;
        if (activePlayer != null) {
            activePlayer.j(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        a0_2 activePlayer = this.player;
        if (activePlayer != null) {
            activePlayer.j(true);
            // The loop restarts only when an end position is set; removing queued checks first
            // means a loop that was already queued is not doubled.
            if (this.endPosition > 0) {
                this.handler.removeCallbacks(this.monitorRunnable);
                startMonitoring();
            }
        }
    }

    protected float computeMaxScale() {
        if (this.videoInfo == null) {
            return 1.0f;
        }
        // Allows zoom up to four times the larger ratio of video size to view size; with no video
        // it is 1, so zoomAt cannot enlarge. Example: 1080x607 in a 1080x1920 view gives ratios 1
        // and 0.32, so 4.
        return 4.0f * Math.max((float) this.videoInfo.getWidth() / this.viewWidth, (float) this.videoInfo.getHeight() / this.viewHeight);
    }

    public void centerImage(boolean horizontal, boolean vertical) {
        if (this.videoInfo == null) {
            return;
        }
        Matrix matrix = getDisplayMatrix();
        // The mapped rectangle starts at the origin and does not include the offset that
        // dispatchDraw adds.
        RectF rect = new RectF(0.0f, 0.0f, this.videoInfo.getWidth(), this.videoInfo.getHeight());
        matrix.mapRect(rect);
        float height = rect.height();
        float width = rect.width();
        float deltaX = 0.0f;
        float deltaY = 0.0f;
        if (vertical) {
            float cheight = getHeight();
            if (height < cheight) {
                // Centres content smaller than the view; otherwise it shifts content so that no
                // gap shows at an edge. Example: height 600 with top 100 in a 1920 view moves down
                // by 660 - 100 = 560.
                deltaY = ((cheight - height) / 2.0f) - rect.top;
            } else if (rect.top > 0.0f) {
                deltaY = -rect.top;
            } else if (rect.bottom < cheight) {
                deltaY = cheight - rect.bottom;
            }
        }
        if (horizontal) {
            float cwidth = getWidth();
            if (width < cwidth) {
                deltaX = ((cwidth - width) / 2.0f) - rect.left;
            } else if (rect.left > 0.0f) {
                deltaX = -rect.left;
            } else if (rect.right < cwidth) {
                deltaX = cwidth - rect.right;
            }
        }
        // Only suppMatrix moves, so the fit stays in baseMatrix and panning does not change
        // getScale.
        translateMatrix(deltaX, deltaY);
        invalidate();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        int sc = canvas.save();
        // The offset translate comes after concat, so it applies in video coordinates before the
        // matrix; restoreToCount keeps both transforms out of later drawing.
        canvas.concat(getDisplayMatrix());
        if (this.videoInfo != null) {
            canvas.translate(this.videoInfo.getOffsetX(), this.videoInfo.getOffsetY());
        }
        super.dispatchDraw(canvas);
        canvas.restoreToCount(sc);
    }

    public Matrix getImageMatrix() {
        // Returns the shared display matrix, not a copy.
        return getDisplayMatrix();
    }

    public float getScale() {
        return getMatrixScale(this.suppMatrix);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is Android's back key; while zoomed in it resets the zoom to 1 and consumes
        // the key.
        if (keyCode == 4 && getScale() > 1.0f) {
            zoomToCenter(1.0f);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.viewLeft = left;
        this.viewRight = right;
        this.viewTop = top;
        this.viewBottom = bottom;
        // Sizes are stored before the deferred call runs, because setVideo and computeMaxScale
        // read them.
        this.viewWidth = right - left;
        this.viewHeight = bottom - top;
        if (this.pendingRunnable != null) {
            Runnable run = this.pendingRunnable;
            // Cleared before running, so a call that still finds no width can store itself again.
            this.pendingRunnable = null;
            run.run();
        }
        if (this.videoInfo != null) {
            applyVideoMatrix(this.videoInfo, this.baseMatrix);
        }
    }

    /**
     * Loads videoUri muted, keeping start and end in milliseconds for the position loop, and fits
     * the picture to the view; a null uri detaches and releases the player instead. Failures
     * building the player or reading the size go to callback.onError, and success ends with
     * onLoaded.
     */
    public void setVideo(final Uri videoUri, final long start, final long end, final int cropRotation, final VideoLoadCallback callback) {
        // Defers loading until the view has been laid out.
        if (getWidth() <= 0) {
            this.pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    setVideo(videoUri, start, end, cropRotation, callback);
                }
            };
            return;
        }
        // Zoom and pan reset on every call, the null-uri case included.
        this.suppMatrix.reset();
        if (videoUri != null) {
            try {
                if (this.player != null) {
                    // The previous player is released before its replacement is built, then
                    // setPlayer attaches the new one to this view.
                    this.player.release();
                }
                this.player = new ExoPlayer.b_2(getContext()).f();
                requestFocus();
                setUseController(false);
                setPlayer(this.player);
                this.startPosition = Math.max(start, 0L);
                // A negative start is stored as 0, while end is kept as given, so an end of 0 or
                // less keeps the loop from ever starting.
                this.endPosition = end;
                u3.s_2 mediaItem = u3.s_2.b(videoUri);
                this.player.c(mediaItem);
                this.player.prepare();
                this.player.setVolume(0.0f);
                this.player.K(this.startPosition);
                this.player.J(new a0_2.d_2() {
                    @Override
                    public void onPlaybackStateChanged(int playbackState) {
                        if (playbackState == 1) {
                            Log.d("VideoViewTouch", "onPlayerStateChanged: IDLE state.");
                            TouchVideoView.this.player.prepare();
                            TouchVideoView.this.player.j(true);
                        } else if (playbackState == 3) {
                            Log.d("VideoViewTouch", "onPlayerStateChanged: Ready to play.");
                            long duration = TouchVideoView.this.player.getDuration();
                            // The constant equals media3's C.TIME_UNSET, so only a known duration
                            // can cancel the end. Example: end 30000 on a 20000 ms clip sets
                            // endPosition to -1.
                            if (duration != -9223372036854775807L && duration < TouchVideoView.this.endPosition) {
                                TouchVideoView.this.endPosition = -1L;
                            }
                            if (TouchVideoView.this.endPosition > 0) {
                                TouchVideoView.this.startMonitoring();
                            }
                        } else if (playbackState == 4) {
                            Log.d("VideoViewTouch", "onPlayerStateChanged: Video ended.");
                            TouchVideoView.this.stopMonitoring();
                            TouchVideoView.this.player.K(Math.max(TouchVideoView.this.startPosition, 0L));
                        } else {
                            Log.d("VideoViewTouch", "onPlayerStateChanged: " + playbackState);
                        }
                    }
                });
                this.player.j(true);
            } catch (Exception e) {
                // A failure here returns before measuring the video, so videoInfo and maxScale
                // keep their earlier values.
                if (callback != null) {
                    callback.onError(e);
                    return;
                }
                return;
            }
            // This opens the uri a second time through MediaUtils; width and height come back
            // swapped for a cropRotation of 90 or 270.
            int[] sz = MediaUtils.getVideoSize(getContext(), videoUri, cropRotation);
            if (sz == null) {
                if (callback != null) {
                    callback.onError(new Exception("cant obtain video size"));
                }
                return;
            }
            // Fits the video into the view while keeping its aspect ratio.
            int videoWidth = (getMeasuredHeight() * sz[0]) / sz[1];
            int videoHeight = getMeasuredHeight();
            // The height is fitted first, and the width is fitted instead when the result is too
            // wide. Example: a 1920x1080 video in a 1080x1920 view first gives width 3413, so it
            // becomes 1080 by 607 (integer division).
            if (videoWidth > getMeasuredWidth()) {
                videoWidth = getMeasuredWidth();
                videoHeight = (getMeasuredWidth() * sz[1]) / sz[0];
            }
            // Each offset is minus the gap between the view's centre and the video's centre; for
            // 1080 by 607 in 1080x1920 they are 0 and -657.
            int offsetX = -((getMeasuredWidth() / 2) - (videoWidth / 2));
            int offsetY = -((getMeasuredHeight() / 2) - (videoHeight / 2));
            this.videoInfo = new VideoInfo(videoWidth, videoHeight, 0, offsetX, offsetY);
            applyVideoMatrix(this.videoInfo, this.baseMatrix);
            if (callback != null) {
                callback.onLoaded();
            }
        } else {
            // The view detaches from the player before releasing it; videoInfo is left from the
            // last load.
            setPlayer(null);
            if (this.player != null) {
                this.player.release();
                this.player = null;
            }
        }
        // Reached only after a successful load or a null uri; the early returns above skip it.
        this.maxScale = computeMaxScale();
        invalidate();
    }

    /**
     * Scales suppMatrix about (cx, cy) by the ratio of the wanted scale to the current one, then
     * recentres both axes. Example: at scale 2, asking for 3 posts a factor of 1.5. Scales above
     * maxScale are clamped; there is no lower clamp.
     */
    protected void zoomAt(float scale, float cx, float cy) {
        if (scale > this.maxScale) {
            scale = this.maxScale;
        }
        float tmp = getScale();
        float deltaScale = scale / tmp;
        this.suppMatrix.postScale(deltaScale, deltaScale, cx, cy);
        centerImage(true, true);
    }

    protected void zoomToCenter(float scale) {
        zoomAt(scale, getWidth() / 2.0f, getHeight() / 2.0f);
    }

    protected void translateBy(float x, float y) {
        // Pans without the edge correction that centerImage applies, then redraws.
        translateMatrix(x, y);
        invalidate();
    }

    /**
     * Changes only suppMatrix; callers must invalidate to see it, as translateBy and centerImage
     * do.
     */
    protected void translateMatrix(float x, float y) {
        this.suppMatrix.postTranslate(x, y);
    }
}
