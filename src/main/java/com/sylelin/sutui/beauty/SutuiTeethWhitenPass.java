/*
 * Whitens teeth by drawing a strip of triangles between the inner upper and lower lip contours of
 * the face mesh, with a shader that recolors only enamel-like pixels under it. draw checks the
 * landmarks, fills reusable arrays through buildMouthCavity, mapDirect and putV, copies them into
 * direct buffers with upload, then binds the scene texture and issues one indexed draw. The
 * program is created lazily on draw, and every method that touches GL needs the calling thread's
 * GL context current. release deletes the program and drops the buffers.
 */
package com.sylelin.sutui.beauty;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * 基于唇内轮廓网格构建口腔区域，在 YCbCr 空间对牙齿做美白。
 */
final class SutuiTeethWhitenPass {
    /**
     * Positions arrive in 0..1 texture space and are mapped to clip space by x*2-1; aMat carries
     * strip coordinates (along the lip, top to bottom) used for edge feathering.
     */
    private static final String VS =
            "attribute vec2 aPos;\n"
                    + "attribute vec2 aScene;\n"
                    + "attribute vec2 aMat;\n"
                    + "varying vec2 vScene;\n"
                    + "varying vec2 vMat;\n"
                    + "void main(){\n"
                    + "  vScene=aScene;\n"
                    + "  vMat=aMat;\n"
                    + "  gl_Position=vec4(aPos.x*2.0-1.0, aPos.y*2.0-1.0, 0.0, 1.0);\n"
                    + "}\n";

    /**
     * Per pixel, this converts the scene color to Y, Cb and Cr, then feathers the effect out
     * within about 7% of the strip ends and 6% of its top and bottom. Pink gum and tongue colors
     * (mucosa) and very dark throat pixels are excluded, while bright low-chroma or yellow-brown
     * pixels count as tooth. The weight w, capped at 0.92, pulls Cr and Cb toward neutral and
     * lifts luma to at most 0.94. It limits blue to just above the warmer channels and blends with
     * the source by w; amt below 0.01 or w below 0.012 leaves the source unchanged.
     */
    private static final String FS =
            "precision mediump float;\n"
                    + "varying vec2 vScene;\n"
                    + "varying vec2 vMat;\n"
                    + "uniform sampler2D sScene;\n"
                    + "uniform float uAmt;\n"
                    + "uniform float uOpen;\n"
                    + "float luma(vec3 c){return dot(c,vec3(0.299,0.587,0.114));}\n"
                    + "void main(){\n"
                    + "  vec2 uv=clamp(vScene,vec2(0.001),vec2(0.999));\n"
                    + "  vec3 src=texture2D(sScene,uv).rgb;\n"
                    + "  float amt=clamp(uAmt,0.0,1.35);\n"
                    + "  if(amt<0.01){ gl_FragColor=vec4(src,1.0); return; }\n"
                    + "  float geo=smoothstep(0.0,0.07,vMat.x)*smoothstep(0.0,0.07,1.0-vMat.x)\n"
                    + "    *smoothstep(0.0,0.06,vMat.y)*smoothstep(0.0,0.06,1.0-vMat.y);\n"
                    + "  float y=luma(src);\n"
                    + "  float cb=(src.b-y)*0.564+0.5;\n"
                    + "  float cr=(src.r-y)*0.713+0.5;\n"
                    + "  float redOpp=max(src.r-(src.g+src.b)*0.5,0.0);\n"
                    + "  float rg=max(src.r-src.g,0.0);\n"
                    + "  float yel=max((src.r+src.g)*0.5-src.b,0.0);\n"
                    + "  float brown=max(min(src.r,src.g)-src.b,0.0);\n"
                    + "  float ch=length(vec2(cr-0.5,cb-0.5));\n"
                    + "  float tongue=smoothstep(0.36,0.52,cr)*(1.0-smoothstep(0.24,0.42,cb))\n"
                    + "    *smoothstep(0.10,0.58,y);\n"
                    + "  float pink=smoothstep(0.040,0.095,redOpp)*smoothstep(0.06,0.18,rg)\n"
                    + "    *smoothstep(0.48,0.62,cr);\n"
                    + "  float mucosa=clamp(max(pink,tongue)*1.55,0.0,1.0);\n"
                    + "  float throat=1.0-smoothstep(0.08,0.20,y);\n"
                    + "  float enamel=smoothstep(0.22,0.48,y)*(1.0-smoothstep(0.88,0.98,y))\n"
                    + "    *(1.0-smoothstep(0.14,0.28,ch))*(1.0-mucosa);\n"
                    + "  float stain=smoothstep(0.012,0.070,max(yel,brown))*(1.0-mucosa);\n"
                    + "  float tooth=clamp(max(enamel*0.85,stain)*1.15,0.0,1.0);\n"
                    + "  float openK=mix(0.55,1.0,smoothstep(0.004,0.08,uOpen));\n"
                    + "  float mask=geo*tooth*(1.0-mucosa)*(1.0-throat)*openK;\n"
                    + "  mask=smoothstep(0.03,0.22,mask);\n"
                    + "  float w=clamp(amt*mask*1.05,0.0,0.92);\n"
                    + "  if(w<0.012){ gl_FragColor=vec4(src,1.0); return; }\n"
                    + "  float deY=w*mix(0.70,1.05,clamp(amt,0.0,1.0))*clamp(0.75+yel*5.0+brown*3.0,0.75,1.85);\n"
                    + "  float cr2=mix(cr, mix(0.505,0.512,yel*2.0), clamp(deY*0.78,0.0,0.90));\n"
                    + "  float cb2=mix(cb, 0.510, clamp(deY*0.55,0.0,0.80));\n"
                    + "  float lift=w*mix(0.06,0.16,clamp(amt,0.0,1.0))*(1.0-smoothstep(0.72,0.94,y));\n"
                    + "  float y2=clamp(y+lift,0.0,0.94);\n"
                    + "  vec3 o;\n"
                    + "  o.r=clamp(y2+1.403*(cr2-0.5),0.0,1.0);\n"
                    + "  o.g=clamp(y2-0.344*(cb2-0.5)-0.714*(cr2-0.5),0.0,1.0);\n"
                    + "  o.b=clamp(y2+1.773*(cb2-0.5),0.0,1.0);\n"
                    + "  float warmMax=max(o.r,o.g);\n"
                    + "  o.b=min(o.b, warmMax*1.012+0.006);\n"
                    + "  o.r=max(o.r, o.b*0.98);\n"
                    + "  gl_FragColor=vec4(mix(src,clamp(o,0.0,1.0),w),1.0);\n"
                    + "}\n";

    /**
     * Zero means not yet created or creation failed; in either case ensureProgram tries again on
     * the next draw.
     */
    private int program;
    /**
     * Direct buffers reused across frames, grown in upload and set to null by release.
     */
    private FloatBuffer vb;
    private ShortBuffer ib;
    /**
     * vertCap counts floats and idxCap counts shorts, not vertices or triangles.
     */
    private int vertCap;
    private int idxCap;
    /**
     * Attribute and uniform locations; any the shader lacks are -1 and are skipped in draw.
     */
    private int aPos;
    private int aScene;
    private int aMat;
    private int uScene;
    private int uAmt;
    private int uOpen;
    /**
     * Scratch arrays refilled each frame, with room for 512 vertices of 6 floats and 1024 indices,
     * that is 170 quads of 6 indices.
     */
    private final float[] tmpVerts = new float[3072];
    private final short[] tmpIdx = new short[1024];

    void ensureProgram() {
        if (program != 0) {
            return;
        }
        program = SutuiGlUtil.createProgram(VS, FS);
        if (program == 0) {
            return;
        }
        aPos = GLES20.glGetAttribLocation(program, "aPos");
        aScene = GLES20.glGetAttribLocation(program, "aScene");
        aMat = GLES20.glGetAttribLocation(program, "aMat");
        uScene = GLES20.glGetUniformLocation(program, "sScene");
        uAmt = GLES20.glGetUniformLocation(program, "uAmt");
        uOpen = GLES20.glGetUniformLocation(program, "uOpen");
    }

    void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        vb = null;
        ib = null;
    }

    boolean draw(SutuiFaceLandmarks lm, int sceneTex, float amt, float mouthOpen) {
        ensureProgram();
        // Needs a detected face whose mesh coordinates are usable directly as beauty UVs and that
        // is not a held mesh; a false return means nothing was drawn.
        if (program == 0 || lm == null || !lm.hasFace || !lm.beautyUvDirect || lm.holdingMesh) {
            return false;
        }
        // Fewer than 100 mesh points counts as no usable mesh; amt below 0.01 is skipped because
        // the shader would return the source unchanged anyway.
        if (lm.meshPointCount < 100 || sceneTex <= 0 || amt < 0.01f) {
            return false;
        }
        float[] mesh = lm.meshXy;
        // Caps the point count at MESH_MAX so mapDirect rejects indices beyond it.
        int mn = Math.min(lm.meshPointCount, SutuiFaceLandmarks.MESH_MAX);
        float[] verts = tmpVerts;
        short[] idx = tmpIdx;
        int[] mc = buildMouthCavity(verts, idx, mesh, mn, mouthOpen);
        int vc = mc[0];
        int ii = mc[1];
        // At least one quad is needed; a ring of 2 yields 4 vertices and 6 indices.
        if (vc < 3 || ii < 3) {
            return false;
        }
        upload(verts, vc, idx, ii);

        GLES20.glUseProgram(program);
        // Blending is off because the shader writes the already mixed color with alpha 1; culling
        // is off so the strip draws whatever its winding.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        // Interleaved layout per vertex: pos(2) scene(2) mat(2), stride 24 bytes
        ((Buffer) vb).position(0);
        if (aPos >= 0) {
            GLES20.glEnableVertexAttribArray(aPos);
            GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 24, vb);
        }
        ((Buffer) vb).position(2);
        // Buffer positions count floats, so 2 skips the 8 bytes of aPos and 4 skips 16 bytes to
        // reach aMat within each 24-byte vertex.
        if (aScene >= 0) {
            GLES20.glEnableVertexAttribArray(aScene);
            GLES20.glVertexAttribPointer(aScene, 2, GLES20.GL_FLOAT, false, 24, vb);
        }
        ((Buffer) vb).position(4);
        if (aMat >= 0) {
            GLES20.glEnableVertexAttribArray(aMat);
            GLES20.glVertexAttribPointer(aMat, 2, GLES20.GL_FLOAT, false, 24, vb);
        }

        ((Buffer) ib).position(0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sceneTex);
        if (uScene >= 0) {
            GLES20.glUniform1i(uScene, 0);
        }
        if (uAmt >= 0) {
            // amt is limited to 0..1.25 and mouthOpen to 0..1 before upload.
            GLES20.glUniform1f(uAmt, Math.max(0f, Math.min(1.25f, amt)));
        }
        if (uOpen >= 0) {
            GLES20.glUniform1f(uOpen, Math.max(0f, Math.min(1f, mouthOpen)));
        }
        // Indices are unsigned shorts, so vertex numbers must stay below 65536.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, ii, GLES20.GL_UNSIGNED_SHORT, ib);

        // Attributes, texture and program are unbound afterwards so later passes do not inherit
        // them.
        if (aPos >= 0) {
            GLES20.glDisableVertexAttribArray(aPos);
        }
        if (aScene >= 0) {
            GLES20.glDisableVertexAttribArray(aScene);
        }
        if (aMat >= 0) {
            GLES20.glDisableVertexAttribArray(aMat);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        return true;
    }

    /**
     * Returns {vertexCount, indexCount}, or {0, 0} when a contour is shorter than 2 points or any
     * contour point is out of range or untracked.
     */
    private static int[] buildMouthCavity(float[] verts, short[] idx, float[] mesh, int meshN,
                                          float mouthOpen) {
        int[] up = SutuiFaceMeshTopology.LIP_UPPER_INNER;
        int[] dn = SutuiFaceMeshTopology.LIP_LOWER_INNER;
        // Upper and lower points are paired by position; extra points in the longer contour are
        // ignored.
        int ring = Math.min(up.length, dn.length);
        if (ring < 2) {
            return new int[]{0, 0};
        }
        float[][] top = new float[ring][];
        float[][] bot = new float[ring][];
        for (int i = 0; i < ring; i++) {
            top[i] = mapDirect(mesh, meshN, up[i]);
            bot[i] = mapDirect(mesh, meshN, dn[i]);
            if (top[i] == null || bot[i] == null) {
                return new int[]{0, 0};
            }
        }
        float open = Math.max(0f, Math.min(1f, mouthOpen));
        // Maps openness from 0.006 to 0.206 onto 0..1. For example, mouthOpen 0.106 gives openK
        // (0.106-0.006)/0.20 = 0.5, so inTop is 0.05 and inBot 0.0425 of the lip gap.
        float openK = Math.max(0f, Math.min(1f, (open - 0.006f) / 0.20f));
        // Inset the strip from each lip edge; less inset as the mouth opens
        float inTop = 0.08f - openK * 0.06f;
        float inBot = 0.07f - openK * 0.055f;
        int vc = 0;
        for (int i = 0; i < ring; i++) {
            // depth runs from 0 to 1 along the ring and becomes vMat.x; ring is at least 2 here,
            // so the divisor is never zero.
            float depth = i / (float) (ring - 1);
            float tx = top[i][0];
            float ty = top[i][1];
            float bx = bot[i][0];
            float by = bot[i][1];
            // The top vertex moves toward the bottom lip by inTop with vMat.y 0, and the bottom
            // vertex moves toward the top by inBot with vMat.y 1.
            putV(verts, vc++, tx + (bx - tx) * inTop, ty + (by - ty) * inTop, depth, 0f);
            putV(verts, vc++, bx + (tx - bx) * inBot, by + (ty - by) * inBot, depth, 1f);
        }
        int ic = 0;
        // Even vertices are top and odd ones bottom; each adjacent column pair forms triangles
        // a,b,a+1 and b,b+1,a+1, so a ring of 10 gives 20 vertices and 54 indices.
        for (int i = 0; i < ring - 1; i++) {
            int a = i * 2;
            int b = (i + 1) * 2;
            idx[ic++] = (short) a;
            idx[ic++] = (short) b;
            idx[ic++] = (short) (a + 1);
            idx[ic++] = (short) b;
            idx[ic++] = (short) (b + 1);
            idx[ic++] = (short) (a + 1);
        }
        return new int[]{vc, ic};
    }

    /**
     * Returns null for an index outside 0..meshN-1 or a point at the origin, treated as untracked;
     * otherwise it clamps both coordinates to 0..1 and flips y as 1 - y.
     */
    private static float[] mapDirect(float[] mesh, int meshN, int mi) {
        if (mi < 0 || mi >= meshN) {
            return null;
        }
        float mx = mesh[mi * 2];
        float myRaw = mesh[mi * 2 + 1];
        if (mx <= 0.001f && myRaw <= 0.001f) {
            return null;
        }
        return new float[]{Math.max(0f, Math.min(1f, mx)), Math.max(0f, Math.min(1f, 1f - myRaw))};
    }

    /**
     * Writes the same point as both position and scene coordinate, so each fragment samples the
     * pixel it covers; six floats per vertex match the 24-byte stride in draw.
     */
    private static void putV(float[] verts, int v, float x, float y, float depth, float edge) {
        int o = v * 6;
        verts[o] = x;
        verts[o + 1] = y;
        verts[o + 2] = x;
        verts[o + 3] = y;
        verts[o + 4] = depth;
        verts[o + 5] = edge;
    }

    /**
     * Reallocates only when a frame needs more than the current capacity, with minimums of 1024
     * floats and 2048 shorts; positions are reset to 0 after filling because draw reads from the
     * start.
     */
    private void upload(float[] verts, int vc, short[] idx, int ii) {
        int fs = vc * 6;
        if (vb == null || vertCap < fs) {
            vertCap = Math.max(fs, 1024);
            vb = ByteBuffer.allocateDirect(vertCap * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        if (ib == null || idxCap < ii) {
            idxCap = Math.max(ii, 2048);
            ib = ByteBuffer.allocateDirect(idxCap * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        }
        ((Buffer) vb).clear();
        vb.put(verts, 0, fs);
        ((Buffer) vb).position(0);
        ((Buffer) ib).clear();
        ib.put(idx, 0, ii);
        ((Buffer) ib).position(0);
    }
}
