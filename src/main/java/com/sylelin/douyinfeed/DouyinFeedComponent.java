/*
 * Connects a native vertical paging feed view to a UniApp component. The declared props
 * (feedListJson, currentIndex) and the JS methods are forwarded to a FeedPagerHost. Each host
 * callback becomes a component event whose payload carries its fields both at top level and under
 * "detail". Props can arrive before initComponentHostView builds the host, so their values wait in
 * instance pending fields and are replayed once the host exists. A separate static queue lets
 * other code post feed data before any component exists; it goes to the most recently created
 * host, which is kept in sLastHost and cleared in destroy.
 */
package com.sylelin.douyinfeed;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.HashMap;
import java.util.Map;

/**
 * 抖音式纵向轮播组件（UniApp 原生组件）。
 */
public class DouyinFeedComponent extends UniComponent<FeedPagerHost> {

    /**
     * Null until initComponentHostView runs; the prop setters check it to decide whether to apply
     * a value now or queue it.
     */
    private FeedPagerHost host;
    /**
     * Holds only the latest list that arrived before the host existed; a later prop call
     * overwrites an earlier one.
     */
    private String pendingFeedListJson;
    private int pendingCurrentIndex;
    /**
     * A separate flag is needed because every int, including 0, is a valid pending index.
     */
    private boolean hasPendingCurrentIndex;

    /** 最近创建的 host，供静态投递使用 */
    private static volatile FeedPagerHost sLastHost;
    /**
     * The static queue is shared by all instances. Its index also has its own flag, so a queued
     * index of 0 is still applied.
     */
    private static String sStaticPendingJson;
    private static int sStaticPendingIndex;
    private static boolean sStaticHasPendingIndex;

    /** 返回最近创建的 host */
    static FeedPagerHost getLastHost() {
        return sLastHost;
    }

    /** 静态方法：在 native component 创建前投递数据，创建后由组件自动消费 */
    static synchronized void setStaticPendingFeedData(String json, int index) {
        // A null json queues only the index, because applyStaticPending skips a null list. Every
        // call flags the index, so every call also queues a non-animated scroll.
        sStaticPendingJson = json;
        sStaticPendingIndex = index;
        sStaticHasPendingIndex = true;
        // 如果 host 已经存在，立即 apply
        applyStaticPending();
    }

    /**
     * Delivers only to the most recently created host. With no host yet, or once it is destroyed,
     * the data stays queued until initComponentHostView runs. Each field is cleared once applied, so it is applied only
     * once.
     */
    private static void applyStaticPending() {
        FeedPagerHost h = sLastHost;
        if (h == null) return;
        if (sStaticPendingJson != null) {
            h.setFeedListJson(sStaticPendingJson);
            sStaticPendingJson = null;
        }
        if (sStaticHasPendingIndex) {
            // This runs after the list is set, so the index refers to the new items.
            h.scrollToIndex(sStaticPendingIndex, false);
            sStaticHasPendingIndex = false;
        }
    }

    /** 将静态 pending / 实例 pending 数据应用到 host */
    private void applyPendingToHost() {
        FeedPagerHost h = host;
        if (h == null) return;
        // Instance data is applied first and static data last. When both hold an index, the static
        // one is applied last and decides the final page.
        if (pendingFeedListJson != null) {
            h.setFeedListJson(pendingFeedListJson);
            pendingFeedListJson = null;
        }
        if (hasPendingCurrentIndex) {
            h.scrollToIndex(pendingCurrentIndex, false);
            hasPendingCurrentIndex = false;
        }
        // 也应用静态 pending 数据
        applyStaticPending();
    }

    public DouyinFeedComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected FeedPagerHost initComponentHostView(Context context) {
        // The host is published to sLastHost before any pending data is replayed, so the
        // applyStaticPending call at the end of the method can reach it.
        host = new FeedPagerHost(context, mUniSDKInstance);
        sLastHost = host;

        // Each callback builds a new map and sends it through fireDetailEvent. When item is null,
        // the videoid and playerId fields are left out and only the numeric fields are sent.
        host.setPageChangeListener(new FeedPagerHost.PageChangeListener() {
            @Override
            public void onPageChanged(int index, FeedItem item) {
                Map<String, Object> data = new HashMap<>();
                data.put("index", index);
                if (item != null) {
                    data.put("videoid", item.videoid);
                    data.put("playerId", item.playerId());
                }
                fireDetailEvent("pagechanged", data);
            }

            @Override
            public void onNeedLoadMore() {
                fireDetailEvent("needloadmore", new HashMap<>());
            }

            @Override
            public void onPlay(FeedItem item) {
                Map<String, Object> data = new HashMap<>();
                // onPlay gets no separate index, so the index comes from the item; a null item
                // gives -1.
                data.put("index", item != null ? item.index : -1);
                if (item != null) {
                    data.put("videoid", item.videoid);
                    data.put("playerId", item.playerId());
                }
                fireDetailEvent("play", data);
            }

            @Override
            public void onError(FeedItem item, int code) {
                Map<String, Object> data = new HashMap<>();
                data.put("errCode", code);
                if (item != null) {
                    data.put("videoid", item.videoid);
                    data.put("index", item.index);
                    // src is sent only when it is non-null and non-empty.
                    if (item.src != null && !item.src.isEmpty()) data.put("src", item.src);
                }
                fireDetailEvent("error", data);
            }

            @Override
            public void onPageScrolled(int index, float offset, int offsetPixels) {
                Map<String, Object> data = new HashMap<>();
                data.put("index", index);
                data.put("offset", offset);
                data.put("offsetPixels", offsetPixels);
                // Before the event fires, the host can add its own keys to the same map.
                if (host != null) host.enrichPageScrollDetail(data);
                fireDetailEvent("pagescrolled", data);
            }

            @Override
            public void onEdgePageScrolled(int index, float offset, int offsetPixels, boolean towardPrevious) {
                Map<String, Object> data = new HashMap<>();
                data.put("index", index);
                data.put("offset", offset);
                data.put("offsetPixels", offsetPixels);
                data.put("towardPrevious", towardPrevious);
                // Edge scrolls use the same "pagescrolled" event name as normal scrolls; listeners
                // tell them apart by "edge" being true and by "towardPrevious".
                data.put("edge", true);
                if (host != null) host.enrichPageScrollDetail(data);
                fireDetailEvent("pagescrolled", data);
            }

            @Override
            public void onUserTap(FeedItem item, int index, boolean paused) {
                Map<String, Object> data = new HashMap<>();
                data.put("index", index);
                // The "paused" key carries the pause state left by the tap.
                data.put("paused", paused);
                if (item != null) {
                    data.put("videoid", item.videoid);
                    data.put("playerId", item.playerId());
                }
                fireDetailEvent("usertap", data);
            }

            @Override
            public void onUserDoubleTap(FeedItem item, int index, float localX, float localY,
                                        float viewWidth, float viewHeight, float downRawX, float downRawY) {
                Map<String, Object> data = new HashMap<>();
                data.put("index", index);
                // Double taps are also sent as "usertap" and are marked by "doubleTap". x/y and
                // localX/localY carry the same local point, while rawX/rawY and pageX/pageY carry
                // the same raw down point.
                data.put("doubleTap", true);
                data.put("x", localX);
                data.put("y", localY);
                data.put("localX", localX);
                data.put("localY", localY);
                data.put("rawX", downRawX);
                data.put("rawY", downRawY);
                data.put("pageX", downRawX);
                data.put("pageY", downRawY);
                // A width or height of zero or less is left out of the payload.
                if (viewWidth > 0) data.put("viewWidth", viewWidth);
                if (viewHeight > 0) data.put("viewHeight", viewHeight);
                if (item != null) {
                    data.put("videoid", item.videoid);
                    data.put("playerId", item.playerId());
                }
                fireDetailEvent("usertap", data);
            }

            @Override
            public void onUserLongPress(FeedItem item, int index) {
                Map<String, Object> data = new HashMap<>();
                data.put("index", index);
                data.put("longPress", true);
                if (item != null) {
                    data.put("videoid", item.videoid);
                    data.put("playerId", item.playerId());
                }
                fireDetailEvent("userlongpress", data);
            }

            @Override
            public void onPinch(FeedItem item, int index, float scale, float translateX, float translateY) {
                Map<String, Object> data = new HashMap<>();
                data.put("index", index);
                data.put("scale", scale);
                data.put("translateX", translateX);
                data.put("translateY", translateY);
                if (item != null) {
                    data.put("videoid", item.videoid);
                    data.put("playerId", item.playerId());
                }
                fireDetailEvent("pinch", data);
            }

            @Override
            public void onTimeUpdate(FeedItem item, int index, float currentTimeSec, float durationSec) {
                Map<String, Object> data = new HashMap<>();
                data.put("index", index);
                data.put("currentTime", currentTimeSec);
                data.put("duration", durationSec);
                if (item != null) {
                    data.put("videoid", item.videoid);
                    data.put("playerId", item.playerId());
                }
                fireDetailEvent("timeupdate", data);
            }

            @Override
            public void onPlayEnd(FeedItem item, int index) {
                Map<String, Object> data = new HashMap<>();
                data.put("index", index);
                if (item != null) {
                    data.put("videoid", item.videoid);
                    data.put("playerId", item.playerId());
                }
                fireDetailEvent("ended", data);
            }

            @Override
            public void onChromeAction(FeedItem item, int index, String type) {
                Map<String, Object> data = new HashMap<>();
                data.put("index", index);
                // A null type is sent as an empty string, so the "type" key is always present.
                data.put("type", type != null ? type : "");
                if (item != null) {
                    data.put("videoid", item.videoid);
                    data.put("playerId", item.playerId());
                }
                fireDetailEvent("chromeact", data);
            }
        });

        // host 创建完成，立即应用待处理数据
        applyPendingToHost();
        return host;
    }

    @UniComponentProp(name = "feedListJson")
    public void setFeedListJson(String json) {
        if (host != null) {
            // Once the host exists, the value goes straight to it and the pending field is not
            // touched.
            host.setFeedListJson(json);
        } else {
            pendingFeedListJson = json;
        }
    }

    @UniComponentProp(name = "currentIndex")
    public void setCurrentIndex(int index) {
        if (host != null) {
            // No scroll happens when the host is already on that index, so setting the prop to the
            // current page does nothing. Other indexes jump without animation.
            if (index != host.getCurrentItem()) {
                host.scrollToIndex(index, false);
            }
        } else {
            pendingCurrentIndex = index;
            hasPendingCurrentIndex = true;
        }
    }

    /**
     * 程序化设置视频的缩放与平移变换。
     */
    @UniJSMethod(uiThread = true)
    public void setVideoPinchTransform(com.alibaba.fastjson.JSONObject params, UniJSCallback callback) {
        if (host != null && params != null) {
            // getFloatValue returns 0 for a missing key. A missing or non-positive scale therefore
            // becomes 1 (no zoom), and missing translations become 0. For example, {scale: 0,
            // translateX: 10} applies scale 1, tx 10, ty 0.
            float scale = params.getFloatValue("scale");
            if (scale <= 0) scale = 1f;
            float tx = params.getFloatValue("translateX");
            float ty = params.getFloatValue("translateY");
            host.setVideoPinchTransform(scale, tx, ty);
        }
        // The callback is answered with ok true whether or not a host and params were there to
        // apply.
        if (callback != null) {
            com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
            result.put("ok", true);
            callback.invoke(result);
        }
    }

    @UniJSMethod(uiThread = true)
    public void feedPlayerControl(com.alibaba.fastjson.JSONObject params, UniJSCallback callback) {
        // ok stays false when there is no host or no params; otherwise it is whatever the host's
        // feedPlayerControl returns.
        boolean ok = false;
        if (host != null && params != null) {
            ok = host.feedPlayerControl(params);
        }
        if (callback != null) {
            com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
            result.put("ok", ok);
            callback.invoke(result);
        }
    }

    @Override
    public void destroy() {
        // Cleared only if the static still points at this host, so static data posted after this
        // component is gone waits for the next one, and a newer component's host stays reachable.
        if (sLastHost == host) {
            sLastHost = null;
        }
        super.destroy();
    }

    private void fireDetailEvent(String event, Map<String, Object> data) {
        // data is copied into evt so its keys can be read at top level, and the original map is
        // then nested under "detail". A listener can read the index as either evt.index or
        // evt.detail.index.
        if (data == null) data = new HashMap<>();
        Map<String, Object> evt = new HashMap<>(data);
        evt.put("detail", data);
        fireEvent(event, evt);
    }
}
