// Stands in for the buffer queue between a Surface and the SurfaceTexture it was made on, in Robolectric's native
// graphics mode, where such a Surface is never valid: it is valid until released, lockCanvas gives a canvas on a
// small buffer, and each unlockCanvasAndPost signals one frame to the SurfaceTexture's listener, as in legacy mode.
package com.sylelin.sutui.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(Surface.class)
public class TextureSurfaceShadow extends ShadowNativeSurface {
    /** Handles far above native pointers, each with its SurfaceTexture. */
    private static final AtomicLong handles = new AtomicLong(1L << 62);
    private static final Map<Long, SurfaceTexture> textures = new ConcurrentHashMap<>();
    @RealObject private Surface surface;

    @Implementation
    protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
        long h = handles.incrementAndGet();
        textures.put(h, texture);
        return h;
    }

    @Implementation
    protected static boolean nativeIsValid(long h) {
        return textures.containsKey(h) || h != 0 && (boolean) bound("nativeIsValid", h);
    }

    @Implementation
    protected static long nativeLockCanvas(long h, Canvas canvas, Rect dirty) {
        if (!textures.containsKey(h)) return bound("nativeLockCanvas", h, ClassParameter.from(Canvas.class, canvas), ClassParameter.from(Rect.class, dirty));
        canvas.setBitmap(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        return h;
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        SurfaceTexture texture = textures.get((long) ReflectionHelpers.getField(surface, "mNativeObject"));
        if (texture == null) {
            super.unlockCanvasAndPost(canvas);
            return;
        }
        ReflectionHelpers.setField(surface, "mLockedObject", 0L);
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
    }

    @Implementation
    protected static void nativeRelease(long h) {
        if (textures.remove(h) == null) bound("nativeRelease", h);
    }

    /** Other surfaces: the native runtime's own binding of that method. */
    private static <T> T bound(String method, long h, ClassParameter<?>... more) {
        ClassParameter<?>[] args = new ClassParameter<?>[more.length + 1];
        args[0] = ClassParameter.from(long.class, h);
        System.arraycopy(more, 0, args, 1, more.length);
        return ReflectionHelpers.callStaticMethod(Surface.class, "$$robo$$" + method + "$nativeBinding", args);
    }
}
