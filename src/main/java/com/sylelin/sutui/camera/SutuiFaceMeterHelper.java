/*
 * Drives CameraX auto-exposure metering from per-frame face results and keeps a separate
 * face-brightness bias that callers read back. updateFromFace takes a normalized face center, hw
 * and hh, and a luma sample; it smooths the box, rate-limits requests, and sends a six-point
 * metering action covering the face, neck, shoulders and torso. After the face is missing for more
 * than 1.8 s the metering is cancelled. setCamera and clear reset all state; setEnabled(false)
 * cancels metering, and metering only restarts once a face arrives again.
 */
package com.sylelin.sutui.camera;

import android.util.Log;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 人脸测光控制：
 * 人脸中心 + 肩部联合测光，人脸丢失超时后撤销测光，并根据人脸亮度计算曝光偏置。
 */
public final class SutuiFaceMeterHelper {

    private static final String TAG = "SutuiFaceMeter";

    /**
     * Hard minimum gap between two metering requests.
     */
    private static final long MIN_INTERVAL_MS = 520L;
    /**
     * Normalized center movement below which a new request is skipped, unless 1560 ms have passed.
     */
    private static final float MOVE_EPS = 0.055f;
    private static final long HOLD_CLEAR_MS = 1_800L;
    /**
     * Smoothed face luma below LUMA_LO raises the bias, above LUMA_HI lowers it, and in between it
     * drifts toward LUMA_TARGET.
     */
    private static final float LUMA_LO = 0.46f;
    private static final float LUMA_HI = 0.72f;
    private static final float LUMA_TARGET = 0.58f;

    /**
     * Box filter weight: new = old * 0.86 + sample * 0.14.
     */
    private static final float BOX_SMOOTH_A = 0.14f;
    private static final float BIAS_SMOOTH_A = 0.16f;

    /**
     * Fields are volatile so writes from one caller are visible to others; -1 marks "no value yet"
     * for the position, luma and filter fields.
     */
    private volatile Camera camera;
    private final AtomicBoolean enabled = new AtomicBoolean(true);
    private final AtomicBoolean faceExclusive = new AtomicBoolean(true);

    private volatile long lastApplyMs;
    private volatile float lastX = -1f;
    private volatile float lastY = -1f;
    private volatile boolean meteringActive;
    private volatile long lastFaceSeenMs;

    private volatile float lumaBiasNorm;
    private volatile float lumaBiasRaw;
    private volatile float smoothedLuma = -1f;

    private volatile float filtCx = -1f;
    private volatile float filtCy = -1f;
    private volatile float filtHw = -1f;
    private volatile float filtHh = -1f;

    public void setCamera(Camera cam) {
        camera = cam;
        lastX = -1f;
        lastY = -1f;
        meteringActive = false;
        lumaBiasNorm = 0f;
        lumaBiasRaw = 0f;
        smoothedLuma = -1f;
        filtCx = -1f;
        filtCy = -1f;
        filtHw = -1f;
        filtHh = -1f;
        lastFaceSeenMs = 0L;
    }

    public void setEnabled(boolean on) {
        enabled.set(on);
        if (!on) {
            clear();
        }
    }

    public void setFaceMeterExclusive(boolean on) {
        faceExclusive.set(on);
    }

    public boolean isFaceMeterExclusive() {
        return faceExclusive.get();
    }

    public float getLumaBiasNorm() {
        return lumaBiasNorm;
    }

    public float getSmoothedLuma() {
        return smoothedLuma;
    }

    /**
     * "hold" means metering is still applied but no face has been seen for over 280 ms; it is
     * cancelled only after HOLD_CLEAR_MS.
     */
    public String getMeterMode() {
        if (!enabled.get()) {
            return "off";
        }
        if (!meteringActive) {
            return "global";
        }
        long age = System.currentTimeMillis() - lastFaceSeenMs;
        if (age > 280L) {
            return "hold";
        }
        return "face";
    }

    /**
     * With no camera this returns at once and leaves all state untouched.
     */
    public void clear() {
        Camera cam = camera;
        if (cam == null) {
            return;
        }
        try {
            cam.getCameraControl().cancelFocusAndMetering();
        } catch (Throwable t) {
            Log.w(TAG, "cancelFocusAndMetering", t);
        }
        meteringActive = false;
        lastX = -1f;
        lastY = -1f;
        lumaBiasNorm = 0f;
        lumaBiasRaw = 0f;
        smoothedLuma = -1f;
        filtCx = -1f;
        filtCy = -1f;
        filtHw = -1f;
        filtHh = -1f;
        lastFaceSeenMs = 0L;
    }

    public void updateFromFace(
            boolean faceFound,
            float cx,
            float cy,
            float hw,
            float hh,
            float lumaSample) {
        if (!enabled.get()) {
            return;
        }
        Camera cam = camera;
        if (cam == null) {
            return;
        }
        long now = System.currentTimeMillis();

        // Runs before the face checks so the bias keeps decaying on frames without a face.
        updateLumaBias(faceFound, lumaSample);

        // A box with hw or hh under 0.04 counts as no face.
        if (!faceFound || hw < 0.04f || hh < 0.04f) {
            // Example: face last seen at 10000 ms and now is 11900 ms, so 1900 > 1800 and the
            // metering is cancelled; lastFaceSeenMs > 0 skips this before any face has been seen.
            if (meteringActive && lastFaceSeenMs > 0 && now - lastFaceSeenMs > HOLD_CLEAR_MS) {
                clearMeteringOnly();
                lastApplyMs = now;
            }
            return;
        }

        lastFaceSeenMs = now;
        // The first face after a reset seeds the filter directly instead of blending with the -1
        // values.
        if (filtCx < 0f) {
            filtCx = cx;
            filtCy = cy;
            filtHw = hw;
            filtHh = hh;
        } else {
            float a = BOX_SMOOTH_A;
            // Example: filtCx 0.5 and cx 0.6 give 0.5 * 0.86 + 0.6 * 0.14 = 0.514.
            filtCx = filtCx * (1f - a) + cx * a;
            filtCy = filtCy * (1f - a) + cy * a;
            filtHw = filtHw * (1f - a) + hw * a;
            filtHh = filtHh * (1f - a) + hh * a;
        }

        float u = clamp01(filtCx);
        float v = clamp01(filtCy);
        // Example: filtHw 0.1 and filtHh 0.15 give 0.2175; a small face at 0.05 gives 0.0725,
        // which is raised to 0.12.
        float boxSize = clamp(Math.max(filtHw, filtHh) * 1.45f, 0.12f, 0.32f);

        if (meteringActive) {
            float dx = Math.abs(u - lastX);
            float dy = Math.abs(v - lastY);
            // Skips the request when the center moved less than 0.055 on both axes within 1560 ms
            // of the last request.
            if (dx < MOVE_EPS && dy < MOVE_EPS && now - lastApplyMs < 1_560L) {
                return;
            }
        }
        if (now - lastApplyMs < MIN_INTERVAL_MS) {
            return;
        }
        // Set before the request, so a request that throws still counts toward the rate limit.
        lastApplyMs = now;
        lastX = u;
        lastY = v;

        try {
            CameraControl control = cam.getCameraControl();
            // A 1 x 1 surface lets the normalized coordinates be used directly as metering points.
            MeteringPointFactory factory = new SurfaceOrientedMeteringPointFactory(1f, 1f);
            // Example: filtHw 0.2 gives an x spread of 0.1 and filtHh 0.2 gives a drop of 0.096;
            // both are clamped to 0.04..0.13.
            float shoulderSpreadX = clamp(filtHw * 0.5f, 0.04f, 0.13f);
            float shoulderDrop = clamp(filtHh * 0.48f, 0.04f, 0.13f);

            MeteringPoint center = factory.createPoint(u, v, boxSize);
            MeteringPoint leftShoulder = factory.createPoint(
                    clamp01(u - shoulderSpreadX),
                    clamp01(v + shoulderDrop),
                    boxSize * 0.5f);
            MeteringPoint rightShoulder = factory.createPoint(
                    clamp01(u + shoulderSpreadX),
                    clamp01(v + shoulderDrop),
                    boxSize * 0.5f);
            MeteringPoint leftTorso = factory.createPoint(
                    clamp01(u - shoulderSpreadX),
                    clamp01(v + shoulderDrop * 0.7f),
                    boxSize * 0.42f);
            MeteringPoint rightTorso = factory.createPoint(
                    clamp01(u + shoulderSpreadX),
                    clamp01(v + shoulderDrop * 0.7f),
                    boxSize * 0.42f);
            MeteringPoint neck = factory.createPoint(u, clamp01(v + shoulderDrop * 0.85f), boxSize * 0.45f);

            // 首次测光同时锁定白平衡，之后只更新曝光
            int centerFlags = meteringActive
                    ? FocusMeteringAction.FLAG_AE
                    : FocusMeteringAction.FLAG_AE | FocusMeteringAction.FLAG_AWB;
            // disableAutoCancel keeps the regions active until clearMeteringOnly or clear cancels
            // them.
            FocusMeteringAction action = new FocusMeteringAction.Builder(center, centerFlags)
                    .addPoint(leftShoulder, FocusMeteringAction.FLAG_AE)
                    .addPoint(rightShoulder, FocusMeteringAction.FLAG_AE)
                    .addPoint(leftTorso, FocusMeteringAction.FLAG_AE)
                    .addPoint(rightTorso, FocusMeteringAction.FLAG_AE)
                    .addPoint(neck, centerFlags)
                    .disableAutoCancel()
                    .build();
            control.startFocusAndMetering(action);
            // Set only after the request call returns without throwing.
            meteringActive = true;
        } catch (Throwable t) {
            Log.w(TAG, "startFocusAndMetering", t);
        }
    }

    /**
     * Keeps the box filter and luma state, so a face that returns resumes from the smoothed box.
     */
    private void clearMeteringOnly() {
        Camera cam = camera;
        if (cam == null) {
            return;
        }
        try {
            cam.getCameraControl().cancelFocusAndMetering();
        } catch (Throwable ignore) {
        }
        meteringActive = false;
        lastX = -1f;
        lastY = -1f;
    }

    private void updateLumaBias(boolean faceFound, float lumaSample) {
        if (!faceFound || lumaSample < 0f) {
            // With no sample the raw bias shrinks by 12% per frame and both values snap to zero
            // once the smoothed bias falls below 0.008.
            lumaBiasRaw *= 0.88f;
            lumaBiasNorm = lumaBiasNorm * (1f - BIAS_SMOOTH_A) + lumaBiasRaw * BIAS_SMOOTH_A;
            if (Math.abs(lumaBiasNorm) < 0.008f) {
                lumaBiasNorm = 0f;
                lumaBiasRaw = 0f;
            }
            return;
        }

        float l = clamp01(lumaSample);
        if (smoothedLuma < 0f) {
            smoothedLuma = l;
        } else {
            // Luma smoothing: new = old * 0.68 + sample * 0.32.
            smoothedLuma = smoothedLuma * 0.68f + l * 0.32f;
        }

        // 过亮/过暗时按偏离程度累加偏置，正常区间内向目标亮度缓慢回归并衰减
        float raw;
        if (smoothedLuma > LUMA_HI) {
            // Example: smoothedLuma 0.88 subtracts (0.16 / 0.32) * 0.022 = 0.011; at 0.27 the
            // lower branch adds (0.19 / 0.38) * 0.036 = 0.018.
            raw = lumaBiasRaw - clamp01((smoothedLuma - LUMA_HI) / 0.32f) * 0.022f;
        } else if (smoothedLuma < LUMA_LO) {
            raw = lumaBiasRaw + clamp01((LUMA_LO - smoothedLuma) / 0.38f) * 0.036f;
        } else {
            float err = smoothedLuma - LUMA_TARGET;
            // Inside the band the bias is nudged against the error and shrinks by 4% each frame.
            raw = (lumaBiasRaw - err * 0.008f) * 0.96f;
        }

        // Asymmetric limits: at most 0.18 brightening and 0.22 darkening, then smoothed with
        // weight 0.16 and zeroed below 0.006.
        lumaBiasRaw = clamp(raw, -0.22f, 0.18f);
        lumaBiasNorm = lumaBiasNorm * (1f - BIAS_SMOOTH_A) + lumaBiasRaw * BIAS_SMOOTH_A;
        if (Math.abs(lumaBiasNorm) < 0.006f) {
            lumaBiasNorm = 0f;
        }
    }

    private static float clamp01(float x) {
        return Math.max(0f, Math.min(1f, x));
    }

    private static float clamp(float x, float lo, float hi) {
        return Math.max(lo, Math.min(hi, x));
    }
}
