package com.sylelin.sutui.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** The renderer's rules that hold without pixels; the test thread plays the GL thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SutuiBeautyRendererTest.ShadowEGLExt.class)
public class SutuiBeautyRendererTest {

    /** Records the presentation time each encoder frame is given. */
    @Implements(EGLExt.class)
    public static class ShadowEGLExt {
        static final List<Long> pts = new ArrayList<>();

        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay dpy, EGLSurface surface, long ns) {
            pts.add(ns);
            return true;
        }
    }

    private final SutuiBeautyParams params = new SutuiBeautyParams();
    private SutuiBeautyRenderer renderer;

    @Before
    public void setUp() {
        ShadowEGLExt.pts.clear();
        renderer = new SutuiBeautyRenderer(params);
        renderer.setGlView(new GLSurfaceView(RuntimeEnvironment.getApplication()) {
            @Override
            public void queueEvent(Runnable r) {
                r.run();
            }

            @Override
            public void requestRender() {
            }
        });
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 720, 1280);
    }

    @After
    public void tearDown() {
        SutuiBeautyTextureBus.clear();
        renderer.release();
    }

    /** A camera frame arrives and is drawn. */
    private void frame() {
        renderer.onFrameAvailable(null);
        renderer.onDrawFrame(null);
    }

    private static long lastPts() {
        return ShadowEGLExt.pts.get(ShadowEGLExt.pts.size() - 1);
    }

    @Test
    public void toneTierFlagDecidesTheTextureHandedOn() {
        int[] got = new int[1];
        SutuiBeautyTextureBus.setVolcConsumer(new SutuiBeautyTextureBus.Consumer() {
            @Override
            public String name() {
                return "test";
            }

            @Override
            public void onBeautyFrame(int texId, int width, int height, long timestampNs) {
                got[0] = texId;
            }
        });
        frame();
        assertEquals(2, renderer.getLastMpPath());
        int toned = got[0];
        assertTrue(toned > 0);
        // Without the tone FBO the beauty output itself is handed on.
        renderer.setRenderTierFlags(true, true, false);
        frame();
        assertTrue(got[0] > 0);
        assertNotEquals(toned, got[0]);
        // The fourth flag is ignored: the tone FBO is back.
        renderer.setRenderTierFlags(false, false, true, false);
        frame();
        assertEquals(toned, got[0]);
    }

    @Test
    public void encodeFramesCarryTheRequestedTimeAndWakeTheWaiter() {
        Surface first = new Surface(new SurfaceTexture(0));
        Surface second = new Surface(new SurfaceTexture(0));
        renderer.startEncodeToSurface(first);
        renderer.setEncodePresentationTimeUs(7_000_000_000L);
        assertFalse(renderer.awaitEncodeFrame(20));
        frame();
        assertTrue(renderer.awaitEncodeFrame(20));
        assertEquals(7_000_000_000_000L, lastPts());
        // A new time makes the waiter wait for its own frame.
        renderer.setEncodePresentationTimeUs(8_000_000_000L);
        assertFalse(renderer.awaitEncodeFrame(20));
        // A negative time goes back to the recording clock.
        renderer.setEncodePresentationTimeUs(-1L);
        frame();
        assertTrue(lastPts() >= 0L && lastPts() < 60_000_000_000L);
        // A new recording drops a leftover time.
        renderer.setEncodePresentationTimeUs(9_000_000_000L);
        renderer.startEncodeToSurface(second);
        frame();
        assertTrue(lastPts() < 60_000_000_000L);
        // After stopEncode no frame goes to the encoder.
        renderer.stopEncode();
        int sent = ShadowEGLExt.pts.size();
        frame();
        assertEquals(sent, ShadowEGLExt.pts.size());
        first.release();
        second.release();
    }

    @Test
    public void aStalledCameraKeepsAgeingSoTheRebindCanCome() throws Exception {
        frame();
        assertEquals(1, renderer.getTexFrameCount());
        // No camera image for 200 ms: latching the same image again is no new frame.
        Thread.sleep(200);
        renderer.onDrawFrame(null);
        assertEquals(1, renderer.getTexFrameCount());
        assertTrue(renderer.getOesAgeMs() >= 200);
    }

    @Test
    public void sessionResetForgetsTheFaceAndRestoresTheSkinGate() {
        SutuiFaceLandmarks face = params.face;
        face.hasFace = true;
        face.faceCx = 0.3f;
        frame();
        face.faceCx = 0.4f;
        frame();
        assertTrue(renderer.getLastFaceMotion() > 0.1f);
        renderer.resetSessionBeautyState();
        assertFalse(face.hasFace);
        assertEquals(0, params.narrowNose);
        // The first face of the new session is not measured against the old one.
        face.hasFace = true;
        face.faceCx = 0.8f;
        frame();
        assertEquals(0f, renderer.getLastFaceMotion(), 0f);
        // Frames without a face let the skin gate fade; a reset raises it to its floor again.
        face.hasFace = false;
        for (int i = 0; i < 20; i++) {
            frame();
        }
        assertTrue(renderer.getSkinGateFade() < 0.6f);
        renderer.resetSessionBeautyState();
        assertEquals(0.72f, renderer.getSkinGateFade(), 1e-6f);
    }
}
