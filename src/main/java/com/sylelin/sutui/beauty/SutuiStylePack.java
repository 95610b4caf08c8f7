/*
 * Loads a JSON table of beauty presets from the app assets once and caches it in a static field.
 * It then copies a chosen preset's parameter map into a SutuiBeautyParams object. Until load
 * succeeds, applyPreset and applyDefaultToParams return without doing anything. The id of the last
 * preset applied, or the file's default, is kept as the shared active id.
 */
package com.sylelin.sutui.beauty;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 美颜模式包：读取 assets/composer/sutui_style_presets.json，支持通过 mapFrom 别名映射到预设。
 */
public final class SutuiStylePack {
    private static final String TAG = "SutuiStylePack";

    private SutuiStylePack() {
    }

    /**
     * Parsed file, or null until load succeeds; volatile so the unlocked null checks in load and
     * applyPreset see a value published by another thread.
     */
    private static volatile JSONObject cached;
    /**
     * Starts as sutui_porcelain, is replaced by the file's default key on load, and by the
     * resolved id on each successful applyPreset.
     */
    private static volatile String activeId = "sutui_porcelain";

    public static void load(Context context) {
        // A null context returns without caching anything, so a later call with a real context can
        // still load.
        if (cached != null || context == null) {
            return;
        }
        // Double-checked: a thread that waited on the lock sees cached already set and returns
        // without reading the asset again.
        synchronized (SutuiStylePack.class) {
            if (cached != null) {
                return;
            }
            try (InputStream in = context.getAssets().open("composer/sutui_style_presets.json")) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                // Copies the stream in 4 KB chunks until read reports end of stream with -1.
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
                cached = new JSONObject(new String(bos.toByteArray(), StandardCharsets.UTF_8));
                activeId = cached.optString("default", "sutui_porcelain");
                Log.i(TAG, "loaded composer/sutui_style_presets.json"
                        + " default=" + activeId
                        + " 20260817-sutui-beauty-p12-v1097-thinBoost");
            } catch (Throwable t) {
                Log.w(TAG, "load failed", t);
                // Any read or parse failure leaves cached null, so isReady stays false and the
                // next load call retries.
                cached = null;
            }
        }
    }

    public static String activeId() {
        return activeId;
    }

    public static boolean isReady() {
        return cached != null;
    }

    public static void applyDefaultToParams(SutuiBeautyParams params) {
        if (params == null) {
            return;
        }
        // Reapplies whichever id is active: after load that is the file's default, later the last
        // preset applied.
        applyPreset(params, activeId);
    }

    public static void applyPreset(SutuiBeautyParams params, String styleId) {
        // A blank id made of spaces passes this check, is trimmed, and then fails lookup with a
        // warning.
        if (params == null || cached == null || styleId == null || styleId.isEmpty()) {
            return;
        }
        try {
            JSONObject presets = cached.optJSONObject("presets");
            if (presets == null) {
                return;
            }
            String key = styleId.trim();
            JSONObject preset = presets.optJSONObject(key);
            // The direct key lookup is case-sensitive. When it fails, each preset's mapFrom array
            // is searched case-insensitively, and the first preset listing the id wins, with key
            // becoming that preset's real id.
            if (preset == null) {
                Iterator<String> it = presets.keys();
                while (it.hasNext()) {
                    String id = it.next();
                    JSONObject p = presets.optJSONObject(id);
                    if (p == null) {
                        continue;
                    }
                    JSONArray maps = p.optJSONArray("mapFrom");
                    if (maps == null) {
                        continue;
                    }
                    for (int i = 0; i < maps.length(); i++) {
                        if (key.equalsIgnoreCase(maps.optString(i))) {
                            key = id;
                            preset = p;
                            break;
                        }
                    }
                    // Stops scanning the remaining presets once an alias has matched.
                    if (preset != null && key.equals(id)) {
                        break;
                    }
                }
            }
            if (preset == null) {
                Log.w(TAG, "unknown style=" + styleId);
                return;
            }
            JSONObject pmap = preset.optJSONObject("params");
            // A preset without a params object is ignored and leaves activeId unchanged.
            if (pmap == null) {
                return;
            }
            // Stores the resolved preset id, not the alias that was passed in.
            activeId = key;
            SutuiComposerConfig.applyParamMapPublic(params, pmap);
            Log.i(TAG, "applied style=" + key + " 20260817-sutui-beauty-p12-v1097-thinBoost");
        } catch (Throwable t) {
            // Errors are logged and not rethrown to the caller.
            Log.w(TAG, "applyPreset", t);
        }
    }
}
