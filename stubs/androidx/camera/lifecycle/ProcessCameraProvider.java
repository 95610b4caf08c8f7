// Stand-in for androidx.camera:camera-lifecycle's ProcessCameraProvider (not served): a plain camera device that binds use cases; a bound Preview gets frames (LifecycleCamera).
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One provider per process, with one camera per lens facing (back, front). A bind keeps the use cases
 * bound to the camera of the selector's facing; the camera keeps its zoom, exposure and torch state
 * between binds, as a device does.
 */
public final class ProcessCameraProvider {
    private static ProcessCameraProvider sInstance;

    private final Map<Integer, LifecycleCamera> cameras = new HashMap<>();
    private final Map<UseCase, LifecycleCamera> bound = new HashMap<>();

    private ProcessCameraProvider() {
    }

    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (sInstance == null) sInstance = new ProcessCameraProvider();
        return Futures.immediateFuture(sInstance);
    }

    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to bind to a destroyed lifecycle");
        }
        Integer facing = selector.getLensFacing();
        int lens = facing != null ? facing : CameraSelector.LENS_FACING_BACK;
        LifecycleCamera cam = cameras.get(lens);
        if (cam == null) {
            cam = new LifecycleCamera(lens, selector);
            cameras.put(lens, cam);
        }
        for (UseCase u : useCases) {
            LifecycleCamera other = bound.get(u);
            if (other != null && other != cam) {
                throw new IllegalStateException("Use case " + u + " already bound to a different camera");
            }
        }
        // Use cases of other cameras are unbound: one camera streams at a time.
        for (UseCase u : new ArrayList<>(bound.keySet())) {
            if (bound.get(u) != cam) bound.remove(u).stopStream(u);
        }
        for (UseCase u : useCases) {
            bound.put(u, cam);
            cam.startStream(u, owner);
        }
        return cam;
    }

    public synchronized void unbindAll() {
        for (Map.Entry<UseCase, LifecycleCamera> e : bound.entrySet()) e.getValue().stopStream(e.getKey());
        bound.clear();
    }
}
