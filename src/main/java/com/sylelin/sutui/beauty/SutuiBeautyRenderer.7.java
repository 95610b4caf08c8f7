package com.sylelin.sutui.beauty;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import java.nio.FloatBuffer;

public class SutuiBeautyRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    private final SutuiBeautyParams params;
    private FloatBuffer vertexBuf;
    private FloatBuffer texBuf;

    private SutuiGlFbo smoothFbo;
    private SutuiGlFbo mpTempFbo;

    private int mpAPos;
    private int mpATex;

    /**
     * These hold eight uniform locations per side, one per ring point.
     */
    private final int[] mpReshapeUSideL = new int[8];
    private final int[] mpReshapeUSideR = new int[8];

    private boolean thinStabInited;
    private float thinStabCx;
    private float thinStabCy;
    private float thinStabHw;
    private float thinStabHh;
    private float thinStabLex;
    private float thinStabLey;
    private float thinStabRex;
    private float thinStabRey;
    private float thinStabMx;
    private float thinStabMy;
    private float thinStabNx;
    private float thinStabNy;
    private float thinStabJlx;
    private float thinStabJly;
    private float thinStabJrx;
    private float thinStabJry;
    private float thinStabChinX;
    private float thinStabChinY;
    private float thinStabClx;
    private float thinStabCly;
    private float thinStabCrx;
    private float thinStabCry;
    private float thinStabTlx;
    private float thinStabTly;
    private float thinStabTrx;
    private float thinStabTry;

    /** 本帧人脸锚点 UV */
    private float domCx = 0.5f;
    /**
     * Before any face is seen, the face anchor defaults to the frame centre with half-size 0.22 ×
     * 0.28.
     */
    private float domCy = 0.5f;
    private float domHw = 0.22f;
    private float domHh = 0.28f;
    private float domLex;
    private float domLey;
    private float domRex;
    private float domRey;
    private float domMx;
    private float domMy;
    private float domNx;
    private float domNy;
    private float domJlx;
    private float domJly;
    private float domJrx;
    private float domJry;
    private float domChinX;
    private float domChinY;
    private float domClx;
    private float domCly;
    private float domCrx;
    private float domCry;
    private float domTlx;
    private float domTly;
    private float domTrx;
    private float domTry;
    private boolean domHasFace;

    private void ensureMpFbos(int w, int h) {
        // Both FBOs are created lazily and always resized to the same w × h.
        if (smoothFbo == null) {
            smoothFbo = SutuiGlFbo.create(w, h);
        } else {
            smoothFbo.ensureSize(w, h);
        }
        if (mpTempFbo == null) {
            mpTempFbo = SutuiGlFbo.create(w, h);
        } else {
            mpTempFbo.ensureSize(w, h);
        }
    }

    private void bindMpQuad(int program, int uTexA) {
        GLES20.glUseProgram(program);
        // The texel-scale uniform is fixed at (1, 1). A location of −1 skips the call.
        if (uTexA >= 0) GLES20.glUniform2f(uTexA, 1f, 1f);
        int a = GLES20.glGetAttribLocation(program, "aPosition");
        int b = GLES20.glGetAttribLocation(program, "aTexCoord");
        // The locations are kept so unbindMpQuad disables exactly the arrays enabled here. Every
        // bind must be paired with that unbind before another program is bound.
        mpAPos = a;
        mpATex = b;
        if (a >= 0) {
            GLES20.glEnableVertexAttribArray(a);
            // The vertex and texture buffers are read as two floats per vertex.
            GLES20.glVertexAttribPointer(a, 2, GLES20.GL_FLOAT, false, 0, vertexBuf);
        }
        if (b >= 0) {
            GLES20.glEnableVertexAttribArray(b);
            GLES20.glVertexAttribPointer(b, 2, GLES20.GL_FLOAT, false, 0, texBuf);
        }
    }

    /**
     * 带「死区」的 EMA：微抖不动，大动才跟。
     */
    private static float thinEmaDead(float prev, float next, float alpha, float deadband) {
        // Moves smaller than deadband are dropped. Moves below 2.8 × deadband follow at only 28%
        // of alpha. Example: prev 0.50, next 0.52, alpha 0.3, deadband 0.01 gives d = 0.02 <
        // 0.028, so alpha = 0.084 and the result is 0.50168.
        float d = Math.abs(next - prev);
        if (d < deadband) {
            return prev;
        }
        if (d < deadband * 2.8f) {
            alpha *= 0.28f;
        }
        return prev * (1f - alpha) + next * alpha;
    }

    private void unbindMpQuad() {
        if (mpAPos >= 0) GLES20.glDisableVertexAttribArray(mpAPos);
        if (mpATex >= 0) GLES20.glDisableVertexAttribArray(mpATex);
    }

    /** 瘦脸两侧环 U；有人脸网格时返回 true，否则 false */
    private boolean bindThinSideUniforms() {
        SutuiFaceLandmarks lm = params != null ? params.face : null;
        // Fewer than 100 mesh points is treated as no mesh. The uniforms are then left as they
        // were.
        if (lm == null || !lm.hasFace || lm.meshPointCount < 100) {
            return false;
        }
        float cx = SutuiBeautyUv.coverSx();
        float cy = SutuiBeautyUv.coverSy();
        int tapTotal = 0;
        tapTotal += bindSideRing(SutuiFaceMeshTopology.THIN_OVAL_L, mpReshapeUSideL, lm, cx, cy);
        tapTotal += bindSideRing(SutuiFaceMeshTopology.THIN_OVAL_R, mpReshapeUSideR, lm, cx, cy);
        // 单侧单点时仍放行
        return lm.hasFace || tapTotal >= 2 * 6;
    }

    private static float[] meshUv(SutuiFaceLandmarks lm, int id, float cx, float cy) {
        // Ids outside 0..467 or beyond meshPointCount are rejected, not read.
        if (lm == null || lm.meshXy == null || id < 0 || id >= 468
                || id >= lm.meshPointCount) {
            return null;
        }
        float mx = lm.meshXy[id * 2];
        float my = lm.meshXy[id * 2 + 1];
        // Points within 0.001 of the frame edge count as missing.
        if (!(mx > 0.001f && my > 0.001f && mx < 0.999f && my < 0.999f)) {
            return null;
        }
        float u;
        float v;
        // In direct mode V is flipped (1 − y) and both axes are clamped to 0..1.
        if (lm.beautyUvDirect) {
            u = Math.max(0f, Math.min(1f, mx));
            v = Math.max(0f, Math.min(1f, 1f - my));
        } else {
            u = SutuiBeautyUv.mapX(mx, cx);
            v = SutuiBeautyUv.mapY(my, cy);
        }
        return new float[]{u, v};
    }

    private static float[] meshRingAvg(SutuiFaceLandmarks lm, int[] ids, float cx, float cy) {
        if (lm == null || ids == null || ids.length == 0) {
            return null;
        }
        float su = 0f;
        float sv = 0f;
        int n = 0;
        for (int id : ids) {
            float[] uv = meshUv(lm, id, cx, cy);
            if (uv != null) {
                su += uv[0];
                sv += uv[1];
                n++;
            }
        }
        // Only usable points are averaged. If none are usable the result is null.
        if (n <= 0) {
            return null;
        }
        return new float[]{su / n, sv / n};
    }

    private static float[] meshRingSpan(SutuiFaceLandmarks lm, int[] idsA, int[] idsB, float cx, float cy) {
        float minU = 1f;
        float maxU = 0f;
        float minV = 1f;
        float maxV = 0f;
        int n = 0;
        for (int[] ids : new int[][]{idsA, idsB}) {
            if (ids == null) {
                continue;
            }
            for (int id : ids) {
                float[] uv = meshUv(lm, id, cx, cy);
                if (uv == null) {
                    continue;
                }
                minU = Math.min(minU, uv[0]);
                maxU = Math.max(maxU, uv[0]);
                minV = Math.min(minV, uv[1]);
                maxV = Math.max(maxV, uv[1]);
                n++;
            }
        }
        // Fewer than three usable points across both rings means no span.
        if (n < 3) {
            return null;
        }
        // The half extents have floors of 0.016 in U and 0.004 in V, so a flat or single-column
        // ring still gives a non-zero size. U from 0.30 to 0.70 gives halfW 0.2.
        float halfW = Math.max((maxU - minU) * 0.5f, 0.016f);
        float halfH = Math.max((maxV - minV) * 0.5f, 0.004f);
        return new float[]{halfW, halfH};
    }

    /** 最多 8 个环点写入 uniform（取不到的点用 0.5,0.5）；返回成功取到的点数 */
    private int bindSideRing(int[] ids, int[] uSlots, SutuiFaceLandmarks lm, float cx, float cy) {
        int tapped = 0;
        // At most eight ids are written, matching the eight-slot location arrays. Extra ids are
        // ignored.
        for (int i = 0; i < 8 && i < ids.length; i++) {
            float u = 0.5f;
            float v = 0.5f;
            float[] uv = meshUv(lm, ids[i], cx, cy);
            if (uv != null) {
                u = uv[0];
                v = uv[1];
                // A point counts as tapped even when its uniform location is −1.
                tapped++;
            }
            int uLoc = uSlots[i];
            if (uLoc >= 0) GLES20.glUniform2f(uLoc, u, v);
        }
        return tapped;
    }

    /**
     * 对 dom* 锚点做 EMA 平滑；脸中心大幅移动时加快跟随。
     */
    private void stabilizeReshapeAnchors(float faceAlpha, float deadband) {
        // Losing the face clears the history, so the next detected face starts from its raw
        // anchors instead of sliding over from the old position.
        if (!domHasFace) {
            thinStabInited = false;
            return;
        }
        // The base weight is 0.15 when deadband is at least 0.01, otherwise 0.26. A centre jump
        // over 0.04 UV adds 0.28, capped at 0.55, so 0.15 becomes 0.43 and 0.26 becomes 0.54.
        float a = deadband >= 0.01f ? 0.15f : 0.26f;
        if (thinStabInited) {
            float fx = domCx - thinStabCx;
            float fy = domCy - thinStabCy;
            float farMove = (float) Math.sqrt(fx * fx + fy * fy);
            if (farMove > 0.04f) {
                a = Math.min(0.55f, a + 0.28f);
            }
        }
        // On the first face frame the raw anchors are copied unchanged.
        if (!thinStabInited) {
            thinStabCx = domCx; thinStabCy = domCy;
            thinStabHw = domHw; thinStabHh = domHh;
            thinStabLex = domLex; thinStabLey = domLey;
            thinStabRex = domRex; thinStabRey = domRey;
            thinStabMx = domMx; thinStabMy = domMy;
            thinStabNx = domNx; thinStabNy = domNy;
            thinStabJlx = domJlx; thinStabJly = domJly;
            thinStabJrx = domJrx; thinStabJry = domJry;
            thinStabChinX = domChinX; thinStabChinY = domChinY;
            thinStabClx = domClx; thinStabCly = domCly;
            thinStabCrx = domCrx; thinStabCry = domCry;
            thinStabTlx = domTlx; thinStabTly = domTly;
            thinStabTrx = domTrx; thinStabTry = domTry;
            thinStabInited = true;
            return;
        }
        // Each anchor blends toward the new frame by weight a. With a = 0.15, a smoothed 0.50 and
        // a raw 0.60 give 0.515.
        float b = 1f - a;
        thinStabCx = thinStabCx * b + domCx * a;
        thinStabCy = thinStabCy * b + domCy * a;
        thinStabHw = thinStabHw * b + domHw * a;
        thinStabHh = thinStabHh * b + domHh * a;
        thinStabLex = thinStabLex * b + domLex * a;
        thinStabLey = thinStabLey * b + domLey * a;
        thinStabRex = thinStabRex * b + domRex * a;
        thinStabRey = thinStabRey * b + domRey * a;
        thinStabMx = thinStabMx * b + domMx * a;
        thinStabMy = thinStabMy * b + domMy * a;
        thinStabNx = thinStabNx * b + domNx * a;
        thinStabNy = thinStabNy * b + domNy * a;
        thinStabJlx = thinStabJlx * b + domJlx * a;
        thinStabJly = thinStabJly * b + domJly * a;
        thinStabJrx = thinStabJrx * b + domJrx * a;
        thinStabJry = thinStabJry * b + domJry * a;
        thinStabChinX = thinStabChinX * b + domChinX * a;
        thinStabChinY = thinStabChinY * b + domChinY * a;
        thinStabClx = thinStabClx * b + domClx * a;
        thinStabCly = thinStabCly * b + domCly * a;
        thinStabCrx = thinStabCrx * b + domCrx * a;
        thinStabCry = thinStabCry * b + domCry * a;
        thinStabTlx = thinStabTlx * b + domTlx * a;
        thinStabTly = thinStabTly * b + domTly * a;
        thinStabTrx = thinStabTrx * b + domTrx * a;
        thinStabTry = thinStabTry * b + domTry * a;
    }

}
