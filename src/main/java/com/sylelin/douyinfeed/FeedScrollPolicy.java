/*
 * Holds fixed tuning values for feed scrolling, preloading and player lifetime as static getters,
 * each returning a constant. Callers such as FeedPagerHost read offscreenPageLimit and aliveRadius
 * here, so changing a value changes it for every reader.
 */
package com.sylelin.douyinfeed;

/**
 * 抖音流式預加載調參集中处：滑动窗口 / 解码比例 / 超时 等只改此处即可。
 */
public final class FeedScrollPolicy {

    private FeedScrollPolicy() {
    }

    /** RecyclerView 可视高度占比：元数据预取阈值。 */
    public static float metaRatio() {
        return 0.08f;
    }

    /** RecyclerView 可视高度占比：解码就绪阈值。 */
    public static float decodeRatio() {
        return 0.12f;
    }

    /** RecyclerView 可视高度占比：离开后释放播放器阈值。 */
    public static float releaseRatio() {
        return 0.70f;
    }

    /** ViewPager2 一页吸附占比（相对 RecyclerView 高度）。 */
    public static float snapPageRatio() {
        return 0.333f;
    }

    public static int dwellPrefetchMs() {
        return 1500;
    }

    public static int dwellPrefetchRadius() {
        return 2;
    }

    /**
     * Passed to ViewPager2.setOffscreenPageLimit, which keeps two built pages on each side of the
     * current page.
     */
    public static int offscreenPageLimit() {
        return 2;
    }

    public static int aliveRadius() {
        return 1;
    }

    public static boolean neighborDecodeEnabled() {
        return true;
    }

    /** 快速滑动判定窗口（毫秒）。 */
    public static int fastScrollWindowMs() {
        return 280;
    }
}
