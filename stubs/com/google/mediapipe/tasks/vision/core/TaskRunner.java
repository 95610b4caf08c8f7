/* Stand-in helper for MediaPipe vision tasks (MediaPipe tasks are not served): loads the model file and checks how a task is fed. */
package com.google.mediapipe.tasks.vision.core;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;

import java.io.InputStream;

/** What every stand-in task shares: a readable model asset, its running mode, increasing video timestamps. */
public final class TaskRunner {
    private final RunningMode mode;
    private long lastTsMs = Long.MIN_VALUE;
    private boolean closed;

    /** Reads the model asset to its end; a missing or empty file fails as a missing model does. */
    public TaskRunner(Context context, String modelAssetPath, RunningMode mode) {
        if (context == null) throw new IllegalArgumentException("context is null");
        long size = 0;
        try (InputStream in = context.getAssets().open(modelAssetPath)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) size += n;
        } catch (Exception e) {
            throw new IllegalStateException("model asset not readable: " + modelAssetPath, e);
        }
        if (size == 0) throw new IllegalStateException("model asset is empty: " + modelAssetPath);
        this.mode = mode != null ? mode : RunningMode.IMAGE;
    }

    /** Checks a call in IMAGE mode. */
    public synchronized void checkImage(MPImage image) {
        check(image, RunningMode.IMAGE);
    }

    /** Checks a call in VIDEO mode: timestamps must increase. */
    public synchronized void checkVideo(MPImage image, long timestampMs) {
        check(image, RunningMode.VIDEO);
        if (timestampMs <= lastTsMs) {
            throw new IllegalArgumentException("timestamp " + timestampMs + " not after " + lastTsMs);
        }
        lastTsMs = timestampMs;
    }

    public synchronized void close() {
        closed = true;
    }

    private void check(MPImage image, RunningMode want) {
        if (closed) throw new IllegalStateException("task is closed");
        if (mode != want) throw new IllegalStateException("task runs in " + mode + " mode, not " + want);
        if (image == null) throw new IllegalArgumentException("image is null");
    }
}
