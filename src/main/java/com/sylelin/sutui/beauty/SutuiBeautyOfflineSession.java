/*
 * Beautifies a local video file offline, one pass at a time, through a shared singleton. process
 * checks its input on the calling thread, then posts startUi to the main thread, which attaches a
 * hidden 4x4 overlay holding a SutuiBeautyGLView and starts a worker that waits for the view's
 * decode surface. The worker probes the size, starts the encoder into a cache file and feeds
 * decoded frames one at a time to the view's surface, waiting on frameLock until
 * notifyFrameAvailable or a timeout. For each frame it posts the frame's pts and a render request
 * to the main thread. Finally it stops the encoder and remuxes the result with the source's audio,
 * or copies the video alone if remuxing fails; the running flag is released on each exit path.
 */
package com.sylelin.sutui.beauty;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 离线本地视频美化：拉起隐藏 SutuiBeautyGLView，解码 → 美化渲染 → 编码到输出文件，再合入原音轨。
 * 解码循环以输出 EOS 为结束条件。
 */
public final class SutuiBeautyOfflineSession {

    private static final String TAG = "SutuiBeautyOffline";
    /**
     * Bounds each dequeueInputBuffer and dequeueOutputBuffer wait to 10 ms, so the decode loop
     * keeps coming back to its cancel check.
     */
    private static final long TIMEOUT_US = 10000L;

    /**
     * onProgress gets a percent clamped to 0..100 by progress() and a stage label; onFinished gets
     * the absolute output path; onError gets a short code such as "busy" or "cancelled", or an
     * exception message.
     */
    public interface Callback {
        void onProgress(int percent, String stage);
        void onFinished(String outputPath);
        void onError(String message);
    }

    /**
     * All fields below are shared by every call, which is why running admits only one pass at a
     * time.
     */
    private static final SutuiBeautyOfflineSession INSTANCE = new SutuiBeautyOfflineSession();

    public static SutuiBeautyOfflineSession get() {
        return INSTANCE;
    }

    /**
     * Every view operation is posted here, and the handler runs posts in order, so size changes
     * posted before startEncode reach the view first.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Cleared at the start of each accepted process call and set by cancel(); checked by
     * waitFrame, the decode loop and around the remux step.
     */
    private final AtomicBoolean cancel = new AtomicBoolean(false);
    /**
     * Claimed by compareAndSet in process and released by each exit: the early validation returns,
     * the startUi catch, fail(), or the worker's finally after success.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Used by startUi only when process receives null beautyParams; volatile because stashParams
     * may run on any thread.
     */
    private volatile JSONObject stashedParams;

    /**
     * Created and stopped on the worker thread; set back to null once stopped.
     */
    private SutuiBeautyVideoEncoder encoder;

    /**
     * Created in startUi and cleared by stopUiOnly, both on the main thread.
     */
    private FrameLayout overlay;
    private SutuiBeautyGLView beautyView;
    /** 解码线程在此等待美化视图通知新帧可用 */
    private final Object frameLock = new Object();
    /**
     * Guarded by frameLock: the decode loop clears it before sending a frame to the surface, and
     * notifyFrameAvailable sets it.
     */
    private boolean frameReady;

    public boolean isRunning() {
        return running.get();
    }

    /** 暂存美化参数，process 未传参数时使用；视图已存在时立即应用 */
    public void stashParams(JSONObject options) {
        if (options == null) {
            return;
        }
        stashedParams = new JSONObject(options);
        // While a pass has a view, the new options are also applied to it at once and a redraw is
        // requested; failures are swallowed, so the stash still takes effect.
        if (beautyView != null) {
            try {
                SutuiBeautyParamsApplier.apply(beautyView.getParams(), options);
                beautyView.requestRender();
            } catch (Throwable ignored) {
                /* ignore */
            }
        }
    }

    /**
     * Does not stop the pass directly: it sets the flag and wakes any waitFrame so the worker
     * notices within one loop iteration and ends through the "cancelled" error path.
     */
    public void cancel() {
        cancel.set(true);
        synchronized (frameLock) {
            frameLock.notifyAll();
        }
    }

    /**
     * Returns at once. Validation failures are reported synchronously through onError on the
     * calling thread. An empty outPath means the result goes to the cache directory.
     */
    public void process(
            Activity activity,
            String srcPath,
            String outPath,
            JSONObject beautyParams,
            Callback callback) {
        // Checked before running is claimed, so this rejection leaves the flag untouched.
        if (activity == null) {
            if (callback != null) {
                callback.onError("no-activity");
            }
            return;
        }
        // A second concurrent call gets "busy" and does not disturb the pass already under way.
        if (!running.compareAndSet(false, true)) {
            if (callback != null) {
                callback.onError("busy");
            }
            return;
        }
        // Reset only after the claim succeeds, so a rejected call cannot clear a cancel meant for
        // the running pass.
        cancel.set(false);
        final String src = normalizePath(srcPath);
        final String out = normalizePath(outPath);
        if (src == null || src.isEmpty()) {
            running.set(false);
            if (callback != null) {
                callback.onError("no-src");
            }
            return;
        }
        final File srcFile = new File(src);
        // Every early return after the claim releases running before reporting the error.
        if (!srcFile.isFile()) {
            running.set(false);
            if (callback != null) {
                callback.onError("src-missing");
            }
            return;
        }

        // Views must be created and windows added on the main thread, so everything else starts
        // there.
        main.post(() -> startUi(activity, srcFile, out, beautyParams, callback));
    }

    private void startUi(
            Activity activity,
            File srcFile,
            String outPath,
            JSONObject beautyParams,
            Callback callback) {
        // Tears down any overlay left over from an earlier pass before building a new one.
        stopUiOnly();
        try {
            progress(callback, 2, "prepare");
            overlay = new FrameLayout(activity);
            beautyView = new SutuiBeautyGLView(activity);
            beautyView.setCaptureLandscape(false);
            // A 4x4 view attached through a real window gets a GL surface while staying
            // practically invisible; the flags below keep it from taking focus or touches from the
            // activity.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(4, 4);
            overlay.addView(beautyView, lp);

            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
                    4,
                    4,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            wlp.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
            // If adding the window throws, the catch at the end of this method releases running
            // and reports the error.
            activity.getWindowManager().addView(overlay, wlp);

            // Explicit parameters take priority over stashed ones; the chosen object is reapplied
            // in runDecodeEncode after the view's sizes are reset.
            JSONObject params = beautyParams != null ? beautyParams : stashedParams;
            if (params != null) {
                SutuiBeautyParamsApplier.apply(beautyView.getParams(), params);
            }

            // The latch carries the surface from the view's callback to the worker; the
            // one-element array lets the lambda store it.
            CountDownLatch surfaceWait = new CountDownLatch(1);
            final Surface[] decodeHolder = new Surface[1];
            beautyView.setSurfaceReadyCallback((surface, w, h) -> {
                decodeHolder[0] = surface;
                surfaceWait.countDown();
            });

            worker.execute(() -> {
                boolean failed = true;
                try {
                    // A null surface is treated the same as an 8 second timeout.
                    if (!surfaceWait.await(8, TimeUnit.SECONDS) || decodeHolder[0] == null) {
                        fail(callback, "surface-timeout");
                        return;
                    }
                    // Covers a cancel that arrived while the worker was waiting for the surface.
                    if (cancel.get()) {
                        fail(callback, "cancelled");
                        return;
                    }
                    // runDecodeEncode reports onFinished itself, so reaching the next line means
                    // success.
                    runDecodeEncode(activity, srcFile, outPath, decodeHolder[0], params, callback);
                    failed = false;
                } catch (Throwable t) {
                    Log.e(TAG, "process", t);
                    fail(callback, t.getMessage() != null ? t.getMessage() : "process-fail");
                } finally {
                    // Teardown is posted to main because views belong to that thread. After a
                    // failure, fail() has already torn down and cleared running, and a run its
                    // onError started may own the view and the flag now, so they are left alone.
                    if (!failed) {
                        main.post(this::stopUiOnly);
                        running.set(false);
                    }
                }
            });
        } catch (Throwable t) {
            // Reached only when building the UI failed, before the worker could run, so running
            // and the view are released here.
            Log.e(TAG, "startUi", t);
            running.set(false);
            stopUiOnly();
            if (callback != null) {
                callback.onError(t.getMessage() != null ? t.getMessage() : "start-fail");
            }
        }
    }

    /**
     * Runs on the worker thread: size calculation, encoder start, frame-by-frame decode into the
     * view, encoder stop, then audio remux into the final file. Every failure is thrown to the
     * caller, which reports it through fail().
     */
    private void runDecodeEncode(
            Context context,
            File srcFile,
            String outPath,
            Surface beautySurface,
            JSONObject beautyParams,
            Callback callback) throws Exception {
        progress(callback, 5, "probe");
        int[] wh = probeVideoSize(srcFile.getAbsolutePath());
        // A failed probe returns zeros, which fall back to 720x1280.
        int srcW = wh[0] > 0 ? wh[0] : 720;
        int srcH = wh[1] > 0 ? wh[1] : 1280;
        // Forces portrait, so width never exceeds height: a probed 1920x1080 becomes 1080x1920.
        if (srcW > srcH) {
            int tmp = srcW;
            srcW = srcH;
            srcH = tmp;
        }
        /* 编码宽度上限，可由参数 maxEncodeWidth 在 720~1080 间调整 */
        int maxEncodeW = 1080;
        try {
            if (beautyParams != null && beautyParams.containsKey("maxEncodeWidth")) {
                // Clamped to 720..1080, so 540 becomes 720 and 2000 becomes 1080; a value that
                // cannot be read as an int leaves the default of 1080.
                maxEncodeW = Math.max(720, Math.min(1080, beautyParams.getIntValue("maxEncodeWidth")));
            }
        } catch (Throwable ignored) {
            /* ignore */
        }
        // Keeps the source aspect ratio. For example, 1081x1921 gives encW 1080 and encH
        // round(1919.22) = 1919, which is odd and becomes 1920. Only the height is rounded to
        // even.
        int encW = Math.min(maxEncodeW, srcW);
        int encH = Math.round(encW * (srcH / (float) Math.max(1, srcW)));
        encH = (encH & 1) == 1 ? encH + 1 : encH;
        // 1080x1920 gives 1080*1920*4 = 8,294,400 bps; 720x1280 gives 3,686,400, which is raised
        // to the 4,000,000 floor.
        int bitRate = Math.max(4_000_000, encW * encH * 4);

        // 在主线程重设相机与编码尺寸，并重新应用美化参数
        final int capW = srcW;
        final int capH = srcH;
        final int encWF = encW;
        final int encHF = encH;
        // Not awaited, but it is queued ahead of the startEncode post below, so the view has its
        // new sizes before it receives the encoder surface.
        main.post(() -> {
            try {
                if (beautyView != null) {
                    beautyView.clearCameraSizeLock();
                    beautyView.setCameraSize(capW, capH);
                    beautyView.setEncodeSize(encWF, encHF);
                    if (beautyParams != null) {
                        SutuiBeautyParamsApplier.apply(beautyView.getParams(), beautyParams);
                    }
                }
            } catch (Throwable ignored) {
                /* ignore */
            }
        });

        // The timestamp in the name keeps temp files from separate passes apart; the temp file is
        // deleted on success and on the failure paths below.
        File tmpVideo = new File(context.getCacheDir(), "sutui_offline_v_" + System.currentTimeMillis() + ".mp4");
        File finalOut = (outPath != null && outPath.length() > 0)
                ? new File(outPath)
                : new File(context.getCacheDir(), "sutui_offline_out_" + System.currentTimeMillis() + ".mp4");

        progress(callback, 8, "encoder");
        CountDownLatch encDone = new CountDownLatch(1);
        final String[] encErr = new String[1];
        // Both onFinished and onError release encDone; onError also records its message, which is
        // checked after the encoder is stopped.
        encoder = new SutuiBeautyVideoEncoder(encW, encH, bitRate, false, new SutuiBeautyVideoEncoder.Callback() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onFinished(String path, long durationMs) {
                encDone.countDown();
            }

            @Override
            public void onError(String message) {
                encErr[0] = message != null ? message : "encode-error";
                encDone.countDown();
            }
        });
        encoder.start(tmpVideo);

        try {
            Surface encInput = encoder.getInputSurface();
            // Thrown inside the try, so the catch below still stops the encoder and deletes the
            // temp file.
            if (encInput == null) {
                throw new IllegalStateException("no-encoder-surface");
            }
            main.post(() -> {
                try {
                    if (beautyView != null) {
                        beautyView.startEncode(encInput);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "startEncode", t);
                }
            });
            // 留出时间让主线程接上编码表面
            Thread.sleep(120L);

            progress(callback, 12, "decode");
            // Blocks until the decoder's output end of stream or a cancel; on cancel it throws
            // "cancelled", which this catch rethrows after cleanup.
            decodeToBeauty(srcFile.getAbsolutePath(), beautySurface, callback);
        } catch (Exception e) {
            // A cancel or a failure after the encoder started still stops it and removes its
            // temporary video.
            try {
                encoder.stop();
            } catch (Throwable t) {
                Log.w(TAG, "encoder.stop", t);
            }
            encoder = null;
            safeDelete(tmpVideo);
            throw e;
        }

        progress(callback, 88, "finish-encode");
        // The view stops feeding the encoder on the main thread; this is not awaited before
        // encoder.stop() below.
        main.post(() -> {
            try {
                if (beautyView != null) {
                    beautyView.stopEncode();
                }
            } catch (Throwable ignored) {
                /* ignore */
            }
        });
        progress(callback, 90, "finish-encode");
        try {
            if (encoder != null) {
                encoder.stop();
            }
        } catch (Throwable t) {
            Log.w(TAG, "encoder.stop", t);
        }
        encoder = null;

        // Waits up to 20 s for the encoder's onFinished or onError; if the encoder already
        // reported, the latch is already at zero and this returns at once.
        if (!encDone.await(20, TimeUnit.SECONDS)) {
            throw new IllegalStateException("encode-timeout");
        }
        if (encErr[0] != null) {
            throw new IllegalStateException(encErr[0]);
        }

        // Each cancel check near the remux deletes the temp video, and the check after the remux
        // also deletes the partly written output.
        if (cancel.get()) {
            safeDelete(tmpVideo);
            throw new IllegalStateException("cancelled");
        }
        progress(callback, 92, "mux-audio");
        if (cancel.get()) {
            safeDelete(tmpVideo);
            throw new IllegalStateException("cancelled");
        }
        // Returns false if the encoded file has no video track or any step throws. In that case
        // the encoded video is copied as is and the output has no audio. A source without audio
        // still remuxes, with video only.
        boolean muxed = remuxWithAudio(srcFile.getAbsolutePath(), tmpVideo.getAbsolutePath(), finalOut.getAbsolutePath());
        if (cancel.get()) {
            safeDelete(tmpVideo);
            safeDelete(finalOut);
            throw new IllegalStateException("cancelled");
        }
        progress(callback, 96, "mux-audio");
        if (!muxed) {
            copyFile(tmpVideo, finalOut);
        }
        safeDelete(tmpVideo);

        progress(callback, 100, "done");
        Log.i(TAG, "done out=" + finalOut.getAbsolutePath() + " 20260817-sutui-beauty-p12-v1097-thinBoost");
        if (callback != null) {
            // Called on the worker thread; the worker's finally then posts the view teardown and
            // releases running.
            callback.onFinished(finalOut.getAbsolutePath());
        }
    }

    /**
     * The decoder is configured with the view's surface, and each rendered frame is released to it
     * one at a time. The loop waits for the view's frame signal, then posts the pts and a render
     * request before taking the next output buffer.
     */
    private void decodeToBeauty(
            String srcPath,
            Surface beautySurface,
            Callback callback) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(srcPath);
        // Uses the first video track; the remux step later takes the first audio track from the
        // same file.
        int videoTrack = selectVideoTrack(extractor);
        if (videoTrack < 0) {
            extractor.release();
            throw new IllegalStateException("no-video-track");
        }
        extractor.selectTrack(videoTrack);
        MediaFormat format = extractor.getTrackFormat(videoTrack);
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (mime == null) {
            extractor.release();
            throw new IllegalStateException("no-mime");
        }
        // Used only for progress; when the container gives no duration, no "beauty" progress is
        // reported.
        long durationUs = format.containsKey(MediaFormat.KEY_DURATION)
                ? format.getLong(MediaFormat.KEY_DURATION)
                : 0L;

        MediaCodec decoder = MediaCodec.createDecoderByType(mime);
        int frameIndex = 0;
        try {
            decoder.configure(format, beautySurface, null, 0);
            decoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputEos = false;
            boolean outputEos = false;
            // Fetches the decoder's input buffers as an array up front; when that fails, each
            // buffer is requested by index below.
            java.nio.ByteBuffer[] codecInputs = null;
            try {
                codecInputs = decoder.getInputBuffers();
            } catch (Throwable ignored) {
                /* API 21+ 可能无旧式 buffers，改用 getInputBuffer */
            }
            while (!outputEos && !cancel.get()) {
                if (!inputEos) {
                    // Feeds at most one sample per iteration, so input and output stay
                    // interleaved.
                    int inIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        java.nio.ByteBuffer inBuf = codecInputs != null
                                ? codecInputs[inIndex]
                                : decoder.getInputBuffer(inIndex);
                        if (inBuf == null) {
                            break;
                        }
                        int sampleSize = extractor.readSampleData(inBuf, 0);
                        // A negative size means the extractor is exhausted, so an empty buffer
                        // flagged end of stream is queued and no further input is read.
                        if (sampleSize < 0) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEos = true;
                        } else {
                            long pts = extractor.getSampleTime();
                            decoder.queueInputBuffer(inIndex, 0, sampleSize, pts, 0);
                            extractor.advance();
                        }
                    }
                }
                int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED
                        || outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                        || outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // These informational codes carry no frame; the next iteration continues
                    // feeding input.
                    continue;
                }
                if (outIndex >= 0) {
                    boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    if (info.size > 0) {
                        // Cleared before the buffer is released to the surface, so a signal left
                        // over from the previous frame cannot end the wait for this one.
                        synchronized (frameLock) {
                            frameReady = false;
                        }
                        decoder.releaseOutputBuffer(outIndex, true);
                        waitFrame(80L);

                        // Negative timestamps are clamped to 0 before they reach the view.
                        long ptsU = Math.max(0L, info.presentationTimeUs);
                        CountDownLatch encodedSignal = new CountDownLatch(1);
                        main.post(() -> {
                            try {
                                if (beautyView != null) {
                                    // 先记 pts，再 requestRender
                                    beautyView.setEncodePresentationTimeUs(ptsU);
                                    beautyView.requestRender();
                                }
                            } catch (Throwable ignored) {
                                /* ignore */
                            } finally {
                                encodedSignal.countDown();
                            }
                        });
                        try {
                            // Waits up to 80 ms for the main thread to run the post above, which
                            // is not the same as waiting for the frame to be rendered.
                            encodedSignal.await(80L, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        if (beautyView != null) {
                            beautyView.awaitEncodeFrame(45L);
                        }

                        frameIndex++;
                        // Reports every sixth frame and maps pts onto 12..82: with a 10 s
                        // duration, a pts of 5,000,000 us gives 12 + 35 = 47.
                        if (durationUs > 0 && (frameIndex % 6 == 0)) {
                            int pct = 12 + (int) Math.min(70, (ptsU * 70L / durationUs));
                            progress(callback, pct, "beauty");
                        }
                    } else {
                        // Zero-size buffers, which can include the end-of-stream buffer, are
                        // released without rendering.
                        decoder.releaseOutputBuffer(outIndex, false);
                    }
                    if (eos) {
                        outputEos = true;
                    }
                }
            }
        } finally {
            // Also reached when a codec call throws on a corrupt or unsupported file.
            try {
                decoder.stop();
            } catch (Throwable ignored) {
                /* ignore */
            }
            try {
                decoder.release();
            } catch (Throwable ignored) {
                /* ignore */
            }
            extractor.release();
        }
        // Checked after the codec and extractor are freed, so a cancelled decode does not leak
        // them.
        if (cancel.get()) {
            throw new IllegalStateException("cancelled");
        }
        Log.i(TAG, "decoded frames=" + frameIndex + " 20260817-sutui-beauty-p12-v1097-thinBoost");
    }

    /**
     * Waits in 16 ms slices until frameReady, the deadline or a cancel; on timeout it returns
     * quietly, so a missed signal only delays the current frame. An interrupt restores the
     * interrupt flag and returns.
     */
    private void waitFrame(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (frameLock) {
            while (!frameReady && System.currentTimeMillis() < deadline && !cancel.get()) {
                try {
                    frameLock.wait(16L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Sets the flag under the lock and wakes waitFrame at once, instead of leaving it to the next
     * 16 ms slice.
     */
    void notifyFrameAvailable() {
        synchronized (frameLock) {
            frameReady = true;
            frameLock.notifyAll();
        }
    }

    /**
     * Must run on the main thread. It can be called more than once, because later calls find both
     * fields null. Clearing the fields makes later posted tasks skip the view.
     */
    private void stopUiOnly() {
        try {
            if (beautyView != null) {
                beautyView.stopEncode();
                beautyView.releaseGl();
            }
        } catch (Throwable ignored) {
            /* ignore */
        }
        try {
            // The overlay was built with the activity, so its context gives the window manager it
            // was added to; removeViewImmediate detaches it synchronously.
            if (overlay != null && overlay.getContext() instanceof Activity) {
                ((Activity) overlay.getContext()).getWindowManager().removeViewImmediate(overlay);
            }
        } catch (Throwable ignored) {
            /* ignore */
        }
        overlay = null;
        beautyView = null;
    }

    /**
     * Exceptions thrown by the listener are swallowed, so a faulty listener cannot abort the pass.
     */
    private void progress(Callback callback, int pct, String stage) {
        if (callback == null) {
            return;
        }
        try {
            callback.onProgress(Math.max(0, Math.min(100, pct)), stage);
        } catch (Throwable ignored) {
            /* ignore */
        }
    }

    /**
     * Releases running before onError, so a new process call made from inside onError is accepted;
     * the teardown is posted, not run, because this usually runs on the worker thread.
     */
    private void fail(Callback callback, String message) {
        running.set(false);
        main.post(this::stopUiOnly);
        if (callback != null) {
            callback.onError(message != null ? message : "fail");
        }
    }

    private static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        String p = path.trim();
        if (p.startsWith("file://")) {
            p = p.substring(7);
        }
        return p;
    }

    /**
     * Returns the index of the first track whose MIME type starts with "video/", or -1 if there is
     * none.
     */
    private static int selectVideoTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first audio track, or -1 if there is none.
     */
    private static int selectAudioTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the displayed size: a stored 1920x1080 with rotation 90 returns 1080x1920. The swap
     * happens only after all three values parse, and a failure leaves zeros for anything not yet
     * parsed.
     */
    private static int[] probeVideoSize(String path) {
        android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
        int w = 0;
        int h = 0;
        try {
            mmr.setDataSource(path);
            String wStr = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String hStr = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotStr = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            w = wStr != null ? Integer.parseInt(wStr) : 0;
            h = hStr != null ? Integer.parseInt(hStr) : 0;
            int rot = rotStr != null ? Integer.parseInt(rotStr) : 0;
            if (rot == 90 || rot == 270) {
                int tmp = w;
                w = h;
                h = tmp;
            }
        } catch (Throwable t) {
            /* 保留已解析出的尺寸 */
        } finally {
            try {
                mmr.release();
            } catch (Throwable ignored) {
                /* ignore */
            }
        }
        return new int[]{w, h};
    }

    /**
     * Takes video from the encoded file and audio from the source, and writes an MP4 to out,
     * creating its parent directory. Returns true only if the muxer stopped normally.
     */
    private static boolean remuxWithAudio(String srcVideo, String encodedVideo, String out) {
        MediaExtractor aex = new MediaExtractor();
        MediaExtractor vOnly = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            aex.setDataSource(srcVideo);
            vOnly.setDataSource(encodedVideo);
            int vTrack = selectVideoTrack(vOnly);
            int aTrack = selectAudioTrack(aex);
            if (vTrack < 0) {
                return false;
            }
            vOnly.selectTrack(vTrack);
            MediaFormat vFormat = vOnly.getTrackFormat(vTrack);
            File outFile = new File(out);
            File parent = outFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            muxer = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            /* 不写旋转提示 */
            try {
                muxer.setOrientationHint(0);
            } catch (Throwable ignored) {
                /* ignore */
            }
            int outVTrack = muxer.addTrack(vFormat);
            int outATrack = -1;
            if (aTrack >= 0) {
                aex.selectTrack(aTrack);
                MediaFormat aFormat = aex.getTrackFormat(aTrack);
                outATrack = muxer.addTrack(aFormat);
            }
            muxer.start();
            // Video is written first so its last timestamp can limit the audio. If video ended at
            // 9,966,000 us, later audio samples are dropped; a result of 0 leaves the audio
            // unbounded.
            long videoEndUs = copySamples(vOnly, muxer, outVTrack, Long.MAX_VALUE);
            if (outATrack >= 0) {
                long audioCut = videoEndUs > 0 ? videoEndUs : Long.MAX_VALUE;
                copySamples(aex, muxer, outATrack, audioCut);
            }
            muxer.stop();
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "remuxWithAudio", t);
            return false;
        } finally {
            try {
                aex.release();
            } catch (Throwable ignored) {
                /* ignore */
            }
            try {
                vOnly.release();
            } catch (Throwable ignored) {
                /* ignore */
            }
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Throwable ignored) {
                    /* ignore */
                }
            }
        }
    }

    /**
     * @return 已写入采样的最大时间（us）
     */
    private static long copySamples(MediaExtractor ex, MediaMuxer muxer, int track, long maxTimeUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(1024 * 1024);
        long lastUs = 0L;
        while (true) {
            int size = ex.readSampleData(buf, 0);
            if (size < 0) {
                break;
            }
            long us = ex.getSampleTime();
            if (us > maxTimeUs) {
                break;
            }
            info.offset = 0;
            info.size = size;
            info.presentationTimeUs = us;
            info.flags = ex.getSampleFlags();
            muxer.writeSampleData(track, buf, info);
            lastUs = Math.max(lastUs, us);
            ex.advance();
        }
        return lastUs;
    }

    /**
     * Does nothing when the source and target are the same path; otherwise it creates the target's
     * parent and copies everything in one transferFrom call.
     */
    private static void copyFile(File src, File dst) throws Exception {
        if (src.getAbsolutePath().equals(dst.getAbsolutePath())) {
            return;
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (java.nio.channels.FileChannel in = new java.io.FileInputStream(src).getChannel();
             java.nio.channels.FileChannel out = new java.io.FileOutputStream(dst).getChannel()) {
            out.transferFrom(in, 0, in.size());
        }
    }

    /**
     * Ignores both the result of the delete and any exception, so cleanup never replaces the error
     * that triggered it.
     */
    private static void safeDelete(File f) {
        try {
            if (f != null && f.exists()) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        } catch (Throwable ignored) {
            /* ignore */
        }
    }
}
