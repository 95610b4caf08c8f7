// Stands in for the video codec hardware's surfaces under Robolectric, on top of its MediaCodec shadow. An
// encoder's createInputSurface gives a Surface; each frame an EGL14 window surface made on it swaps (EglShadow)
// becomes one input buffer, and so one output buffer, at that frame's time; signalEndOfInputStream ends the stream.
// A decoder configured with an output Surface delivers each releaseOutputBuffer(index, true) to it as a frame
// (ShadowSurface then signals the SurfaceTexture behind it).
package com.sylelin.sutui.beauty;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaCodec.class)
public class CodecSurfaceShadow extends ShadowMediaCodec {
    /** Each encoder input surface and its codec. */
    private static final Map<Surface, MediaCodec> inputs = new ConcurrentHashMap<>();
    @RealObject private MediaCodec codec;
    private Surface output;
    private Surface input;
    private long lastUs;

    @Implementation(minSdk = 27)
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                    @ClassName("android.os.IHwBinder") Object descrambler, int flags) {
        super.native_configure(keys, values, surface, crypto, descrambler, flags);
        output = surface;
    }

    @Implementation
    protected Surface createInputSurface() {
        input = new Surface(new SurfaceTexture(0));
        inputs.put(input, codec);
        return input;
    }

    /** One frame drawn into an encoder's input surface: an input buffer at its time (the frame's bytes carry it). */
    static void frame(Surface surface, long ns) {
        MediaCodec c = inputs.get(surface);
        if (c != null) ((CodecSurfaceShadow) Shadow.extract(c)).queue(ns / 1000, 0);
    }

    private synchronized void queue(long us, int flags) {
        try {
            int i = codec.dequeueInputBuffer(10_000);
            if (i < 0) return;
            ByteBuffer b = codec.getInputBuffer(i);
            b.clear();
            if (flags == 0) b.putLong(us);
            codec.queueInputBuffer(i, 0, b.position(), flags == 0 ? us : lastUs, flags);
            if (flags == 0) lastUs = us;
        } catch (IllegalStateException stoppedOrReleased) {
            // a frame after the encoder stopped is dropped, as the hardware does
        }
    }

    @Implementation
    protected void signalEndOfInputStream() {
        if (input != null) inputs.remove(input);
        queue(lastUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        if (render && output != null && output.isValid()) {
            Canvas canvas = output.lockCanvas(null);
            canvas.drawColor(Color.GRAY);
            output.unlockCanvasAndPost(canvas);
        }
    }
}
