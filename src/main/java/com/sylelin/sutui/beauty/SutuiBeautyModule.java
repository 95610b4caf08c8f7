/*
 * Native uni-app module that answers plugin-detection calls from JavaScript with fixed results,
 * running off the UI thread.
 */
package com.sylelin.sutui.beauty;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

/**
 * 美颜插件探测（原生模块）。
 */
public class SutuiBeautyModule extends UniModule {

    /**
     * The options are ignored, and the reply always carries present=true with a fixed id and
     * marker string.
     */
    @UniJSMethod(uiThread = false)
    public void getPluginInfo(JSONObject options, UniJSCallback cb) {
        Map<String, Object> r = new HashMap<>();
        r.put("ok", true);
        r.put("pluginId", "SutuiBeauty");
        r.put("present", true);
        r.put("marker", "sutui-beauty-plugin-present");
        // With a null callback the result is dropped.
        if (cb != null) cb.invoke(r);
    }

    /** 快速判定：始终返回 present=true */
    @UniJSMethod(uiThread = false)
    public void isPresent(JSONObject options, UniJSCallback cb) {
        Map<String, Object> r = new HashMap<>();
        r.put("ok", true);
        r.put("present", true);
        if (cb != null) cb.invoke(r);
    }
}
