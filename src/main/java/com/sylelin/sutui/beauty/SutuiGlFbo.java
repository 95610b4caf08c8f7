package com.sylelin.sutui.beauty;

import android.opengl.GLES20;
import android.util.Log;

/**
 * An RGBA texture with its framebuffer, used as a render target by the beauty passes. All calls
 * need the GL context that created it. fboId and texId are 0 when allocation failed, and then
 * bind() returns false.
 */
final class SutuiGlFbo {
    private static final String TAG = "SutuiGlFbo";

    int fboId;
    int texId;
    int width;
    int height;

    private SutuiGlFbo() {}

    /** Never null, so callers can call bind() and check fboId without a null check. */
    static SutuiGlFbo create(int w, int h) {
        SutuiGlFbo f = new SutuiGlFbo();
        f.allocate(w, h);
        return f;
    }

    /** Keeps the buffers when the size is unchanged; otherwise reallocates. False on failure. */
    boolean ensureSize(int w, int h) {
        w = Math.max(1, w);
        h = Math.max(1, h);
        if (fboId != 0 && texId != 0 && w == width && h == height) {
            return true;
        }
        return allocate(w, h);
    }

    /** Makes this the render target with a full-size viewport. */
    boolean bind() {
        if (fboId == 0 || texId == 0) {
            return false;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);
        GLES20.glViewport(0, 0, width, height);
        return true;
    }

    /** Back to the window surface (framebuffer 0). */
    static void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Sets min and mag filter of a 2D texture; leaves that texture bound on the active unit. */
    static void setTexFilter(int texId, int glFilter) {
        if (texId <= 0) return;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, glFilter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, glFilter);
    }

    void release() {
        if (fboId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{fboId}, 0);
        }
        if (texId != 0) {
            GLES20.glDeleteTextures(1, new int[]{texId}, 0);
        }
        fboId = 0;
        texId = 0;
        width = 0;
        height = 0;
    }

    private boolean allocate(int w, int h) {
        w = Math.max(1, w);
        h = Math.max(1, h);
        int[] id = new int[1];
        if (texId == 0) {
            GLES20.glGenTextures(1, id, 0);
            texId = id[0];
        }
        if (fboId == 0) {
            GLES20.glGenFramebuffers(1, id, 0);
            fboId = id[0];
        }
        if (texId == 0 || fboId == 0) {
            Log.e(TAG, "gen failed tex=" + texId + " fbo=" + fboId);
            release();
            return false;
        }
        // Nearest by default: the passes sample 1:1, and blit2D switches to linear only per draw.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texId, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e(TAG, "incomplete " + w + "x" + h + " status=0x" + Integer.toHexString(status));
            release();
            return false;
        }
        width = w;
        height = h;
        return true;
    }
}
