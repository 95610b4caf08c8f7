// Stands in for the window's part of a GLSurfaceView under Robolectric, whose shadow skips the view's own constructor
// (this one runs it) and never creates a surface: once the view is attached and laid out, its holder's callbacks get surfaceCreated, then surfaceChanged
// with the view's size (again when the size changes), as a window gives them; a detached view's surface is gone.
package com.sylelin.sutui.beauty;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;

@Implements(GLSurfaceView.class)
public class WindowSurfaceShadow extends ShadowGLSurfaceView {
    @RealObject private GLSurfaceView view;
    private int width;
    private int height;

    @Implementation
    protected void __constructor__(Context context) {
        super.__constructor__(context);
        Shadow.invokeConstructor(GLSurfaceView.class, view, ClassParameter.from(Context.class, context));
        listen();
    }

    @Implementation
    protected void __constructor__(Context context, AttributeSet attrs) {
        super.__constructor__(context, attrs);
        Shadow.invokeConstructor(GLSurfaceView.class, view, ClassParameter.from(Context.class, context),
                ClassParameter.from(AttributeSet.class, attrs));
        listen();
    }

    private void listen() {
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> surface());
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { surface(); }
            @Override public void onViewDetachedFromWindow(View v) { width = height = 0; }
        });
    }

    private void surface() {
        int w = view.getWidth();
        int h = view.getHeight();
        if (!view.isAttachedToWindow() || w <= 0 || h <= 0 || (w == width && h == height)) return;
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
            if (width == 0) cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
        }
        width = w;
        height = h;
    }
}
