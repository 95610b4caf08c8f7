/*
 * Drives BeautyEngineModule the way the uni-app host does: each job is looked up by name, invoked
 * with a parsed JSON object and a callback, and its reply is awaited while real time passes for
 * background threads and the Robolectric main looper is stepped. Replies, emitted events and the
 * luma of each encoded frame collect in three lists that the tests read after each step. setUp
 * gives the instance an event sink and registers H.264 codecs with ShadowMediaCodec, and tearDown
 * stops the camera, RTC and file-preview sessions so no session outlives its test. Helpers build
 * the inputs: a live camera component whose GL view's params are read directly, solid-colour PNGs,
 * and video files registered with the shadow extractor and metadata retriever.
 */
package com.sylelin.sutui.beauty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.media.MediaCrypto;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sylelin.sutui.camera.SutuiCameraComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

/** BeautyEngineModule's jobs as the uni-app host calls them, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ReadableMuxerShadow.class, ReadableMuxerShadow.Extractor.class, CodecSurfaceShadow.class, EglShadow.class,
        EglShadow.Egl14.class, EglShadow.Ext.class, TextureSurfaceShadow.class, WindowSurfaceShadow.class})
public class BeautyEngineModuleTest {
    private Activity activity;
    private BeautyEngineModule module;
    private SutuiCameraComponent camera;
    // Every reply any job sends, in arrival order; call finds its own by position, and each access
    // holds the list's lock because callbacks can arrive on worker threads.
    private final List<Map<String, Object>> replies = new ArrayList<>();
    // Each event the instance emits, stored as the event name, a space and the data as JSON; tests
    // search this list's toString for a name or a JSON fragment.
    private final List<Object> events = new ArrayList<>();
    /** The luma at the centre of each frame the video encoder is given. */
    private final List<Integer> frameY = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so it has a content view
        // to attach to and a cache directory for the files below.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new BeautyEngineModule();
        // The instance is assigned directly; the sink below records every event sent through it,
        // whatever its kind.
        module.mUniSDKInstance = new UniSDKInstance(activity);
        module.mUniSDKInstance.addEventSink((kind, name, data) -> events.add(name + " " + JSON.toJSONString(data)));
        // The media framework's part: a pass-through H.264 encoder and decoder big enough for a 1080x1920 NV12 frame.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(3_200_000, 3_200_000, (in, out) -> {
            // Only buffers over 1000 bytes are sampled, so small buffers are skipped. In an NV12
            // frame the Y plane is two thirds of the buffer, so remaining/3 is the start of its
            // middle row, and +60 moves 60 pixels in. For example, a 1080x1920 frame gives
            // 3,110,400 / 3 = 1,036,800 = 1080 x 960, which is row 960, column 60. The absolute
            // get leaves the position alone, so out.put still copies the whole frame.
            if (in.remaining() > 1000) frameY.add(in.get(in.position() + in.remaining() / 3 + 60) & 0xff);
            out.put(in);
        }));
        // The decoder copies each input buffer unchanged to its output.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(3_200_000, 3_200_000, (in, out) -> out.put(in)));
    }

    @After
    public void tearDown() {
        // camera is set only by cameraParams, so tests that never build one skip this.
        if (camera != null) camera.destroy();
        // Both sessions are process-wide singletons; stopping them keeps a running session from
        // leaking into the next test's isRunning checks.
        SutuiRtcBeautySession.get().stop();
        SutuiBeautyFilePreviewSession.get().stop();
        // Runs any teardown work the stops posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a job with (JSON, callback) and waits up to ms for its n-th reply. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String method, String json, long ms) throws Exception {
        // The reply awaited is the n-th in the shared list, counting the replies already received
        // before this call.
        int n = replies.size() + 1;
        UniJSCallback cb = d -> {
            synchronized (replies) {
                replies.add((Map<String, Object>) d);
            }
        };
        // getMethod finds only a public method taking exactly (JSONObject, UniJSCallback); any
        // other signature fails here with NoSuchMethodException.
        BeautyEngineModule.class.getMethod(method, JSONObject.class, UniJSCallback.class)
                .invoke(module, JSON.parseObject(json), cb);
        // Polls every 10 ms. The deadline is checked after the poll, so a reply that lands on the
        // last step is still returned.
        for (long end = System.currentTimeMillis() + ms; ; ) {
            run(10);
            synchronized (replies) {
                if (replies.size() >= n) return replies.get(n - 1);
            }
            if (System.currentTimeMillis() > end) throw new AssertionError(method + " gave no reply");
        }
    }

    /** Lets ms pass for the worker, GL and camera threads, the main looper running. */
    private static void run(long ms) throws InterruptedException {
        // ms is taken in 10 ms steps and rounded up: run(15) does two steps, 20 ms in all. sleep
        // lets the real threads progress, and idleFor advances the paused main looper's clock so
        // delayed posts come due.
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    // Five seconds covers the settings jobs; encoding jobs pass a longer wait.
    private Map<String, Object> call(String method, String json) throws Exception {
        return call(method, json, 5000);
    }

    private SutuiBeautyParams cameraParams() {
        // Sets the field so tearDown destroys the component; the component shares the module's
        // instance, so module jobs find it as their camera host.
        camera = new SutuiCameraComponent(module.mUniSDKInstance, new AbsVContainer(), new AbsComponentData());
        activity.setContentView(camera.createViewImpl());
        shadowOf(Looper.getMainLooper()).idle();
        // The first child of the last host is the GL view, and its params object is returned so
        // the tests can check fields right after each job.
        return ((SutuiBeautyGLView) SutuiCameraComponent.getLastHost().getChildAt(0)).getParams();
    }

    private File png(String name, int color) throws Exception {
        // A solid 90x120 image. PNG is lossless, so every pixel keeps the colour; the quality
        // argument does not matter for PNG.
        Bitmap b = Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(activity.getCacheDir(), name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return f;
    }

    /** What the media framework finds in a file: one video track of w x h, the file's bytes as samples, 200 ms. */
    private File video(String name, int w, int h) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        // 4096 zero bytes; the same bytes are registered as the track's sample data below.
        Files.write(f.toPath(), new byte[4096]);
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", w, h);
        // KEY_DURATION is in microseconds, so 200_000 is 200 ms, matching the "200" milliseconds
        // given to the metadata retriever.
        format.setLong(MediaFormat.KEY_DURATION, 200_000L);
        // The extractor entry is keyed by the absolute path, so a job must open the file by that
        // same path to see this track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getAbsolutePath()), format, Files.readAllBytes(f.toPath()));
        ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "200");
        return f;
    }

    @Test
    public void liveSettingsReachTheCameraEngine() throws Exception {
        SutuiBeautyParams p = cameraParams();
        // Single setters take 0..1 and store 0..100, so 0.5 becomes 50.
        call("setThinFace", "{\"value\":0.5}");
        assertEquals(50, p.thinFace);
        // Settings that do not name thin-face leave it alone (its unchanged mark is -999, not -1).
        call("setSmooth", "{\"value\":0.3}");
        assertEquals(30, p.smooth);
        assertEquals(50, p.thinFace);
        // setParams01 takes 0..1 and 0..100 alike; the single setters take 0..1 and clamp.
        call("setParams01", "{\"white\":40,\"smooth\":0.35}");
        assertEquals(40, p.white);
        assertEquals(35, p.smooth);
        assertEquals(50, p.thinFace);
        // 1.3 is above the 0..1 range and clamps to 100.
        call("setBigEye", "{\"value\":1.3}");
        assertEquals(100, p.bigEye);
        call("setSmallFace", "{\"value\":0.4}");
        assertEquals(40, p.smallFace);
        // setBeautyParams passes a negative thin-face value through as -20.
        call("setBeautyParams", "{\"thinFace\":-20,\"smooth\":55}");
        assertEquals(-20, p.thinFace);
        // So does the four-value setParams.
        p.setParams(60, -1, -1, -1);
        assertEquals(-20, p.thinFace);
        call("setFilter", "{\"filter\":\"cool\",\"strength\":0.75}");
        assertEquals("cool", p.filterKey);
        assertEquals(75, p.filterStrength);
        call("setFilterKey", "{\"filterKey\":\"warm\"}");
        call("setFilterStrength", "{\"filterStrength\":60}");
        assertEquals(Arrays.asList("warm", 60), Arrays.asList(p.filterKey, p.filterStrength));
        call("setSkinTone", "{\"key\":\"rosy\",\"skinToneStrength\":30}");
        assertEquals(Arrays.asList("rosy", 30), Arrays.asList(p.skinToneKey, p.skinToneStrength));
        call("setFaceStabilize", "{\"on\":false}");
        assertFalse(p.isFaceStabilize());
        // A beauty level of 30 also sets smooth to 30 and resets thin-face to 0, as the list
        // asserts.
        call("setBeautyLevel", "{\"beautyLevel\":30}");
        assertEquals(Arrays.asList(30, 30, 0), Arrays.asList(p.beautyLevel, p.smooth, p.thinFace));
        assertEquals("soft", call("setEffectNode", "{\"nodeId\":\"soft\"}").get("effectNode"));
        assertEquals(true, call("setLongLeg", "{}").get("ok"));
        // Applying the porcelain preset also moves smooth to 40, and getBeautyDebug then reports
        // the same 40.
        assertEquals("porcelain", call("setStylePreset", "{\"styleId\":\"porcelain\"}").get("styleId"));
        assertEquals(40, p.smooth);
        Map<String, Object> debug = call("getBeautyDebug", "{}");
        assertEquals(true, debug.get("ok"));
        assertEquals(40, debug.get("smooth"));
    }

    @Test
    public void withoutACameraSettingsAnswerNoHostOrWaitForOfflineJobs() throws Exception {
        // With no camera component and no RTC session, the live setters answer errCode no-host.
        assertEquals("no-host", call("setSmooth", "{\"value\":0.3}").get("errCode"));
        assertEquals("no-host", call("setParams01", "{\"smooth\":0.3}").get("errCode"));
        assertEquals("no-host", call("setFilter", "{\"filter\":\"cool\"}").get("errCode"));
        // setSmallFace still answers ok, and setBeautyParams answers deferred, holding the values
        // rather than failing.
        assertEquals(true, call("setSmallFace", "{\"value\":0.3}").get("ok"));
        assertEquals(true, call("setBeautyParams", "{\"smooth\":50}").get("deferred"));
        Map<String, Object> debug = call("getBeautyDebug", "{}");
        // getBeautyDebug answers ok false and puts no-host in errMsg rather than errCode.
        assertEquals(false, debug.get("ok"));
        assertEquals("no-host", debug.get("errMsg"));
    }

    @Test
    public void rtcCaptureRunsACameraIntoTheEngine() throws Exception {
        // front false asks for the back camera; inited true is the reply once the session is up.
        Map<String, Object> r = call("startRtcBeautyCapture", "{\"front\":false}");
        assertEquals(true, r.get("inited"));
        assertTrue(SutuiRtcBeautySession.get().isRunning());
        // The session places its GL view as the first child of the activity's content frame, and
        // the test reads it from there.
        ViewGroup content = activity.findViewById(android.R.id.content);
        SutuiBeautyGLView view = (SutuiBeautyGLView) content.getChildAt(0);
        // The camera's frames reach the renderer (getBeautyDebug reports a camera host or a file preview only).
        run(500);
        assertTrue(view.getRenderer().getTexFrameCount() > 0);
        SutuiBeautyParams p = view.getParams();
        // Without a camera component the settings now reach the RTC engine.
        assertEquals(true, call("setSmooth", "{\"value\":0.5}").get("ok"));
        assertEquals(50, p.smooth);
        call("setThinFace", "{\"value\":0.2}");
        // setParams01 accepts whiten as a key for white: 0.35 becomes 35, and bigEye 20 is kept as
        // given.
        call("setParams01", "{\"whiten\":0.35,\"bigEye\":20}");
        assertEquals(35, p.white);
        assertEquals(20, p.bigEye);
        assertEquals(20, p.thinFace);
        assertEquals(true, call("setBeautyVoiceOnlySleep", "{\"sleep\":true}").get("ok"));
        assertEquals(true, call("setBeautyVolcPush", "{\"enable\":true}").get("ok"));
        call("stopRtcBeautyCapture", "{}");
        assertFalse(SutuiRtcBeautySession.get().isRunning());
        // Stopping removes the GL view from the content frame, so there is again no host and
        // setters answer no-host.
        assertEquals(0, content.getChildCount());
        assertEquals("no-host", call("setSmooth", "{\"value\":0.5}").get("errCode"));
    }

    @Test
    public void engineStartsWarmsAndReleases() throws Exception {
        // The engine identifier and backend name are returned as fixed strings.
        assertEquals("BeautyEngine-M1-facelandmarker478", call("initEngine", "{}").get("engine"));
        assertEquals("sutui-glsl", call("getBeautyBackend", "{}").get("backend"));
        assertEquals(true, call("warmupBeautyEngines", "{}").get("warmed"));
        // Warmup reports warmed both before and after a camera host exists; releaseEngine then
        // reports inited false.
        cameraParams();
        assertEquals(true, call("warmupBeautyEngines", "{}").get("warmed"));
        assertEquals(false, call("releaseEngine", "{}").get("inited"));
    }

    @Test
    public void resolvesFilesFileUrlsAndContentUris() throws Exception {
        // The space in the name makes the file URL carry %20, and resolving it must decode that
        // back to the real path.
        File img = png("my pic.png", Color.RED);
        assertEquals(img.getAbsolutePath(), call("resolveLocalMediaPath", "{\"path\":\"" + img + "\"}").get("path"));
        String url = Uri.fromFile(img).toString();
        assertTrue(url.contains("%20"));
        // The src key is accepted as well as path.
        assertEquals(img.getAbsolutePath(), call("resolveLocalMediaPath", "{\"src\":\"" + url + "\"}").get("path"));
        Uri uri = Uri.parse("content://media/external/images/media/7/shot.png");
        byte[] bytes = Files.readAllBytes(img.toPath());
        // The shadow content resolver serves these bytes for the URI, so resolving copies them
        // into a local file.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        String copy = (String) call("resolveLocalMediaPath", "{\"path\":\"" + uri + "\"}").get("path");
        // The copy keeps the .png extension and holds exactly the same bytes as the source.
        assertTrue(copy.endsWith(".png"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(copy).toPath()));
        // A path that does not exist answers ok false with an empty path string.
        Map<String, Object> missing = call("resolveLocalMediaPath", "{\"path\":\"/nowhere/x.png\"}");
        assertEquals(false, missing.get("ok"));
        assertEquals("", missing.get("path"));
        // The paths form keeps each entry in order, returning an unresolved entry as it was given
        // instead of dropping it.
        assertEquals(Arrays.asList(img.getAbsolutePath(), "/nowhere/x.png"),
                call("resolveLocalMediaPath", "{\"paths\":[\"" + url + "\",\"/nowhere/x.png\"]}").get("paths"));
        // The list form for the media jobs drops what does not resolve.
        assertEquals(Arrays.asList(img.getAbsolutePath()),
                SutuiMediaPath.toLocalFiles(activity, Arrays.asList("/nowhere/x.png", null, url, "http://h/x.png")));
    }

    @Test
    public void imagesToVideoHoldsEachImageAndOpensOnTheFirst() throws Exception {
        String red = png("red.png", Color.RED).getAbsolutePath();
        String blue = png("blue.png", Color.BLUE).getAbsolutePath();
        // The blank entry is not counted, so imageCount is 2. holdMs 1000 shows each image for one
        // second, and encoding gets up to 20 s.
        Map<String, Object> r = call("imagesToVideo",
                "{\"paths\":[\"" + red + "\",\" \",\"" + blue + "\"],\"holdMs\":1000,\"effect\":\"mix\"}", 20000);
        assertEquals(2, r.get("imageCount"));
        assertTrue(new File((String) r.get("outPath")).length() > 0);
        // 24 fps: 24 frames per image; red (Y 82) first, the last 12 of the red second dissolve into blue (Y 41).
        assertEquals(48, frameY.size());
        assertEquals(Arrays.asList(82, 41), Arrays.asList(frameY.get(0), frameY.get(47)));
        // Of the first 24 frames only 12 are pure red; the other 12 are the dissolve.
        assertEquals(12, frameY.subList(0, 24).stream().filter(y -> y == 82).count());
        // Frame 12 is partly dissolved, darker than red but brighter than frame 23, which is
        // already close to blue.
        assertTrue(frameY.get(23) < 50 && frameY.get(12) < 82 && frameY.get(12) > frameY.get(23));
        // "fast" is 15 fps; "hold" cuts, "fade" dips to black between images but not before the first.
        for (String fx : new String[]{"hold", "fade"}) {
            frameY.clear();
            // Calls the encoder directly rather than through the module; it returns true when a
            // clip was written.
            assertTrue(SutuiImagesToVideo.encode(Arrays.asList(red, blue), red + ".mp4", 1000, fx, true));
            assertEquals(30, frameY.size());
            assertEquals(82, (int) frameY.get(0));
            assertEquals(41, (int) frameY.get(29));
            // 15 frames an image; "fade" takes the last 7 of the red and the first 7 of the blue.
            int kept = fx.equals("hold") ? 15 : 8;
            assertEquals(kept, frameY.subList(0, 15).stream().filter(y -> y == 82).count());
            assertEquals(kept, frameY.subList(15, 30).stream().filter(y -> y == 41).count());
            int darkest = frameY.stream().min(Integer::compare).get();
            // A cut never goes below blue's 41; the fade must pass through frames darker than 25.
            assertTrue(fx.equals("hold") ? darkest == 41 : darkest < 25);
        }
        // A second image that cannot be read makes encode return false, and lastError reads
        // decode-fail-1.
        assertFalse(SutuiImagesToVideo.encode(Arrays.asList(red, "/nowhere/x.png"), red + ".mp4", 1000, "mix", true));
        assertEquals("decode-fail-1", SutuiImagesToVideo.lastError);
    }

    @Test
    public void mediaToolsStripConcatAndMux() throws Exception {
        // a and b share a 240x320 size, while wide is rotated to 320x240 so it cannot be joined
        // without re-encoding.
        File a = video("a.mp4", 240, 320);
        File b = video("b.mp4", 240, 320);
        File wide = video("wide.mp4", 320, 240);
        assertEquals(true, call("stripVideoAudio", "{\"video\":\"" + a + "\"}").get("stripped"));
        // A single input is passed through: the output bytes equal the input's.
        Map<String, Object> one = call("concatVideos", "{\"paths\":[\"" + a + "\"]}");
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File((String) one.get("outPath")).toPath()));
        // Two clips of the same size are joined without re-encoding.
        Map<String, Object> same = call("concatVideos", "{\"paths\":[\"" + a + "\",\"" + b + "\"]}");
        assertEquals(Arrays.asList(true, false), Arrays.asList(same.get("ok"), same.get("reencoded")));
        // Different sizes are re-encoded to 1080x1920, and the output is read back for its video track.
        File out = new File(activity.getCacheDir(), "joined.mp4");
        Map<String, Object> mixed = call("concatVideos", "{\"paths\":[\"" + a + "\",\"" + wide + "\"],\"out\":\"" + out + "\"}", 30000);
        assertEquals(Arrays.asList(true, true), Arrays.asList(mixed.get("ok"), mixed.get("reencoded")));
        // The re-encoded join passes 10 frames through the H.264 encoder, each one sampled into
        // frameY.
        assertEquals(10, frameY.size());
        // muxBgm reads its silent copy back for the duration, encodes the BGM's PCM to AAC (a pass-through encoder
        // taking one 1024-sample frame a buffer) to cover it, and joins the two.
        File bgm = new File(activity.getCacheDir(), "bgm.wav");
        // As 16-bit mono at 8000 Hz, 16000 bytes are 8000 samples, one second of audio, longer
        // than the 200 ms video.
        Files.write(bgm.toPath(), new byte[16000]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(bgm.getAbsolutePath()),
                MediaFormat.createAudioFormat("audio/raw", 8000, 1), Files.readAllBytes(bgm.toPath()));
        // 2048 bytes is 1024 16-bit mono samples, one AAC frame a buffer; the same copying codec
        // serves as the raw decoder and the AAC encoder.
        ShadowMediaCodec.CodecConfig pass = new ShadowMediaCodec.CodecConfig(2048, 2048, (in, o) -> o.put(in));
        ShadowMediaCodec.addDecoder("audio/raw", pass);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", pass);
        Map<String, Object> mux = call("muxBgm", "{\"video\":\"" + a + "\",\"bgm\":\"" + bgm + "\"}");
        assertEquals(true, mux.get("ok"));
        // 5.1 music whose decoder gives twice the container's rate, as HE-AAC does: the AAC track is stereo at the
        // decoder's rate, each frame the front pair (every sample here is its channel's number).
        File surround = new File(activity.getCacheDir(), "bgm6.m4a");
        byte[] pcm = new byte[96_000];
        // Each 16-bit little-endian sample has its channel number 1..6 as the low byte and 0 as
        // the high byte: sample 0 is 1, sample 5 is 6, sample 6 is 1 again.
        for (int i = 0; i < pcm.length; i += 2) pcm[i] = (byte) (i / 2 % 6 + 1);
        Files.write(surround.toPath(), pcm);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(surround.getAbsolutePath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 6), pcm);
        // 2040 bytes is 170 whole six-channel frames of 12 bytes. onConfigured rewrites the
        // configured rate to 16000, twice the container's 8000.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(2040, 2040, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override public void process(ByteBuffer in, ByteBuffer o) { o.put(in); }
            @Override public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) { f.setInteger(MediaFormat.KEY_SAMPLE_RATE, 16000); }
        }));
        mux = call("muxBgm", "{\"video\":\"" + a + "\",\"bgm\":\"" + surround + "\"}");
        MediaExtractor ex = new MediaExtractor();
        ex.setDataSource((String) mux.get("outPath"));
        // Track 1 of the muxed output is the audio track; track 0 is read as video elsewhere.
        MediaFormat audio = ex.getTrackFormat(1);
        assertEquals(Arrays.asList(16000, 2), Arrays.asList(audio.getInteger(MediaFormat.KEY_SAMPLE_RATE), audio.getInteger(MediaFormat.KEY_CHANNEL_COUNT)));
        ex.selectTrack(1);
        ByteBuffer first = ByteBuffer.allocate(4096);
        ex.readSampleData(first, 0);
        // The first two stereo frames hold channels 1 and 2 only, so channels 3 to 6 were dropped.
        assertArrayEquals(new byte[]{1, 0, 2, 0, 1, 0, 2, 0}, Arrays.copyOf(first.array(), 8));
        // An output path naming the input video: the result replaces the input, no stray file is left.
        byte[] before = Files.readAllBytes(a.toPath());
        // The cache file count before the overwrite; an equal count afterwards shows no temporary
        // file was left.
        int made = activity.getCacheDir().list().length;
        Map<String, Object> over = call("muxBgm", "{\"video\":\"" + a + "\",\"bgm\":\"" + bgm + "\",\"out\":\"" + a + "\"}");
        assertEquals(Arrays.asList(true, a.getAbsolutePath()), Arrays.asList(over.get("ok"), over.get("outPath")));
        // The input now holds the muxed result, so its bytes have changed.
        assertFalse(Arrays.equals(before, Files.readAllBytes(a.toPath())));
        assertEquals(made, activity.getCacheDir().list().length);
    }

    @Test
    public void filePreviewRunsOnAVideoAndOnAnImage() throws Exception {
        File clip = video("clip.mp4", 240, 320);
        // Appended after the src field, this adds the layout and closes the JSON object.
        String layout = ",\"layout\":{\"left\":0,\"top\":0,\"width\":240,\"height\":320}}";
        // A video source answers still false.
        assertEquals(false, call("startFileBeautyPreview", "{\"src\":\"" + clip + "\"" + layout).get("still"));
        assertTrue(SutuiBeautyFilePreviewSession.get().isRunning());
        // While the preview runs, getBeautyDebug reports it as a live preview even without a
        // camera host.
        assertEquals(true, call("getBeautyDebug", "{}").get("livePreview"));
        // The first progress comes once the decoder thread runs: waited for up to 3 s on a busy machine.
        for (int i = 0; i < 30 && !events.toString().contains("sutuiBeautyFilePreviewProgress"); i++) run(100);
        // The first progress event's JSON begins with meshCount 0.
        assertTrue(events.toString().contains("sutuiBeautyFilePreviewProgress {\"meshCount\":0"));
        // With a preview running, setBeautyParams answers livePreview instead of deferred.
        assertEquals(true, call("setBeautyParams", "{\"smooth\":70}").get("livePreview"));
        // A start while the first still plays replaces it; the old loop's teardown leaves the new preview alone.
        SutuiBeautyFilePreviewSession.get().start(activity, clip.getAbsolutePath(), null, true, false,
                JSON.parseObject("{\"width\":240,\"height\":320}"));
        // Sleeping and stepping the looper give the old loop time to tear down before events are
        // cleared, so only progress from the new preview can satisfy the check below.
        Thread.sleep(200);
        run(300);
        events.clear();
        for (int i = 0; i < 30 && !events.toString().contains("sutuiBeautyFilePreviewProgress"); i++) run(100);
        assertTrue(events.toString().contains("sutuiBeautyFilePreviewProgress"));
        call("pauseFileBeautyPreview", "{}");
        call("stopFileBeautyPreview", "{}");
        assertFalse(SutuiBeautyFilePreviewSession.get().isRunning());
        // An image is first encoded into a held clip (15 fps, 2 s), then previewed like a video.
        File photo = png("photo.jpg", Color.RED);
        assertEquals(true, call("startFileBeautyPreview", "{\"src\":\"" + photo + "\"" + layout, 20000).get("still"));
        // The 30 frames are the held clip, 15 fps x 2 s, all passed through the video encoder.
        assertEquals(30, frameY.size());
        assertTrue(SutuiBeautyFilePreviewSession.get().isRunning());
    }

    @Test
    public void offlineJobsBeautifyAVideoAndAnImage() throws Exception {
        File clip = video("clip.mp4", 240, 320);
        Map<String, Object> vid = call("processOfflineVideo", "{\"src\":\"" + clip + "\",\"smooth\":60}", 20000);
        // The reply map is the failure message, so a failed job shows its own error.
        assertEquals(vid.toString(), true, vid.get("ok"));
        MediaExtractor ex = new MediaExtractor();
        ex.setDataSource((String) vid.get("outPath"));
        assertEquals("video/avc", ex.getTrackFormat(0).getString(MediaFormat.KEY_MIME));
        // A progress event reached stage done at 100 percent.
        assertTrue(events.toString().contains("\"stage\":\"done\",\"percent\":100"));
        File photo = png("photo.png", Color.RED);
        Map<String, Object> img = call("processOfflineImage", "{\"src\":\"" + photo + "\",\"smooth\":60}", 20000);
        assertEquals(img.toString(), true, img.get("ok"));
        // inJustDecodeBounds reads only the header, which is enough to set outMimeType without
        // decoding the pixels; a PNG input must come out as JPEG.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        byte[] jpeg = Files.readAllBytes(new File((String) img.get("outPath")).toPath());
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
        assertEquals("image/jpeg", o.outMimeType);
        // A cancel while the job runs ends it as cancelled.
        module.processOfflineVideo(JSON.parseObject("{\"src\":\"" + clip + "\"}"), d -> {
            synchronized (replies) {
                replies.add((Map<String, Object>) d);
            }
        });
        call("cancelOfflineVideo", "{}");
        run(2000);
        synchronized (replies) {
            // The last reply, read after two seconds, must be the cancelled job's.
            assertEquals("cancelled", replies.get(replies.size() - 1).get("errMsg"));
        }
    }

    @Test
    public void offlineRunRetriedFromOnErrorRunsAndACancelLeavesNoTemporaryVideo() throws Exception {
        String clip = video("clip.mp4", 240, 320).getAbsolutePath();
        // The session is a singleton; every run below and the callback share it.
        SutuiBeautyOfflineSession s = SutuiBeautyOfflineSession.get();
        // A synchronized list, because the session's callbacks may run off the test thread.
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        SutuiBeautyOfflineSession.Callback cb = new SutuiBeautyOfflineSession.Callback() {
            @Override public void onProgress(int percent, String stage) {
                // the third run is cancelled once its encoder is made
                if (got.size() == 2 && stage.equals("encoder")) s.cancel();
            }
            @Override public void onFinished(String outputPath) { got.add("done"); }
            @Override public void onError(String message) {
                got.add(message);
                // Only the first error starts another run, and it starts from inside onError,
                // which must work.
                if (got.size() == 1) s.process(activity, clip, null, null, this);
            }
        };
        // The first run is cancelled before its surface is ready; its onError starts the next, which runs to its end.
        s.process(activity, clip, null, null, cb);
        // Cancelling right after process stops the first run before its surface is ready.
        s.cancel();
        // Waits up to 2000 steps of 10 ms, about 20 s, for both results.
        for (int i = 0; i < 2000 && got.size() < 2; i++) run(10);
        assertEquals(Arrays.asList("cancelled", "done"), got);
        // Same callback: when got holds two results, onProgress cancels this run at its encoder
        // stage.
        s.process(activity, clip, null, null, cb);
        for (int i = 0; i < 2000 && got.size() < 3; i++) run(10);
        assertEquals("cancelled", got.get(2));
        // No file with the offline temporary prefix is left in the cache after the cancel.
        assertEquals(0, activity.getCacheDir().list((d, n) -> n.startsWith("sutui_offline_v_")).length);
    }

    @Test
    public void encoderStopThatTimesOutStillEndsItsDrainThread() throws Exception {
        // A microphone read that stalls past stop's waits: the audio never ends, so stop gives up and releases.
        CountDownLatch mic = new CountDownLatch(1);
        // Every microphone read blocks until the latch is released, so the audio track never ends.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                try {
                    mic.await();
                } catch (InterruptedException ignored) {
                }
                return n;
            }
        });
        // Registers the AAC encoder that the audio path of the video encoder needs.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(2048, 2048, (in, o) -> o.put(in)));
        try {
            SutuiBeautyVideoEncoder enc = new SutuiBeautyVideoEncoder(240, 320, 1_000_000, true, null);
            enc.start(new File(activity.getCacheDir(), "stall.mp4"));
            // drainThread is read reflectively to check that its thread ends.
            HandlerThread drain = ReflectionHelpers.getField(enc, "drainThread");
            // 300 ms lets recording start and block on the stalled read before stop is called.
            Thread.sleep(300);
            enc.stop();
            // Waits up to one second for the drain thread to finish after stop has given up.
            drain.join(1000);
            assertFalse(drain.isAlive());
        } finally {
            // The finally block frees the blocked reader and clears the source so later tests get
            // the default microphone.
            mic.countDown();
            ShadowAudioRecord.clearSource();
        }
    }
}
