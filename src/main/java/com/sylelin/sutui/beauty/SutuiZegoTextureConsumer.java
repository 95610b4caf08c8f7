/*
 * Forwards beauty-processed texture frames from SutuiBeautyTextureBus to a ZEGO engine through a
 * send method found by reflection. bindEngine stores an engine and looks for that method on its
 * class, falling back to the static engine from ZegoExpressEngine.getEngine. While nothing is
 * bound, onBeautyFrame repeats the lookup on each frame; once bound, it invokes the method with
 * the texture id, size and a millisecond timestamp. Lookup errors are ignored and send failures
 * are only logged, at intervals.
 */
package com.sylelin.sutui.beauty;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * ZEGO 自定义采集推流适配，通过反射查找并调用发送方法。
 */
public final class SutuiZegoTextureConsumer implements SutuiBeautyTextureBus.Consumer {

    private static final String TAG = "SutuiZegoTex";

    private static volatile SutuiZegoTextureConsumer INSTANCE;

    private volatile boolean active;
    /**
     * engine and sendTex are read together on each frame; bindEngine clears sendTex first so a
     * method found on a previous engine's class is not kept.
     */
    private volatile Object engine;
    private volatile Method sendTex;
    /**
     * Frame count used to throttle logs: the unbound warning appears on the first frame and then
     * every 120th, send failures on the first and then every 60th.
     */
    private volatile long frames;

    public static SutuiZegoTextureConsumer ensureRegistered() {
        if (INSTANCE == null) {
            synchronized (SutuiZegoTextureConsumer.class) {
                if (INSTANCE == null) INSTANCE = new SutuiZegoTextureConsumer();
            }
        }
        SutuiBeautyTextureBus.setZegoConsumer(INSTANCE);
        return INSTANCE;
    }

    public void setActive(boolean on) {
        active = on;
        Log.i(TAG, "active=" + on);
    }

    public void bindEngine(Object zegoEngine) {
        engine = zegoEngine;
        sendTex = null;
        if (zegoEngine == null) return;
        tryResolveSend(zegoEngine.getClass());
    }

    private void tryResolveSend(Class<?> c) {
        // 优先外部纹理推流 API，其次原始数据接口
        String[] methods = { "sendCustomVideoCaptureTextureData", "sendCustomVideoCaptureRawData" };
        // The texture method is preferred over the raw-data one. The first public overload with at
        // least 3 parameters wins if its first one takes the int texture id that frames bring.
        for (String mn : methods) {
            for (Method m : c.getMethods()) {
                if (!mn.equals(m.getName())) continue;
                Class<?>[] p = m.getParameterTypes();
                if (p.length >= 3 && (p[0] == int.class || p[0] == Integer.class)) {
                    sendTex = m;
                    Log.i(TAG, "bound method " + mn);
                    return;
                }
            }
        }
        // When the class has neither method, the globally created engine is tried instead; the
        // class check stops recursion into the same class, and that engine replaces the bound one.
        try {
            Class<?> zee = Class.forName("im.zego.zegoexpress.ZegoExpressEngine");
            Object eng = zee.getMethod("getEngine").invoke(null);
            if (eng != null && eng.getClass() != c) {
                engine = eng;
                tryResolveSend(eng.getClass());
            }
        } catch (Throwable ignore) {
        }
    }

    @Override
    public String name() {
        return "zego-custom-capture";
    }

    @Override
    public void onBeautyFrame(int texId, int width, int height, long timestampNs) {
        if (!active || texId <= 0) return;
        frames++;
        // The lookup is retried on each frame until both an engine and a method are bound, so
        // binding may happen after frames start.
        if (sendTex == null || engine == null) {
            try {
                Class<?> zee = Class.forName("im.zego.zegoexpress.ZegoExpressEngine");
                Object eng = zee.getMethod("getEngine").invoke(null);
                if (eng != null) { engine = eng; tryResolveSend(eng.getClass()); }
            } catch (Throwable ignore) {}
        }
        if (sendTex == null || engine == null) {
            if (frames % 120 == 1) {
                Log.w(TAG, "no ZEGO sendCustomVideoCapture* yet; enableCustomVideoCapture + shared EGL required");
            }
            return;
        }
        try {
            Class<?>[] p = sendTex.getParameterTypes();
            Object[] args = new Object[p.length];
            // 尽力填充：(textureId, w, h, 毫秒时间戳, 其余参数取默认值)
            if (p.length >= 4) {
                args[0] = texId;
                args[1] = width;
                args[2] = height;
                // Nanoseconds become milliseconds, e.g. 1,500,000,000 ns gives 1500; further
                // parameters get zero, false or null from defaultArg.
                args[3] = timestampNs / 1_000_000L;
                for (int i = 4; i < p.length; i++) args[i] = defaultArg(p[i]);
            } else if (p.length == 3) {
                args[0] = texId; args[1] = width; args[2] = height;
            }
            sendTex.invoke(engine, args);
        } catch (Throwable t) {
            if (frames % 60 == 1) Log.w(TAG, "send frame fail", t);
        }
    }

    /**
     * Returns zero or false for the listed primitive and boxed types and null for any other type.
     */
    private static Object defaultArg(Class<?> t) {
        if (t == int.class || t == Integer.class) return 0;
        if (t == long.class || t == Long.class) return 0L;
        if (t == boolean.class || t == Boolean.class) return false;
        if (t == float.class || t == Float.class) return 0f;
        return null;
    }
}
