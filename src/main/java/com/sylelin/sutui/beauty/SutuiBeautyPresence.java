/*
 * Holds two public string constants: a plugin id and a presence marker.
 */
package com.sylelin.sutui.beauty;

public final class SutuiBeautyPresence {
    public static final String PLUGIN_ID = "SutuiBeauty";
    public static final String MARKER = "sutui-beauty-plugin-present";

    private SutuiBeautyPresence() {
    }
}
