package com.sylelin.sutui.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker;
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarkerResult;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * 同帧手部遮挡：与人脸共用同一次 RGBA 回读同步检测手部关键点，把每只手的凸包（略外扩）画成遮挡 mask，
 * 以 GL_LUMINANCE 纹理交给口红/腮红材质（纹理坐标与美颜纹理 UV 一致，255 = 手）。
 */
public final class SutuiSameFrameHandLandmarker {
    private static final String TAG = "SutuiSameFrameHand";
    /** The hull is pushed out from its centre by this much, since the points are joint centres, not the skin edge. */
    private static final float HULL_GROW = 0.15f;

    private HandLandmarker landmarker;
    private boolean initTried;
    private Bitmap bmp;
    private byte[] flipped;
    /** Occlusion mask, bottom row first (as the texture), maskW×maskH. */
    private byte[] mask;
    private int maskW, maskH;
    private boolean occ;
    private boolean maskDirty;
    private int occTex;

    /** Builds the detector once (IMAGE mode, two hands); a failed build is not retried every frame. */
    public synchronized void ensure(Context ctx) {
        if (landmarker != null || initTried || ctx == null) return;
        initTried = true;
        try {
            BaseOptions base = BaseOptions.builder()
                    .setModelAssetPath(SutuiBeautyBuild.HAND_LANDMARKER_ASSET).build();
            HandLandmarker.HandLandmarkerOptions options = HandLandmarker.HandLandmarkerOptions.builder()
                    .setBaseOptions(base)
                    .setRunningMode(RunningMode.IMAGE)
                    .setNumHands(2)
                    .build();
            landmarker = HandLandmarker.createFromOptions(ctx.getApplicationContext(), options);
        } catch (Throwable t) {
            Log.w(TAG, "same-frame HandLandmarker init failed", t);
        }
    }

    public synchronized boolean isReady() {
        return landmarker != null;
    }

    /** rgba: glReadPixels output, bottom row first. Rebuilds the mask; false when no hand was found. */
    public synchronized boolean detectSync(long frameId, int w, int h, byte[] rgba) {
        if (landmarker == null || rgba == null || w < 2 || h < 2 || rgba.length < w * h * 4) return false;
        List<List<NormalizedLandmark>> hands = null;
        try {
            int row = w * 4;
            if (flipped == null || flipped.length < row * h) flipped = new byte[row * h];
            for (int y = 0; y < h; y++) System.arraycopy(rgba, y * row, flipped, (h - 1 - y) * row, row);
            if (bmp == null || bmp.isRecycled() || bmp.getWidth() != w || bmp.getHeight() != h) {
                if (bmp != null) bmp.recycle();
                bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            bmp.copyPixelsFromBuffer(ByteBuffer.wrap(flipped, 0, row * h));
            HandLandmarkerResult r = landmarker.detect(new BitmapImageBuilder(bmp).build());
            hands = r != null ? r.landmarks() : null;
        } catch (Throwable t) {
            Log.w(TAG, "detectSync frame=" + frameId, t);
        }
        if (mask == null || maskW != w || maskH != h) {
            mask = new byte[w * h];
            maskW = w;
            maskH = h;
        } else {
            java.util.Arrays.fill(mask, (byte) 0);
        }
        boolean any = false;
        if (hands != null) {
            for (List<NormalizedLandmark> hand : hands) any |= fillHull(hand);
        }
        occ = any;
        maskDirty = true;
        return any;
    }

    /** A hand was found in the last detection. */
    public synchronized boolean hasOcc() {
        return occ;
    }

    /** Uploads the mask if it changed, binds it on texture unit `unit` and returns its id (0 if none). */
    public synchronized int bindOccTexture(int unit) {
        if (mask == null) return 0;
        if (occTex == 0) {
            int[] t = new int[1];
            GLES20.glGenTextures(1, t, 0);
            occTex = t[0];
            maskDirty = true;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, occTex);
        if (maskDirty) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, maskW, maskH, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(mask));
            maskDirty = false;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        return occTex;
    }

    public synchronized void release() {
        try {
            if (landmarker != null) landmarker.close();
        } catch (Throwable ignored) {
        }
        landmarker = null;
        initTried = false;
        if (occTex != 0) GLES20.glDeleteTextures(1, new int[]{occTex}, 0);
        occTex = 0;
        mask = null;
        occ = false;
        if (bmp != null) bmp.recycle();
        bmp = null;
    }

    /** Fills one hand's grown convex hull into the mask; false when the hand has under 3 points. */
    private boolean fillHull(List<NormalizedLandmark> hand) {
        if (hand == null) return false;
        int n = 0;
        float[] xs = new float[hand.size()], ys = new float[hand.size()];
        float cx = 0f, cy = 0f;
        for (NormalizedLandmark p : hand) {
            if (p == null) continue;
            xs[n] = p.x() * maskW;
            ys[n] = (1f - p.y()) * maskH; // bottom row first, as the texture
            cx += xs[n];
            cy += ys[n];
            n++;
        }
        if (n < 3) return false;
        cx /= n;
        cy /= n;
        for (int i = 0; i < n; i++) {
            xs[i] = cx + (xs[i] - cx) * (1f + HULL_GROW);
            ys[i] = cy + (ys[i] - cy) * (1f + HULL_GROW);
        }
        int[] hull = convexHull(xs, ys, n);
        if (hull.length < 3) return false;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i : hull) {
            minX = Math.min(minX, xs[i]);
            maxX = Math.max(maxX, xs[i]);
            minY = Math.min(minY, ys[i]);
            maxY = Math.max(maxY, ys[i]);
        }
        int x0 = Math.max(0, (int) Math.floor(minX)), x1 = Math.min(maskW - 1, (int) Math.ceil(maxX));
        int y0 = Math.max(0, (int) Math.floor(minY)), y1 = Math.min(maskH - 1, (int) Math.ceil(maxY));
        boolean any = false;
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                if (insideCcw(hull, xs, ys, x + 0.5f, y + 0.5f)) {
                    mask[y * maskW + x] = (byte) 255;
                    any = true;
                }
            }
        }
        return any;
    }

    /** Monotone chain; returns the hull's point indices counter-clockwise. */
    private static int[] convexHull(float[] xs, float[] ys, int n) {
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) idx[i] = i;
        java.util.Arrays.sort(idx, (a, b) -> xs[a] != xs[b] ? Float.compare(xs[a], xs[b]) : Float.compare(ys[a], ys[b]));
        int[] h = new int[2 * n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            while (k >= 2 && cross(xs, ys, h[k - 2], h[k - 1], idx[i]) <= 0) k--;
            h[k++] = idx[i];
        }
        for (int i = n - 2, lo = k + 1; i >= 0; i--) {
            while (k >= lo && cross(xs, ys, h[k - 2], h[k - 1], idx[i]) <= 0) k--;
            h[k++] = idx[i];
        }
        return java.util.Arrays.copyOf(h, Math.max(0, k - 1));
    }

    private static float cross(float[] xs, float[] ys, int o, int a, int b) {
        return (xs[a] - xs[o]) * (ys[b] - ys[o]) - (ys[a] - ys[o]) * (xs[b] - xs[o]);
    }

    private static boolean insideCcw(int[] hull, float[] xs, float[] ys, float px, float py) {
        for (int i = 0; i < hull.length; i++) {
            int a = hull[i], b = hull[(i + 1) % hull.length];
            if ((xs[b] - xs[a]) * (py - ys[a]) - (ys[b] - ys[a]) * (px - xs[a]) < 0) return false;
        }
        return true;
    }
}
