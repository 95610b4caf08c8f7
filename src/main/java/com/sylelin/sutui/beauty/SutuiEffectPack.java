/*
 * Holds the id of the active beauty effect node in one volatile static field that any thread can
 * read or set; preload and load do no work, and isReady always reports true.
 */
package com.sylelin.sutui.beauty;

import android.content.Context;
import android.util.Log;

/**
 * 美颜效果节点：只记录当前激活的节点 id。
 */
public final class SutuiEffectPack {
    private static final String TAG = "SutuiEffectPack";
    /**
     * Starts at this default id and changes only through setActiveNode; volatile so a write on one
     * thread is seen by readers on other threads.
     */
    private static volatile String activeNodeId = "sutui_effect_none";

    private SutuiEffectPack() {}

    public static String activeNodeId() {
        return activeNodeId;
    }

    public static void setActiveNode(String nodeId) {
        // Null or empty ids are ignored and the previous id stays; other ids are stored trimmed,
        // so an all-space id becomes empty.
        if (nodeId == null || nodeId.isEmpty()) return;
        activeNodeId = nodeId.trim();
        Log.i(TAG, "activeNode=" + activeNodeId + " 20260817-sutui-beauty-p12-v1097-thinBoost");
    }

    public static void preload(Context ctx) {
        // Calls load, which does nothing, then only logs the current node.
        load(ctx);
        Log.i(TAG, "preload noop ready node=" + activeNodeId + " 20260817-sutui-beauty-p12-v1097-thinBoost");
    }

    public static boolean isReady() {
        return true;
    }

    public static void load(Context ctx) {
        // 空实现
    }
}
