package com.sylelin.sutui.beauty;

import android.graphics.Color;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * 基于人脸网格的妆容材质：口红（上下唇带）、腮红（脸颊扇形）、亮眼（眼圈扇形），
 * 画进当前绑定的目标，手部遮挡处不上妆。
 * <p>
 * The target must already hold a copy of the scene texture: only the covered triangles are
 * redrawn, each as the shader's mix of the scene pixel and its made-up colour.
 */
final class SutuiMakeupMeshMaterial {
    /** aPos is the target UV in 0..1, mapped to clip space; the scene is sampled at the same UV. */
    private static final String VS =
            "attribute vec2 aPos;\n"
                    + "attribute vec2 aMat;\n"
                    + "varying vec2 vScene;\n"
                    + "varying vec2 vMat;\n"
                    + "void main(){\n"
                    + "  vScene=aPos;\n"
                    + "  vMat=aMat;\n"
                    + "  gl_Position=vec4(aPos.x*2.0-1.0, aPos.y*2.0-1.0, 0.0, 1.0);\n"
                    + "}\n";

    /**
     * uKind 0 is lips: vMat.x runs 0..1 along the lip, vMat.y is 0 on the outer lip line and 1 on
     * the inner one, whose fade widens as the mouth opens so teeth stay untinted. uKind 1 (blush)
     * and 2 (bright eye) are fans: vMat.x is 0 at the centre and 1 on the ring. sOcc is the hand
     * mask (1 = hand) in the same UV; where a hand covers the face nothing is applied. The weight
     * is capped at 0.9, so some scene colour always remains.
     */
    private static final String FS =
            "precision mediump float;\n"
                    + "varying vec2 vScene;\n"
                    + "varying vec2 vMat;\n"
                    + "uniform sampler2D sScene;\n"
                    + "uniform sampler2D sOcc;\n"
                    + "uniform float uKind;\n"
                    + "uniform vec3 uColor;\n"
                    + "uniform float uAmt;\n"
                    + "uniform float uGloss;\n"
                    + "uniform float uOpen;\n"
                    + "uniform float uOccOn;\n"
                    + "float luma(vec3 c){return dot(c,vec3(0.299,0.587,0.114));}\n"
                    + "void main(){\n"
                    + "  vec2 uv=clamp(vScene,vec2(0.001),vec2(0.999));\n"
                    + "  vec3 src=texture2D(sScene,uv).rgb;\n"
                    + "  float occ=clamp(texture2D(sOcc,uv).r*uOccOn,0.0,1.0);\n"
                    + "  float y=luma(src);\n"
                    + "  vec3 o;\n"
                    + "  float w;\n"
                    + "  if(uKind<0.5){\n"
                    + "    float edge=smoothstep(0.0,0.28,vMat.y)*smoothstep(0.0,mix(0.10,0.34,uOpen),1.0-vMat.y)\n"
                    + "      *smoothstep(0.0,0.08,vMat.x)*smoothstep(0.0,0.08,1.0-vMat.x);\n"
                    + "    o=mix(src,uColor*(0.35+0.85*y),0.75)+vec3(uGloss*smoothstep(0.55,0.85,y)*0.10);\n"
                    + "    w=uAmt*0.85*edge;\n"
                    + "  } else if(uKind<1.5){\n"
                    + "    o=mix(src,src*uColor*1.25,0.6);\n"
                    + "    w=uAmt*0.45*(1.0-smoothstep(0.15,1.0,vMat.x));\n"
                    + "  } else {\n"
                    + "    o=src+(src-vec3(y))*0.25+vec3(0.10*(1.0-y));\n"
                    + "    w=uAmt*0.6*(1.0-smoothstep(0.35,1.0,vMat.x));\n"
                    + "  }\n"
                    + "  w=clamp(w*(1.0-occ),0.0,0.9);\n"
                    + "  gl_FragColor=vec4(mix(src,clamp(o,0.0,1.0),w),1.0);\n"
                    + "}\n";

    /** Colours used when a key is "none" or names no colour: a rose lip and a soft pink blush. */
    private static final int DEFAULT_LIP = 0xFFC72A42;
    private static final int DEFAULT_BLUSH = 0xFFF5858F;

    private int program;
    private int aPos;
    private int aMat;
    private int uScene;
    private int uOcc;
    private int uKind;
    private int uColor;
    private int uAmt;
    private int uGloss;
    private int uOpen;
    private int uOccOn;
    private FloatBuffer vb;
    private ShortBuffer ib;
    /** 4 floats a vertex (pos, mat); room for two lip bands, two cheek fans and two eye fans. */
    private final float[] verts = new float[256 * 4];
    private final short[] idx = new short[768];
    private int vc;
    private int ic;

    boolean draw(SutuiFaceLandmarks face, int srcTex, float lipAmt, float blushAmt, float eyeAmt,
                 float mouthOpen, int occTex, float occOn, String lipKey, String blushKey,
                 String lipFinish, String blushStyle) {
        // blushStyle: one blush shape (the cheek fan) is drawn for every style.
        if (face == null || !face.hasFace || srcTex <= 0 || face.meshPointCount < 100) {
            return false;
        }
        if (lipAmt < 0.01f && blushAmt < 0.01f && eyeAmt < 0.01f) {
            return false;
        }
        if (program == 0) {
            program = SutuiGlUtil.createProgram(VS, FS);
            if (program == 0) {
                return false;
            }
            aPos = GLES20.glGetAttribLocation(program, "aPos");
            aMat = GLES20.glGetAttribLocation(program, "aMat");
            uScene = GLES20.glGetUniformLocation(program, "sScene");
            uOcc = GLES20.glGetUniformLocation(program, "sOcc");
            uKind = GLES20.glGetUniformLocation(program, "uKind");
            uColor = GLES20.glGetUniformLocation(program, "uColor");
            uAmt = GLES20.glGetUniformLocation(program, "uAmt");
            uGloss = GLES20.glGetUniformLocation(program, "uGloss");
            uOpen = GLES20.glGetUniformLocation(program, "uOpen");
            uOccOn = GLES20.glGetUniformLocation(program, "uOccOn");
        }
        vc = 0;
        ic = 0;
        // Parts are [kind, first index, index count]; a part whose points are missing is skipped.
        int[][] parts = new int[6][];
        int np = 0;
        if (lipAmt >= 0.01f) {
            int s = ic;
            if (addBand(face, SutuiFaceMeshTopology.LIP_UPPER_OUTER, SutuiFaceMeshTopology.LIP_UPPER_INNER)) {
                parts[np++] = new int[]{0, s, ic - s};
            }
            s = ic;
            if (addBand(face, SutuiFaceMeshTopology.LIP_LOWER_OUTER, SutuiFaceMeshTopology.LIP_LOWER_INNER)) {
                parts[np++] = new int[]{0, s, ic - s};
            }
        }
        if (blushAmt >= 0.01f) {
            int s = ic;
            if (addFan(face, SutuiFaceMeshTopology.CHEEK_L_CENTER, SutuiFaceMeshTopology.CHEEK_L_RING)) {
                parts[np++] = new int[]{1, s, ic - s};
            }
            s = ic;
            if (addFan(face, SutuiFaceMeshTopology.CHEEK_R_CENTER, SutuiFaceMeshTopology.CHEEK_R_RING)) {
                parts[np++] = new int[]{1, s, ic - s};
            }
        }
        if (eyeAmt >= 0.01f) {
            int s = ic;
            // The eye fans from the ring's centroid (-1), since the 468-point mesh has no iris centre.
            if (addFan(face, -1, SutuiFaceMeshTopology.EYE_L_RING)) {
                parts[np++] = new int[]{2, s, ic - s};
            }
            s = ic;
            if (addFan(face, -1, SutuiFaceMeshTopology.EYE_R_RING)) {
                parts[np++] = new int[]{2, s, ic - s};
            }
        }
        if (np == 0) {
            return false;
        }
        upload();

        GLES20.glUseProgram(program);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        ((Buffer) vb).position(0);
        if (aPos >= 0) {
            GLES20.glEnableVertexAttribArray(aPos);
            GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 16, vb);
        }
        ((Buffer) vb).position(2);
        if (aMat >= 0) {
            GLES20.glEnableVertexAttribArray(aMat);
            GLES20.glVertexAttribPointer(aMat, 2, GLES20.GL_FLOAT, false, 16, vb);
        }
        // The hand mask stays on unit 3, where the renderer bound it; the scene goes on unit 0.
        boolean occ = occTex > 0 && occOn > 0.5f;
        if (occ) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, occTex);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTex);
        if (uScene >= 0) GLES20.glUniform1i(uScene, 0);
        if (uOcc >= 0) GLES20.glUniform1i(uOcc, 3);
        if (uOccOn >= 0) GLES20.glUniform1f(uOccOn, occ ? 1f : 0f);
        if (uOpen >= 0) GLES20.glUniform1f(uOpen, Math.max(0f, Math.min(1f, mouthOpen)));
        if (uGloss >= 0) GLES20.glUniform1f(uGloss, "finish_gloss".equals(lipFinish) ? 1f : 0f);
        int lip = colorOf(lipKey, DEFAULT_LIP);
        int blush = colorOf(blushKey, DEFAULT_BLUSH);
        for (int i = 0; i < np; i++) {
            int kind = parts[i][0];
            int c = kind == 0 ? lip : blush;
            float amt = kind == 0 ? lipAmt : kind == 1 ? blushAmt : eyeAmt;
            if (uKind >= 0) GLES20.glUniform1f(uKind, kind);
            if (uColor >= 0) GLES20.glUniform3f(uColor, Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f);
            if (uAmt >= 0) GLES20.glUniform1f(uAmt, Math.max(0f, Math.min(1.2f, amt)));
            ((Buffer) ib).position(parts[i][1]);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, parts[i][2], GLES20.GL_UNSIGNED_SHORT, ib);
        }
        if (aPos >= 0) GLES20.glDisableVertexAttribArray(aPos);
        if (aMat >= 0) GLES20.glDisableVertexAttribArray(aMat);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        return true;
    }

    /** Needs the GL context that created the program. */
    void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        vb = null;
        ib = null;
    }

    /** A key starting with '#' is a colour (#RRGGBB); any other key gets the default colour. */
    private static int colorOf(String key, int def) {
        if (key != null && key.trim().startsWith("#")) {
            try {
                return Color.parseColor(key.trim());
            } catch (IllegalArgumentException ignored) {
            }
        }
        return def;
    }

    /** outer[i] with inner[i] as a quad strip (SutuiFaceMeshTopology.buildStripTris order). */
    private boolean addBand(SutuiFaceLandmarks face, int[] outer, int[] inner) {
        int n = Math.min(outer.length, inner.length) - 1;
        if (n < 1) return false;
        float[] pts = new float[(n + 1) * 4];
        for (int i = 0; i <= n; i++) {
            float[] o = uv(face, outer[i]);
            float[] in = uv(face, inner[i]);
            if (o == null || in == null) return false;
            pts[i * 2] = o[0];
            pts[i * 2 + 1] = o[1];
            pts[(n + 1 + i) * 2] = in[0];
            pts[(n + 1 + i) * 2 + 1] = in[1];
        }
        int base = vc;
        for (int i = 0; i <= n; i++) {
            putV(pts[i * 2], pts[i * 2 + 1], i / (float) n, 0f);
        }
        for (int i = 0; i <= n; i++) {
            putV(pts[(n + 1 + i) * 2], pts[(n + 1 + i) * 2 + 1], i / (float) n, 1f);
        }
        for (int t : SutuiFaceMeshTopology.buildStripTris(n)) {
            idx[ic++] = (short) (base + t);
        }
        return true;
    }

    /** Centre then ring (SutuiFaceMeshTopology.buildFanTris order); centre -1 is the ring's centroid. */
    private boolean addFan(SutuiFaceLandmarks face, int center, int[] ring) {
        int n = ring.length;
        float[] pts = new float[n * 2];
        float sx = 0f;
        float sy = 0f;
        for (int i = 0; i < n; i++) {
            float[] p = uv(face, ring[i]);
            if (p == null) return false;
            pts[i * 2] = p[0];
            pts[i * 2 + 1] = p[1];
            sx += p[0];
            sy += p[1];
        }
        float[] c = center >= 0 ? uv(face, center) : new float[]{sx / n, sy / n};
        if (c == null) return false;
        int base = vc;
        putV(c[0], c[1], 0f, 0f);
        for (int i = 0; i < n; i++) {
            putV(pts[i * 2], pts[i * 2 + 1], 1f, 0f);
        }
        for (int t : SutuiFaceMeshTopology.buildFanTris(n)) {
            idx[ic++] = (short) (base + t);
        }
        return true;
    }

    /**
     * Mesh point in beauty-texture UV: a direct-UV face only flips y; otherwise the point goes
     * through the preview mapping with the current landmark cover. Points within 0.001 of the
     * frame edge count as missing.
     */
    private static float[] uv(SutuiFaceLandmarks face, int id) {
        if (id < 0 || id >= face.meshPointCount || id >= SutuiFaceLandmarks.MESH_MAX) return null;
        float mx = face.meshXy[id * 2];
        float my = face.meshXy[id * 2 + 1];
        if (!(mx > 0.001f && my > 0.001f && mx < 0.999f && my < 0.999f)) return null;
        if (face.beautyUvDirect) {
            return new float[]{mx, 1f - my};
        }
        return new float[]{SutuiBeautyUv.mapX(mx, SutuiBeautyUv.coverSx()),
                SutuiBeautyUv.mapY(my, SutuiBeautyUv.coverSy())};
    }

    private void putV(float x, float y, float mx, float my) {
        int o = vc * 4;
        verts[o] = x;
        verts[o + 1] = y;
        verts[o + 2] = mx;
        verts[o + 3] = my;
        vc++;
    }

    /** Direct native-order buffers, since glVertexAttribPointer reads them as client arrays. */
    private void upload() {
        if (vb == null) {
            vb = ByteBuffer.allocateDirect(verts.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            ib = ByteBuffer.allocateDirect(idx.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        }
        ((Buffer) vb).clear();
        vb.put(verts, 0, vc * 4);
        ((Buffer) vb).position(0);
        ((Buffer) ib).clear();
        ib.put(idx, 0, ic);
        ((Buffer) ib).position(0);
    }
}
