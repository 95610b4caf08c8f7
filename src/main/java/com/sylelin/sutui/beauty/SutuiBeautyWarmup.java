/*
 * Reads the face landmarker model asset from start to end once, on a single background thread
 * running below normal priority, and records whether the read succeeded. Only the first prefetch
 * call with a non-null context schedules the read; later calls return at once. isReady stays false
 * until that read finishes, and stays false if it fails.
 */
package com.sylelin.sutui.beauty;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 在后台预读美颜管线依赖的资源：只做 Asset 可达性探测 + 标记。
 */
public final class SutuiBeautyWarmup {

    private static final String TAG = "SutuiBeautyWarmup";
    private static final AtomicBoolean started = new AtomicBoolean(false);
    private static final AtomicBoolean ready = new AtomicBoolean(false);
    private static final ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sutui-beauty-warmup");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    private SutuiBeautyWarmup() {}

    /** 只执行一次，重复调用忽略 */
    public static void prefetch(Context context) {
        // compareAndSet lets exactly one caller schedule the read even if several call at once. A
        // null context returns before the flag is touched, so a later call with a real context
        // still runs.
        if (context == null || !started.compareAndSet(false, true)) return;
        // The application context is captured, so the queued task does not keep the caller's own
        // context reachable.
        final Context app = context.getApplicationContext();
        exec.execute(() -> {
            long t0 = System.currentTimeMillis();
            boolean ok = drainAsset(app, "nn/face_landmarker.task");
            ready.set(ok);
            Log.i(TAG, "prefetch landmarker=" + ok
                + " ms=" + (System.currentTimeMillis() - t0)
                + " 20260817-sutui-beauty-p12-v1097-thinBoost");
        });
    }

    /**
     * Reads 64 KB at a time and discards the bytes. Returns true only if the whole stream is read
     * without an exception; a missing asset or a read failure returns false.
     */
    private static boolean drainAsset(Context app, String path) {
        try (InputStream in = app.getAssets().open(path)) {
            byte[] buf = new byte[64 * 1024];
            while (in.read(buf) >= 0) {
                // drain to warm page cache hints
            }
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "prefetch miss " + path);
            return false;
        }
    }

    public static boolean isReady() {
        return ready.get();
    }
}
