/*
 * Loads a sparse face model from the app's 3dmm/ assets: meta.json gives vertex and landmark
 * counts, and little-endian binary files give mean vertex positions, triangle vertex indices,
 * per-landmark triangles with barycentric weights, and a map from pack landmarks to mesh points.
 * ensureLoaded runs this under the instance lock, retries after a failure, and then derives
 * lmkMean, the mean position of each landmark that SutuiFace3dmmFit aligns against. Fields are
 * public and read directly, and loaded is set only after every read and the precompute succeed.
 */
package com.sylelin.sutui.beauty;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.json.JSONObject;

public final class SutuiFace3dmmPack {
    private static final String TAG = "Sutui3dmm";
    private static final String DIR = "3dmm/";

    private static SutuiFace3dmmPack INST;

    public boolean loaded;
    public int verts;
    public int nLmk;
    /**
     * Three floats per vertex; faces holds three vertex indices per triangle, and mpLmkBcoords
     * three weights per landmark.
     */
    public float[] mean;
    public int[] faces;
    public int[] mpLmkFaceIdx;
    public float[] mpLmkBcoords;
    public int[] mpLandmarkIdx;
    /** 按 mp_lmk_bcoords 重心坐标插值出的均值关键点 —— Kabsch 锚点 */
    public float[] lmkMean;

    public static synchronized SutuiFace3dmmPack get() {
        if (INST == null) INST = new SutuiFace3dmmPack();
        return INST;
    }

    public synchronized boolean ensureLoaded(Context ctx) {
        // After one success later calls return at once; after a failure the next call tries the
        // whole load again.
        if (loaded) return true;
        if (ctx == null) return false;
        try {
            Context app = ctx.getApplicationContext();
            AssetManager am = app.getAssets();
            String metaPath = DIR + "meta.json";
            // Decodes the JSON bytes with the platform default charset.
            JSONObject meta = new JSONObject(new String(readAll(am, metaPath)));
            verts = meta.getInt("verts");
            nLmk = meta.getInt("n_lmk_mp");
            // Expected lengths only trigger a warning in readF32; a size mismatch does not stop
            // loading.
            mean = readF32(am, DIR + "mean.bin", verts * 3);
            faces = readI32(am, DIR + "faces.bin");
            mpLmkFaceIdx = readI32(am, DIR + "mp_lmk_face_idx.bin");
            mpLmkBcoords = readF32(am, DIR + "mp_lmk_bcoords.bin", nLmk * 3);
            mpLandmarkIdx = readI32(am, DIR + "mp_landmark_indices.bin");
            precomputeLmkMean();
            loaded = true;
            Log.i(TAG, "loaded FLAME2023 Open sparse V=" + verts + " lmk=" + nLmk + " (Kabsch-only v590)");
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "load failed: " + t.getMessage(), t);
            loaded = false;
            return false;
        }
    }

    /**
     * Interpolates each landmark from its triangle's three mean vertices: weights 0.5, 0.25 and
     * 0.25 on x values 2, 4 and 8 give 1 + 1 + 2 = 4. Landmarks with a negative triangle index or
     * one past the faces array stay at the origin.
     */
    private void precomputeLmkMean() {
        lmkMean = new float[nLmk * 3];
        for (int i = 0; i < nLmk; i++) {
            int f = mpLmkFaceIdx[i];
            if (f < 0) continue;
            int fi = f * 3;
            if (fi + 2 >= faces.length) continue;
            int i0 = faces[fi], i1 = faces[fi + 1], i2 = faces[fi + 2];
            float w0 = mpLmkBcoords[i * 3], w1 = mpLmkBcoords[i * 3 + 1], w2 = mpLmkBcoords[i * 3 + 2];
            for (int k = 0; k < 3; k++) {
                lmkMean[i * 3 + k] = w0 * mean[i0 * 3 + k]
                        + w1 * mean[i1 * 3 + k]
                        + w2 * mean[i2 * 3 + k];
            }
        }
    }

    private static byte[] readAll(AssetManager am, String path) throws Exception {
        try (InputStream in = am.open(path);
             ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
            byte[] tmp = new byte[8192];
            int r;
            while ((r = in.read(tmp)) >= 0) buf.write(tmp, 0, r);
            return buf.toByteArray();
        }
    }

    private static float[] readF32(AssetManager am, String path, int want) throws Exception {
        byte[] b = readAll(am, path);
        // A float view holds one value per four bytes, so up to three trailing bytes are dropped.
        FloatBuffer fb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        float[] out = new float[fb.remaining()];
        fb.get(out);
        if (want > 0 && out.length != want) Log.w(TAG, path + " len=" + out.length + " expect=" + want);
        return out;
    }

    /**
     * Unlike readF32 there is no expected length, so any whole number of ints is accepted.
     */
    private static int[] readI32(AssetManager am, String path) throws Exception {
        byte[] b = readAll(am, path);
        IntBuffer ib = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        int[] out = new int[ib.remaining()];
        ib.get(out);
        return out;
    }
}
