/*
 * Turns a single image into a beauty-processed JPEG. It encodes the image as a one-image video,
 * runs that video through SutuiBeautyOfflineSession, and saves the first frame of the result.
 * process checks its input on the calling thread, then encodes, waits and extracts on a worker
 * thread, reporting progress and outcome through Callback. The failure reason is also kept in the
 * static lastError, which fail and extractJpeg write and each call to process resets. Both
 * intermediate videos are deleted when the worker ends, whatever the outcome.
 */
package com.sylelin.sutui.beauty;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 单图美颜：图片 → 单图视频 → 离线美颜 → 首帧 JPEG。
 */
public final class SutuiBeautyOfflineImage {

    /**
     * Progress starts at 5 and reaches 100 on success, with stage names image, beauty, done or
     * whatever the session reports. The outcome arrives as onFinished with the JPEG path or
     * onError with a reason string.
     */
    public interface Callback {
        void onProgress(int percent, String stage);
        void onFinished(String outPath);
        void onError(String reason);
    }

    private static final String TAG = "SutuiBeautyOfflineImg";
    /**
     * Shared by all calls and threads, and volatile so a reader on another thread sees the latest
     * reason.
     */
    public static volatile String lastError = "";

    private SutuiBeautyOfflineImage() {}

    public static void process(final Activity activity, final Context ctx,
                               final String srcUri, final String outPath,
                               final JSONObject options, final Callback cb) {
        lastError = "";
        // These early failures call back on the calling thread, while later ones come from the
        // worker thread.
        if (activity == null || ctx == null) {
            fail(cb, "no-activity");
            return;
        }
        final String imgPath = SutuiMediaPath.toLocalFile(ctx, srcUri);
        if (imgPath == null || imgPath.length() == 0 || !new File(imgPath).isFile()) {
            fail(cb, "bad-src");
            return;
        }
        // A null or blank outPath falls back to a timestamped JPEG in the app cache directory.
        final String out = outPath != null && !outPath.trim().isEmpty() ? outPath
                : new File(ctx.getCacheDir(), "sutui_beauty_img_" + System.currentTimeMillis() + ".jpg")
                .getAbsolutePath();
        progress(cb, 5, "image");
        new Thread(() -> {
            File stillVideo = null;
            File stillBeauty = null;
            try {
                List<String> one = new ArrayList<>();
                one.add(imgPath);
                stillVideo = new File(ctx.getCacheDir(),
                        "sutui_still_" + System.currentTimeMillis() + ".mp4");
                progress(cb, 12, "image");
                if (!SutuiImagesToVideo.encode(one, stillVideo.getAbsolutePath(), 240, "fade", true)
                        || !stillVideo.isFile()) {
                    // Prefers the encoder's own lastError when it is non-empty, and otherwise uses
                    // a generic reason.
                    fail(cb, SutuiImagesToVideo.lastError != null && SutuiImagesToVideo.lastError.length() > 0
                            ? SutuiImagesToVideo.lastError : "still-slides-fail");
                    return;
                }
                stillBeauty = new File(ctx.getCacheDir(),
                        "sutui_still_b_" + System.currentTimeMillis() + ".mp4");
                progress(cb, 28, "beauty");
                final CountDownLatch latch = new CountDownLatch(1);
                final AtomicReference<String> err = new AtomicReference<>(null);
                final AtomicReference<String> beautyPath = new AtomicReference<>(null);
                final String stillIn = stillVideo.getAbsolutePath();
                final String stillBOut = stillBeauty.getAbsolutePath();
                // The session is started on the UI thread while this worker blocks on the latch.
                // Either onFinished or onError counts the latch down and passes the path or reason
                // back through the atomic references.
                activity.runOnUiThread(() -> SutuiBeautyOfflineSession.get().process(activity, stillIn, stillBOut,
                        options, new SutuiBeautyOfflineSession.Callback() {
                            @Override
                            public void onProgress(int percent, String stage) {
                                // Maps the session's 0–100 onto 28–88. For example, 50 gives
                                // 28+30=58, anything above 100 caps at 88, and negative values
                                // stay at 28.
                                int p = 28 + Math.max(0, Math.min(60, percent * 60 / 100));
                                progress(cb, p, stage != null ? stage : "beauty");
                            }

                            @Override
                            public void onFinished(String path) {
                                beautyPath.set(path);
                                latch.countDown();
                            }

                            @Override
                            public void onError(String reason) {
                                err.set(reason != null ? reason : "offline-fail");
                                latch.countDown();
                            }
                        }));
                // await returns false if neither session callback fires within 120 seconds, and
                // that case is reported as a timeout.
                if (!latch.await(120, TimeUnit.SECONDS)) {
                    fail(cb, "still-beauty-timeout");
                    return;
                }
                if (err.get() != null) {
                    fail(cb, err.get());
                    return;
                }
                String beautyFile = beautyPath.get();
                // A finished callback whose path does not point to an existing file still counts
                // as a failure.
                if (beautyFile == null || !new File(beautyFile).isFile()) {
                    fail(cb, "still-beauty-empty");
                    return;
                }
                progress(cb, 88, "image");
                if (!extractJpeg(beautyFile, out)) {
                    // extractJpeg sets lastError on exceptions and on a missing frame. If it fails
                    // only on its final size check, lastError is still the empty value set at the
                    // start of process, so the generic reason is used.
                    fail(cb, lastError.length() > 0 ? lastError : "still-extract-fail");
                    return;
                }
                progress(cb, 100, "done");
                if (cb != null) {
                    cb.onFinished(out);
                }
            } catch (Throwable t) {
                Log.e(TAG, "process", t);
                // Any unexpected throw inside the try, including one from a callback, ends in
                // onError with its message or a generic reason.
                fail(cb, t.getMessage() != null ? t.getMessage() : "still-fail");
            } finally {
                try {
                    // Cleanup runs in finally, so the temporary videos are removed after success,
                    // failure and timeout alike, and delete errors are ignored.
                    if (stillVideo != null && stillVideo.isFile()) {
                        stillVideo.delete();
                    }
                } catch (Throwable ignore) {
                }
                try {
                    if (stillBeauty != null && stillBeauty.isFile()) {
                        stillBeauty.delete();
                    }
                } catch (Throwable ignore) {
                }
            }
        }, "sutui-offline-image").start();
    }

    /**
     * Returns true only when a non-empty JPEG exists at outPath. On failure it stores a reason in
     * lastError, except when only that final check fails.
     */
    private static boolean extractJpeg(String videoPath, String outPath) {
        MediaMetadataRetriever mmr = null;
        Bitmap bmp = null;
        java.io.FileOutputStream fos = null;
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(videoPath);
            // OPTION_CLOSEST_SYNC returns the sync frame nearest time 0 rather than decoding to an
            // exact timestamp.
            bmp = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bmp == null || bmp.isRecycled()) {
                lastError = "no-frame";
                return false;
            }
            File out = new File(outPath);
            File dir = out.getParentFile();
            // Missing parent directories are created so the JPEG can be written into a new folder.
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            fos = new java.io.FileOutputStream(out);
            bmp.compress(Bitmap.CompressFormat.JPEG, 92, fos);
            fos.flush();
            return out.isFile() && out.length() > 0L;
        } catch (Throwable t) {
            lastError = t.getMessage() != null ? t.getMessage() : "extract-fail";
            return false;
        } finally {
            // Resources are released in reverse order of creation, each in its own guard so one
            // failure does not skip the others.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable ignore) {
                }
            }
            try {
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            } catch (Throwable ignore) {
            }
            try {
                if (mmr != null) {
                    mmr.release();
                }
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Callback exceptions are swallowed so a throwing listener cannot end the worker early.
     */
    private static void progress(Callback cb, int percent, String stage) {
        if (cb != null) {
            try {
                cb.onProgress(percent, stage);
            } catch (Throwable ignore) {
            }
        }
    }

    private static void fail(Callback cb, String reason) {
        // lastError is set before the callback runs, so the callback can also read it.
        lastError = reason != null ? reason : "fail";
        if (cb != null) {
            try {
                cb.onError(lastError);
            } catch (Throwable ignore) {
            }
        }
    }
}
