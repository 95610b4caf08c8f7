import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sylelin.sutui.beauty.CodecSurfaceShadow;
import com.sylelin.sutui.beauty.EglShadow;
import com.sylelin.sutui.beauty.ReadableMuxerShadow;
import com.sylelin.sutui.beauty.SutuiBeautyGLView;
import com.sylelin.sutui.beauty.TextureSurfaceShadow;
import com.sylelin.sutui.beauty.WindowSurfaceShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import static org.robolectric.Shadows.shadowOf;

/**
 * The uni-app host's part, under Robolectric: runs the calls file named by -Dcalls, one call a line, in a real
 * Activity, and prints every callback, return value and event. The syntax is in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ReadableMuxerShadow.class, ReadableMuxerShadow.Extractor.class, CodecSurfaceShadow.class, EglShadow.class,
        EglShadow.Egl14.class, EglShadow.Ext.class, TextureSurfaceShadow.class, WindowSurfaceShadow.class})
public class ExampleHost {
    private final Map<String, UniModule> modules = new LinkedHashMap<>();
    private final Map<String, UniComponent<?>> components = new LinkedHashMap<>();
    private Activity activity;
    private FrameLayout content;
    private UniSDKInstance instance;
    private ShadowActivity.PermissionsRequest lastRequest;
    /** The data of the last callback or event printed, for probe. */
    private volatile Object last;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        instance = new UniSDKInstance(activity);
        instance.addEventSink((kind, name, data) -> out(kind + " " + name + " " + JSON.toJSONString(last = data)));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out("> " + line);
            try {
                run(line.split("\\s+", 4));
            } catch (Throwable t) {
                Throwable c = t.getCause() != null && t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
                out("error " + c);
            }
            shadowOf(activity.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
            if (req != null && req != lastRequest) {
                lastRequest = req;
                out("requested permissions " + req.requestCode + " " + String.join(" ", req.requestedPermissions));
            }
        }
    }

    private void run(String[] w) throws Exception {
        switch (w[0]) {
            case "module": {
                UniModule m = modules.get(w[1]);
                if (m == null) {
                    m = (UniModule) Class.forName(w[1]).getConstructor().newInstance();
                    m.mUniSDKInstance = instance;
                    modules.put(w[1], m);
                }
                invoke(m, w[2], w.length > 3 ? w[3] : null);
                break;
            }
            case "component": {
                // a component given props before this line (prop first) gets its view now
                UniComponent<?> c = components.get(w[1]);
                if (c == null || c.getHostView() != null) c = newComponent(w[1]);
                content.addView(c.createViewImpl(), new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                break;
            }
            case "prop": {
                UniComponent<?> c = components.get(w[1]);
                if (c == null) c = newComponent(w[1]); // props before the view exists
                for (Method m : c.getClass().getMethods()) {
                    UniComponentProp p = m.getAnnotation(UniComponentProp.class);
                    if (p != null && p.name().equals(w[2])) m.invoke(c, convert(m.getParameterTypes()[0], w[3]));
                }
                break;
            }
            case "call":
                invoke(components.get(w[1]), w[2], w.length > 3 ? w[3] : null);
                break;
            case "destroy": {
                UniComponent<?> c = components.remove(w[1]);
                c.destroy();
                if (c.getHostView() != null) content.removeView(c.getHostView());
                break;
            }
            case "lifecycle":
                for (UniModule m : modules.values()) {
                    if (w[1].equals("pause")) m.onActivityPause();
                    else if (w[1].equals("resume")) m.onActivityResume();
                    else m.onActivityDestroy();
                }
                break;
            case "result": {
                Intent data = new Intent();
                if (w.length > 3) {
                    for (Map.Entry<String, Object> e : JSON.parseObject(w[3]).entrySet()) {
                        data.putExtra(e.getKey(), String.valueOf(e.getValue()));
                    }
                }
                ShadowLog.clear();
                for (UniModule m : modules.values()) m.onActivityResult(Integer.parseInt(w[1]), Integer.parseInt(w[2]), data);
                for (ShadowLog.LogItem l : ShadowLog.getLogs()) out("log " + l.tag + " " + l.msg);
                break;
            }
            case "permissions": {
                String[] perms = (w[2] + (w.length > 3 ? " " + w[3] : "")).split("\\s+");
                String[] names = Arrays.copyOfRange(perms, 1, perms.length);
                boolean grant = perms[0].equals("grant");
                if (grant) shadowOf(activity.getApplication()).grantPermissions(names);
                else shadowOf(activity.getApplication()).denyPermissions(names);
                int[] results = new int[names.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                for (UniModule m : modules.values()) m.onRequestPermissionsResult(Integer.parseInt(w[1]), names, results);
                break;
            }
            case "tap":
                touch(f(w[1]), f(w[2]), f(w[1]), f(w[2]), 60);
                break;
            case "swipe": {
                String[] r = w[3].split("\\s+");
                touch(f(w[1]), f(w[2]), f(r[0]), f(r[1]), Long.parseLong(r[2]));
                break;
            }
            case "wait":
                for (long t = 0; t < Long.parseLong(w[1]); t += 10) {
                    Thread.sleep(10);
                    shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(10));
                }
                break;
            case "snapshot": {
                Bitmap b = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
                content.draw(new Canvas(b));
                try (FileOutputStream os = new FileOutputStream(w[1])) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, os);
                }
                out("snapshot " + w[1] + " " + b.getWidth() + "x" + b.getHeight());
                break;
            }
            case "views":
                views(content, "");
                break;
            case "media": // media <json>: puts a picture or video into the media store stand-in (src/test)
                out("media " + com.sylelin.sutui.camera.MediaStoreStandIn.add(activity,
                        JSON.parseObject(String.join(" ", Arrays.copyOfRange(w, 1, w.length)))));
                break;
            case "track": { // track <file> <mime> <width|rate> <height|channels> <ms>: what the media framework finds
                // in that file (one track, the file's bytes as its samples), and a pass-through codec for the mime
                String[] r = w[3].split("\\s+");
                String path = new File(w[1]).getAbsolutePath();
                MediaFormat f = w[2].startsWith("audio/") ? MediaFormat.createAudioFormat(w[2], i(r[0]), i(r[1]))
                        : MediaFormat.createVideoFormat(w[2], i(r[0]), i(r[1]));
                f.setLong(MediaFormat.KEY_DURATION, i(r[2]) * 1000L);
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), f, Files.readAllBytes(Paths.get(path)));
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, r[2]);
                // audio buffers hold one AAC frame (1024 samples), so each output has its own time, as an AAC encoder's
                int size = w[2].startsWith("audio/") ? 2048 * i(r[1]) : 4 << 20;
                ShadowMediaCodec.CodecConfig pass = new ShadowMediaCodec.CodecConfig(size, size, (in, o) -> o.put(in));
                ShadowMediaCodec.addDecoder(w[2], pass);
                ShadowMediaCodec.addEncoder(w[2], pass);
                out("track " + path + " " + f);
                break;
            }
            case "probe": { // probe <field>: each track the media framework reads back from the file that the last
                // callback's or event's <field> names: its mime, sample count and last sample time
                String path = JSON.parseObject(JSON.toJSONString(last)).getString(w[1]);
                MediaExtractor ex = new MediaExtractor();
                ex.setDataSource(path);
                ByteBuffer buf = ByteBuffer.allocate(8 << 20);
                for (int t = 0; t < ex.getTrackCount(); t++) {
                    ex.selectTrack(t);
                    int n = 0;
                    long us = 0;
                    for (; ex.readSampleData(buf, 0) >= 0; n++, ex.advance(), buf.clear()) us = ex.getSampleTime();
                    out("probe " + path + " track " + t + " " + ex.getTrackFormat(t).getString(MediaFormat.KEY_MIME)
                            + ": " + n + " samples, the last at " + us + " us");
                    ex.unselectTrack(t);
                }
                ex.release();
                break;
            }
            default:
                out("error unknown call " + w[0]);
        }
    }

    private UniComponent<?> newComponent(String cls) throws Exception {
        UniComponent<?> c = (UniComponent<?>) Class.forName(cls)
                .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                .newInstance(instance, new AbsVContainer(), new AbsComponentData());
        components.put(cls, c);
        return c;
    }

    /** Calls a @UniJSMethod as the host does: (JSON, callback), (callback), (JSON) or (); on the main thread when uiThread. */
    private void invoke(Object target, String name, String json) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            UniJSMethod a = m.getAnnotation(UniJSMethod.class);
            if (a == null || !m.getName().equals(name)) continue;
            UniJSCallback cb = data -> out("callback " + name + " " + (data instanceof String ? data : JSON.toJSONString(last = data)));
            Class<?>[] types = m.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = types[i] == UniJSCallback.class ? cb : (json == null ? new JSONObject() : JSON.parseObject(json));
            }
            Object[] ret = new Object[1];
            Exception[] err = new Exception[1];
            Runnable call = () -> {
                try {
                    ret[0] = m.invoke(target, args);
                } catch (Exception e) {
                    err[0] = e;
                }
            };
            if (a.uiThread()) {
                call.run();
            } else {
                Thread t = new Thread(call, "js-thread");
                t.start();
                while (t.isAlive()) {
                    t.join(5);
                    shadowOf(activity.getMainLooper()).idle();
                }
            }
            if (err[0] != null) throw err[0];
            if (m.getReturnType() != void.class) out("return " + name + " " + JSON.toJSONString(ret[0]));
            return;
        }
        out("error no @UniJSMethod " + name);
    }

    /** A finger from (x1, y1) to (x2, y2) over ms milliseconds, in 16 ms steps, on the activity's content. */
    private void touch(float x1, float y1, float x2, float y2, long ms) {
        long down = SystemClock.uptimeMillis();
        dispatch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        long steps = Math.max(1, ms / 16);
        for (long i = 1; i <= steps; i++) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(ms / steps));
            float k = (float) i / steps;
            int action = i == steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            dispatch(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x1 + (x2 - x1) * k, y1 + (y2 - y1) * k, 0));
        }
    }

    /** Prints the view tree under v: class, size and position in its parent; for a beauty GL view, the frames it drew. */
    private void views(View v, String indent) {
        out("view " + indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + " at " + v.getLeft() + "," + v.getTop()
                + (v instanceof SutuiBeautyGLView ? ", camera frames drawn " + ((SutuiBeautyGLView) v).getRenderer().getTexFrameCount() : ""));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    private void dispatch(MotionEvent e) {
        content.dispatchTouchEvent(e);
        e.recycle();
    }

    private static Object convert(Class<?> type, String v) {
        if (type == int.class || type == Integer.class) return Integer.parseInt(v);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(v);
        if (type == float.class || type == Float.class) return Float.parseFloat(v);
        if (type == double.class || type == Double.class) return Double.parseDouble(v);
        if (type == long.class || type == Long.class) return Long.parseLong(v);
        return v;
    }

    private static int i(String v) {
        return Integer.parseInt(v);
    }

    private static float f(String v) {
        return Float.parseFloat(v);
    }

    private static void out(String s) {
        System.out.println(s);
        System.out.flush();
    }
}
