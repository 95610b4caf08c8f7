/*
 * Checks under Robolectric that the module answers two queries through its callback: getPluginInfo
 * reports the plugin id and isPresent reports presence, each as one map reply.
 */
package com.sylelin.sutui.beauty;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class SutuiBeautyModuleTest {
    @Test
    public void reportsThePluginPresent() {
        SutuiBeautyModule module = new SutuiBeautyModule();
        // The SDK instance is set by hand on the Robolectric application before either call.
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        List<Object> replies = new ArrayList<>();
        module.getPluginInfo(new JSONObject(), replies::add);
        module.isPresent(new JSONObject(), replies::add);
        // The replies list keeps call order, so the info map comes first and the presence map
        // second.
        assertEquals(2, replies.size());
        assertEquals("SutuiBeauty", ((Map<?, ?>) replies.get(0)).get("pluginId"));
        assertEquals(true, ((Map<?, ?>) replies.get(1)).get("present"));
    }
}
