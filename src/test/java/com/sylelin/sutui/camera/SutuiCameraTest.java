/*
 * Robolectric tests that drive the camera component, its host view and the module through their
 * public calls, with native graphics and shadows for the muxer, extractor, codec surface, EGL and
 * texture and window surfaces. One UniSDKInstance is shared by every test: its event sink records
 * each event name in order and keeps the newest payload per name. Module methods are reached by
 * reflection through call, which idles the main looper so posted work and callbacks finish before
 * the reply is read. The first tests use the host's real beauty bridge to record and photograph.
 * Later tests swap in a proxy bridge that logs its calls, so host rules can be checked by counting
 * calls, and the album tests seed MediaStoreStandIn and poll the thumbnail cache directory.
 */
package com.sylelin.sutui.camera;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sylelin.sutui.beauty.CodecSurfaceShadow;
import com.sylelin.sutui.beauty.EglShadow;
import com.sylelin.sutui.beauty.ReadableMuxerShadow;
import com.sylelin.sutui.beauty.TextureSurfaceShadow;
import com.sylelin.sutui.beauty.WindowSurfaceShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode lets BitmapFactory decode the real JPEG bytes that takePhoto writes. The
 * listed shadows replace the media and GL layers the recording path goes through.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ReadableMuxerShadow.class, ReadableMuxerShadow.Extractor.class, CodecSurfaceShadow.class, EglShadow.class,
        EglShadow.Egl14.class, EglShadow.Ext.class, TextureSurfaceShadow.class, WindowSurfaceShadow.class})
public class SutuiCameraTest {
    private Activity activity;
    private UniSDKInstance instance;
    // Keeps every event name in arrival order, duplicates included, so tests can count how many
    // ready events a host sent.
    private final List<String> events = new ArrayList<>();
    // Holds only the latest payload per event name, so a later event of the same name overwrites
    // the earlier one.
    private final Map<String, Map<String, Object>> lastEvent = new HashMap<>();
    private SutuiCameraModule module;

    @Before
    public void setUp() {
        // setup() drives the activity to the resumed state, so its content frame exists for hosts
        // to be attached to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        instance = new UniSDKInstance(activity);
        instance.addEventSink((kind, name, data) -> {
            events.add(name);
            lastEvent.put(name, data);
        });
        module = new SutuiCameraModule();
        // The module reads its SDK instance from this field, so the test assigns it directly
        // instead of going through the framework.
        module.mUniSDKInstance = instance;
    }

    @After
    public void tearDown() {
        // The component keeps its last host in static state, and module calls act on it. Without
        // clearing it, one test's host would answer the next test's isAvailable, setZoom and
        // similar calls.
        SutuiCameraComponent.clearLastHost();
    }

    private static void idle(long ms) {
        // idleFor advances the paused main looper's clock and runs every posted or delayed
        // runnable that falls due within ms. The debounce and max-duration timers in these tests
        // only fire through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private SutuiCameraComponent component() {
        return new SutuiCameraComponent(instance, new AbsVContainer(), new AbsComponentData());
    }

    private SutuiCameraHost show(SutuiCameraComponent c) {
        // createViewImpl builds the host. Attaching it to the content frame gives it a window and
        // a full-screen size, and the 200 ms idle lets the first bind run and the ready event
        // fire.
        SutuiCameraHost h = c.createViewImpl();
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(h, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        idle(200);
        return h;
    }

    /** Calls a module method with JSON (or none) and returns what its callback got. */
    private JSONObject call(String method, String json) throws Exception {
        // A one-element array lets the lambda store whatever the callback receives.
        Object[] got = new Object[1];
        io.dcloud.feature.uniapp.bridge.UniJSCallback cb = d -> got[0] = d;
        // A null json selects the overload that takes only a callback. Otherwise the (JSONObject,
        // callback) overload is used. getMethod throws if the module has no method with that
        // signature.
        if (json == null) {
            SutuiCameraModule.class.getMethod(method, io.dcloud.feature.uniapp.bridge.UniJSCallback.class).invoke(module, cb);
        } else {
            SutuiCameraModule.class.getMethod(method, JSONObject.class, io.dcloud.feature.uniapp.bridge.UniJSCallback.class)
                    .invoke(module, JSON.parseObject(json), cb);
        }
        // The module may answer from a main-thread post, so the looper is idled before got[0] is
        // read.
        idle(200);
        // JSON.toJSON turns the Map or bean the callback received into a JSONObject. If the
        // callback never fired this returns null and the caller's getter throws.
        return (JSONObject) JSON.toJSON(got[0]);
    }

    // Props set before createViewImpl are parked and applied when the host appears. " Rear " is
    // trimmed and matched without case, and TORCH sets the torch. The back camera reports a max
    // zoom of 8 and the front camera 4.
    @Test
    public void componentReadyPropsAndDestroy() throws Exception {
        SutuiCameraComponent c = component();
        c.setDevicePosition(" Rear ");
        c.setFlash("TORCH");
        c.setMaxDurationProp(3);
        SutuiCameraHost h = show(c);
        assertSame(h, SutuiCameraComponent.getLastHost());
        // After showing, the ready event is the only event sent.
        assertEquals(1, events.size());
        Map<String, Object> ready = lastEvent.get("ready");
        assertEquals(SutuiCameraBuild.BUILD_ID, ready.get("buildId"));
        assertEquals(false, ready.get("hasFace"));
        assertEquals(h.getFaceEng(), ready.get("faceEng"));
        // faceMl appears both at the top of the ready payload and inside its detail map, and both
        // must hold the same value.
        assertEquals(ready.get("faceMl"), ((Map<?, ?>) ready.get("detail")).get("faceMl"));
        // Props parked before the view: back camera (zooms to 8x) with the torch on.
        Map<String, Object> dbg = h.getBeautyDebugMap();
        assertEquals(false, dbg.get("front"));
        assertEquals(1, dbg.get("torch"));
        assertEquals(8f, call("getZoom", null).getFloatValue("maxZoom"), 0f);
        // After the view: unknown positions are ignored, anything but on/torch turns the flash off.
        c.setDevicePosition("sideways");
        c.setDevicePosition("  ");
        c.setFlash("auto");
        idle(200);
        dbg = h.getBeautyDebugMap();
        assertEquals(false, dbg.get("front"));
        assertEquals(0, dbg.get("torch"));
        c.setDevicePosition("FRONT");
        idle(200);
        assertEquals(4f, call("getZoom", null).getFloatValue("maxZoom"), 0f);
        // destroy clears the static host and unbinds the camera, so the module then reports not
        // available.
        c.destroy();
        assertNull(SutuiCameraComponent.getLastHost());
        assertEquals(false, h.getBeautyDebugMap().get("cameraBound"));
        assertFalse(call("isAvailable", null).getBooleanValue("ok"));
    }

    // With no host, getBuildId and releaseHost still answer ok. Calls that need a camera answer
    // errCode no-host. openRecorder answers only an errMsg, with no ok key at all.
    @Test
    public void moduleWithoutHost() throws Exception {
        JSONObject b = call("getBuildId", null);
        assertEquals(SutuiCameraBuild.BUILD_ID, b.getString("buildId"));
        assertTrue(b.getBooleanValue("ok"));
        assertFalse(call("isAvailable", null).getBooleanValue("ok"));
        JSONObject z = call("setZoom", "{\"zoom\":2}");
        assertEquals("no-host", z.getString("errCode"));
        assertEquals("no-host", call("restartSession", null).getString("errCode"));
        assertTrue(call("releaseHost", null).getBooleanValue("ok"));
        JSONObject o = call("openRecorder", "{}");
        assertEquals("use-inpage-component", o.getString("errMsg"));
        assertFalse(o.containsKey("ok"));
    }

    @Test
    public void zoomAndExposureAreClampedToTheCamera() throws Exception {
        SutuiCameraComponent c = component();
        c.setDevicePosition("back");
        show(c);
        // 2.5 lies inside the back camera's 1..8 range, so it is returned unchanged.
        assertEquals(2.5f, call("setZoom", "{\"zoom\":2.5}").getFloatValue("zoomRatio"), 0f);
        // When both keys are given, zoomRatio wins over zoom: 20 is clamped down to the back
        // camera's max of 8, not set to 2.
        JSONObject z = call("setZoom", "{\"zoomRatio\":20,\"zoom\":2}");
        assertEquals(8f, z.getFloatValue("zoom"), 0f);
        assertEquals(1f, z.getFloatValue("minZoom"), 0f);
        // The key ratio is also accepted, and 0.2 is raised to minZoom 1.
        assertEquals(1f, call("setZoom", "{\"ratio\":0.2}").getFloatValue("zoom"), 0f);
        call("setZoom", "{\"zoom\":8}");
        // The front camera only reaches 4x: the kept ratio is clamped when it binds.
        call("setFacing", "{\"devicePosition\":\"front\"}");
        assertEquals(4f, call("getZoom", null).getFloatValue("zoom"), 0f);
        // Exposure: -1..1 onto the -12..12 index, in whole steps.
        assertEquals(4 / 12f, call("setExposure", "{\"exposure\":0.3}").getFloatValue("exposure"), 1e-6f);
        assertEquals(4, SutuiCameraComponent.getLastHost().getBeautyDebugMap().get("exposureIndex"));
        // The key value is accepted, and 5 is clamped to the top of the range, 1.
        assertEquals(1f, call("setExposure", "{\"value\":5}").getFloatValue("exposure"), 0f);
        // norm -0.5 maps exactly to index -6, so it reads back unchanged from both setExposure and
        // getExposure.
        assertEquals(-0.5f, call("setExposure", "{\"norm\":-0.5}").getFloatValue("exposure"), 0f);
        assertEquals(-6, SutuiCameraComponent.getLastHost().getBeautyDebugMap().get("exposureIndex"));
        assertEquals(-0.5f, call("getExposure", null).getFloatValue("exposure"), 0f);
    }

    // restartSession rebinds the camera without sending a second ready event. The four mode
    // setters all answer ok when given empty options. releaseHost unbinds the camera but leaves
    // the host object in place.
    @Test
    public void sessionReadyOnceRestartAndRelease() throws Exception {
        SutuiCameraComponent c = component();
        SutuiCameraHost h = show(c);
        assertTrue(call("restartSession", null).getBooleanValue("ok"));
        assertEquals(true, h.getBeautyDebugMap().get("cameraBound"));
        assertEquals(1, events.stream().filter("ready"::equals).count());
        // Passing m as the message makes a failing assertion name the setter that did not answer
        // ok.
        for (String m : new String[]{"setCaptureMode", "setCaptureQuality", "setVideoStabilization", "forcePreviewCover"}) {
            assertTrue(m, call(m, "{}").getBooleanValue("ok"));
        }
        assertTrue(call("releaseHost", null).getBooleanValue("ok"));
        assertFalse(call("isAvailable", null).getBooleanValue("ok"));
        assertEquals(false, h.getBeautyDebugMap().get("cameraBound"));
        h.release();
        c.destroy();
        // A new component's host has its own ready.
        show(component());
        // The second ready comes from the new component's host. The released one sends no further
        // ready.
        assertEquals(2, events.stream().filter("ready"::equals).count());
    }

    @Test
    public void recordsAnMp4AndPhotoIsAJpegOfThePreview() throws Exception {
        show(component());
        // Starts a 5 s half-mode recording without audio. The loop then alternates real sleeps,
        // which let the encoder thread work, with looper idles, which run main-thread posts, for
        // about 1 s.
        assertTrue(call("startRecord", "{\"maxDuration\":5,\"captureMode\":\"half\",\"recordAudio\":false}").getBooleanValue("ok"));
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertTrue(call("stopRecord", null).getBooleanValue("ok"));
        // Waits up to about 3 s for the recordstop event, whose payload carries the written file's
        // path.
        for (int i = 0; i < 300 && !lastEvent.containsKey("recordstop"); i++) {
            Thread.sleep(10);
            idle(10);
        }
        MediaExtractor ex = new MediaExtractor();
        ex.setDataSource((String) lastEvent.get("recordstop").get("path"));
        // Track 0 of the muxed file must be H.264 video, and at least one sample must hold data.
        assertEquals("video/avc", ex.getTrackFormat(0).getString(MediaFormat.KEY_MIME));
        ex.selectTrack(0);
        assertTrue(ex.readSampleData(ByteBuffer.allocate(64), 0) > 0);
        assertFalse(call("isAvailable", null).getBooleanValue("recording"));
        // takePhoto writes a JPEG copy of the preview. Decoding only its bounds shows that its
        // size equals the preview view's size.
        assertTrue(call("takePhoto", null).getBooleanValue("ok"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        byte[] jpeg = Files.readAllBytes(new File((String) lastEvent.get("photo").get("path")).toPath());
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
        View preview = SutuiCameraComponent.getLastHost().getChildAt(0);
        assertEquals(Arrays.asList("image/jpeg", preview.getWidth(), preview.getHeight()), Arrays.asList(o.outMimeType, o.outWidth, o.outHeight));
        // Without a beauty preview nothing can be recorded; a host not shown in a window has nothing to copy.
        SutuiCameraHost off = new SutuiCameraHost(activity, null);
        List<Object> got = new ArrayList<>();
        off.setListener(listener(got));
        off.startRecording();
        assertEquals(SutuiCameraHost.ERR_RECORD, got.get(0));
        assertTrue(((String) got.get(1)).startsWith("no-beauty-preview"));
        assertFalse(off.isRecording());
        off.takePhoto();
        // Index 2 follows the record error's code and message, so it is the photo error's code.
        assertEquals(SutuiCameraHost.ERR_PHOTO, got.get(2));
    }

    @Test
    public void aNewSessionRecordingOutlivesTheOldEncoderFinishing() throws Exception {
        // Reads the shown host's private bridge field, so two sessions can be started and stopped
        // on it directly.
        BeautyPreviewBridge b = ReflectionHelpers.getField(show(component()), "bridge");
        // Synchronized because the record callbacks may arrive on the encoder's thread while the
        // test thread reads the list.
        List<String> done = Collections.synchronizedList(new ArrayList<>());
        BeautyPreviewBridge.RecordCallback rec = new BeautyPreviewBridge.RecordCallback() {
            @Override public void onStarted() {}
            @Override public void onFinished(String path, long ms) { done.add(path); }
            @Override public void onError(String msg) { done.add(msg); }
        };
        File one = new File(activity.getCacheDir(), "one.mp4");
        File two = new File(activity.getCacheDir(), "two.mp4");
        // Arguments are the output file, a 240 by 320 size, a 1_000_000 bitrate, no audio and the
        // callback.
        b.startSessionRecord(one, 240, 320, 1_000_000, false, rec);
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            idle(10);
        }
        // The old encoder finishes stopping on its own thread after the next session has started.
        b.stopSessionRecord();
        // The second session starts right after the first stop is requested, before the first file
        // has finished.
        b.startSessionRecord(two, 240, 320, 1_000_000, false, rec);
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            idle(10);
        }
        b.stopSessionRecord();
        for (int i = 0; i < 300 && done.size() < 2; i++) {
            Thread.sleep(10);
            idle(10);
        }
        // Both finishes arrive in start order, each with its own path and no error message. Then
        // the second file must hold real samples, so the first encoder shutting down did not cut
        // off the new session.
        assertEquals(Arrays.asList(one.getAbsolutePath(), two.getAbsolutePath()), done);
        MediaExtractor ex = new MediaExtractor();
        ex.setDataSource(two.getAbsolutePath());
        ex.selectTrack(0);
        assertTrue(ex.readSampleData(ByteBuffer.allocate(64), 0) > 0);
    }

    // ------------------------------------------------------------ rules on a host with a beauty bridge

    /** A beauty bridge recording the calls it gets. */
    private static final class Bridge {
        /**
         * Every invoked method name in call order, so count can tell how many times the host
         * called each one.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Only the last argument array per method name; earlier calls to the same method are
         * overwritten.
         */
        final Map<String, Object[]> args = new HashMap<>();
        /**
         * The sample getFaceMeterSample returns. Null means no face, which also makes hasFace
         * false.
         */
        float[] face;
        /**
         * The callback from the latest startSessionRecord, so a test can fire onStarted,
         * onFinished or onError by hand.
         */
        BeautyPreviewBridge.RecordCallback rec;
        View preview;

        /**
         * Makes a fresh preview view and a proxy that logs every interface call before answering
         * it. Camera size is fixed at 1920 by 1080 for the layout math.
         */
        BeautyPreviewBridge create(Activity a) {
            preview = new View(a);
            return (BeautyPreviewBridge) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{BeautyPreviewBridge.class}, (p, m, v) -> {
                        calls.add(m.getName());
                        args.put(m.getName(), v);
                        switch (m.getName()) {
                            case "getPreviewView": return preview;
                            case "getFaceMeterSample": return face;
                            case "hasFace": return face != null;
                            case "faceEngineTag": return "fake";
                            case "getCameraW": return 1920;
                            case "getCameraH": return 1080;
                            // The callback is the sixth argument of startSessionRecord.
                            case "startSessionRecord": rec = (BeautyPreviewBridge.RecordCallback) v[5]; return null;
                            // Puts a marker into the host's debug map, so a test can see that the
                            // host merges in the bridge's entries.
                            case "fillDebugMap": ((Map<String, Object>) v[0]).put("fromBridge", 1); return null;
                            default:
                        }
                        // Every other method gets false, 0 or 0f for its primitive return type.
                        // Returning null for a primitive return would throw a NullPointerException
                        // on unboxing.
                        Class<?> r = m.getReturnType();
                        return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == float.class ? (Object) 0f : null;
                    });
        }

        long count(String name) {
            return calls.stream().filter(name::equals).count();
        }
    }

    // Appends each callback to got in order. onError and onRecordStop append two entries each, so
    // tests compare tail slices of the list.
    private static SutuiCameraHost.Listener listener(List<Object> got) {
        return new SutuiCameraHost.Listener() {
            @Override public void onReady() { got.add("ready"); }
            @Override public void onError(int code, String msg) { got.add(code); got.add(msg); }
            @Override public void onRecordStart() { got.add("start"); }
            @Override public void onRecordStop(String path, long ms) { got.add(path); got.add(ms); }
            @Override public void onPhoto(String path) { got.add(path); }
            @Override public void onBeautyChanged(int mode) { got.add(mode); }
            @Override public void onFilterChanged(String id) { got.add(id); }
        };
    }

    // The fixed 1080 by 2400 size makes the cover layout predictable. start() followed by the idle
    // lets the first bind happen.
    private SutuiCameraHost host(Bridge b, List<Object> got) {
        SutuiCameraHost h = new SutuiCameraHost(activity, b.create(activity));
        h.setListener(listener(got));
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(h, new FrameLayout.LayoutParams(1080, 2400));
        h.start();
        idle(200);
        return h;
    }

    @Test
    public void bindDebounceSkipWindowAndCoverLayout() {
        Bridge b = new Bridge();
        SutuiCameraHost h = host(b, new ArrayList<>());
        SutuiDeviceTier t = SutuiDeviceTier.detect(activity);
        // On construction the host pushes the detected tier's encode size and render flags into
        // the bridge, passes itself as the bridge's callbacks and adopts the bridge's preview view
        // as a child.
        assertArrayEquals(new Object[]{t.encodeW, t.encodeH}, b.args.get("setEncodeSize"));
        assertArrayEquals(new Object[]{t.allowTnr, t.allowDynamicLight, t.allowToneFbo, t.allowAlbedoGpuHeavy},
                b.args.get("setRenderTierFlags"));
        assertSame(h, b.args.get("setHostCallbacks")[0]);
        assertSame(h, b.preview.getParent());
        assertEquals(1, b.count("applyBindDefaults"));
        // The preview child covers 1080x2400 with the camera's 9:16: 1350x2400, centred.
        ViewGroup.LayoutParams lp = h.getChildAt(0).getLayoutParams();
        assertEquals(1350, lp.width);
        assertEquals(2400, lp.height);
        // Bound moments ago: a rebind request is skipped; after the window it rebinds once, debounced.
        h.scheduleBindCamera("stale-oes");
        idle(500);
        assertEquals(1, b.count("applyBindDefaults"));
        idle(SutuiCameraBuild.SKIP_REBIND_IF_BOUND_MS);
        // Two requests after the window elapses are merged into one, and that bind runs only once
        // BIND_DEBOUNCE_MS has passed.
        h.scheduleBindCamera("stale-oes");
        h.scheduleBindCamera("stale-oes");
        idle(SutuiCameraBuild.BIND_DEBOUNCE_MS - 10);
        assertEquals(1, b.count("applyBindDefaults"));
        idle(20);
        assertEquals(2, b.count("applyBindDefaults"));
        // Facing and stabilization rebind even inside the window; back and forth within the debounce is one bind.
        h.toggleFacing();
        h.toggleFacing();
        h.setVideoStabilization(true);
        idle(200);
        assertEquals(3, b.count("applyBindDefaults"));
        // A second release does not call the bridge again, and a bind scheduled after release
        // never runs.
        h.release();
        h.release();
        assertEquals(1, b.count("release"));
        h.scheduleBindCamera("late");
        idle(200);
        assertEquals(3, b.count("applyBindDefaults"));
    }

    @Test
    public void recordingThroughTheBridgeAndMaxDuration() {
        Bridge b = new Bridge();
        List<Object> got = new ArrayList<>();
        SutuiCameraHost h = host(b, got);
        // 720p in landscape gives a 1280 by 720 encode. The bitrate comes from the device tier,
        // and the audio flag is false because of setPreferRecordAudio.
        h.setCaptureQuality("720p");
        h.setCaptureLandscape(true);
        h.setPreferRecordAudio(false);
        h.setMaxDurationSec(2);
        h.startRecording();
        Object[] a = b.args.get("startSessionRecord");
        assertEquals(1280, a[1]);
        assertEquals(720, a[2]);
        assertEquals(SutuiDeviceTier.detect(activity).encodeBitrate, a[3]);
        assertEquals(false, a[4]);
        assertTrue(h.isRecording());
        // A start while recording is ignored, so the bridge still has only one session.
        h.startRecording();
        assertEquals(1, b.count("startSessionRecord"));
        b.rec.onStarted();
        assertEquals("start", got.get(got.size() - 1));
        // With a 2 s maximum there is no stop at 1.9 s but exactly one stop by 2.1 s.
        idle(1900);
        assertEquals(0, b.count("stopSessionRecord"));
        idle(200);
        assertEquals(1, b.count("stopSessionRecord"));
        // The finish reaches the listener as the path and then the duration, and the host leaves
        // the recording state.
        b.rec.onFinished("/x/clip.mp4", 2000L);
        assertEquals(List.of("/x/clip.mp4", 2000L), got.subList(got.size() - 2, got.size()));
        assertFalse(h.isRecording());
        // An encoder that cannot start reports why; a late callback of an old session is dropped.
        BeautyPreviewBridge.RecordCallback old = b.rec;
        h.startRecording();
        // An encoder error becomes ERR_RECORD with the bridge's message, and recording is cleared.
        b.rec.onError("no-encoder-surface");
        assertEquals(List.of(SutuiCameraHost.ERR_RECORD, "no-encoder-surface"), got.subList(got.size() - 2, got.size()));
        assertFalse(h.isRecording());
        int n = got.size();
        // The old session's late finish adds nothing to got, because only the current session's
        // callbacks are forwarded.
        old.onFinished("/x/old.mp4", 1L);
        assertEquals(n, got.size());
    }

    @Test
    public void faceLoopBeautySettersAndDebugMap() {
        Bridge b = new Bridge();
        List<Object> got = new ArrayList<>();
        SutuiCameraHost h = host(b, got);
        assertEquals("fake", h.getFaceEng());
        assertFalse(h.hasFaceNow());
        // A dark face: the meter's luma bias lifts the camera's exposure above the user's 0.
        b.face = new float[]{0.5f, 0.4f, 0.12f, 0.16f, 0.15f};
        idle(3000);
        assertTrue(h.hasFaceNow());
        Map<String, Object> m = h.getBeautyDebugMap();
        assertEquals("face", m.get("meterMode"));
        assertTrue((Float) m.get("lumaBias") > 0f);
        assertTrue((Integer) m.get("exposureIndex") > 0);
        // The meter bias raises the camera's exposure index, while the user's normalised exposure
        // stays at 0.
        assertEquals(0f, h.getExposureCompensationNorm(), 0f);
        // 16 values: highlight and contour stay unchanged (-1).
        h.setBeautyParamsExt(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, null);
        assertArrayEquals(new Object[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, -1, -1, null},
                b.args.get("setBeautyParamsExt"));
        h.setFreqBands(0, 0, 40);
        assertArrayEquals(new Object[]{0, 0, 40}, b.args.get("setFreqBands"));
        h.setBeautyLevel(3);
        h.setFilterKey("f1");
        // The beauty level and filter key are echoed to the listener, in that order.
        assertEquals(List.of(3, "f1"), got.subList(got.size() - 2, got.size()));
        h.setStylePreset("sutui_cream");
        h.setEffectNode("node7");
        m = h.getBeautyDebugMap();
        assertEquals("sutui_cream", m.get("sutuiStyleId"));
        assertEquals("node7", m.get("sutuiEffectNode"));
        assertEquals(1, m.get("fromBridge"));
        // Each getBeautyDebugMap call builds a new map, so an edit to one result does not show up
        // in the next.
        m.put("ok", true);
        assertFalse(h.getBeautyDebugMap().containsKey("ok"));
        // The product is non-zero only if both setStylePreset and setEffectNode were called at
        // least once.
        assertNotEquals(0, b.count("setStylePreset") * b.count("setEffectNode"));
    }

    // ------------------------------------------------------------ album

    @Test
    public void albumListingPagingAndThumbnails() throws Exception {
        // Thirty images with even dates 1000..1058 and thirty videos with odd dates 1001..1059,
        // videos lasting 61000+i ms. As asserted below, the newest video lists as v_60 and the
        // newest image as i_59.
        for (int i = 0; i < 30; i++) {
            MediaStoreStandIn.add(activity, JSON.parseObject("{\"type\":\"image\",\"name\":\"p" + i + ".jpg\",\"date\":" + (1000 + 2 * i) + "}"));
            MediaStoreStandIn.add(activity, JSON.parseObject("{\"type\":\"video\",\"name\":\"v" + i + ".mp4\",\"date\":" + (1001 + 2 * i) + ",\"durationMs\":" + (61000 + i) + "}"));
        }
        // A thumbnail already in the cache is used; one of 32 bytes or less counts as missing.
        File dir = new File(activity.getCacheDir(), "sutui_album_thumbs");
        dir.mkdirs();
        // A 64-byte thumbnail counts as present and is used.
        Files.write(new File(dir, "v_60_h360.jpg").toPath(), new byte[64]);
        // A 32-byte file counts as missing, so the item lists with an empty thumb and
        // thumbPending.
        Files.write(new File(dir, "i_59_h360.jpg").toPath(), new byte[32]);
        // limit 10 is raised to 40: newest first across both kinds.
        JSONObject r = call("listAlbumMedia", "{\"limit\":10}");
        assertEquals(40, r.getIntValue("count"));
        JSONObject first = r.getJSONArray("items").getJSONObject(0);
        assertEquals("v_60", first.getString("id"));
        assertEquals("video", first.getString("type"));
        assertEquals(1059, first.getLongValue("date"));
        // The last video lasts 61029 ms, which shows as 01:01.
        assertEquals("01:01", first.getString("durationText"));
        assertEquals("content://media/external/video/media/60", first.getString("path"));
        assertTrue(first.getString("thumb").startsWith("file://"));
        JSONObject second = r.getJSONArray("items").getJSONObject(1);
        assertEquals("i_59", second.getString("id"));
        assertEquals("", second.getString("thumb"));
        assertTrue(second.getBooleanValue("thumbPending"));
        assertEquals(1020, r.getJSONArray("items").getJSONObject(39).getLongValue("date"));
        // Background warming fills the cache for the next listing.
        for (int i = 0; i < 100 && new File(dir, "i_59_h360.jpg").length() <= 32; i++) Thread.sleep(20);
        // After the poll ends or times out, a short extra wait lets the warmer finish writing
        // before the next listing.
        Thread.sleep(200);
        second = call("listAlbumMedia", "{\"limit\":10}").getJSONArray("items").getJSONObject(1);
        assertTrue(second.getString("thumb").endsWith("sutui_album_thumbs/i_59_h360.jpg"));
        assertFalse(second.containsKey("thumbPending"));
        // ensureAlbumThumbs builds one now, from the id when the path is no content URI.
        JSONObject e = call("ensureAlbumThumbs", "{\"items\":[{\"id\":\"i_1\",\"type\":\"image\",\"path\":\"/sdcard/p0.jpg\"}]}");
        assertEquals(1, e.getIntValue("count"));
        assertTrue(e.getJSONObject("thumbs").getString("i_1").endsWith("i_1_h360.jpg"));
        // An empty items list still answers ok with a count of 0.
        JSONObject none = call("ensureAlbumThumbs", "{\"items\":[]}");
        assertEquals(0, none.getIntValue("count"));
        assertTrue(none.getBooleanValue("ok"));
    }

    // Two hundred images dated 2000..2199 and three videos dated 100..102. A limit of 0 falls back
    // to the cap of 180, so the list holds the 180 newest images, 2199 down to 2020, and no
    // videos.
    @Test
    public void albumListingIsTheNewestItemsWhateverTheMix() throws Exception {
        // Hundreds of pictures and a few older videos, listed with the default cap of 180.
        for (int i = 0; i < 200; i++) {
            // The test is about how items are chosen, so only type, name and date are given.
            MediaStoreStandIn.add(activity, JSON.parseObject("{\"type\":\"image\",\"name\":\"p" + i + ".jpg\",\"date\":" + (2000 + i) + "}"));
        }
        for (int i = 0; i < 3; i++) {
            MediaStoreStandIn.add(activity, JSON.parseObject("{\"type\":\"video\",\"name\":\"v" + i + ".mp4\",\"date\":" + (100 + i) + "}"));
        }
        JSONObject r = call("listAlbumMedia", "{\"limit\":0}");
        // Lets background warming finish: one cached thumbnail for each item listed.
        File dir = new File(activity.getCacheDir(), "sutui_album_thumbs");
        // Polls up to about 5 s until one _h360.jpg file exists per listed item, so background
        // warming does not run on into the next test.
        for (int i = 0; i < 250 && dir.list((d, n) -> n.endsWith("_h360.jpg")).length < r.getIntValue("count"); i++) Thread.sleep(20);
        Thread.sleep(200);
        assertEquals(180, r.getIntValue("count"));
        JSONObject last = r.getJSONArray("items").getJSONObject(179);
        assertEquals("image", last.getString("type"));
        assertEquals(2020, last.getLongValue("date"));
    }
}
