/*
 * Holds fixed build descriptor strings as constants and packs them into a new map on each
 * toEngineMap call, together with an eventDetailFlat flag. The private constructor prevents
 * instances.
 */
package com.sylelin.douyinfeed;

import java.util.HashMap;
import java.util.Map;

/**
 * 抖音模块本机构建版本（纯本地，不依赖网络）。
 */
public final class DouyinFeedCoreBuild {
    public static final String VERSION = "1.0.27";
    /** 构建标识 */
    public static final String BUILD_ID = "20260720-active-play-notify-v169";
    /** 播放引擎名 */
    public static final String PLAYER_ENGINE = "TXVodPlayer";
    /** 相邻页预览策略标识 */
    public static final String NEIGHBOR_PEEK = "first-frame-pause-scroll-chrome-edge";
    /** 对齐标识 */
    public static final String FEED_PARITY = "tx-vod-douyin-parity-v110";

    private DouyinFeedCoreBuild() {}

    /** 返回构建信息 Map */
    public static Map<String, Object> toEngineMap() {
        Map<String, Object> m = new HashMap<>();
        m.put("version", VERSION);
        m.put("buildId", BUILD_ID);
        m.put("playerEngine", PLAYER_ENGINE);
        m.put("neighborPeek", NEIGHBOR_PEEK);
        m.put("feedParity", FEED_PARITY);
        // Always true; DouyinFeedComponent's fireDetailEvent does send each event's fields both
        // flat and under "detail".
        m.put("eventDetailFlat", true);
        return m;
    }
}
