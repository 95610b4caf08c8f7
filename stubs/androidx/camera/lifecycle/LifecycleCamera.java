// Stand-in for the camera that androidx.camera:camera-lifecycle's ProcessCameraProvider hands back (not served): a plain camera device keeping zoom, exposure and torch, and streaming solid preview frames.
package androidx.camera.lifecycle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.ExposureState;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.TorchState;
import androidx.camera.core.UseCase;
import androidx.camera.core.ZoomState;
import androidx.camera.core.impl.CameraConfig;
import androidx.camera.core.impl.CameraConfigs;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;

/**
 * The back camera zooms 1x..8x and has a flash unit; the front one zooms 1x..4x and has none. Both
 * take exposure compensation indexes -12..12 in steps of 1/6 EV. A value out of range fails the
 * future and leaves the state as it was, as a device does.
 */
public final class LifecycleCamera implements Camera, CameraControl, CameraInfo {
    private final int lensFacing;
    private final CameraSelector selector;
    private final boolean flashUnit;
    private final float maxZoom;
    private final MutableLiveData<ZoomState> zoom = new MutableLiveData<>();
    private final MutableLiveData<Integer> torch = new MutableLiveData<>(TorchState.OFF);
    private final MutableLiveData<CameraState> state = new MutableLiveData<>(CameraState.create(CameraState.Type.OPEN));
    private volatile int exposureIndex;
    /** The thread drawing each streaming Preview's frames. */
    private final Map<UseCase, Thread> streams = new HashMap<>();

    LifecycleCamera(int lensFacing, CameraSelector selector) {
        this.lensFacing = lensFacing;
        this.selector = selector;
        this.flashUnit = lensFacing == CameraSelector.LENS_FACING_BACK;
        this.maxZoom = flashUnit ? 8f : 4f;
        zoom.setValue(zoomState(1f));
    }

    /**
     * A bound Preview asks its surface provider (on the main thread) for a 1280x720 surface, as the sensor streams,
     * then gets one solid frame every 33 ms in it until it is unbound, its owner is destroyed or its surface is
     * released; the back and front cameras differ in colour.
     */
    synchronized void startStream(UseCase useCase, final androidx.lifecycle.LifecycleOwner owner) {
        if (!(useCase instanceof Preview) || streams.containsKey(useCase)) return;
        final Preview.SurfaceProvider provider = ((Preview) useCase).getSurfaceProvider();
        if (provider == null) return;
        // SurfaceRequest only keeps the camera it names, and this device has no CameraInternal.
        final SurfaceRequest request = new SurfaceRequest(new Size(1280, 720), null, () -> { });
        new Handler(Looper.getMainLooper()).post(() -> provider.onSurfaceRequested(request));
        final int color = flashUnit ? Color.rgb(70, 110, 160) : Color.rgb(200, 150, 120);
        Thread t = new Thread(() -> {
            ListenableFuture<Surface> surface = request.getDeferrableSurface().getSurface();
            try {
                while (owner.getLifecycle().getCurrentState() != androidx.lifecycle.Lifecycle.State.DESTROYED) {
                    Thread.sleep(33);
                    Surface s = surface.isDone() ? surface.get() : null;
                    if (s == null) continue;
                    if (!s.isValid()) break;
                    try {
                        Canvas c = s.lockCanvas(null);
                        c.drawColor(color);
                        s.unlockCanvasAndPost(c);
                    } catch (RuntimeException released) {
                        // the consumer let the surface go between the check and the draw: the next frame tries again
                    }
                }
            } catch (Exception stoppedOrRefused) {
                // unbound (interrupted), or the provider would not give a surface
            }
            request.getDeferrableSurface().close();
        }, "camera-stream-" + lensFacing);
        streams.put(useCase, t);
        t.start();
    }

    synchronized void stopStream(UseCase useCase) {
        Thread t = streams.remove(useCase);
        if (t != null) t.interrupt();
    }

    private ZoomState zoomState(final float ratio) {
        return new ZoomState() {
            @Override public float getZoomRatio() { return ratio; }
            @Override public float getMaxZoomRatio() { return maxZoom; }
            @Override public float getMinZoomRatio() { return 1f; }
            @Override public float getLinearZoom() { return (ratio - 1f) / (maxZoom - 1f); }
        };
    }

    private static <T> ListenableFuture<T> done(T value) {
        return Futures.immediateFuture(value);
    }

    private static <T> ListenableFuture<T> failed(Throwable t) {
        return Futures.immediateFailedFuture(t);
    }

    // Camera
    @Override public CameraControl getCameraControl() { return this; }
    @Override public CameraInfo getCameraInfo() { return this; }
    @Override public CameraConfig getExtendedConfig() { return CameraConfigs.defaultConfig(); }

    // CameraControl
    @Override
    public ListenableFuture<Void> enableTorch(boolean on) {
        if (!flashUnit) return failed(new IllegalStateException("No flash unit"));
        torch.setValue(on ? TorchState.ON : TorchState.OFF);
        return done(null);
    }

    @Override
    public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
        return done(FocusMeteringResult.create(true));
    }

    @Override
    public ListenableFuture<Void> cancelFocusAndMetering() {
        return done(null);
    }

    @Override
    public ListenableFuture<Void> setZoomRatio(float ratio) {
        if (ratio < 1f || ratio > maxZoom) {
            return failed(new IllegalArgumentException("Requested zoomRatio " + ratio + " is not within valid range [1.0 , " + maxZoom + "]"));
        }
        zoom.setValue(zoomState(ratio));
        return done(null);
    }

    @Override
    public ListenableFuture<Void> setLinearZoom(float linear) {
        if (linear < 0f || linear > 1f) return failed(new IllegalArgumentException("Requested linearZoom " + linear + " is not within valid range [0..1]"));
        return setZoomRatio(1f + linear * (maxZoom - 1f));
    }

    @Override
    public ListenableFuture<Integer> setExposureCompensationIndex(int index) {
        if (index < -12 || index > 12) {
            return failed(new IllegalArgumentException("Requested ExposureCompensation " + index + " is not within valid range [-12..12]"));
        }
        exposureIndex = index;
        return done(index);
    }

    // CameraInfo
    @Override public int getSensorRotationDegrees() { return lensFacing == CameraSelector.LENS_FACING_FRONT ? 270 : 90; }
    @Override public int getSensorRotationDegrees(int relativeRotation) { return getSensorRotationDegrees(); }
    @Override public boolean hasFlashUnit() { return flashUnit; }
    @Override public LiveData<Integer> getTorchState() { return torch; }
    @Override public LiveData<ZoomState> getZoomState() { return zoom; }
    @Override public LiveData<CameraState> getCameraState() { return state; }
    @Override public String getImplementationType() { return IMPLEMENTATION_TYPE_FAKE; }
    @Override public CameraSelector getCameraSelector() { return selector; }

    @Override
    public ExposureState getExposureState() {
        final int index = exposureIndex;
        return new ExposureState() {
            @Override public int getExposureCompensationIndex() { return index; }
            @Override public Range<Integer> getExposureCompensationRange() { return new Range<>(-12, 12); }
            @Override public Rational getExposureCompensationStep() { return new Rational(1, 6); }
            @Override public boolean isExposureCompensationSupported() { return true; }
        };
    }
}
