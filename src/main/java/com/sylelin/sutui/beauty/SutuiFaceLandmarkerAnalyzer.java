/*
 * Runs MediaPipe's face landmarker in video mode on CameraX analysis frames and writes each result
 * into one shared SutuiFaceLandmarks. analyze() drops frames by skip count and a busy flag, then
 * copies the frame as NV21 and decodes it to a bitmap. It maps the camera crop into bitmap space
 * and calls detectForVideo with a strictly increasing millisecond timestamp. fillFromResult scales
 * the points to pixels, widens the crop around them, samples face brightness from the Y plane and
 * fills lm; blendshapes and the transformation matrix then refine mouth, eye and pose values. A
 * smoother finally takes the new mesh or holds the old one, and lm is cleared once a hold window
 * runs out.
 */
package com.sylelin.sutui.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.Image;
import android.util.Log;

import androidx.camera.core.ImageProxy;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;

/**
 * 478 点网格分析器。
 *
 * FaceLandmarker (RunningMode.VIDEO)：detectForVideo(MPImage(bitmap), timestampMs)，时间戳须单调递增。
 * 输出人脸关键点、blendshapes 与面部变换矩阵，填入 {@link SutuiFaceLandmarks}。
 */
public final class SutuiFaceLandmarkerAnalyzer implements SutuiFacePipe {

    private static final String TAG = "SutuiFaceLandmarker";

    /**
     * Shared output object: every pass writes into it in place, and close() and the hold timeouts
     * clear it.
     */
    private final SutuiFaceLandmarks lm;
    /**
     * Null when model creation failed; analyze() then only closes frames, and isReady() reports
     * false.
     */
    private final FaceLandmarker landmarker;
    private final SutuiLandmarkSmoother smoother = new SutuiLandmarkSmoother();
    /**
     * Last timestamp given to detectForVideo, in ms; close() resets it to 0 so a new stream may
     * start at any time value.
     */
    private long lastVideoTsMs;
    private volatile boolean frontCamera = true;
    /**
     * Counts every analyze() call; a frame is analyzed only when frameSkip % analyzeEveryN == 0,
     * so with N = 3 calls 3, 6, 9 run.
     */
    private int frameSkip;
    /** 478 每 N 帧检一次。 */
    private volatile int analyzeEveryN = 1;
    /**
     * -1 before the first result, 0 when no face was found, otherwise the landmark count of the
     * first face, including lists too short to use.
     */
    private volatile int lastMeshCount = -1;
    private volatile int lastAnalyzeOk;
    /**
     * Set for the whole of one analysis; busySinceMs lets the watchdog in analyze() clear it after
     * 1.5 s if it is never released.
     */
    private volatile boolean busy;
    private volatile long busySinceMs;
    /**
     * Makes the summary log fire on calls 1, 31, 61 and so on.
     */
    private int analyzeLogGate;
    /**
     * Wall-clock time of the last frame whose landmarks passed a quality check; it starts at 0, so
     * before any good frame the hold windows count as already expired.
     */
    private long lastOkMs;
    /** 观测用。 */
    private volatile int lastRot = -1;
    private volatile int lastBufW;
    private volatile int lastBufH;

    public int getLastMeshCount() { return lastMeshCount; }

    public int getLastAnalyzeOk() { return lastAnalyzeOk; }

    public boolean isBusy() { return busy; }

    public int getLastRot() { return lastRot; }

    public int getLastBufW() { return lastBufW; }

    public int getLastBufH() { return lastBufH; }

    /**
     * Model options ask for one face, 0.3 thresholds for detection, presence and tracking, and
     * both blendshapes and transformation matrices, which applyBlendshapes and applyFacialMatrix
     * read. Any Throwable during creation is logged and leaves landmarker null.
     */
    public SutuiFaceLandmarkerAnalyzer(Context ctx, SutuiFaceLandmarks lm) {
        this.lm = lm;
        FaceLandmarker lmr = null;
        try {
            BaseOptions base = BaseOptions.builder().setModelAssetPath("nn/face_landmarker.task").build();
            FaceLandmarker.FaceLandmarkerOptions options =
                    FaceLandmarker.FaceLandmarkerOptions.builder()
                            .setBaseOptions(base)
                            .setRunningMode(RunningMode.VIDEO)
                            .setNumFaces(1)
                            .setMinFaceDetectionConfidence(0.3f)
                            .setMinFacePresenceConfidence(0.3f)
                            .setMinTrackingConfidence(0.3f)
                            .setOutputFaceBlendshapes(true)
                            .setOutputFacialTransformationMatrixes(true)
                            .build();
            lmr = FaceLandmarker.createFromOptions(ctx.getApplicationContext(), options);
            Log.i(TAG, "FaceLandmarker478 VIDEO+blend+matrix ready 20260817-sutui-beauty-p12-v1097-thinBoost");
        } catch (Throwable t) {
            Log.e(TAG, "FaceLandmarker478 REQUIRED init FAILED", t);
        }
        landmarker = lmr;
    }

    public boolean isReady() { return landmarker != null; }

    @Override
    public void setFrontCamera(boolean front) { this.frontCamera = front; }

    @Override
    public String engineTag() { return "facelandmarker478"; }

    @Override
    public void setAnalyzeEveryN(int n) {
        // Clamped to 1..4, so 0 becomes 1 and 10 becomes 4.
        this.analyzeEveryN = Math.max(1, Math.min(4, n));
    }

    @Override
    public void close() {
        try { if (landmarker != null) landmarker.close(); } catch (Throwable ignored) {}
        // Smoother, landmarks and timestamp are reset so a later stream starts with no held mesh.
        smoother.reset();
        lm.clear();
        lastVideoTsMs = 0L;
    }

    @Override
    public void analyze(ImageProxy image) {
        frameSkip++;
        // busy watchdog：busy 超时未释放则强制复位
        final long nowMs = System.currentTimeMillis();
        // A busy flag older than 1500 ms is cleared so that one hung analysis cannot stop all
        // later frames.
        if (busy && busySinceMs > 0L && nowMs - busySinceMs > 1500L) {
            Log.e(TAG, "busy timeout \u2192 reset 20260817-sutui-beauty-p12-v1097-thinBoost");
            busy = false;
            busySinceMs = 0L;
        }
        if (landmarker == null || (frameSkip % analyzeEveryN) != 0) {
            image.close();
            return;
        }
        // A frame that arrives while another is still being analyzed is dropped, not queued.
        if (busy) {
            image.close();
            return;
        }
        // The underlying media Image is kept for the luma sample in fillFromResult.
        Image media = image.getImage();
        if (media == null) {
            image.close();
            return;
        }
        busy = true;
        busySinceMs = nowMs;
        // Crop, size and rotation are copied before the busy work starts; lastRot is read later by
        // fillFromResult to map the luma box.
        final Rect dCrop = new Rect(image.getCropRect());
        final int dW = image.getWidth(), dH = image.getHeight();
        final int dRot = image.getImageInfo().getRotationDegrees();
        lastRot = dRot; lastBufW = dW; lastBufH = dH;
        Bitmap bmp = null;
        boolean ok = false;
        try {
            // 先复制 NV21 planes 再解码为 Bitmap
            final SutuiYuvBitmap.Nv21Frame nv21 = SutuiYuvBitmap.copyNv21Frame(image);
            if (nv21 == null) {
                bmp = null;
            } else {
                bmp = SutuiYuvBitmap.decodeNv21Frame(nv21, 384);
            }
            if (bmp != null) {
                // The crop goes from buffer coordinates to rotated image space and is then scaled
                // to the decoded bitmap, matching the coordinates that detectForVideo returns.
                Rect crop = SutuiAnalysisCrop.toImageSpace(dCrop, dRot, dW, dH);
                crop = mapCropToBitmap(crop, dRot, dW, dH, bmp.getWidth(), bmp.getHeight());
                final int bw = bmp.getWidth();
                final int bh = bmp.getHeight();
                MPImage mp = new BitmapImageBuilder(bmp).build();
                // VIDEO 模式要求时间戳单调递增
                long ts = image.getImageInfo().getTimestamp() / 1_000_000L;
                if (ts <= lastVideoTsMs) ts = lastVideoTsMs + 1L;
                lastVideoTsMs = ts;
                FaceLandmarkerResult r = landmarker.detectForVideo(mp, ts);
                ok = fillFromResult(r, crop, bw, bh, media);
                // 结果退化时，用 crop 与上一帧人脸框的并集重新填充一次
                if (ok && lm.analysisUvLooksDegenerate()) {
                    Rect uc = SutuiAnalysisCrop.unionFaceBox(
                            crop, landmarksBox(bw, bh), bw, bh, 0.38f);
                    lm.setAnalysisCrop(uc, bw, bh);
                    ok = fillFromResult(r, uc, bw, bh, media);
                    // The frame still counts as good when either near-face check accepts it
                    // despite the degenerate UV.
                    if (ok && lm.analysisUvLooksDegenerate()
                            && !SutuiBeautyUv.nearFaceTrackOk(lm)
                            && !SutuiBeautyUv.nearPartialFaceOk(lm)) {
                        ok = false;
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "detectForVideo", t);
            ok = false;
        } finally {
            // The bitmap is recycled whatever happened, because the MPImage wrapping it is not
            // used after detection.
            if (bmp != null && !bmp.isRecycled()) bmp.recycle();
        }
        lastAnalyzeOk = ok ? 1 : 0;
        // Stamped on failed frames as well, so it marks the last attempt, not the last success.
        lm.analyzeAtNs = System.nanoTime();
        if (++analyzeLogGate % 30 == 1) {
            Log.i(TAG, "analyze ok=" + ok + " meshN=" + lastMeshCount + " front=" + frontCamera
                    + " 20260817-sutui-beauty-p12-v1097-thinBoost");
        }
        if (ok) {
            SutuiBeautyUv.calibrateFromFace(lm);
            boolean driven = SutuiBeautyUv.landmarkQualityOk(lm)
                    || SutuiBeautyUv.nearFaceTrackOk(lm)
                    || SutuiBeautyUv.nearPartialFaceOk(lm);
            if (driven) {
                lastOkMs = System.currentTimeMillis();
                smoother.apply(lm, true);
            } else {
                boolean held = smoother.apply(lm, false);
                // The hold window is longer for near faces: 1600 ms versus 1400 ms here, and 2200
                // ms versus 1600 ms when detection itself failed.
                long topHold = lm.faceHh >= SutuiBeautyBuild.NEAR_FACE_HH ? 1600L : 1400L;
                if (!held && System.currentTimeMillis() - lastOkMs > topHold) {
                    lm.clear();
                }
            }
        } else {
            boolean held = smoother.apply(lm, false);
            long holdMs = (lm != null && lm.faceHh >= SutuiBeautyBuild.NEAR_FACE_HH) ? 2200L : 1600L;
            if (!held && System.currentTimeMillis() - lastOkMs > holdMs) {
                lm.clear();
            }
        }
        if (lm != null) {
            lm.holdingMesh = smoother.lastMeshHeld();
            // The lost-mesh flag is raised only when fewer than 200 mesh points remain.
            lm.meshLostDegrade = smoother.lastMeshLost() && lm.meshPointCount < 200;
        }
        // Released only after smoothing, so the next frame cannot overlap the writes into lm.
        busy = false;
        busySinceMs = 0L;
        image.close();
    }

    /**
     * Uses only the first face and treats fewer than 400 points as no face. Points are scaled from
     * normalized 0..1 to bitmap pixels.
     */
    private boolean fillFromResult(FaceLandmarkerResult r, Rect crop, int bw, int bh,
                                   Image mediaImage) {
        if (r == null || r.faceLandmarks() == null || r.faceLandmarks().isEmpty()) {
            lastMeshCount = 0;
            return false;
        }
        List<NormalizedLandmark> list = r.faceLandmarks().get(0);
        if (list == null || list.size() < 400) {
            lastMeshCount = list != null ? list.size() : 0;
            return false;
        }
        lastMeshCount = list.size();
        int n = Math.min(478, list.size());
        PointF[] rawPx = new PointF[n];
        float[] zRaw = new float[n];
        float zMin = Float.POSITIVE_INFINITY;
        float zMax = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            NormalizedLandmark p = list.get(i);
            // A null landmark leaves its slot null and its z at 0, and it is kept out of the z
            // range.
            if (p == null) continue;
            rawPx[i] = new PointF(p.x() * bw, p.y() * bh);
            float z = p.z();
            zRaw[i] = z;
            if (z < zMin) zMin = z;
            if (z > zMax) zMax = z;
        }
        // z 归一化到 [-1, 1]
        float zRange = zMax - zMin;
        // z becomes -1..1; with zMin -0.1 and zMax 0.1, z = 0 maps to 0. If the range is 1e-4 or
        // less, the raw z values are kept.
        if (zRange > 1e-4f) {
            for (int i = 0; i < n; i++) {
                if (rawPx[i] == null) continue;
                zRaw[i] = (zRaw[i] - zMin) / zRange * 2f - 1f;
            }
        }
        // The box of the mesh points, widened by 0.22, is merged into the crop before lm stores
        // it.
        Rect zoneBox = landmarksBoxFromPoints(rawPx);
        crop = SutuiAnalysisCrop.unionFaceBox(crop, zoneBox, bw, bh, 0.22f);
        lm.setAnalysisCrop(crop, bw, bh);
        // Luma is sampled on the camera buffer, so the box is rescaled from bitmap size to the
        // rotated buffer size, then turned back by the frame's rotation into buffer space. A failed
        // sample (-1) keeps the previous sceneLuma.
        if (mediaImage != null) {
            boolean swap = lastRot == 90 || lastRot == 270;
            int rw = swap ? mediaImage.getHeight() : mediaImage.getWidth();
            int rh = swap ? mediaImage.getWidth() : mediaImage.getHeight();
            Rect zoneOnBuf = scaleBoxToBuffer(zoneBox, bw, bh, rw, rh);
            if (zoneOnBuf != null) zoneOnBuf = SutuiAnalysisCrop.toImageSpace(zoneOnBuf, lastRot, rw, rh);
            float sl = sampleFaceRoiLuma(mediaImage, zoneOnBuf);
            if (sl >= 0f) lm.sceneLuma = sl;
        }
        // rawPx can hold up to 478 points, but the count passed here stops at 468.
        boolean ok = SutuiFaceLandmarkFill.fillFromIndexedPoints(lm, rawPx, zRaw, zRange, crop, bw, bh,
                "facelandmarker478", Math.min(468, n));
        if (ok) {
            applyBlendshapes(r);
            // The 3DMM fit is updated before the matrix step, and its errors are swallowed so the
            // pose blend still runs.
            try { SutuiFace3dmmFit.get().update(lm); } catch (Throwable ignored) {}
            applyFacialMatrix(r);
        }
        return ok;
    }

    /**
     * Every failure is swallowed, leaving the pose in lm untouched.
     */
    private void applyFacialMatrix(FaceLandmarkerResult r) {
        try {
            Optional<List<float[]>> opt = r.facialTransformationMatrixes();
            if (!opt.isPresent() || opt.get().isEmpty()) return;
            float[] m = opt.get().get(0);
            if (m == null || m.length < 16) return;
            // 取 4×4 矩阵左上 3×3 旋转部分（转置读取）
            float[] R = new float[]{
                    m[0], m[4], m[8],
                    m[1], m[5], m[9],
                    m[2], m[6], m[10]
            };
            SutuiFace3dmmFit fit = SutuiFace3dmmFit.get();
            fit.setExternalR9(R);
            if (fit.hasEuler()) {
                // Each angle moves toward the fit by POSE_KABSCH_BLEND: with a blend of 0.5, an
                // old yaw of 10 and a fit yaw of 20 give 15.
                lm.headYaw = lm.headYaw * (1f - SutuiBeautyBuild.POSE_KABSCH_BLEND) + fit.kabschYaw() * SutuiBeautyBuild.POSE_KABSCH_BLEND;
                lm.headPitch = lm.headPitch * (1f - SutuiBeautyBuild.POSE_KABSCH_BLEND) + fit.kabschPitch() * SutuiBeautyBuild.POSE_KABSCH_BLEND;
                lm.headRoll = lm.headRoll * (1f - SutuiBeautyBuild.POSE_KABSCH_BLEND) + fit.kabschRoll() * SutuiBeautyBuild.POSE_KABSCH_BLEND;
                lm.poseSrc = 1;
            }
        } catch (Throwable ignored) {}
    }

    private void applyBlendshapes(FaceLandmarkerResult r) {
        try {
            Optional<List<List<Category>>> opt = r.faceBlendshapes();
            if (!opt.isPresent() || opt.get().isEmpty()) return;
            List<Category> cats = opt.get().get(0);
            if (cats == null) return;
            // -1 marks a jaw or blink score that is absent, so those values are only written when
            // the model sent them.
            float jaw = -1f;
            float blinkL = -1f;
            float blinkR = -1f;
            float smile = 0f;
            float pucker = 0f;
            float eyeWideL = 0f;
            float eyeWideR = 0f;
            for (Category cat : cats) {
                if (cat == null || cat.categoryName() == null) continue;
                String name = cat.categoryName();
                float s = cat.score();
                switch (name) {
                    case "jawOpen":
                        jaw = s;
                        break;
                    case "eyeBlinkLeft":
                        blinkL = s;
                        break;
                    case "eyeBlinkRight":
                        blinkR = s;
                        break;
                    case "mouthSmileLeft":
                    case "mouthSmileRight":
                        smile = Math.max(smile, s);
                        break;
                    case "mouthPucker":
                        pucker = s;
                        break;
                    case "eyeWideLeft":
                        eyeWideL = s;
                        break;
                    case "eyeWideRight":
                        eyeWideR = s;
                        break;
                    default:
                        break;
                }
            }
            // jaw+smile 合成嘴开度
            if (jaw >= 0f) {
                // Jaw 0.5 and smile 0.6 give 0.575 + 0.048 = 0.623. The value only raises the
                // mouthOpen already set by the point fill and never lowers it.
                float smileBlend = Math.min(1f, jaw * 1.15f + smile * 0.08f);
                lm.mouthOpen = Math.max(lm.mouthOpen, smileBlend);
            }
            if (blinkL >= 0f && blinkR >= 0f) {
                // Blinks 0.2 and 0.4 give open 0.7; with both eyeWide at 0 it is scaled by 0.85 to
                // 0.595, then clamped to 0..1.
                float open = 1f - 0.5f * (blinkL + blinkR);
                open *= 0.85f + 0.15f * (0.5f * (eyeWideL + eyeWideR));
                lm.eyeOpen = Math.max(0f, Math.min(1f, open));
            }
            if (pucker > 0.35f) {
                // A pucker of 0.6 scales mouthOpen by 0.85; pucker of 0.35 or less has no effect.
                lm.mouthOpen *= (1f - pucker * 0.25f);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Builds a pixel box from the normalized centre and half-extents in lm and clips it to the
     * bitmap; Rect.intersect leaves the box unchanged when it lies fully outside.
     */
    private Rect landmarksBox(int bw, int bh) {
        Rect r = new Rect(
                Math.round(lm.faceCx * bw - lm.faceHw * bw),
                Math.round(lm.faceCy * bh - lm.faceHh * bh),
                Math.round(lm.faceCx * bw + lm.faceHw * bw),
                Math.round(lm.faceCy * bh + lm.faceHh * bh));
        r.intersect(0, 0, bw, bh);
        return r;
    }

    private static Rect landmarksBoxFromPoints(PointF[] rawPx) {
        int n = Math.min(rawPx.length, 468);
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            PointF p = rawPx[i];
            if (p == null) continue;
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        // With no usable extent, for example all points null, an 8×8 box at the origin is
        // returned.
        if (!(maxX > minX && maxY > minY)) return new Rect(0, 0, 8, 8);
        return new Rect(
                Math.round(minX), Math.round(minY),
                Math.round(maxX), Math.round(maxY));
    }

    /** crop 从 image-space 映射到 MPImage bitmap-space（同一旋转，等比缩放）。 */
    private static Rect mapCropToBitmap(Rect crop, int rot, int imgW, int imgH,
                                        int bw, int bh) {
        // For 90 or 270 degrees the rotated size swaps width and height: a 640×480 buffer becomes
        // 480×640, and a 288×384 bitmap gives sx = 0.6. The scaled box is then grown by 0.14.
        int rw = (rot == 90 || rot == 270) ? imgH : imgW;
        int rh = (rot == 90 || rot == 270) ? imgW : imgH;
        if (crop == null || rw < 2 || rh < 2 || bw < 2 || bh < 2) {
            return new Rect(0, 0, bw, bh);
        }
        float sx = bw / (float) rw;
        float sy = bh / (float) rh;
        return SutuiAnalysisCrop.expand(new Rect(
                Math.round(crop.left * sx),
                Math.round(crop.top * sy),
                Math.round(crop.right * sx),
                Math.round(crop.bottom * sy)), bw, bh, 0.14f);
    }

    private static Rect scaleBoxToBuffer(Rect box, int srcW, int srcH, int bufW, int bufH) {
        // Returns null for a missing box or a size below 2, and the luma sampler then uses its
        // centre default box.
        if (box == null || srcW < 2 || srcH < 2 || bufW < 2 || bufH < 2) return null;
        float sx = bufW / (float) srcW;
        float sy = bufH / (float) srcH;
        return new Rect(
                Math.round(box.left * sx),
                Math.round(box.top * sy),
                Math.round(box.right * sx),
                Math.round(box.bottom * sy));
    }

    /**
     * 采样人脸 ROI 亮度 (Y plane)。无有效人脸框时用中心默认框。
     */
    private static float sampleFaceRoiLuma(Image img, Rect box) {
        if (img == null) return -1f;
        try {
            Image.Plane[] planes = img.getPlanes();
            if (planes == null || planes.length < 1) return -1f;
            ByteBuffer y = planes[0].getBuffer();
            int rowStride = planes[0].getRowStride();
            int w = img.getWidth();
            int h = img.getHeight();
            if (y == null || w < 8 || h < 8 || rowStride < 1) return -1f;
            int x0, y0, x1, y1;
            // The face box is inset by 1/8 of its width and 1/7 of its height to keep edges and
            // background out of the sample, then clipped to the image.
            if (box != null && box.width() > 8 && box.height() > 8) {
                int bx = Math.max(2, box.width() / 8);
                int by = Math.max(2, box.height() / 7);
                x0 = Math.max(0, box.left + bx);
                y0 = Math.max(0, box.top + by);
                x1 = Math.min(w - 1, box.right - bx);
                y1 = Math.min(h - 1, box.bottom - by);
            } else {
                x0 = w / 2 - w / 8;
                y0 = h / 2 - h / 8;
                x1 = w / 2 + w / 8;
                y1 = h / 2 + h / 8;
            }
            if (x1 <= x0 || y1 <= y0) return -1f;
            // Steps of about 1/8 of each side give roughly a 9×9 grid of Y samples, read through
            // rowStride; the mean is returned in 0..1, and -1 means no sample.
            int step = Math.max(2, (x1 - x0) / 8);
            int step2 = Math.max(2, (y1 - y0) / 8);
            int sum = 0;
            int n = 0;
            for (int yy = y0; yy <= y1; yy += step2) {
                for (int xx = x0; xx <= x1; xx += step) {
                    int idx = yy * rowStride + xx;
                    if (idx >= 0 && idx < y.limit()) {
                        sum += y.get(idx) & 0xFF;
                        n++;
                    }
                }
            }
            if (n < 1) return -1f;
            return (sum / (float) n) / 255f;
        } catch (Throwable ignored) {
            return -1f;
        }
    }
}
