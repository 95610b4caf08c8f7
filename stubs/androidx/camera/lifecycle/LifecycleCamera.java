// Stand-in for the camera that androidx.camera:camera-lifecycle's ProcessCameraProvider hands back (not served): a plain camera device keeping zoom, exposure and torch.
package androidx.camera.lifecycle;

import android.util.Range;
import android.util.Rational;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.ExposureState;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.TorchState;
import androidx.camera.core.ZoomState;
import androidx.camera.core.impl.CameraConfig;
import androidx.camera.core.impl.CameraConfigs;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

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

    LifecycleCamera(int lensFacing, CameraSelector selector) {
        this.lensFacing = lensFacing;
        this.selector = selector;
        this.flashUnit = lensFacing == CameraSelector.LENS_FACING_BACK;
        this.maxZoom = flashUnit ? 8f : 4f;
        zoom.setValue(zoomState(1f));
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
