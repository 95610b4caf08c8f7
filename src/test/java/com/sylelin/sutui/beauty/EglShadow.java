// Stands in for the GPU's EGL driver under Robolectric. EGL10 as GLSurfaceView's EGL helper uses it
// (com.google.android.gles_jni.EGLImpl): one display, one RGBA 8888 config without depth or stencil, contexts and
// window surfaces with their own non-zero handles; making current and swapping succeed, and a window's swap waits
// for the next 60 Hz refresh as a display does. EGL14 (Robolectric's ShadowEGL14 fakes the handles): each window
// surface keeps the Surface it was made on, so a swap on an encoder's input surface hands that encoder one frame at
// the time eglPresentationTimeANDROID last set. GL ES stays a no-op: no pixels are drawn.
package com.sylelin.sutui.beauty;

import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

@Implements(className = "android.opengl.GLSurfaceView$EglHelper")
public class EglShadow {
    private static final AtomicLong handles = new AtomicLong(100);
    /** This helper's display, context and window surface (0 while it has none). */
    private long display;
    private long context;
    private long surface;
    private long nextSwapMs;

    @Implementation
    public void start() {
        display = 1;
        context = handles.incrementAndGet();
    }

    @Implementation
    public boolean createSurface() {
        surface = handles.incrementAndGet();
        return context != 0;
    }

    /** GL ES draws nothing here: every call is a no-op that answers 0, false or null. */
    @Implementation
    protected GL createGL() {
        // GL10 comes from the JVM's class path, GL from Robolectric's sandbox: the renderer takes the first, the helper
        // hands on the second
        return (GL) Proxy.newProxyInstance(EglShadow.class.getClassLoader(), new Class<?>[] {GL.class, GL10.class}, (p, m, a) ->
                m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null);
    }

    /** Shows the frame: waits for the next 60 Hz refresh, as a display does. */
    @Implementation
    public int swap() {
        long now = System.currentTimeMillis();
        nextSwapMs = Math.max(nextSwapMs + 16, now);
        try {
            Thread.sleep(nextSwapMs - now);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return surface != 0 ? EGL10.EGL_SUCCESS : EGL10.EGL_BAD_SURFACE;
    }

    @Implementation
    public void destroySurface() { surface = 0; }

    @Implementation
    public void finish() { context = 0; display = 0; }

    /** EGL14: window surfaces with their own handles, each with the Surface it was made on and its next frame time. */
    @Implements(EGL14.class)
    public static class Egl14 extends ShadowEGL14 {
        static final Map<Long, Object> windows = new ConcurrentHashMap<>();
        static final Map<Long, Long> times = new ConcurrentHashMap<>();

        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay dpy, android.opengl.EGLConfig config, Object win, int[] attribs, int offset) {
            long h = handles.incrementAndGet();
            windows.put(h, win);
            return ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, h));
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface) {
            Object win = windows.get(surface.getNativeHandle());
            Long ns = times.get(surface.getNativeHandle());
            if (win instanceof android.view.Surface) CodecSurfaceShadow.frame((android.view.Surface) win, ns != null ? ns : System.nanoTime());
            return true;
        }

        @Implementation
        protected static boolean eglDestroySurface(EGLDisplay dpy, EGLSurface surface) {
            windows.remove(surface.getNativeHandle());
            times.remove(surface.getNativeHandle());
            return true;
        }
    }

    /** EGLExt: the frame time a window surface's next swap carries. */
    @Implements(EGLExt.class)
    public static class Ext {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay dpy, EGLSurface surface, long ns) {
            Egl14.times.put(surface.getNativeHandle(), ns);
            return true;
        }
    }
}
