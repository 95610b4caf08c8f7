/*
 * Bridges a camera host to a GL beauty preview view, a face landmark analyzer and a session video
 * encoder. Preview frames reach the view through a CameraX SurfaceProvider: requests that arrive
 * before the GL surface exists are parked and handed over when the view reports its surface, or on
 * a short delayed retry. Beauty settings are written into the view's shared params object and each
 * write requests a redraw. That redraw also recomputes whether every effect is off, and the next
 * camera-open profile depends on that flag. Session recording keeps at most one live encoder, and
 * encoder callbacks compare against the current one before stopping GL output.
 */
package com.sylelin.sutui.beauty;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.View;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.core.content.ContextCompat;

import com.sylelin.sutui.camera.BeautyPreviewBridge;

import java.io.File;
import java.util.Map;

public final class SutuiBeautyPreviewBridgeImpl implements BeautyPreviewBridge {

  private static final String TAG = "SutuiBeautyBridge";

  /**
   * Application context, kept so asset loads, executors and packs do not hold on to an Activity.
   */
  private final Context appContext;
  private final SutuiBeautyGLView glView;
  /**
   * Main-thread handler; used only for the delayed retry of a parked preview SurfaceRequest.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  /**
   * Latest surface reported by the GL view; null until the view is ready and again after
   * release(), which makes new surface requests wait.
   */
  private Surface previewSurface;
  private SurfaceReadyCallback surfaceReadyCallback;
  private HostCallbacks hostCallbacks;
  /**
   * Facing last set by the host; defaults to front. Later analyzers and onFacingChanged() read it,
   * so it must be current before those calls.
   */
  private boolean useFront = true;
  private SutuiFacePipe faceAnalyzer;
  /**
   * Encoder of the running session recording, or null. It is volatile because encoder callbacks
   * read and clear it, and they compare identity so a finished older encoder cannot clear a newer
   * one.
   */
  private volatile SutuiBeautyVideoEncoder sessionEncoder;
  /**
   * At most one parked request; a newer request replaces an older one, and a cancellation clears
   * it only if it is still the same object.
   */
  private SurfaceRequest pendingSurfaceRequest;
  /**
   * True when the last render request found every effect off; it makes
   * applyOpenCameraProductProfile keep the capture-only profile.
   */
  private volatile boolean userBeautyOff;

  /**
   * Sizes encoding and picks renderer tier flags from the detected device tier. It then registers
   * the view's ready callback, which stores the surface, serves any parked SurfaceRequest and then
   * forwards to the host's callback. Renderer setup failures are swallowed, so the view still
   * exists with its defaults.
   */
  public SutuiBeautyPreviewBridgeImpl(Context context) {
    this.appContext = context.getApplicationContext();
    this.glView = new SutuiBeautyGLView(context);
    SutuiDeviceTier tier = SutuiDeviceTier.detect(context);
    glView.setEncodeSize(tier.encodeW, tier.encodeH);
    glView.setCaptureLandscape(false);
    try {
      glView.getRenderer().setRenderTierFlags(tier.allowTnr, tier.allowDynamicLight, tier.allowToneFbo);
      glView.getRenderer().setCameraFront(useFront);
    } catch (Throwable ignore) {
    }
    glView.setSurfaceReadyCallback((surface, width, height) -> {
      previewSurface = surface;
      flushPendingSurfaceRequest("gl-ready");
      SurfaceReadyCallback cb = surfaceReadyCallback;
      if (cb != null) cb.onSurfaceReady(surface, width, height);
    });
  }

  @Override
  public View getPreviewView() {
    return glView;
  }

  @Override
  public void setHostCallbacks(HostCallbacks callbacks) {
    hostCallbacks = callbacks;
  }

  @Override
  public void setSurfaceReadyCallback(SurfaceReadyCallback callback) {
    surfaceReadyCallback = callback;
    // A callback registered after the GL surface already exists is fired at once with the current
    // view size, so late registrants are not left waiting for an event that has passed.
    if (callback != null && previewSurface != null && previewSurface.isValid()) {
      callback.onSurfaceReady(previewSurface, glView.getWidth(), glView.getHeight());
    }
  }

  @Override
  public void setEncodeSize(int w, int h) {
    glView.setEncodeSize(w, h);
  }

  @Override
  public void setCaptureLandscape(boolean landscape) {
    glView.setCaptureLandscape(landscape);
  }

  @Override
  public void setCameraSize(int camW, int camH) {
    glView.setCameraSize(camW, camH);
  }

  @Override
  public int getCameraW() {
    // Any renderer failure, including a missing renderer, falls back to a 1080x1920 portrait
    // camera size; getCameraH uses the matching fallback.
    try {
      return glView.getRenderer().getCameraW();
    } catch (Throwable ignore) {
      return 1080;
    }
  }

  @Override
  public int getCameraH() {
    try {
      return glView.getRenderer().getCameraH();
    } catch (Throwable ignore) {
      return 1920;
    }
  }

  @Override
  public void setRenderTierFlags(
      boolean allowTnr, boolean allowDynamicLight, boolean allowToneFbo, boolean allowHqRecord) {
    // Without a params object the view is treated as not set up, and the tier flags are not sent.
    if (params() == null) return;
    try {
      glView.getRenderer().setRenderTierFlags(allowTnr, allowDynamicLight, allowToneFbo, allowHqRecord);
    } catch (Throwable ignore) {
    }
  }

  @Override
  public void applyOpenCameraProductProfile() {
    SutuiBeautyParams p = params();
    if (p == null) return;
    // If the user has switched every effect off, the capture-only profile is kept and the packs
    // are not loaded.
    if (userBeautyOff) {
      p.applyCaptureOnlyProfile();
      requestRenderSafe();
      return;
    }
    // Packs are loaded before the profile is applied, and load failures are ignored, so the
    // profile applies with whatever data is available.
    try {
      SutuiComposerConfig.load(appContext);
      SutuiEffectPack.load(appContext);
      SutuiStylePack.load(appContext);
    } catch (Throwable ignore) {
    }
    p.applyOpenCameraProductProfile();
    requestRenderSafe();
  }

  @Override
  public void applyCaptureOnlyProfile() {
    SutuiBeautyParams p = params();
    if (p == null) return;
    // This flag is set first, but requestRenderSafe then recomputes it from isAllOff(), so it
    // stays true only if the capture-only profile leaves all effects off.
    userBeautyOff = true;
    p.applyCaptureOnlyProfile();
    requestRenderSafe();
  }

  @Override
  public void setMaskEnable(boolean enable) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.maskEnable = enable;
    requestRenderSafe();
  }

  @Override
  public void setMeshViz(boolean show) {
    setMeshVizFlag(show);
  }

  /**
   * Builds a fresh landmark analyzer that writes into the view's shared face state and returns
   * null on any failure. The asset is first probed by opening and closing it, so a missing model
   * file fails fast with a clear log. The previous analyzer is closed and the face state cleared
   * before the new one is built. If init then fails, the bridge has no analyzer at all rather than
   * the old one.
   */
  @Override
  public ImageAnalysis.Analyzer createFaceAnalyzer(Context context) {
    SutuiBeautyParams p = params();
    if (p == null || context == null) return null;
    try {
      context.getAssets().open("nn/face_landmarker.task").close();
    } catch (Throwable t) {
      Log.e(TAG, "FaceLandmarker asset missing: nn/face_landmarker.task", t);
      return null;
    }
    try {
      if (faceAnalyzer != null) {
        try {
          faceAnalyzer.close();
        } catch (Throwable ignore) {
        }
        faceAnalyzer = null;
      }
      try {
        // Clears stale landmarks from the earlier session so the renderer does not warp with
        // points from another camera or analyzer.
        p.face.clear();
      } catch (Throwable ignore) {
      }
      SutuiBeautyUv.resetSessionResidual();
      SutuiFaceLandmarkerAnalyzer analyzer = new SutuiFaceLandmarkerAnalyzer(context, p.face);
      if (!analyzer.isReady()) {
        analyzer.close();
        Log.e(TAG, "FaceLandmarker478 init failed");
        return null;
      }
      faceAnalyzer = analyzer;
      // The new analyzer and the renderer both take the stored facing, and the renderer's
      // per-session beauty state is reset so smoothing history starts fresh.
      analyzer.setFrontCamera(useFront);
      try {
        SutuiBeautyRenderer r = glView.getRenderer();
        if (r != null) {
          r.setCameraFront(useFront);
          r.resetSessionBeautyState();
        }
      } catch (Throwable ignore) {
      }
      Log.i(TAG, "face pipe=facelandmarker478");
      return analyzer;
    } catch (Throwable t) {
      Log.e(TAG, "FaceLandmarker478 exception", t);
      return null;
    }
  }

  /**
   * Keeps the stored facing, the analyzer and the renderer in step; mirror and flip state in
   * SutuiBeautyUv is not changed here (see configureMirrorFlip and onFacingChanged).
   */
  @Override
  public void setFrontCamera(boolean front) {
    useFront = front;
    if (faceAnalyzer != null) {
      faceAnalyzer.setFrontCamera(front);
    }
    try {
      SutuiBeautyRenderer r = glView.getRenderer();
      if (r != null) {
        r.setCameraFront(front);
      }
    } catch (Throwable ignore) {
    }
  }

  @Override
  public void setAnalyzeEveryN(int n) {
    if (faceAnalyzer != null) faceAnalyzer.setAnalyzeEveryN(n);
  }

  @Override
  public void onFacingChanged() {
    // Uses the stored useFront, so setFrontCamera or configureMirrorFlip must have run first for
    // the new facing to take effect.
    SutuiBeautyUv.setPreviewMirrored(useFront);
    try {
      SutuiBeautyRenderer r = glView.getRenderer();
      if (r != null) r.onFacingChanged();
    } catch (Throwable ignore) {
    }
    if (faceAnalyzer != null) {
      faceAnalyzer.setFrontCamera(useFront);
    }
  }

  @Override
  public void configureMirrorFlip(
      boolean front,
      boolean forceMirrorOff,
      boolean lockMirror,
      boolean forceFlipOff,
      float presetYBias,
      boolean freezeYBias) {
    // Preview mirroring follows facing unless forced off, and vertical flip is on unless forced
    // off. Example: front=true, forceMirrorOff=false, forceFlipOff=false gives mirrored preview
    // with flipY true.
    useFront = front;
    if (!forceMirrorOff) {
      SutuiBeautyUv.setPreviewMirrored(front);
    } else {
      SutuiBeautyUv.setPreviewMirrored(false);
    }
    if (!forceFlipOff) {
      SutuiBeautyUv.setFlipY(true);
    } else {
      SutuiBeautyUv.setFlipY(false);
    }
    // Session residual is cleared before the new Y bias is set, so the bias starts from a clean
    // state.
    SutuiBeautyUv.resetSessionResidual();
    // The comparison maps a negative zero bias to plain 0f, because -0f == 0f is true in Java;
    // every other value passes through unchanged.
    SutuiBeautyUv.setYBias(presetYBias == 0f ? 0f : presetYBias);
    try {
      SutuiBeautyRenderer r = glView.getRenderer();
      if (r != null) r.resetSessionBeautyState();
    } catch (Throwable ignore) {
    }
  }

  @Override
  public void applyBindDefaults(boolean useFront) {
    setMaskEnable(true);
    setMeshViz(false);
    configureMirrorFlip(useFront, false, true, false, 0f, true);
  }

  @Override
  public void warmupAssets(Context context) {
    if (context == null) return;
    try {
      SutuiBeautyWarmup.prefetch(context.getApplicationContext());
    } catch (Throwable t) {
      Log.w(TAG, "warmupAssets", t);
    }
  }

  @Override
  public void scheduleNnWarmup(
      Context context, int cameraW, boolean force, boolean force4k, boolean neuralBySnapshot) {
    notifyNnPpReady(false);
  }

  @Override
  public void notifyNnPpReady(boolean ready) {
    try {
      SutuiBeautyRenderer r = glView.getRenderer();
      if (r != null) r.setNnPpReady(ready);
    } catch (Throwable ignore) {
    }
  }

  @Override
  public Preview.SurfaceProvider getSurfaceProvider() {
    // CameraX may ask for a surface before the GL view has one. A valid surface is provided
    // immediately. Otherwise the request is parked, the host is asked to relayout the preview, and
    // a flush is retried after 120 ms. The GL-ready callback also flushes, so whichever comes
    // first with a valid surface serves the request.
    return request -> {
      try {
        // Runs on the main executor. Clearing only when the parked request is this one keeps a
        // cancellation of an old request from dropping a newer one.
        request.addRequestCancellationListener(
            ContextCompat.getMainExecutor(appContext),
            () -> {
              if (pendingSurfaceRequest == request) {
                pendingSurfaceRequest = null;
                Log.i(TAG, "pending SurfaceRequest cancelled");
              }
            });
      } catch (Throwable ignore) {
      }
      if (previewSurface != null && previewSurface.isValid()) {
        providePreviewSurface(request, previewSurface, "immediate");
        return;
      }
      pendingSurfaceRequest = request;
      Log.w(
          TAG,
          "preview SurfaceRequest pending (GL not ready) 20260817-sutui-beauty-p12-v1097-thinBoost");
      HostCallbacks hostCb = hostCallbacks;
      if (hostCb != null) {
        try {
          hostCb.forcePreviewCoverLayout();
        } catch (Throwable ignore) {
        }
      }
      main.postDelayed(() -> flushPendingSurfaceRequest("delayed"), 120);
    };
  }

  /**
   * Serves the parked request only when a valid surface exists; otherwise the request stays parked
   * for the next flush from the GL-ready callback. Clearing the field before providing makes sure
   * the same request is never provided twice.
   */
  private void flushPendingSurfaceRequest(String reason) {
    SurfaceRequest request = pendingSurfaceRequest;
    Surface surface = previewSurface;
    if (request == null) {
      return;
    }
    if (surface == null || !surface.isValid()) {
      Log.w(TAG, "flushPending skip reason=" + reason + " surfaceInvalid");
      return;
    }
    pendingSurfaceRequest = null;
    providePreviewSurface(request, surface, reason);
  }

  private void providePreviewSurface(SurfaceRequest request, Surface surface, String reason) {
    try {
      // Camera resolution is passed to the view before the surface is handed over, so the
      // renderer's camera size matches the frames that are about to arrive; a failure here is
      // logged and the surface is still provided.
      Size res = request.getResolution();
      if (res != null && res.getWidth() > 0 && res.getHeight() > 0) {
        glView.setCameraSizeFromSurfaceRequest(res.getWidth(), res.getHeight());
        Log.i(
            TAG,
            "provideSurface res="
                + res.getWidth()
                + "x"
                + res.getHeight()
                + " reason="
                + reason
                + " 20260817-sutui-beauty-p12-v1097-thinBoost");
      }
    } catch (Throwable t) {
      Log.w(TAG, "preview getResolution", t);
    }
    Log.i(
        TAG,
        "provideSurface reason=" + reason + " 20260817-sutui-beauty-p12-v1097-thinBoost");
    // The result callback runs on the main executor and only logs; the surface is owned by the GL
    // view and is not released here.
    request.provideSurface(
        surface,
        ContextCompat.getMainExecutor(appContext),
        result -> {
          try {
            Log.i(TAG, "previewSurfaceResult=" + result + " reason=" + reason);
          } catch (Throwable ignore) {
          }
        });
  }

  @Override
  public void startEncode(Surface encoderSurface) {
    glView.startEncode(encoderSurface);
  }

  @Override
  public void stopEncode() {
    glView.stopEncode();
  }

  @Override
  public void startSessionRecord(
      File outFile, int w, int h, int fps, boolean hevc, RecordCallback cb) {
    // Any running session is stopped first, so at most one encoder feeds from the view. The encode
    // size is then set to match the new encoder.
    stopSessionRecord();
    try {
      glView.setEncodeSize(w, h);
      // One-element holder lets the anonymous callback refer to its own encoder, which the
      // identity checks in onFinished and onError need.
      final SutuiBeautyVideoEncoder[] self = new SutuiBeautyVideoEncoder[1];
      sessionEncoder = self[0] =
          new SutuiBeautyVideoEncoder(
              w, h, fps, hevc, new SutuiBeautyVideoEncoder.Callback() {
                @Override
                public void onStarted() {
                  if (cb != null) cb.onStarted();
                }

                @Override
                public void onFinished(String path, long durationMs) {
                  // When the encoder finishes or fails while still the session's, it clears itself
                  // and stops GL output, so the view stops drawing into a dead encoder surface. An
                  // older encoder that finishes after a new session started leaves that one alone.
                  if (sessionEncoder == self[0]) {
                    sessionEncoder = null;
                    try {
                      glView.stopEncode();
                    } catch (Throwable ignore) {
                    }
                  }
                  if (cb != null) cb.onFinished(path, durationMs);
                }

                @Override
                public void onError(String msg) {
                  if (sessionEncoder == self[0]) {
                    sessionEncoder = null;
                    try {
                      glView.stopEncode();
                    } catch (Throwable ignore) {
                    }
                  }
                  if (cb != null) cb.onError(msg);
                }
              });
      // Order matters: the encoder is started before its input surface is read, and GL output is
      // started only once that surface exists.
      sessionEncoder.start(outFile);
      Surface encSurface = sessionEncoder.getInputSurface();
      if (encSurface == null) {
        sessionEncoder = null;
        if (cb != null) cb.onError("no-encoder-surface");
        return;
      }
      glView.startLiveRecordEncode(encSurface);
    } catch (Throwable t) {
      // Any failure while starting leaves no session encoder and reports the exception message, or
      // a fixed fallback text when the message is null.
      sessionEncoder = null;
      Log.e(TAG, "startSessionRecord", t);
      if (cb != null) cb.onError(t.getMessage() != null ? t.getMessage() : "start-failed");
    }
  }

  @Override
  public void stopSessionRecord() {
    try {
      // GL output stops first so the view does not draw into a surface that is being torn down.
      glView.stopEncode();
    } catch (Throwable ignore) {
    }
    final SutuiBeautyVideoEncoder enc = sessionEncoder;
    // The field is cleared before stopping, so that encoder's own finish or error callback sees it
    // is no longer the session's and skips its stopEncode call.
    sessionEncoder = null;
    if (enc != null) {
      // Stopping runs on a new thread, so the caller does not wait for the encoder to finish.
      new Thread(
              () -> {
                try {
                  enc.stop();
                } catch (Throwable ignore) {
                }
              },
              "sutui-enc-stop")
          .start();
    }
  }

  @Override
  public Object createVideoEncoder(int w, int h, int fps, boolean hevc, Object callbackHolder) {
    // Only a SutuiBeautyVideoEncoder.Callback is used; any other object, or null, creates an
    // encoder with no callback.
    SutuiBeautyVideoEncoder.Callback cb =
        callbackHolder instanceof SutuiBeautyVideoEncoder.Callback
            ? (SutuiBeautyVideoEncoder.Callback) callbackHolder
            : null;
    return new SutuiBeautyVideoEncoder(w, h, fps, hevc, cb);
  }

  @Override
  public void releaseGl() {
    glView.releaseGl();
  }

  @Override
  public void requestRender() {
    requestRenderSafe();
  }

  @Override
  public void release() {
    if (faceAnalyzer != null) {
      try {
        faceAnalyzer.close();
      } catch (Throwable ignore) {
      }
      faceAnalyzer = null;
    }
    SutuiBeautyUv.resetSessionResidual();
    try {
      SutuiBeautyRenderer r = glView.getRenderer();
      if (r != null) r.resetSessionBeautyState();
    } catch (Throwable ignore) {
    }
    previewSurface = null;
  }

  @Override
  public boolean hasFace() {
    SutuiBeautyParams p = params();
    return p != null && p.face != null && p.face.hasFace;
  }

  @Override
  public int getBeautyLevel() {
    SutuiBeautyParams p = params();
    return p != null ? p.beautyLevel : 0;
  }

  @Override
  public String getFilterKey() {
    SutuiBeautyParams p = params();
    // A missing params object or a null key both read as "none", the same value setFilterKey
    // stores for null.
    return p != null && p.filterKey != null ? p.filterKey : "none";
  }

  @Override
  public int getFilterStrength() {
    SutuiBeautyParams p = params();
    return p != null ? p.filterStrength : 0;
  }

  @Override
  public void setBeautyLevel(int level) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.setBeautyLevel(level);
    requestRenderSafe();
  }

  @Override
  public void setFilterKey(String filterKey) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.setFilterKey(filterKey != null ? filterKey : "none");
    requestRenderSafe();
  }

  @Override
  public void setFilterStrength(int strength) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.setFilterStrength(strength);
    requestRenderSafe();
  }

  @Override
  public void setBeautyParamsExt(
      int smooth,
      int white,
      int ruddy,
      int sharpen,
      int contrast,
      int saturation,
      int vignette,
      int thinFace,
      int bigEye,
      int eyeBright,
      int narrowNose,
      int chin,
      int lipstick,
      int blush,
      int whitenTeeth,
      int bgSoft,
      int highlight,
      int contour,
      Boolean faceRestrict) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.setParamsExt(
        smooth,
        white,
        ruddy,
        sharpen,
        contrast,
        saturation,
        vignette,
        thinFace,
        bigEye,
        eyeBright,
        narrowNose,
        chin,
        lipstick,
        blush,
        whitenTeeth,
        bgSoft,
        highlight,
        contour);
    // A null faceRestrict leaves the current setting unchanged; the other values are always
    // written through setParamsExt.
    if (faceRestrict != null) {
      p.faceRestrict = faceRestrict;
    }
    Log.i(
        TAG,
        "setBeautyParams smooth="
            + p.smooth
            + " white="
            + p.white
            + " lip="
            + p.lipstick
            + " blush="
            + p.blush
            + " teeth="
            + p.whitenTeeth
            + " hasFace="
            + p.face.hasFace
            + " fade="
            + p.face.beautyFade
            + " eng="
            + p.face.engineTag
            + " 20260817-sutui-beauty-p12-v1097-thinBoost");
    requestRenderSafe();
  }

  @Override
  public void setSkinTone(String mode, int level) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.setSkinTone(mode, level);
    requestRenderSafe();
  }

  @Override
  public void setStylePreset(String presetId) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    try {
      SutuiStylePack.load(appContext);
    } catch (Throwable ignore) {
    }
    // A null or blank preset id falls back to "sutui_porcelain"; other ids are trimmed before
    // lookup.
    String id = presetId != null && !presetId.trim().isEmpty() ? presetId.trim() : "sutui_porcelain";
    SutuiStylePack.applyPreset(p, id);
    requestRenderSafe();
  }

  @Override
  public void setEffectNode(String nodeId) {
    try {
      SutuiEffectPack.preload(appContext);
    } catch (Throwable ignore) {
    }
    // A null or blank node id keeps the current active node. This setter does not request a
    // render.
    if (nodeId != null && !nodeId.trim().isEmpty()) {
      SutuiEffectPack.setActiveNode(nodeId.trim());
    }
    Log.i(TAG, "setEffectNode=" +
        SutuiEffectPack.activeNodeId() + " 20260817-sutui-beauty-p12-v1097-thinBoost");
  }

  @Override
  public void setTnrAmount(int amount) {
    // Negative values mean leave unchanged and return before any render. Values above 100 clamp,
    // for example 150 becomes 100.
    if (amount < 0) return;
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.tnrAmount = clamp100(amount);
    requestRenderSafe();
  }

  @Override
  public void setFaceStabilize(boolean enable) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.setFaceStabilize(enable);
    Log.i(TAG, "setFaceStabilize=" + enable + " 20260817-sutui-beauty-p12-v1097-thinBoost");
    requestRenderSafe();
  }

  @Override
  public void setFreqBands(int fine, int mid, int coarse) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.freqFine = 0;
    p.freqMid = 0;
    // Coarse strength follows the usual rule: negative leaves it unchanged, otherwise it is
    // clamped to 0..100.
    if (coarse >= 0) p.freqCoarse = clamp100(coarse);
    requestRenderSafe();
  }

  public void setFreqCoarse(int strength) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    if (strength >= 0) p.freqCoarse = clamp100(strength);
    requestRenderSafe();
  }

  @Override
  public void setBlemishRetouch(int fade, int local, int stable, int protectRange, int spot) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    // Local strength wins over fade; for example local=-1 and fade=40 sets skinClean to 40. When
    // both are negative nothing changes. This is the same field that setSkinClean writes.
    int strength = local >= 0 ? local : fade;
    if (strength >= 0) p.skinClean = clamp100(strength);
    requestRenderSafe();
  }

  @Override
  public void setBodySoft(int amount) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.bodySoft = 0;
    requestRenderSafe();
  }

  @Override
  public void setUnderEye(int amount) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    // Unlike setTnrAmount, negative amounts here still request a render; they simply leave the
    // value unchanged.
    if (amount >= 0) {
      p.underEye = clamp100(amount);
      Log.i(
          "SutuiBeauty",
          "setUnderEye="
              + p.underEye
              + " f="
              + p.underEyeF()
              + " 20260817-sutui-beauty-p12-v1097-thinBoost");
    }
    requestRenderSafe();
  }

  @Override
  public void setClear(int amount) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    if (amount >= 0) p.clear = clamp100(amount);
    requestRenderSafe();
  }

  @Override
  public void setTextureStrength(int amount) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    if (amount >= 0) p.textureStrength = clamp100(amount);
    requestRenderSafe();
  }

  @Override
  public void setSkinGrain(int amount) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    if (amount >= 0) p.skinGrain = clamp100(amount);
    requestRenderSafe();
  }

  @Override
  public void setSmoothFull(int amount) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.smoothFull = 0;
    requestRenderSafe();
  }

  @Override
  public void setDeYellow(int amount) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    if (amount >= 0) p.deYellow = clamp100(amount);
    requestRenderSafe();
  }

  @Override
  public void setSkinClean(int amount) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    if (amount >= 0) p.skinClean = clamp100(amount);
    requestRenderSafe();
  }

  @Override
  public void setPinkGlow(int amount) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    if (amount >= 0) p.pinkGlow = clamp100(amount);
    requestRenderSafe();
  }

  @Override
  public void setSkinElegant(int amount) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    if (amount >= 0) p.skinElegant = clamp100(amount);
    requestRenderSafe();
  }

  @Override
  public void setFaceColor(int amount) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    if (amount >= 0) p.faceColor = clamp100(amount);
    requestRenderSafe();
  }

  @Override
  public void setFaceFill(int amount) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    if (amount >= 0) p.faceFill = clamp100(amount);
    requestRenderSafe();
  }

  @Override
  public void setMakeupKeys(String lipstick, String blush, String lipFinish, String blushStyle) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    // Null keeps the current key, blank clears it to "none", and other values are trimmed.
    if (lipstick != null) p.lipstickKey = lipstick.trim().isEmpty() ? "none" : lipstick.trim();
    if (blush != null) p.blushKey = blush.trim().isEmpty() ? "none" : blush.trim();
    // Finish and style have no "none" value here, so null or blank keeps the current setting.
    if (lipFinish != null && !lipFinish.trim().isEmpty()) p.lipFinish = lipFinish.trim();
    if (blushStyle != null && !blushStyle.trim().isEmpty()) p.blushStyle = blushStyle.trim();
    requestRenderSafe();
  }

  @Override
  public void setSmilesFolds(int amount) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.smilesFolds = 0;
    requestRenderSafe();
  }

  @Override
  public void setNoseRed(int amount) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.noseRed = 0;
    requestRenderSafe();
  }

  @Override
  public void setFeatureBeauty(
      int browEnhance,
      int aegyoSal,
      int eyelid,
      int noseShadow,
      int cheekSmooth,
      int foreSmooth,
      int jawContour,
      int cheekWhite,
      int lipGloss) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.browEnhance = 0;
    p.aegyoSal = 0;
    p.eyelid = 0;
    p.noseShadow = 0;
    p.cheekSmooth = 0;
    p.foreSmooth = 0;
    p.jawContour = 0;
    p.cheekWhite = 0;
    p.lipGloss = 0;
    requestRenderSafe();
  }

  @Override
  public void setOilControl(int amount) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.oilControl = 0;
    requestRenderSafe();
  }

  @Override
  public void setWaterGlow(int amount) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    if (amount >= 0) p.waterGlow = clamp100(amount);
    requestRenderSafe();
  }

  @Override
  public void setHairDeepen(int amount) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.hairDeepen = 0;
    requestRenderSafe();
  }

  @Override
  public void setBrowFade(int amount) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.browFade = 0;
    requestRenderSafe();
  }

  @Override
  public void setBeardFade(int amount) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.beardFade = 0;
    requestRenderSafe();
  }

  @Override
  public void setReshapeEnable(boolean enable) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.reshapeEnable = enable;
    requestRenderSafe();
  }

  @Override
  public void setSmallFace(int amount) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    if (amount >= 0) p.smallFace = clamp100(amount);
    requestRenderSafe();
  }

  @Override
  public void setToneGlobal(int amount) {
    if (amount < 0) return;
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.toneGlobal = clamp100(amount);
    requestRenderSafe();
  }

  @Override
  public void setToneFace(int value) {
    if (value < 0) return;
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.toneFace = clamp100(value);
    requestRenderSafe();
  }

  @Override
  public void setChromaSmooth(int amount) {
    if (amount < 0) return;
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.chromaSmooth = clamp100(amount);
    requestRenderSafe();
  }

  @Override
  public void setSmartLight(int amount) {
    if (amount < 0) return;
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.smartLight = clamp100(amount);
    requestRenderSafe();
  }

  @Override
  public void setMaskFeather(int amount) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    p.maskFeather = 0;
    requestRenderSafe();
  }

  @Override
  public void setMeshVizFlag(boolean show) {
    SutuiBeautyParams p = params();
    if (p == null) return;
    // 网格可视化始终关闭，忽略参数
    p.meshViz = false;
    requestRenderSafe();
  }

  @Override
  public void fillDebugMap(Map<String, Object> m) {
    // Fills a flat snapshot for a debug overlay: fixed build and config flags first, then face
    // state from params, then renderer and UV readings, then mesh counts. Renderer failures are
    // swallowed, so the map may hold only the earlier keys.
    if (m == null) return;
    m.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
    m.put("forceMirOff", false);
    m.put("lockMir", true);
    m.put("flipYOff", false);
    m.put("freezeY", true);
    m.put("noReshape", false);
    m.put("sameBus", true);
    m.put("jawContourFloor", 0f);
    m.put("allowJawContour", false);
    boolean hasFace = hasFace();
    m.put("hasFace", hasFace);
    SutuiBeautyParams params = params();
    if (params != null && params.face != null) {
      m.put("fade", params.face.beautyFade);
      m.put("faceCx", params.face.faceCx);
      m.put("faceCy", params.face.faceCy);
      // Holds the same value as faceCy.
      m.put("beautyCy", params.face.faceCy);
      m.put("faceHw", params.face.faceHw);
      m.put("faceHh", params.face.faceHh);
      m.put("smooth", params.smooth);
      m.put("white", params.white);
      m.put("jawContour", params.jawContour);
      m.put("engineTag", params.face.engineTag != null ? params.face.engineTag : "");
      m.put("yaw", params.face.headYaw);
      m.put("pitch", params.face.headPitch);
      m.put("roll", params.face.headRoll);
      m.put("mouthOpen", params.face.mouthOpen);
    }
    try {
      SutuiBeautyRenderer r = glView != null ? glView.getRenderer() : null;
      if (r != null) {
        m.put("glS", r.getLastGlSmooth());
        m.put("glW", r.getLastGlWhite());
        m.put("maskOk", r.getLastMaskOk());
        m.put("mpPath", r.getLastMpPath());
        m.put("mp", r.getLastMpPath());
        m.put("texFrames", r.getTexFrameCount());
        m.put("camW", r.getCameraW());
        m.put("camH", r.getCameraH());
        m.put("viewW", r.getViewW());
        m.put("viewH", r.getViewH());
        m.put("imgCoverSx", SutuiBeautyUv.imageCoverSx());
        m.put("imgCoverSy", SutuiBeautyUv.imageCoverSy());
        m.put("flipY", SutuiBeautyUv.isFlipY());
        m.put("yBias", SutuiBeautyUv.getYBias());
        m.put("mir", SutuiBeautyUv.isPreviewMirrored());
        m.put("softGateFade", r.getSkinGateFade());
        m.put("uvAccept", r.isUvAcceptOk());
        m.put("sgFade", r.getMaskHoldBlend());
        m.put("faceMotion", r.getLastFaceMotion());
        m.put("progOk", r.isBeautyProgramOk());
        // Beauty counts as on only with a face and a last GL smooth or white above 0.02. Example:
        // hasFace with glS=0.01 and glW=0.00 reports beautyTag OFF_zero.
        boolean beautyOn =
            hasFace && ((r.getLastGlSmooth() > 0.02f) || (r.getLastGlWhite() > 0.02f));
        m.put("beautyOn", beautyOn);
        m.put("beautyTag", !hasFace ? "OFF_noface" : !beautyOn ? "OFF_zero" : "ON_mpixel");
        m.put("nnStatus", r.getNnStatus());
        m.put("teethSeg", r.getTeethSegStatus());
        m.put("teethMean", r.getTeethSegMean());
        m.put("teethMax", r.getTeethSegMax());
        m.put("teethMask", r.getTeethSegMaskOk());
        m.put("teethMs", r.getTeethSegInferMs());
        m.put("neuralSkin", r.getNnSkinReady());
        m.put("nnWarm", false);
        m.put("mcOk", r.getLastMcOk());
        m.put("mcHairPx", r.getMcHairPx());
        m.put("mcFacePx", r.getMcFacePx());
        m.put("mcBodyPx", r.getMcBodyPx());
      }
    } catch (Throwable ignore) {
    }
    if (faceAnalyzer instanceof SutuiFaceLandmarkerAnalyzer) {
      SutuiFaceLandmarkerAnalyzer fa = (SutuiFaceLandmarkerAnalyzer) faceAnalyzer;
      int raw = fa.getLastMeshCount();
      // The analyzer's last raw mesh count is compared with the point count held in the face
      // state. Example: raw=0 and hold=478 gives meshPts 478 and meshHold true, since raw is below
      // 200.
      int hold = params != null && params.face != null ? params.face.meshPointCount : 0;
      m.put("meshPts", Math.max(raw, hold));
      m.put("meshRaw", raw);
      m.put("meshHold", hold > 0 && raw < 200);
    }
  }

  /**
   * Returns centre x, centre y, half width, half height and scene luma, in that order, or null
   * when there is no face.
   */
  @Override
  public float[] getFaceMeterSample() {
    SutuiBeautyParams p = params();
    if (p == null || p.face == null || !p.face.hasFace) return null;
    return new float[] {
      p.face.faceCx, p.face.faceCy, p.face.faceHw, p.face.faceHh, p.face.sceneLuma
    };
  }

  @Override
  public String faceEngineTag() {
    // An existing analyzer's tag takes precedence; otherwise the tag stored in the face state is
    // used, and "none" when neither exists.
    if (faceAnalyzer != null) {
      return faceAnalyzer.engineTag();
    }
    SutuiBeautyParams p = params();
    if (p != null && p.face != null && p.face.engineTag != null) {
      return p.face.engineTag;
    }
    return "none";
  }

  @Override
  public boolean isFaceAnalyzerReady() {
    return faceAnalyzer instanceof SutuiFaceLandmarkerAnalyzer
        && ((SutuiFaceLandmarkerAnalyzer) faceAnalyzer).isReady();
  }

  /**
   * Every setter goes through this method and does nothing when it returns null, so params set
   * before the view exposes its params object are dropped.
   */
  private SutuiBeautyParams params() {
    return glView != null ? glView.getParams() : null;
  }

  /**
   * Besides asking for a redraw, this refreshes userBeautyOff from the current params, so any
   * setter can switch the camera-open profile between full and capture-only. Failures are
   * swallowed so setters never throw.
   */
  private void requestRenderSafe() {
    try {
      SutuiBeautyParams p = params();
      if (p != null) {
        userBeautyOff = p.isAllOff();
      }
      if (glView != null) glView.requestRender();
    } catch (Throwable ignore) {
    }
  }

  /**
   * Clamps into 0..100; for example -5 becomes 0 and 250 becomes 100.
   */
  private static int clamp100(int v) {
    return Math.max(0, Math.min(100, v));
  }
}
