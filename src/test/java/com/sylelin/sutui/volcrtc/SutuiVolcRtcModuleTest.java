/*
 * Robolectric tests for the RTC module: joining a room after a permission request, how the engine
 * and room are configured, how room events reach JS, the overlay of render views, and teardown.
 * The RTCEngine and RTCRoom used here expose what the module did through fields such as
 * lastCreated, lastRoom, config, handler, canvases and capture flags. Tests also fire the handler
 * callbacks directly to simulate the SDK. Module replies are collected in replies, and global
 * sutuiVolcRtc events in events. The active call is shared across module instances, so setUp
 * resets lastCreated and tearDown leaves the room.
 */
package com.sylelin.sutui.volcrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.ss.bytertc.engine.RTCEngine;
import com.ss.bytertc.engine.RTCRoom;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.data.StreamInfo;
import com.ss.bytertc.engine.data.VideoFrameInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class SutuiVolcRtcModuleTest {
    private static final String MIC = Manifest.permission.RECORD_AUDIO;
    private static final String CAM = Manifest.permission.CAMERA;

    private Activity activity;
    private ViewGroup content;
    private SutuiVolcRtcModule module;
    private final List<JSONObject> replies = new ArrayList<>();
    private final List<Map<String, Object>> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        module = new SutuiVolcRtcModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        module.mUniSDKInstance.addEventSink((kind, name, data) -> {
            // Only global events named sutuiVolcRtc are kept; anything else the instance emits is
            // ignored.
            if (kind.equals("global") && name.equals("sutuiVolcRtc")) events.add(data);
        });
        // lastCreated is static, so it is reset here; a null value afterwards proves that no
        // engine was made.
        RTCEngine.lastCreated = null;
    }

    @After
    public void tearDown() {
        module.leaveRoom(null, null); // the active call is process-wide
    }

    private static JSONObject opts(String appId, String roomId, boolean audioOnly) {
        JSONObject o = new JSONObject();
        o.put("appId", appId);
        o.put("roomId", roomId);
        o.put("userId", "u1");
        o.put("token", "tok");
        o.put("audioOnly", audioOnly);
        return o;
    }

    private void join(JSONObject o) {
        // Idles after the call because some replies arrive from main-thread posts, for example
        // once permissions are resolved.
        module.joinRoom(o, r -> replies.add((JSONObject) r));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject last() {
        return replies.get(replies.size() - 1);
    }

    /**
     * The call overlay is the first FrameLayout among the content's children. null means no
     * overlay is attached.
     */
    private FrameLayout overlay() {
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof FrameLayout) return (FrameLayout) content.getChildAt(i);
        }
        return null;
    }

    private void grant(String... perms) {
        // Grants on the shadow application, so permission checks pass and a later join goes ahead
        // without asking.
        shadowOf(activity.getApplication()).grantPermissions(perms);
    }

    @Test
    public void pingNamesThePlatform() {
        module.ping(null, r -> replies.add((JSONObject) r));
        assertEquals(true, last().get("ok"));
        assertEquals("android", last().get("platform"));
        assertEquals("VolcEngineRTC", last().get("sdk"));
    }

    /**
     * A video join asks for the microphone and then the camera, and does not reply until the
     * result comes back. With both granted it replies ok with state 0, after which the overlay
     * holds two children, the local render view on top at index 1.
     */
    @Test
    public void videoJoinAsksForPermissionsThenEntersTheRoomOnce() {
        join(opts("app_1", "room1", false));
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        assertEquals(58431, req.requestCode);
        assertArrayEquals(new String[] {MIC, CAM}, req.requestedPermissions);
        // No reply yet: the join waits for the permission result.
        assertTrue(replies.isEmpty());

        // denied: the waiting join fails and nothing is made
        module.onRequestPermissionsResult(58431, req.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // A single denied permission out of two is enough to fail the waiting join without
        // creating an engine.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, last().get("ok"));
        assertNull(RTCEngine.lastCreated);

        join(opts("app_1", "room1", false));
        grant(MIC, CAM);
        module.onRequestPermissionsResult(58431, new String[] {MIC, CAM},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, replies.size());
        assertEquals(true, last().get("ok"));
        assertEquals(0, last().get("state"));

        RTCEngine eng = RTCEngine.lastCreated;
        RTCRoom room = eng.lastRoom;
        assertEquals("app_1", eng.config.appID);
        assertTrue(eng.audioCapturing && eng.videoCapturing);
        assertTrue(room.joined);
        assertEquals("room1", room.roomId);
        assertEquals("tok", room.token);
        assertTrue(room.config.publishVideo && room.config.subscribeVideo);
        FrameLayout ov = overlay();
        assertEquals(2, ov.getChildCount());
        assertSame(ov.getChildAt(1), eng.localCanvas.renderView);

        // a later room state does not answer the join again
        room.handler.onRoomStateChanged("room1", "u1", 0, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, replies.size());
    }

    @Test
    public void audioOnlyJoinAsksForTheMicOnlyAndShowsNoLocalVideo() {
        // An audio-only join asks for the microphone alone. The engine then captures audio only,
        // the local canvas has no render view and the room neither publishes nor subscribes video,
        // yet an overlay is still attached.
        join(opts("app_1", "room1", true));
        assertArrayEquals(new String[] {MIC}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        grant(MIC);
        module.onRequestPermissionsResult(58431, new String[] {MIC}, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, last().get("ok"));
        RTCEngine eng = RTCEngine.lastCreated;
        assertTrue(eng.audioCapturing);
        assertFalse(eng.videoCapturing);
        assertNull(eng.localCanvas.renderView);
        assertFalse(eng.lastRoom.config.publishVideo || eng.lastRoom.config.subscribeVideo);
        assertNotNull(overlay());
    }

    @Test
    public void refusesMissingOrBadIdsAndASecondJoin() {
        // An empty roomId gives the missing-field message, and appId "a!" fails the format check.
        // Neither one reaches the permission request.
        join(opts("app_1", "", false));
        assertEquals("缺少 appId/roomId/userId/token", last().get("errMsg"));
        join(opts("a!", "room1", false));
        assertEquals("appId 格式可疑（长度或字符不合法）", last().get("errMsg"));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        join(opts("app_1", "room1", false)); // waits for permissions
        // While the first join waits for permissions, a second join is refused.
        join(opts("app_1", "room1", false));
        assertEquals("正在等待系统权限结果，请稍后再试", last().get("errMsg"));
        // leaveRoom first fails the waiting join and then answers itself, so the cancel message is
        // second to last.
        module.leaveRoom(null, r -> replies.add((JSONObject) r));
        assertEquals("进房已取消（leaveRoom）", replies.get(replies.size() - 2).get("errMsg"));

        grant(MIC, CAM);
        // Permissions are already granted, so this join succeeds at once without a request.
        join(opts("app_1", "room1", false));
        assertEquals(true, last().get("ok"));
        RTCEngine first = RTCEngine.lastCreated;
        join(opts("app_1", "room2", false));
        assertEquals("已有进行中的通话，请先 leaveRoom", last().get("errMsg"));
        // A second module instance shares the process-wide call and is refused with a different
        // message. No new engine is created.
        SutuiVolcRtcModule other = new SutuiVolcRtcModule();
        other.mUniSDKInstance = module.mUniSDKInstance;
        other.joinRoom(opts("app_1", "room2", false), r -> replies.add((JSONObject) r));
        assertEquals("已有其他页面/实例进行中的通话，请先 leaveRoom", last().get("errMsg"));
        assertSame(first, RTCEngine.lastCreated);
    }

    @Test
    public void roomEventsReachJsAndRemoteVideoBindsItsCanvas() {
        grant(MIC, CAM);
        join(opts("app_1", "room1", false));
        RTCEngine eng = RTCEngine.lastCreated;
        RTCRoom room = eng.lastRoom;
        room.handler.onUserJoined(new UserInfo("u2", ""));
        // Leave reason 1 is turned into a readable reasonDesc.
        room.handler.onUserLeave("u3", 1);
        // The size event takes its userId from the StreamInfo and its width, height and rotation
        // from the frame info.
        eng.handler.onRemoteVideoSizeChanged("s2", new StreamInfo("u2"), new VideoFrameInfo(640, 360, 90));
        // A publish by our own user id sends no event and binds no canvas, so only three events
        // arrive.
        room.handler.onUserPublishStreamVideo("u1", new StreamInfo("u1"), true); // our own stream
        room.handler.onUserPublishStreamVideo("u2", new StreamInfo("u2"), true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("onUserJoined", events.get(0).get("type"));
        assertEquals("u2", ((Map<?, ?>) events.get(0).get("detail")).get("uid"));
        Map<?, ?> leave = (Map<?, ?>) events.get(1).get("detail");
        assertEquals("onUserLeave", events.get(1).get("type"));
        assertEquals("u3", leave.get("uid"));
        assertEquals("用户超时掉线", leave.get("reasonDesc"));
        Map<?, ?> size = (Map<?, ?>) events.get(2).get("detail");
        assertEquals("onRemoteVideoSizeChanged", events.get(2).get("type"));
        assertEquals("u2", size.get("userId"));
        assertEquals(640, size.get("width"));
        assertEquals(360, size.get("height"));
        assertEquals(90, size.get("rotation"));
        assertEquals(3, events.size());

        // The remote user gets one canvas, whose TextureView sits at index 0 of the overlay, under
        // the local view.
        assertEquals(1, eng.remoteCanvases.size());
        TextureView remote = (TextureView) overlay().getChildAt(0);
        assertSame(remote, eng.remoteCanvases.get("u2").renderView);
        // When the remote user unpublishes video, its canvas is removed.
        room.handler.onUserPublishStreamVideo("u2", new StreamInfo("u2"), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(eng.remoteCanvases.isEmpty());
    }

    @Test
    public void leaveRoomAndActivityDestroyTearTheCallDown() {
        grant(MIC, CAM);
        join(opts("app_1", "room1", false));
        RTCEngine eng = RTCEngine.lastCreated;
        // leaveRoom replies ok, removes the overlay, stops capture and destroys both the engine
        // and the room after leaving it.
        module.leaveRoom(null, r -> replies.add((JSONObject) r));
        assertEquals(true, last().get("ok"));
        assertNull(overlay());
        assertTrue(eng.destroyed);
        assertFalse(eng.audioCapturing || eng.videoCapturing);
        assertTrue(eng.lastRoom.destroyed && !eng.lastRoom.joined);

        // After a leave, the same module can join again.
        join(opts("app_1", "room2", false));
        assertEquals(true, last().get("ok"));
        RTCEngine second = RTCEngine.lastCreated;
        // Activity destroy tears the call down just as leaveRoom does, freeing the shared slot for
        // the next join.
        module.onActivityDestroy();
        assertNull(overlay());
        assertTrue(second.destroyed && second.lastRoom.destroyed);
        join(opts("app_1", "room3", false)); // the call is free again
        assertEquals(true, last().get("ok"));
    }
}
