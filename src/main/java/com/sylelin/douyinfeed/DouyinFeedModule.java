/*
 * Exposes JavaScript-callable methods that forward playback, pinch-zoom and feed-list commands to
 * the pager host returned by DouyinFeedComponent.getLastHost(), and report the outcome through the
 * optional callback as a JSONObject with an "ok" flag. Every method except getEngineInfo is marked
 * to run on the UI thread. When no host exists yet, the commands are dropped, except setFeedData,
 * which parks the list and index with DouyinFeedComponent so they can be applied later.
 */
package com.sylelin.douyinfeed;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Map;

public class DouyinFeedModule extends UniModule {

    @UniJSMethod(uiThread = true)
    public void feedPlayerControl(JSONObject options, UniJSCallback callback) {
        // A null options object gives an empty action. A present key with a null value yields
        // null, which the checks below treat like an empty action.
        String action = options != null ? options.getString("action") : "";
        FeedPagerHost host = DouyinFeedComponent.getLastHost();
        // Short-circuit order means host.feedPlayerControl is called only when a host exists and
        // the action is non-empty; otherwise ok is false without touching the host.
        boolean ok = host != null && action != null && !action.isEmpty() && host.feedPlayerControl(options);
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("ok", ok);
            result.put("action", action != null ? action : "");
            callback.invoke(result);
        }
    }

    @UniJSMethod(uiThread = true)
    public void pauseAllPlayback(JSONObject options, UniJSCallback callback) {
        FeedPagerHost host = DouyinFeedComponent.getLastHost();
        if (host != null) {
            host.pauseAllPlayback();
        }
        // Reports ok true even when no host was there to pause.
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("ok", true);
            callback.invoke(result);
        }
    }

    @UniJSMethod(uiThread = true)
    public void setVideoPinchTransform(JSONObject options, UniJSCallback callback) {
        FeedPagerHost host = DouyinFeedComponent.getLastHost();
        if (host != null && options != null) {
            float scale = options.getFloatValue("scale");
            // getFloatValue yields 0 for a missing key, so an absent or non-positive scale becomes
            // 1. For example, {"translateX":10} applies scale 1, tx 10 and ty 0.
            if (scale <= 0f) {
                scale = 1f;
            }
            float tx = options.getFloatValue("translateX");
            float ty = options.getFloatValue("translateY");
            host.setVideoPinchTransform(scale, tx, ty);
        }
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("ok", true);
            callback.invoke(result);
        }
    }

    @UniJSMethod(uiThread = false)
    public void getEngineInfo(JSONObject options, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        result.put("ok", true);
        result.put("engine", "ViewPager2");
        result.put("platform", "android");
        // The core build entries are written before the host's version info, so a host key with
        // the same name overwrites a core entry.
        for (Map.Entry<String, Object> entry : DouyinFeedCoreBuild.toEngineMap().entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }
        FeedPagerHost host = DouyinFeedComponent.getLastHost();
        result.put("hostReady", host != null);
        if (host != null) {
            result.putAll(host.buildVersionInfo());
        }
        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod(uiThread = true)
    public void setFeedData(JSONObject options, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        if (options == null) {
            result.put("ok", false);
            result.put("err", "no_options");
            if (callback != null) {
                callback.invoke(result);
            }
            return;
        }
        String listJson = options.getString("feedListJson");
        if (listJson == null) {
            listJson = "";
        }
        // A missing currentIndex reads as 0.
        int currentIndex = options.getIntValue("currentIndex");
        FeedPagerHost host = DouyinFeedComponent.getLastHost();
        if (host != null) {
            // The list is set before scrolling so that currentIndex refers to positions in the new
            // list.
            host.setFeedListJson(listJson);
            host.scrollToIndex(currentIndex, false);
            result.put("ok", true);
            result.put("hostReady", true);
            result.putAll(host.buildVersionInfo());
        } else {
            // ok stays true here; callers tell deferred data apart from applied data by hostReady
            // false and pending true.
            DouyinFeedComponent.setStaticPendingFeedData(listJson, currentIndex);
            result.put("ok", true);
            result.put("hostReady", false);
            result.put("pending", true);
        }
        if (callback != null) {
            callback.invoke(result);
        }
    }
}
