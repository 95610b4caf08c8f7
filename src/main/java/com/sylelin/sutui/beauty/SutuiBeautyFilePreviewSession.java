/*
 * Plays a local video file into a small overlay window on top of an activity. Frames are decoded
 * with MediaCodec onto a Surface supplied by a SutuiBeautyGLView, and the audio track is
 * optionally played with MediaPlayer. One shared instance holds all session state. start and stop
 * set the stopReq flag at once from the caller's thread, then post view work to the main thread,
 * while a single worker thread runs the decode loop. For each decoded frame, the worker releases
 * it to the surface, waits briefly for notifyFrameAvailable, asks the main thread to render, and
 * fires throttled progress callbacks.
 */
package com.sylelin.sutui.beauty;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 文件解码预览：MediaCodec 解码到 Surface 送入 {@link SutuiBeautyGLView}；
 * {@link MediaPlayer} 只用于音轨。
 */
public final class SutuiBeautyFilePreviewSession {
    private static final String TAG = "SutuiBeautyFilePrev";
    /**
     * Dequeue wait in microseconds (10 ms). Each decode iteration blocks at most this long per
     * input and output call, so the pause and stop flags are rechecked frequently.
     */
    private static final long TIMEOUT_US = 10_000L;
    /**
     * Eagerly created singleton. Every caller shares these fields, so a new start replaces the
     * current session rather than running beside it.
     */
    private static final SutuiBeautyFilePreviewSession INSTANCE = new SutuiBeautyFilePreviewSession();

    public static SutuiBeautyFilePreviewSession get() {
        return INSTANCE;
    }

    /**
     * Overlay, view and MediaPlayer changes are posted through this handler so they run on the UI
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Worker tasks run strictly one after another, so a new session's decode task only begins once
     * the previous task has returned.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set true on the main thread when a start begins. It is cleared by stop, by a refused or
     * failed startUi, or by the worker's teardown after a stop.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Set first by start and stop on the caller's thread. The decode loop, the pause poll and
     * waitFrame all check it, so the worker leaves promptly.
     */
    private final AtomicBoolean stopReq = new AtomicBoolean(false);
    /**
     * Read by the decode loop to hold frames, and by playLoop to decide whether audio restarts
     * after a loop rewind.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * Guards frameReady. The worker clears the flag before each frame is released to the surface,
     * and notifyFrameAvailable sets it.
     */
    private final Object frameLock = new Object();
    private boolean frameReady;
    /**
     * Touched only from tasks posted to the main thread, via logFaceGateIfNeeded.
     */
    private volatile int faceLogTick;
    /** MediaExtractor 解析出的时长（微秒） */
    private volatile long durationUs;
    /**
     * Both callbacks are cleared by stop, so later reads on the worker find null and skip them.
     */
    private volatile Runnable endedCallback;
    private volatile ProgressCallback progressCallback;
    /**
     * Wall-clock time of the last progress report. It starts at 0, so the first rendered frame
     * always passes the 200 ms throttle.
     */
    private volatile long lastProgressFireMs;

    /**
     * Created in startUi and cleared in stopUiOnly. The activity is kept so that stopUiOnly can
     * remove the overlay from the same window manager it was added to.
     */
    private FrameLayout overlay;
    private SutuiBeautyGLView beautyView;
    private MediaPlayer audioPlayer;
    private Activity activity;
    /**
     * Reset to an empty string by stopUiOnly; debugMap reports it as "src".
     */
    private volatile String srcPath = "";
    /**
     * Latest beauty parameters. They are applied to a new view in startUi and to an existing view
     * in applyParams.
     */
    private volatile JSONObject liveParams;

    /**
     * Invoked on the main thread, at most once per 200 ms of wall time. Position comes from the
     * frame's presentation time and duration comes from the extractor.
     */
    public interface ProgressCallback {
        void onProgress(long positionMs, long durationMs, boolean hasFace, int meshCount);
    }

    public void setEndedCallback(Runnable cb) {
        endedCallback = cb;
    }

    public void setProgressCallback(ProgressCallback cb) {
        progressCallback = cb;
    }

    /**
     * Builds a diagnostic snapshot. Any failure while reading the view's face data is swallowed,
     * so the defaults (no face, mesh 0, centre 0.5/0.5) are reported and a map is still returned.
     */
    public Map<String, Object> debugMap() {
        final Map<String, Object> m = new HashMap<>();
        m.put("livePreview", running.get());
        final String src = srcPath;
        m.put("src", src != null ? src : "");
        // The duration is stored in microseconds, e.g. 12_345_678 µs becomes 12345 ms; before any
        // decode it reports 0.
        m.put("durationMs", Math.max(0L, durationUs / 1000L));
        boolean hasFace = false;
        int meshCount = 0;
        float fade = 0f;
        float faceCx = 0.5f, faceCy = 0.5f, faceHh = 0f;
        try {
            final SutuiBeautyGLView view = beautyView;
            if (view != null) {
                SutuiBeautyParams p = view.getParams();
                if (p != null && p.face != null) {
                    hasFace = p.face.hasFace;
                    meshCount = p.face.meshPointCount;
                    fade = p.face.beautyFade;
                    faceCx = p.face.faceCx;
                    faceCy = p.face.faceCy;
                    faceHh = p.face.faceHh;
                }
            }
        } catch (Throwable ignored) {}
        m.put("hasFace", hasFace);
        m.put("meshCount", meshCount);
        // Uses the same 100-point threshold as the faceGate log line.
        m.put("meshOk", meshCount >= 100);
        m.put("fade", fade);
        m.put("faceCx", faceCx);
        m.put("faceCy", faceCy);
        m.put("faceHh", faceHh);
        m.put("engineTag", "filePrev");
        m.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
        return m;
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * A null argument is ignored and keeps the previous parameters.
     */
    public void applyParams(final JSONObject params) {
        if (params == null) {
            return;
        }
        // Stored even when no view exists yet, so that the next startUi applies it when it creates
        // the view.
        liveParams = new JSONObject(params);
        if (beautyView != null) {
            // The view is checked again inside the posted task because a stop may clear it before
            // the task runs.
            main.post(() -> {
                try {
                    if (beautyView != null) {
                        SutuiBeautyParamsApplier.apply(beautyView.getParams(), liveParams);
                        beautyView.requestRender();
                    }
                } catch (Throwable ignored) {}
            });
        }
    }

    /**
     * Wakes a worker blocked in waitFrame. start and stop also notify frameLock, only to cut that
     * wait short.
     */
    public void notifyFrameAvailable() {
        synchronized (frameLock) {
            frameReady = true;
            frameLock.notifyAll();
        }
    }

    /**
     * Overload without a layout. startUi refuses to run without one, so this only tears down any
     * current session, logs, and leaves running false.
     */
    public void start(
            final Activity act,
            final String path,
            final JSONObject params,
            final boolean loop,
            final boolean withAudio) {
        start(act, path, params, loop, withAudio, null);
    }

    /** layout: left,top,width,height（px）；缺失或宽高过小时不启动 */
    public void start(
            final Activity act,
            final String path,
            final JSONObject params,
            final boolean loop,
            final boolean withAudio,
            final JSONObject layout) {
        if (act == null) {
            return;
        }
        final String p = normalizePath(path);
        if (p == null || p.isEmpty()) {
            return;
        }
        final File f = new File(p);
        // Missing or empty files are rejected before the current session is touched, so a bad path
        // leaves a running preview alone.
        if (!f.isFile() || f.length() <= 0) {
            Log.w(TAG, "src missing " + p);
            return;
        }
        // Signals the old decode loop and wakes it from waitFrame before the main thread tears
        // down its view and surface.
        stopReq.set(true);
        synchronized (frameLock) {
            frameLock.notifyAll();
        }
        paused.set(false);
        activity = act;
        srcPath = p;
        liveParams = params != null ? new JSONObject(params) : null;
        // Teardown and setup run in one main-thread task, so the old overlay is removed before the
        // new one is added. stopReq is cleared only after that removal.
        main.post(() -> {
            stopUiOnly();
            stopReq.set(false);
            running.set(true);
            startUi(act, f, loop, withAudio, layout);
        });
    }

    /**
     * The worker notices the flag at its next poll, up to 40 ms later; the audio change is applied
     * on the main thread.
     */
    public void setPaused(boolean pause) {
        paused.set(pause);
        main.post(() -> {
            try {
                if (audioPlayer != null) {
                    if (pause) {
                        audioPlayer.pause();
                    } else {
                        audioPlayer.start();
                    }
                }
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Callbacks are cleared immediately, so a file that finishes decoding after this call fires
     * neither the ended nor the progress callback.
     */
    public void stop() {
        stopReq.set(true);
        endedCallback = null;
        progressCallback = null;
        synchronized (frameLock) {
            frameLock.notifyAll();
        }
        main.post(() -> {
            stopUiOnly();
            running.set(false);
        });
    }

    /**
     * Runs on the main thread. It sizes and adds the overlay window, prepares audio, and hands
     * decoding to the worker once the GL surface exists.
     */
    private void startUi(
            final Activity act,
            final File f,
            final boolean loop,
            final boolean withAudio,
            final JSONObject layout) {
        // Clears any leftover overlay so that a second one is never stacked on the same activity.
        stopUiOnly();
        try {
            final DisplayMetrics dm = new DisplayMetrics();
            act.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            // Screen size is floored at 360x640, so the clamping below always has a usable bound.
            final int screenW = Math.max(360, dm.widthPixels);
            final int screenH = Math.max(640, dm.heightPixels);
            int left = 0;
            int top = 0;
            int winW = screenW;
            int winH = screenH;
            // 只在 cam-stage 小窗渲染，不做全屏回退。
            if (layout == null
                    || !layout.containsKey("width")
                    || !layout.containsKey("height")
                    || layout.getIntValue("width") <= 80
                    || layout.getIntValue("height") <= 80) {
                Log.e(TAG, "startUi refuse fullscreen fallback (need cam-stage layout)");
                running.set(false);
                return;
            }
            // Negative offsets are clamped to 0, and a missing "top" key means 0.
            try {
                left = Math.max(0, layout.getIntValue("left"));
                top = Math.max(0, layout.containsKey("top") ? layout.getIntValue("top") : 0);
                winW = layout.getIntValue("width");
                if (winW <= 80) {
                    winW = screenW;
                }
                winH = layout.getIntValue("height");
                if (winH <= 80) {
                    winH = screenH;
                }
            } catch (Throwable ignored) {
                // 解析失败：保留已读到的值，其余按整屏尺寸
            }
            // Clamps the window to the screen. For example, a 1080-wide screen with left 900 and
            // width 400 gives 1300 > 1080, so the width becomes 180. If left lies past the screen
            // edge, the width floors at 80.
            if (left + winW > screenW) {
                winW = Math.max(80, screenW - left);
            }
            if (top + winH > screenH) {
                winH = Math.max(80, screenH - top);
            }
            // Example: on a 1080x2400 screen, a 1075x2210 window has 1075 ≥ 1072 and 2210 ≥ 2208,
            // so it is refused as near-fullscreen.
            if (winW >= screenW - 8 && winH >= (int)(screenH * 0.92f)) {
                Log.e(TAG, "startUi refuse near-fullscreen " + winW + "x" + winH
                        + " screen=" + screenW + "x" + screenH);
                running.set(false);
                return;
            }
            overlay = new FrameLayout(act);
            beautyView = new SutuiBeautyGLView(act);
            beautyView.setCaptureLandscape(false);
            overlay.addView(beautyView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // An application-level window over the activity. It is neither focusable nor
            // touchable, so input reaches the activity beneath, and it is translucent.
            final WindowManager.LayoutParams wp = new WindowManager.LayoutParams(
                    winW,
                    winH,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            // START|TOP gravity makes x and y pixel offsets from the top-left corner.
            wp.gravity = Gravity.START | Gravity.TOP;
            wp.x = left;
            wp.y = top;
            act.getWindowManager().addView(overlay, wp);
            if (liveParams != null) {
                SutuiBeautyParamsApplier.apply(beautyView.getParams(), liveParams);
            }
            // The latch and the one-slot array carry the Surface from the view's callback to the
            // worker thread.
            final CountDownLatch surfaceReady = new CountDownLatch(1);
            final Surface[] holder = new Surface[1];
            beautyView.setSurfaceReadyCallback((surface, sw, sh) -> {
                holder[0] = surface;
                surfaceReady.countDown();
            });
            // Audio is prepared synchronously. If preparation fails, the player is released and
            // playback continues video-only.
            if (withAudio) {
                try {
                    audioPlayer = new MediaPlayer();
                    audioPlayer.setDataSource(f.getAbsolutePath());
                    audioPlayer.setLooping(loop);
                    audioPlayer.setVolume(1f, 1f);
                    audioPlayer.prepare();
                } catch (Throwable ae) {
                    Log.w(TAG, "audio prepare", ae);
                    releaseAudio();
                }
            }
            // Captured so the worker's teardown can tell whether this session's view is still the
            // current one.
            final SutuiBeautyGLView sessionView = beautyView;
            worker.execute(() -> {
                try {
                    // Waits up to 8 seconds for the GL surface. On timeout, or if no surface was
                    // delivered, decoding never starts.
                    if (!surfaceReady.await(8, TimeUnit.SECONDS) || holder[0] == null) {
                        Log.e(TAG, "surface-timeout");
                        return;
                    }
                    // Audio starts only once the surface is ready, just before the first decode
                    // pass, so sound and video begin together.
                    main.post(() -> {
                        try {
                            if (audioPlayer != null) {
                                audioPlayer.start();
                            }
                        } catch (Throwable ignored) {}
                    });
                    playLoop(f.getAbsolutePath(), holder[0], loop);
                } catch (Throwable e) {
                    Log.e(TAG, "play", e);
                } finally {
                    // Teardown happens only when a stop was requested. After a non-looping file
                    // ends, the overlay and the running flag stay as they are. A start that
                    // replaced this session has already torn it down on the main thread, so the
                    // newer session's view and flag are left alone.
                    if (stopReq.get()) {
                        main.post(() -> {
                            if (beautyView == sessionView) {
                                stopUiOnly();
                                running.set(false);
                            }
                        });
                    }
                }
            });
            Log.i(TAG, "start " + f.getName()
                    + " layout=" + left + "," + top + "x" + winW + "x" + winH
                    + " 20260817-sutui-beauty-p12-v1097-thinBoost");
        } catch (Throwable e) {
            // Any failure while building the window clears running and removes whatever part of
            // the overlay was added.
            Log.e(TAG, "startUi", e);
            running.set(false);
            stopUiOnly();
        }
    }

    /**
     * Each pass decodes the whole file once. Without looping, the ended callback is read once and
     * posted to the main thread. With looping, the audio is rewound and restarted unless paused.
     */
    private void playLoop(final String path, final Surface surface, final boolean loop)
            throws Exception {
        while (!stopReq.get()) {
            decodeOnce(path, surface);
            if (stopReq.get()) {
                break;
            }
            if (!loop) {
                final Runnable ended = endedCallback;
                if (ended != null) {
                    main.post(() -> {
                        try {
                            ended.run();
                        } catch (Throwable ignored) {}
                    });
                }
                break;
            }
            // 循环播放：每轮重新解码，音轨回到开头
            main.post(() -> {
                try {
                    if (audioPlayer != null) {
                        audioPlayer.seekTo(0);
                        if (!paused.get()) {
                            audioPlayer.start();
                        }
                    }
                } catch (Throwable ignored) {}
            });
        }
    }

    /**
     * Creates a fresh extractor and decoder on every pass and releases both however the pass ends.
     * Decoding renders straight onto the given surface.
     */
    private void decodeOnce(final String path, final Surface surface) throws Exception {
        MediaExtractor ex = new MediaExtractor();
        ex.setDataSource(path);
        // Uses the first track whose MIME type is video; any audio is left to MediaPlayer.
        final int track = selectVideoTrack(ex);
        if (track < 0) {
            ex.release();
            throw new IllegalStateException("no-video-track");
        }
        ex.selectTrack(track);
        final MediaFormat fmt = ex.getTrackFormat(track);
        final String mime = fmt.getString(MediaFormat.KEY_MIME);
        if (mime == null) {
            ex.release();
            throw new IllegalStateException("no-mime");
        }
        try {
            // The duration is refreshed on each pass; if the key is absent, the previous value is
            // kept.
            if (fmt.containsKey(MediaFormat.KEY_DURATION)) {
                durationUs = Math.max(0L, fmt.getLong(MediaFormat.KEY_DURATION));
            }
        } catch (Throwable ignored) {}
        // The decoder is created before the surface check, so that failure path releases it along
        // with the extractor.
        MediaCodec codec = MediaCodec.createDecoderByType(mime);
        if (surface == null || !surface.isValid()) {
            codec.release();
            ex.release();
            throw new IllegalArgumentException("The surface has been released");
        }
        try {
            codec.configure(fmt, surface, null, 0);
            codec.start();
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inEos = false;
            boolean outEos = false;
            // Uses the legacy input buffer array when available, otherwise looks up each buffer by
            // index.
            ByteBuffer[] inputBuffers = null;
            try {
                inputBuffers = codec.getInputBuffers();
            } catch (Throwable ignored) {}
            // Pacing anchors the first rendered frame's timestamp to the wall clock; later frames
            // are scheduled relative to it.
            long ptsBaseUs = -1L;
            long wallBaseMs = 0L;
            while (!outEos && !stopReq.get()) {
                // Pause polls every 40 ms and keeps the codec configured, so resuming continues from
                // the same sample. The time spent paused moves the pacing base on, so frames after a
                // resume are paced again.
                final long pauseStartMs = System.currentTimeMillis();
                while (paused.get() && !stopReq.get()) {
                    try {
                        Thread.sleep(40L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                wallBaseMs += System.currentTimeMillis() - pauseStartMs;
                if (stopReq.get()) {
                    break;
                }
                if (!inEos) {
                    // Feeds at most one sample per iteration. A negative read size means no
                    // samples remain, so an empty end-of-stream buffer is queued.
                    final int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        final ByteBuffer in = inputBuffers != null
                                ? inputBuffers[inIndex]
                                : codec.getInputBuffer(inIndex);
                        if (in == null) {
                            break;
                        }
                        final int size = ex.readSampleData(in, 0);
                        if (size < 0) {
                            codec.queueInputBuffer(
                                    inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inEos = true;
                        } else {
                            final long pts = ex.getSampleTime();
                            codec.queueInputBuffer(inIndex, 0, size, pts, 0);
                            ex.advance();
                        }
                    }
                }
                // Format changes, buffer changes and timeouts skip to the next iteration without
                // rendering anything.
                final int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                        || outIndex == MediaCodec.INFO_TRY_AGAIN_LATER
                        || outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    continue;
                }
                if (outIndex < 0) {
                    continue;
                }
                final boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                if (info.size > 0) {
                    // Example: base pts 0 at wall time 1000 ms and a frame at 40_000 µs give a
                    // target of 1040. If it is now 1010, the worker sleeps 30 ms. It sleeps only
                    // for 3 to 79 ms, so late frames or large gaps render immediately.
                    final long ptsUs = Math.max(0L, info.presentationTimeUs);
                    if (ptsBaseUs < 0) {
                        ptsBaseUs = ptsUs;
                        wallBaseMs = System.currentTimeMillis();
                    } else {
                        final long targetWall = wallBaseMs + (ptsUs - ptsBaseUs) / 1000L;
                        final long sleep = targetWall - System.currentTimeMillis();
                        if (sleep > 2 && sleep < 80) {
                            try {
                                Thread.sleep(sleep);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                    // Cleared before rendering so that waitFrame waits for the notification of
                    // this frame rather than an earlier one.
                    synchronized (frameLock) {
                        frameReady = false;
                    }
                    codec.releaseOutputBuffer(outIndex, true);
                    waitFrame(60L);
                    fireProgress(ptsUs);
                    // The worker waits up to 50 ms for the main thread to request a render, which
                    // limits how far decoding runs ahead of drawing.
                    final CountDownLatch latch = new CountDownLatch(1);
                    main.post(() -> {
                        try {
                            if (beautyView != null) {
                                beautyView.requestRender();
                            }
                            logFaceGateIfNeeded();
                        } catch (Throwable ignored) {}
                        latch.countDown();
                    });
                    try {
                        latch.await(50, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                } else {
                    // Buffers with no data, such as an empty end-of-stream buffer, are returned
                    // without rendering.
                    codec.releaseOutputBuffer(outIndex, false);
                }
                if (eos) {
                    outEos = true;
                }
            }
        } finally {
            // Also reached when a codec call throws, e.g. while the surface is torn down on stop.
            try {
                codec.stop();
            } catch (Throwable ignored) {}
            try {
                codec.release();
            } catch (Throwable ignored) {}
            ex.release();
        }
    }

    /**
     * Throttled on wall time. The timestamp is updated even when no callback is set, and the face
     * values are read on the worker thread.
     */
    private void fireProgress(final long ptsUs) {
        final long nowMs = System.currentTimeMillis();
        if (nowMs - lastProgressFireMs < 200L) {
            return;
        }
        lastProgressFireMs = nowMs;
        final ProgressCallback cb = progressCallback;
        if (cb == null) {
            return;
        }
        boolean hasFace = false;
        int meshCount = 0;
        try {
            final SutuiBeautyGLView view = beautyView;
            if (view != null) {
                SutuiBeautyParams p = view.getParams();
                if (p != null && p.face != null) {
                    hasFace = p.face.hasFace;
                    meshCount = p.face.meshPointCount;
                }
            }
        } catch (Throwable ignored) {}
        // Example: a pts of 2_500_000 µs is reported as 2500 ms.
        final long posMs = Math.max(0L, ptsUs / 1000L);
        final long durMs = Math.max(0L, durationUs / 1000L);
        final boolean hasFaceV = hasFace;
        final int meshV = meshCount;
        main.post(() -> {
            try {
                cb.onProgress(posMs, durMs, hasFaceV, meshV);
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Logs on ticks 1, 46, 91 and so on: the first call and then every 45th.
     */
    private void logFaceGateIfNeeded() {
        faceLogTick++;
        if (faceLogTick % 45 != 1) {
            return;
        }
        try {
            if (beautyView == null) {
                return;
            }
            final SutuiBeautyParams p = beautyView.getParams();
            final boolean hasFace = p != null && p.face != null && p.face.hasFace;
            final int mesh = p != null && p.face != null ? p.face.meshPointCount : 0;
            Log.i(TAG, "filePrev faceGate hasFace=" + hasFace
                    + " mesh=" + mesh
                    + " meshOk=" + (mesh >= 100)
                    + (hasFace ? "" : " noface")
                    + " 20260817-sutui-beauty-p12-v1097-thinBoost");
        } catch (Throwable ignored) {}
    }

    /**
     * Waits in 12 ms slices until a frame is ready, the deadline passes, or a stop is requested.
     * With 60 ms, that is about five slices at most.
     */
    private void waitFrame(final long maxMs) {
        final long deadline = System.currentTimeMillis() + maxMs;
        synchronized (frameLock) {
            while (!frameReady && System.currentTimeMillis() < deadline && !stopReq.get()) {
                try {
                    frameLock.wait(12L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    /**
     * Returns the index of the first track whose MIME starts with "video/", or -1 when there is
     * none.
     */
    private static int selectVideoTrack(final MediaExtractor ex) {
        final int n = ex.getTrackCount();
        for (int i = 0; i < n; i++) {
            final MediaFormat f = ex.getTrackFormat(i);
            final String mime = f.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stop and release are guarded separately, so release still runs if stop throws, and the field
     * is always cleared.
     */
    private void releaseAudio() {
        try {
            if (audioPlayer != null) {
                audioPlayer.stop();
            }
        } catch (Throwable ignored) {}
        try {
            if (audioPlayer != null) {
                audioPlayer.release();
            }
        } catch (Throwable ignored) {}
        audioPlayer = null;
    }

    /**
     * Must run on the main thread. It releases audio and GL, removes the window using the stored
     * activity or the overlay's own context, and clears the fields even if removal fails. It
     * leaves running and stopReq to its callers.
     */
    private void stopUiOnly() {
        releaseAudio();
        try {
            if (beautyView != null) {
                beautyView.releaseGl();
            }
        } catch (Throwable ignored) {}
        try {
            if (overlay != null) {
                Activity act = activity;
                if (act == null) {
                    Context ctx = overlay.getContext();
                    if (ctx instanceof Activity) {
                        act = (Activity) ctx;
                    }
                }
                if (act != null) {
                    act.getWindowManager().removeViewImmediate(overlay);
                }
            }
        } catch (Throwable ignored) {}
        overlay = null;
        beautyView = null;
        srcPath = "";
    }

    private static String normalizePath(final String p) {
        if (p == null) {
            return null;
        }
        String s = p.trim();
        if (s.startsWith("file://")) {
            s = s.substring("file://".length());
        }
        return s;
    }
}
