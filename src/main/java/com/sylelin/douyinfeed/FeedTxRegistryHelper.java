/*
 * Mirrors player objects into a registry class looked up by name at run time, so that class is
 * optional. If the class or its put/remove methods are absent, or a call throws, nothing happens.
 * Null or empty keys are ignored.
 */
package com.sylelin.douyinfeed;

import com.tencent.rtmp.TXVodPlayer;

import java.lang.reflect.Method;

/**
 * 可选注册到 tencent-ugc 的 TencentVodPlayerRegistry（反射调用，缺失时静默忽略）。
 */
public final class FeedTxRegistryHelper {

    private static final String REGISTRY = "com.sylelin.tencentugc.TencentVodPlayerRegistry";

    private FeedTxRegistryHelper() {
    }

    public static void put(String registryKey, TXVodPlayer player) {
        if (registryKey == null || registryKey.isEmpty()) return;
        try {
            Class<?> cls = Class.forName(REGISTRY);
            Method m = cls.getMethod("put", String.class, TXVodPlayer.class);
            // The null receiver works only for a static method; any other outcome throws and is
            // swallowed.
            m.invoke(null, registryKey, player);
        } catch (Throwable ignored) {
        }
    }

    public static void remove(String registryKey) {
        if (registryKey == null || registryKey.isEmpty()) return;
        try {
            Class<?> cls = Class.forName(REGISTRY);
            Method m = cls.getMethod("remove", String.class);
            m.invoke(null, registryKey);
        } catch (Throwable ignored) {
        }
    }
}
