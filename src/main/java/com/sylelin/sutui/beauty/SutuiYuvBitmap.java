/*
 * Converts CameraX YUV_420_888 frames to bitmaps in two stages. copyNv21Frame copies the planes
 * into a packed NV21 array together with the frame's size and rotation, so the ImageProxy need not
 * stay open. decodeNv21Frame later turns that copy into a JPEG, decodes it, rotates it upright and
 * shrinks it to a maximum side. Both return null on bad input or on any exception.
 */
package com.sylelin.sutui.beauty;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.util.Log;

import androidx.camera.core.ImageProxy;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * YUV_420_888 ImageProxy → NV21 → Bitmap 转换。
 */
public final class SutuiYuvBitmap {

    private SutuiYuvBitmap() {}

    /** 从 ImageProxy 拷出 NV21 及尺寸、旋转角度。 */
    public static Nv21Frame copyNv21Frame(ImageProxy proxy) {
        if (proxy == null) return null;
        try {
            Image image = proxy.getImage();
            // Only YUV_420_888 is handled, because yuv420ToNv21 reads the three planes as Y, U and
            // V.
            if (image == null || image.getFormat() != ImageFormat.YUV_420_888) {
                return null;
            }
            Nv21Frame f = new Nv21Frame();
            f.w = image.getWidth();
            f.h = image.getHeight();
            f.rot = proxy.getImageInfo().getRotationDegrees();
            f.nv21 = yuv420ToNv21(image);
            return f;
        } catch (Throwable t) {
            Log.w("SutuiYuvBitmap", "copyNv21Frame", t);
            return null;
        }
    }

    /** Bitmap 路径：传入已拷贝的 nv21，不再持有 Image。 */
    public static Bitmap decodeNv21Frame(Nv21Frame frame, int maxSide) {
        if (frame == null || frame.nv21 == null || frame.w <= 0 || frame.h <= 0) return null;
        try {
            YuvImage yuv = new YuvImage(frame.nv21, ImageFormat.NV21, frame.w, frame.h, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // NV21 reaches a Bitmap through a lossy JPEG round trip at quality 70.
            yuv.compressToJpeg(new Rect(0, 0, frame.w, frame.h), 70, baos);
            Bitmap bmp = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
            if (bmp == null) return null;
            // 按帧的旋转角度转正
            if (frame.rot != 0) {
                Matrix m = new Matrix();
                m.postRotate(frame.rot);
                Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                // createBitmap can return the source itself, so the source is recycled only when a
                // new bitmap was made.
                if (rotated != bmp) bmp.recycle();
                bmp = rotated;
            }
            return scaleMax(bmp, maxSide);
        } catch (Throwable t) {
            Log.w("SutuiYuvBitmap", "decodeNv21Frame", t);
            return null;
        }
    }

    /**
     * Example: 1920x1080 with maxSide 640 gives s = 1/3 and a 640x360 result; each side is kept at
     * 8 pixels or more.
     */
    private static Bitmap scaleMax(Bitmap src, int maxSide) {
        if (src == null) return null;
        int w = src.getWidth(), h = src.getHeight();
        int m = Math.max(w, h);
        if (m <= maxSide) return src;
        float s = maxSide / (float) m;
        Bitmap out = Bitmap.createScaledBitmap(src, Math.max(8, Math.round(w * s)), Math.max(8, Math.round(h * s)), true);
        if (out != src) src.recycle();
        return out;
    }

    /**
     * Each plane is walked by its own row and pixel stride, so padded rows and interleaved chroma
     * are both read correctly. The output holds all Y bytes, then V,U pairs at half resolution: a
     * 640x480 frame gives 307200 Y bytes and 76800 pairs, 460800 bytes in total.
     */
    private static byte[] yuv420ToNv21(Image image) {
        int w = image.getWidth(), h = image.getHeight();
        Image.Plane yP = image.getPlanes()[0], uP = image.getPlanes()[1], vP = image.getPlanes()[2];
        ByteBuffer yB = yP.getBuffer(), uB = uP.getBuffer(), vB = vP.getBuffer();
        int yRs = yP.getRowStride(), yPs = yP.getPixelStride();
        int uRs = uP.getRowStride(), uPs = uP.getPixelStride();
        int vRs = vP.getRowStride(), vPs = vP.getPixelStride();
        byte[] nv21 = new byte[w * h * 3 / 2];
        int pos = 0;
        for (int row = 0; row < h; row++) {
            int rowStart = row * yRs;
            for (int col = 0; col < w; col++) {
                nv21[pos++] = yB.get(rowStart + col * yPs);
            }
        }
        int uvW = w / 2, uvH = h / 2;
        for (int row = 0; row < uvH; row++) {
            for (int col = 0; col < uvW; col++) {
                nv21[pos++] = vB.get(row * vRs + col * vPs);
                nv21[pos++] = uB.get(row * uRs + col * uPs);
            }
        }
        return nv21;
    }

    /**
     * Holds an NV21 copy; w and h are the unrotated image size and rot the degrees to rotate for
     * upright display.
     */
    public static final class Nv21Frame {
        public byte[] nv21;
        public int w;
        public int h;
        public int rot;
    }
}
