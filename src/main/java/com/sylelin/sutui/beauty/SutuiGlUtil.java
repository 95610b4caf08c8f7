package com.sylelin.sutui.beauty;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

/**
 * GL helpers shared by the beauty passes: the camera's external OES texture and program building.
 * Every call needs a current GL context.
 */
final class SutuiGlUtil {
    private static final String TAG = "SutuiGlUtil";

    private SutuiGlUtil() {}

    /** A new external OES texture (linear, clamped) for a camera SurfaceTexture; 0 on failure. */
    static int createOesTexture() {
        int[] t = new int[1];
        GLES20.glGenTextures(1, t, 0);
        if (t[0] == 0) {
            Log.e(TAG, "glGenTextures OES failed");
            return 0;
        }
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, t[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return t[0];
    }

    /**
     * Compiles both stages and links them. Returns 0 when a stage fails to compile or the program
     * fails to link; the failure log is written and the partial objects are deleted.
     */
    static int createProgram(String vs, String fs) {
        int v = loadShader(GLES20.GL_VERTEX_SHADER, vs);
        if (v == 0) return 0;
        int f = loadShader(GLES20.GL_FRAGMENT_SHADER, fs);
        if (f == 0) {
            GLES20.glDeleteShader(v);
            return 0;
        }
        int p = GLES20.glCreateProgram();
        if (p == 0) {
            GLES20.glDeleteShader(v);
            GLES20.glDeleteShader(f);
            return 0;
        }
        GLES20.glAttachShader(p, v);
        GLES20.glAttachShader(p, f);
        GLES20.glLinkProgram(p);
        int[] ok = new int[1];
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0);
        // The shaders are no longer needed once linked (or failed); the program keeps what it uses.
        GLES20.glDeleteShader(v);
        GLES20.glDeleteShader(f);
        if (ok[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(p));
            GLES20.glDeleteProgram(p);
            return 0;
        }
        return p;
    }

    private static int loadShader(int type, String src) {
        if (src == null) return 0;
        int s = GLES20.glCreateShader(type);
        if (s == 0) return 0;
        GLES20.glShaderSource(s, src);
        GLES20.glCompileShader(s);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] != GLES20.GL_TRUE) {
            Log.e(TAG, (type == GLES20.GL_VERTEX_SHADER ? "vertex" : "fragment")
                    + " compile failed: " + GLES20.glGetShaderInfoLog(s));
            GLES20.glDeleteShader(s);
            return 0;
        }
        return s;
    }
}
