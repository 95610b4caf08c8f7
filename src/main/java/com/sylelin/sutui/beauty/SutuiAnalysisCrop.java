/*
 * Builds rectangles for frame analysis. expand pads a box by a clamped share of its size.
 * unionFaceBox joins a padded face box onto a base region. toImageSpace turns a box through a
 * multiple of 90 degrees. Each result is clipped to the frame, and a result that misses the frame
 * or is under 8 pixels on either side is replaced by the full frame.
 */
package com.sylelin.sutui.beauty;

import android.graphics.Rect;

/** 分析框外扩、合并人脸框及按旋转换算坐标。 */
public final class SutuiAnalysisCrop {
    private SutuiAnalysisCrop() {}

    public static Rect expand(Rect r, int width, int height, float ratio) {
        if (r == null || width < 8 || height < 8) {
            return new Rect(0, 0, Math.max(1, width), Math.max(1, height));
        }
        // The ratio is held to 0..0.45, and padding is at least 4 pixels each way. A 100x60 box at
        // 0.2 grows by 20 and 12 pixels; at 0 it grows by 4 each way.
        float ex = Math.max(0f, Math.min(0.45f, ratio));
        int dw = Math.max(4, Math.round(r.width() * ex));
        int dh = Math.max(4, Math.round(r.height() * ex));
        Rect out = new Rect(r.left - dw, r.top - dh, r.right + dw, r.bottom + dh);
        // Rect.intersect clips out in place and returns false when the two boxes do not overlap.
        if (!out.intersect(0, 0, width, height) || out.width() < 8 || out.height() < 8) {
            return new Rect(0, 0, width, height);
        }
        return out;
    }

    /**
     * 将基准区域与外扩后的人脸框合并并裁到帧内；无有效人脸框时只外扩基准区域。
     */
    public static Rect unionFaceBox(Rect fallback, Rect faceBox, int width, int height, float paddingRatio) {
        Rect out = fallback != null ? new Rect(fallback) : new Rect(0, 0, width, height);
        if (faceBox == null || faceBox.width() < 8 || faceBox.height() < 8) {
            return expand(out, width, height, Math.max(0.1f, paddingRatio));
        }
        // Padding is held to 0.08..0.4 with an 8-pixel minimum. A 200-pixel face at 0.02 is raised
        // to 0.08 and gets 16 pixels each side.
        float p = Math.max(0.08f, Math.min(0.4f, paddingRatio));
        int dw = Math.max(8, Math.round(faceBox.width() * p));
        int dh = Math.max(8, Math.round(faceBox.height() * p));
        Rect pad = new Rect(
                faceBox.left - dw, faceBox.top - dh,
                faceBox.right + dw, faceBox.bottom + dh);
        out.union(pad);
        if (!out.intersect(0, 0, width, height) || out.width() < 8 || out.height() < 8) {
            return new Rect(0, 0, width, height);
        }
        return out;
    }

    /** 按旋转角把分析框换算到图像坐标，并裁到旋转后的帧内。 */
    public static Rect toImageSpace(Rect analysisRect, int rotationDegrees,
                                    int framePreviewWidth, int framePreviewHeight) {
        if (analysisRect == null || framePreviewWidth < 2 || framePreviewHeight < 2) {
            return new Rect(0, 0, Math.max(1, framePreviewWidth), Math.max(1, framePreviewHeight));
        }
        Rect r = new Rect(analysisRect);
        // Negative angles are normalized, so -90 becomes 270. Angles that are not 90, 180 or 270
        // after this fall to default and leave the box as is.
        int rot = rotationDegrees % 360;
        if (rot < 0) rot += 360;
        Rect out = new Rect();
        switch (rot) {
            case 90:
                // With a 640x480 frame, (100,50,200,150) maps to (50,440,150,540) inside a 480x640
                // result.
                out.set(r.top, framePreviewWidth - r.right, r.bottom, framePreviewWidth - r.left);
                break;
            case 180:
                out.set(framePreviewWidth - r.right, framePreviewHeight - r.bottom,
                        framePreviewWidth - r.left, framePreviewHeight - r.top);
                break;
            case 270:
                out.set(framePreviewHeight - r.bottom, r.left,
                        framePreviewHeight - r.top, r.right);
                break;
            default:
                out.set(r);
                break;
        }
        int ow = (rot == 90 || rot == 270) ? framePreviewHeight : framePreviewWidth;
        int oh = (rot == 90 || rot == 270) ? framePreviewWidth : framePreviewHeight;
        if (!out.intersect(0, 0, ow, oh) || out.width() < 8 || out.height() < 8) {
            return new Rect(0, 0, Math.max(1, ow), Math.max(1, oh));
        }
        return out;
    }
}
