/*
 * Checks that the beauty renderer, driven through its GL callbacks on the view's own GL thread,
 * sets up, draws one camera frame and releases it all again. onGlThread hands each job to that
 * thread and blocks until it ends, passing any throwable back so the test fails.
 */
package com.sylelin.sutui.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SutuiBeautyGLViewTest {

    /** Runs on the view's own GL thread and waits for it; a failure there fails the test. */
    private static void onGlThread(SutuiBeautyGLView view, Runnable job) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // A one-slot array lets the lambda on the GL thread hand its throwable back to the test
        // thread.
        Throwable[] failed = new Throwable[1];
        view.queueEvent(() -> {
            try {
                job.run();
            } catch (Throwable t) {
                failed[0] = t;
            } finally {
                done.countDown();
            }
        });
        // Ten seconds bounds the wait, so a stalled GL thread fails the test rather than hanging
        // it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNull(failed[0]);
    }

    @Test
    public void rendererIsSetUpDrawnAndReleasedOnTheGlThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SutuiBeautyGLView view = new SutuiBeautyGLView(activity);
        SutuiBeautyRenderer r = view.getRenderer();
        Surface[] camera = new Surface[1];
        int[] size = new int[2];
        view.setSurfaceReadyCallback((s, w, h) -> {
            camera[0] = s;
            size[0] = w;
            size[1] = h;
        });
        // What GLSurfaceView does once it has a surface, then one camera frame.
        onGlThread(view, () -> {
            r.onSurfaceCreated(null, null);
            r.onSurfaceChanged(null, 720, 1280);
            r.onFrameAvailable(null);
            r.onDrawFrame(null);
        });
        assertNotNull(camera[0]);
        // The callback reports 1920 by 1080, not the 720 by 1280 view size given to
        // onSurfaceChanged.
        assertEquals(1920, size[0]);
        assertEquals(1080, size[1]);
        assertTrue(r.isBeautyProgramOk());
        assertEquals(1, r.getTexFrameCount());
        assertEquals(2, r.getLastMpPath());
        assertTrue(r.getLastGlSmooth() > 0f);
        view.releaseGl();
        // An empty job acts as a barrier: it runs only after the events queued ahead of it, so the
        // asserts below see the released state.
        onGlThread(view, () -> { });
        assertFalse(r.isBeautyProgramOk());
        assertFalse(camera[0].isValid());
    }
}
