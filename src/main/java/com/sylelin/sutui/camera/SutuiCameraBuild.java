/*
 * Compile-time constants: a build identifier, plus camera switches for front layout, one ready
 * event per host, and the bind debounce and rebind-skip windows. As static final constants they
 * are inlined where used, so changing one means recompiling its callers.
 */
package com.sylelin.sutui.camera;

/** 构建标记与相机行为开关 */
public final class SutuiCameraBuild {
    public static final String BUILD_ID = "20260816-sutui-short-video-camera-pure-v526-thumbPreload";
    /** 前摄布局：false=不使用 MATCH_PARENT */
    public static final boolean FRONT_LAYOUT_MATCH_PARENT = false;
    /** true=同一宿主只发一次 ready */
    public static final boolean READY_ONCE_PER_HOST = true;
    /** bind 防抖窗口（毫秒） */
    public static final long BIND_DEBOUNCE_MS = 80L;
    /** 已绑定时跳过重复 bind 的时间窗口（毫秒） */
    public static final long SKIP_REBIND_IF_BOUND_MS = 8000L;

    private SutuiCameraBuild() {}
}
