/*
 * Exercises the face pipeline under Robolectric without a camera or GPU: the landmark smoother's
 * hold, loss and damping, the same-frame landmarker's frame-lag window, the 3DMM pose fit on a
 * synthetic head, preset lookup in the style pack, and the analyzer clearing a face when frames
 * bring none. Faces come from face(), which sets every mesh coordinate to one value, and camera
 * frames from frame(), which wraps mid-grey planes in dynamic proxies. The stabilise switch and
 * the 3DMM pack are static state, so the tests that touch them set or restore them themselves. The
 * YuvImage shadow supplies the JPEG encoder this graphics mode lacks.
 */
package com.sylelin.sutui.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SutuiFacePipelineTest.NativeFreeYuvJpeg.class)
public class SutuiFacePipelineTest {

    /** Robolectric has no YuvImage JPEG encoder: NV21 is turned into pixels here and compressed as a Bitmap. */
    @Implements(YuvImage.class)
    public static class NativeFreeYuvJpeg {
        /**
         * The shadowed YuvImage itself, whose NV21 bytes and size the encoder reads.
         */
        @RealObject private YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect r, int quality, OutputStream stream) {
            byte[] d = real.getYuvData();
            int w = real.getWidth(), h = real.getHeight();
            // One ARGB int per pixel, row-major, the layout Bitmap.createBitmap(int[], w, h,
            // config) expects.
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // NV21 puts interleaved V,U pairs after the w*h luma bytes, one chroma row per
                    // two luma rows and one pair per two pixels, so x & ~1 rounds x down to the
                    // pair's start; for w=4, h=2, pixel (3,1) gives uv = 8 + 0 + 2 = 10, with V at
                    // 10 and U at 11.
                    int uv = w * h + (y / 2) * w + (x & ~1);
                    // Chroma bytes are centred by subtracting 128, so a chroma byte of 128 adds no
                    // colour.
                    float l = d[y * w + x] & 0xFF, v = (d[uv] & 0xFF) - 128f, u = (d[uv + 1] & 0xFF) - 128f;
                    // The usual JPEG YCbCr-to-RGB coefficients give red, green and blue, each
                    // clamped by c and packed into an opaque ARGB int.
                    px[y * w + x] = 0xFF000000 | c(l + 1.402f * v) << 16 | c(l - 0.344f * u - 0.714f * v) << 8 | c(l + 1.772f * u);
                }
            }
            // The Bitmap's JPEG encoder writes at the caller's quality, and its success is what
            // the shadow returns.
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        private static int c(float v) {
            // Rounds to the nearest integer, then clamps to 0..255: 300.4 becomes 255 and -3.2
            // becomes 0.
            return Math.max(0, Math.min(255, Math.round(v)));
        }
    }

    /**
     * Builds a detected face of 468 mesh points whose x and y coordinates all equal x, so any one
     * mesh entry stands for every other.
     */
    private static SutuiFaceLandmarks face(float x, float faceHh) {
        SutuiFaceLandmarks lm = new SutuiFaceLandmarks();
        lm.hasFace = true;
        lm.meshPointCount = 468;
        lm.faceHh = faceHh;
        Arrays.fill(lm.meshXy, x);
        return lm;
    }

    @Test
    public void smootherHoldsTheLastGoodMeshForItsHoldThenLetsGo() {
        SutuiLandmarkSmoother.setStabilizeEnabled(true);
        for (float faceHh : new float[]{0.2f, 0.3f}) {
            // The expected hold depends on face size: NEAR_FACE_HOLD_FRAMES once faceHh reaches
            // NEAR_FACE_HH, MESH_EMPTY_HOLD_FRAMES below it; both sizes go through the same
            // checks.
            int hold = faceHh >= SutuiBeautyBuild.NEAR_FACE_HH
                    ? SutuiBeautyBuild.NEAR_FACE_HOLD_FRAMES : SutuiBeautyBuild.MESH_EMPTY_HOLD_FRAMES;
            SutuiLandmarkSmoother sm = new SutuiLandmarkSmoother();
            SutuiFaceLandmarks lm = face(0.5f, faceHh);
            assertTrue(sm.apply(lm, true));
            // Each undriven frame with an emptied mesh counts as held, and apply writes the last
            // good mesh back: count 468, coordinate 0.5.
            for (int i = 0; i < hold; i++) {
                lm.meshPointCount = 0;
                lm.meshXy[0] = 0f;
                assertTrue(sm.apply(lm, false));
                assertTrue(sm.lastMeshHeld());
                assertEquals(468, lm.meshPointCount);
                assertEquals(0.5f, lm.meshXy[0], 0f);
            }
            // One frame past the hold the smoother gives up: apply returns false, nothing is held,
            // and the mesh counts as lost, which it still does on the following frame.
            assertFalse(sm.apply(lm, false));
            assertFalse(sm.lastMeshHeld());
            assertTrue(sm.lastMeshLost());
            assertFalse(sm.apply(lm, false));
            assertTrue(sm.lastMeshLost());
            // a driven frame ends the loss and starts a new hold
            assertTrue(sm.apply(face(0.5f, faceHh), true));
            assertFalse(sm.lastMeshLost());
            assertTrue(sm.apply(lm, false));
            // reset forgets the mesh: nothing left to hold, and nothing counted lost
            sm.reset();
            assertFalse(sm.apply(lm, false));
            assertFalse(sm.lastMeshLost());
        }
    }

    @Test
    public void smootherDampsJitterButFollowsMotionAndOnlyWhenStabilising() {
        SutuiLandmarkSmoother sm = new SutuiLandmarkSmoother();
        SutuiLandmarkSmoother.setStabilizeEnabled(true);
        // The first driven frame at 0.5 gives the smoother its reference.
        sm.apply(face(0.5f, 0.2f), true);
        SutuiFaceLandmarks jitter = face(0.502f, 0.2f);
        sm.apply(jitter, true);
        // A 0.002 step counts as jitter: the output stays above 0.5 but below 0.5015, so at least
        // a quarter of the step is damped.
        assertTrue(jitter.meshXy[7] > 0.5f && jitter.meshXy[7] < 0.5015f);
        SutuiFaceLandmarks moved = face(0.6f, 0.2f);
        sm.apply(moved, true);
        // A 0.1 step counts as real motion and passes through to within 1e-6.
        assertEquals(0.6f, moved.meshXy[7], 1e-6f);
        SutuiLandmarkSmoother.setStabilizeEnabled(false);
        SutuiFaceLandmarks raw = face(0.602f, 0.2f);
        sm.apply(raw, true);
        // With stabilising off, the raw 0.602 comes out unchanged.
        assertEquals(0.602f, raw.meshXy[7], 0f);
        // The switch is static, so it is turned back on for the other tests.
        SutuiLandmarkSmoother.setStabilizeEnabled(true);
    }

    @Test
    public void sameFrameFaceIsTakenOnlyWithinTheLag() {
        SutuiSameFrameLandmarker sf = new SutuiSameFrameLandmarker();
        SutuiFaceLandmarks f = face(0.5f, 0.2f);
        // Publishing marks the face for direct beauty UVs and stamps it with frame 10.
        sf.publish(f, 10);
        assertTrue(f.beautyUvDirect);
        assertEquals(10L, f.sourceFrameId);
        assertSame(f, sf.take(10, SutuiBeautyBuild.MAKEUP_SAMEFRAME_MAX_LAG));
        // take hands back the same object for frames 10 through 14; frame 15 is too far behind and
        // frame 9 comes before the publish, so both get null.
        assertSame(f, sf.take(14, SutuiBeautyBuild.MAKEUP_SAMEFRAME_MAX_LAG));
        assertNull(sf.take(15, SutuiBeautyBuild.MAKEUP_SAMEFRAME_MAX_LAG));
        assertNull(sf.take(9, SutuiBeautyBuild.MAKEUP_SAMEFRAME_MAX_LAG));
        // a readback with no face withdraws the published face
        sf.ensure(RuntimeEnvironment.getApplication());
        assertTrue(sf.isReady());
        // detectSync gets the frame id, width, height and RGBA bytes (16 × 8 × 4); this blank
        // buffer holds no face.
        assertNull(sf.detectSync(11, 16, 8, new byte[16 * 8 * 4], f));
        assertNull(sf.take(11, SutuiBeautyBuild.MAKEUP_SAMEFRAME_MAX_LAG));
        // Withdrawing the face still leaves the last published id at 10.
        assertEquals(10L, sf.publishedFrameId());
        sf.release();
    }

    @Test
    public void poseFitReadsTheHeadTurnWithItsOwnSign() {
        // A model of cube corners (even spread) and a face that is the model turned 0.2 rad about y.
        SutuiFace3dmmPack pack = SutuiFace3dmmPack.get();
        // The shared pack singleton is filled in place with 48 landmarks mapped one-to-one onto
        // mesh indices 0..47.
        pack.nLmk = 48;
        pack.mpLandmarkIdx = new int[48];
        pack.lmkMean = new float[48 * 3];
        SutuiFaceLandmarks lm = face(0f, 0.2f);
        float c = (float) Math.cos(0.2), s = (float) Math.sin(0.2);
        for (int i = 0; i < 48; i++) {
            // i / 8 runs 0..5, so the points form six nested cubes with half-sides 0.05 to 0.30,
            // and bits 0, 1 and 2 of i pick the signs of x, y and z; i = 13 gives k = 0.1 and the
            // corner (-0.1, 0.1, -0.1).
            float k = 0.05f * (1 + i / 8);
            float x = (i & 1) == 0 ? k : -k, y = (i & 2) == 0 ? k : -k, z = (i & 4) == 0 ? k : -k;
            pack.mpLandmarkIdx[i] = i;
            pack.lmkMean[i * 3] = x;
            pack.lmkMean[i * 3 + 1] = y;
            pack.lmkMean[i * 3 + 2] = z;
            // Turns the model 0.2 rad about y: the rotated x is mapped from -1..1 to 0..1, y is
            // flipped to run downward as image rows do, and the rotated depth goes to meshZ.
            lm.meshXy[i * 2] = (c * x + s * z + 1f) / 2f;
            lm.meshXy[i * 2 + 1] = (1f - y) / 2f;
            lm.meshZ[i] = -s * x + c * z;
        }
        // loaded is set only once the arrays are complete, and the finally block clears it so
        // later fits do not run against this synthetic pack.
        pack.loaded = true;
        try {
            SutuiFace3dmmFit fit = new SutuiFace3dmmFit();
            fit.update(lm);
            // The expected yaw is 0.2 / 0.65, about 0.3077, with no pitch, and headYaw is written
            // back as 0.58 times that, about 0.1785.
            assertEquals(0.2f / 0.65f, fit.kabschYaw(), 1e-3f);
            assertEquals(0f, fit.kabschPitch(), 1e-3f);
            assertEquals(0.58f * 0.2f / 0.65f, lm.headYaw, 1e-3f);
        } finally {
            pack.loaded = false;
        }
    }

    @Test
    public void stylePackFindsPresetByIdOrAliasAndAppliesItsParams() {
        Application app = RuntimeEnvironment.getApplication();
        // The pack must load and report ready before presets can be applied.
        SutuiStylePack.load(app);
        assertTrue(SutuiStylePack.isReady());
        SutuiBeautyParams p = new SutuiBeautyParams();
        p.ruddy = 50;
        // Spaces around the id are trimmed; the preset sets smooth to 35 and the fresh filter, and
        // overwrites the ruddy 50 set above with 0.
        SutuiStylePack.applyPreset(p, " sutui_fresh ");
        assertEquals("sutui_fresh", SutuiStylePack.activeId());
        assertEquals(35, p.smooth);
        assertEquals("fresh", p.filterKey);
        assertEquals(0, p.ruddy);
        // An upper-case name that is not an id still finds sutui_porcelain, which brings its own
        // smooth, white and filter values.
        SutuiStylePack.applyPreset(p, "PORCELAIN");
        assertEquals("sutui_porcelain", SutuiStylePack.activeId());
        assertEquals(40, p.smooth);
        assertEquals(36, p.white);
        assertEquals("none", p.filterKey);
        // An unknown name changes neither the active preset nor the params.
        SutuiStylePack.applyPreset(p, "no-such-style");
        assertEquals("sutui_porcelain", SutuiStylePack.activeId());
        assertEquals(40, p.smooth);
    }

    @Test
    public void analyzerClearsTheFaceAfterItsHoldWhenFramesBringNone() throws Exception {
        SutuiLandmarkSmoother.setStabilizeEnabled(true);
        SutuiFaceLandmarks lm = face(0.5f, 0.2f);
        // The analyzer writes its results into lm, which starts as a detected face.
        SutuiFaceLandmarkerAnalyzer an = new SutuiFaceLandmarkerAnalyzer(RuntimeEnvironment.getApplication(), lm);
        assertTrue(an.isReady());
        // the last driven frame left its mesh with the analyzer's smoother
        Field f = SutuiFaceLandmarkerAnalyzer.class.getDeclaredField("smoother");
        f.setAccessible(true);
        ((SutuiLandmarkSmoother) f.get(an)).apply(lm, true);
        int[] closed = new int[1];
        int frames = 0;
        // Frames go in until the face is cleared; the cap of 500 turns a face that never clears
        // into a failed equality below instead of a hang.
        while (lm.hasFace && frames < 500) {
            an.analyze(frame(64, 48, frames, closed));
            frames++;
            // While the face lasts it is held, and holding ends on the same frame that clears it.
            assertEquals(lm.hasFace, lm.holdingMesh);
        }
        // At faceHh 0.2 the empty-frame hold applies: MESH_EMPTY_HOLD_FRAMES held frames, then the
        // clear on the next; each frame was closed exactly once, and both mesh counts end at zero.
        assertEquals(SutuiBeautyBuild.MESH_EMPTY_HOLD_FRAMES + 1, frames);
        assertEquals(frames, closed[0]);
        assertEquals(0, an.getLastMeshCount());
        assertEquals(0, lm.meshPointCount);
        an.close();
    }

    /** A YUV_420_888 camera frame of mid grey, as CameraX hands it to an analyzer. */
    private static ImageProxy frame(int w, int h, long ts, int[] closed) {
        // Planar YUV_420_888 with pixel stride 1: a full luma plane and two half-width chroma
        // planes a quarter its size, which for 64×48 is 3072 bytes and 768 bytes each.
        Image.Plane[] planes = {plane(w, w * h), plane(w / 2, w * h / 4), plane(w / 2, w * h / 4)};
        // The Image answers only format, size, timestamp and planes; its close does nothing,
        // because closing is counted on the proxy.
        Image img = new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return w; }
            @Override public int getHeight() { return h; }
            @Override public long getTimestamp() { return ts; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Image.Plane[] getPlanes() { return planes; }
            @Override public void close() {}
        };
        // ImageInfo and ImageProxy are interfaces, so dynamic proxies answer by method name and
        // return null for any other method.
        ImageInfo info = (ImageInfo) Proxy.newProxyInstance(ImageInfo.class.getClassLoader(),
                new Class<?>[]{ImageInfo.class}, (o, m, a) -> {
                    switch (m.getName()) {
                        // Frame indices become timestamps 33 ms apart, about 30 frames a second.
                        case "getTimestamp": return ts * 33_000_000L;
                        case "getRotationDegrees": return 0;
                        default: return null;
                    }
                });
        return (ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(),
                new Class<?>[]{ImageProxy.class}, (o, m, a) -> {
                    switch (m.getName()) {
                        case "getImage": return img;
                        case "getImageInfo": return info;
                        case "getCropRect": return new Rect(0, 0, w, h);
                        case "getWidth": return w;
                        case "getHeight": return h;
                        case "getFormat": return ImageFormat.YUV_420_888;
                        case "getPlanes": return null;
                        // Counts each close, so the test can check that every frame passed to
                        // analyze is released.
                        case "close": closed[0]++; return null;
                        default: return null;
                    }
                });
    }

    private static Image.Plane plane(int rowStride, int size) {
        byte[] b = new byte[size];
        // Every byte is 128: mid-grey luma and neutral chroma.
        Arrays.fill(b, (byte) 128);
        ByteBuffer buf = ByteBuffer.wrap(b);
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            // The same buffer comes back on each call, so a read that moves its position is seen
            // by later reads.
            @Override public ByteBuffer getBuffer() { return buf; }
        };
    }
}
