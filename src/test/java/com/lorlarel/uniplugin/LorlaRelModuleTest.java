/*
 * Robolectric tests drive LorlaRelModule through call descriptors that name a class, a method, an
 * instance handle and arguments, sent either to callApiSync or to callApi with a callback. Every
 * reply is parsed as JSON, and the tests read its code, data and message fields. setUp gives the
 * module a UniSDKInstance whose event sink keeps only global "LorlaRelModule:onEvent" events. The
 * observer test reads those events. newPlayer creates a player, and later calls pass its "$var"
 * handle as the instance.
 */
package com.lorlarel.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pandora.common.applog.AppLogWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class LorlaRelModuleTest {
    private static final String PLAYER = "com.ss.videoarch.liveplayer.VideoLiveManager";
    /**
     * Data maps of the captured global onEvent events, in arrival order.
     */
    private final List<Map<String, Object>> events = new ArrayList<>();
    /**
     * Callback replies from callApi and testAsyncFunc; async clears it before each call, so index
     * 0 is that call's answer.
     */
    private final List<Object> answers = new ArrayList<>();
    private LorlaRelModule module;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new LorlaRelModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        module.mUniSDKInstance.addEventSink((kind, name, data) -> {
            if (kind.equals("global") && name.equals("LorlaRelModule:onEvent")) events.add(data);
        });
    }

    /**
     * The call object is serialized into a string under "params", so the module receives JSON text
     * rather than a nested object; the varargs become the "args" array.
     */
    private static JSONObject params(String cls, String method, String instance, Object... args) {
        JSONObject call = new JSONObject();
        call.put("class", cls);
        call.put("method", method);
        call.put("instance", instance);
        call.put("args", args);
        JSONObject options = new JSONObject();
        options.put("params", call.toJSONString());
        return options;
    }

    private JSONObject sync(String cls, String method, String instance, Object... args) {
        return JSON.parseObject(module.callApiSync(params(cls, method, instance, args)));
    }

    /**
     * The answer must not arrive before the main looper runs, which shows that callApi posts its
     * work instead of answering inline.
     */
    private JSONObject async(String cls, String method, String instance, Object... args) {
        answers.clear();
        module.callApi(params(cls, method, instance, args), answers::add);
        assertTrue(answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        return JSON.parseObject((String) answers.get(0));
    }

    private String newPlayer() {
        // The single argument is an object with a "$var" key; the reply's data carries the new
        // player's own "$var" handle.
        return sync(PLAYER, "new", null, JSON.parseObject("{\"$var\":\"context\"}")).getJSONObject("data").getString("$var");
    }

    @Test
    public void engineIsMadeOnceAndTestFuncsSucceed() {
        // Only the first newApiEngine call reports that it made the engine.
        assertTrue(module.newApiEngine());
        assertFalse(module.newApiEngine());
        assertEquals("success", module.testSyncFunc().getString("code"));
        module.testAsyncFunc(new JSONObject(), answers::add);
        assertEquals("success", ((JSONObject) answers.get(0)).getString("code"));
    }

    @Test
    public void callsReachPlayerMethodsAndStaticMethods() {
        String p = newPlayer();
        assertEquals(0, sync(PLAYER, "setPlayUrl", p, "rtmp://live.example.com/a/b").getIntValue("code"));
        assertFalse(sync(PLAYER, "isPlaying", p).getBooleanValue("data"));
        // play goes through the posted path, and afterwards isPlaying reads true.
        assertEquals(0, async(PLAYER, "play", p).getIntValue("code"));
        assertTrue(async(PLAYER, "isPlaying", p).getBooleanValue("data"));
        assertEquals(0, sync(PLAYER, "setMute", p, true).getIntValue("code"));
        assertTrue(sync(PLAYER, "isMute", p).getBooleanValue("data"));
        assertEquals(0, sync(PLAYER, "setRenderFillMode", p, "ASPECT_FIT").getIntValue("code"));
        assertEquals(0, sync(PLAYER, "setPlayerVolume", p, 0.5).getIntValue("code"));
        assertTrue(sync(PLAYER, "getVersion", p).getString("data").length() > 0);
        String did = AppLogWrapper.getDid();
        // A null instance calls the method on the class itself, and both paths return the same
        // value as AppLogWrapper.getDid().
        assertEquals(did, sync("com.lorlarel.uniplugin.LorlaRelHelper", "getDid", null).getString("data"));
        assertEquals(did, async("com.lorlarel.uniplugin.LorlaRelHelper", "getDid", null).getString("data"));
    }

    @Test
    public void badCallsComeBackAsErrors() {
        String p = newPlayer();
        // An unknown method comes back as code -1, with the method name in the message.
        JSONObject r = sync(PLAYER, "rewind", p);
        assertEquals(-1, r.getIntValue("code"));
        assertTrue(r.getString("message").contains("rewind"));
        assertEquals(-1, async("com.lorlarel.uniplugin.LorlaRelHelper", "getDeviceName", null).getIntValue("code"));
        // A handle that was never handed out, an unprepared play, an enum name outside the set and
        // options with no "params" all give code -1.
        assertEquals(-1, sync(PLAYER, "isPlaying", "obj99").getIntValue("code"));
        assertEquals(-1, sync(PLAYER, "play", p).getIntValue("code"));
        assertEquals(-1, sync(PLAYER, "setRenderFillMode", p, "SIDEWAYS").getIntValue("code"));
        assertEquals(-1, JSON.parseObject(module.callApiSync(new JSONObject())).getIntValue("code"));
    }

    @Test
    public void playerObserverCallsReachJsAsGlobalEvent() {
        String p = newPlayer();
        // A "$callback" object stands in for an observer; its calls reach JS as global events
        // whose "data" is a JSON string naming the callback and carrying the arguments.
        sync(PLAYER, "setObserver", p, JSON.parseObject("{\"$callback\":\"observer\"}"));
        sync(PLAYER, "setPlayUrl", p, "rtmp://live.example.com/a/b");
        // setPlayUrl causes no event, and play causes exactly one; its first argument is the
        // player's own handle and its second is the state name.
        assertTrue(events.isEmpty());
        sync(PLAYER, "play", p);
        assertEquals(1, events.size());
        assertEquals("onPlayStateChange", events.get(0).get("event"));
        JSONObject data = JSON.parseObject((String) events.get(0).get("data"));
        assertEquals("observer", data.getString("callback"));
        assertEquals(p, data.getJSONArray("args").getJSONObject(0).getString("$var"));
        assertEquals("PLAYING", data.getJSONArray("args").getString(1));
    }

    @Test
    public void onlyRespondResultsOfRequest1000AreHandled() {
        // Only request code 1000 with a "respond" extra logs a line under "TestModule", ending
        // with that extra; a missing extra, another code or a null intent logs nothing.
        ShadowLog.clear();
        module.onActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra("respond", "done"));
        assertEquals(1, ShadowLog.getLogsForTag("TestModule").size());
        assertTrue(ShadowLog.getLogsForTag("TestModule").get(0).msg.endsWith("done"));
        ShadowLog.clear();
        module.onActivityResult(1000, Activity.RESULT_OK, new Intent());
        module.onActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("respond", "done"));
        module.onActivityResult(1000, Activity.RESULT_OK, null);
        assertTrue(ShadowLog.getLogsForTag("TestModule").isEmpty());
    }
}
