/*
 * Connects a uni-app page to a real-time audio/video call engine. joinRoom validates its options
 * and checks microphone and camera permissions, sending the join through the permission result
 * handler when a grant is needed. On the main thread, joinRoomEngineAndEnter then creates the
 * engine through a chain of fallbacks, mounts a video overlay and enters the room. Engine and room
 * callbacks are posted to the main thread, where they resolve the pending join callback or forward
 * events to JS as the "sutuiVolcRtc" global event. A static lock and a static active-owner
 * reference let only one module instance hold a call at a time; leaveRoom, onActivityDestroy and
 * failures after engine creation all release room, engine and overlay through
 * teardownLockedUnsafe.
 */
package com.sylelin.sutui.volcrtc;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Outline;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.ss.bytertc.engine.RTCEngine;
import com.ss.bytertc.engine.RTCRoom;
import com.ss.bytertc.engine.RTCRoomConfig;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.VideoCanvas;
import com.ss.bytertc.engine.data.EngineConfig;
import com.ss.bytertc.engine.data.StreamInfo;
import com.ss.bytertc.engine.data.VideoFrameInfo;
import com.ss.bytertc.engine.handler.IRTCEngineEventHandler;
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.type.ChannelProfile;
import com.ss.bytertc.engine.type.RTCRoomStats;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Relies on the inherited mUniSDKInstance for the page context and for firing global events to JS;
 * all call state lives in instance fields, with ownership tracked statically.
 */
public class SutuiVolcRtcModule extends UniModule {

    private static final String TAG = "SutuiVolcRtc";

    /**
     * Engine and room callbacks, the join work and overlay removal are posted here, so view
     * changes and state changes run on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Static lock shared by every module instance; it guards sActiveOwner and the per-instance
     * call fields (room, pending callbacks, overlay views).
     */
    private static final Object RTC_GLOBAL_LOCK = new Object();
    /**
     * Instance that currently owns the call, or null. Callbacks compare against it to drop events
     * once their instance has been torn down or another instance owns the call. It is volatile so
     * that the unlocked check in onLeaveRoom sees writes made under the lock.
     */
    private static volatile SutuiVolcRtcModule sActiveOwner;

    /**
     * A non-null value means a call is in progress, so a new join is rejected. Teardown takes the
     * engine with getAndSet(null), so only one teardown ever gets to destroy it.
     */
    private final AtomicReference<RTCEngine> mEngineRef = new AtomicReference<>();
    /** 本局是否使用 {@link RTCEngine#createRTCEngineMulti(EngineConfig, IRTCEngineEventHandler)} 创建 */
    private boolean mEngineIsMulti;

    /**
     * Room created for the current call; like the engine, a non-null room blocks a new join. It is
     * set to null at the start of teardown.
     */
    private RTCRoom mRoom;
    /**
     * Local user id, used to skip our own stream in the publish callback; reset to "" on teardown.
     */
    private String mSelfUid = "";
    /**
     * True unless audioOnly was set. It decides whether local and remote canvases get a view and
     * whether remote video is auto-subscribed.
     */
    private boolean mVideoCall;
    /**
     * Join callback that is waiting for the asynchronous room-state result. invokeJoinCb clears it
     * before invoking it, so it fires at most once.
     */
    private UniJSCallback mPendingJoinCb;
    /**
     * Set only while the system permission request is outstanding. While it is non-null, further
     * joinRoom calls are refused; onRequestPermissionsResult or leaveRoom consumes it.
     */
    private UniJSCallback mPermissionDeferredCallback;
    /**
     * Original join options, kept with the deferred callback so the join can be replayed once
     * permissions are granted.
     */
    private JSONObject mPermissionDeferredOptions;

    /**
     * Overlay container and its two texture views; ensureOverlay creates them and removeOverlayUi
     * detaches them and sets them to null.
     */
    private FrameLayout mOverlay;
    private TextureView mRemoteTv;
    private TextureView mLocalTv;

    /**
     * Request code used by both permission-request paths and checked in onRequestPermissionsResult
     * to ignore unrelated requests.
     */
    private static final int REQ_RTC_PERMISSIONS = 58431;

    /**
     * Receives engine-level callbacks. Each override only posts work to MAIN, so state and views
     * are touched on the main thread.
     */
    private final IRTCEngineEventHandler mEngineHandler = new IRTCEngineEventHandler() {

        @Override
        public void onError(int err) {
            // Under the lock, and only while still owner, any engine error fails the pending join
            // (if there is one) and tears down the whole call. Example: err -2001 yields
            // "engine_onError:-2001 Token 无效", and an unknown code 42 yields just
            // "engine_onError:42".
            MAIN.post(() -> {
                synchronized (RTC_GLOBAL_LOCK) {
                    if (sActiveOwner != SutuiVolcRtcModule.this) {
                        return;
                    }
                    String desc = describeRtcError(err);
                    String msg = "engine_onError:" + err + (desc.isEmpty() ? "" : " " + desc);
                    invokeJoinCb(false, msg, err);
                    teardownLockedUnsafe();
                }
            });
        }

        @Override
        public void onRemoteVideoSizeChanged(String streamId, StreamInfo streamInfo, VideoFrameInfo frameInfo) {
            // Forwarded straight to JS with whatever stream and frame details are present; no
            // ownership check is made.
            MAIN.post(() -> emitRtcEvent("onRemoteVideoSizeChanged", buildRemoteVideoSizePayload(streamId, streamInfo, frameInfo)));
        }
    };

    /**
     * Receives room-level callbacks: the join outcome, membership changes and remote video
     * publishing.
     */
    private final IRTCRoomEventHandler mRoomHandler = new IRTCRoomEventHandler() {

        @Override
        public void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {
            MAIN.post(() -> {
                synchronized (RTC_GLOBAL_LOCK) {
                    if (sActiveOwner != SutuiVolcRtcModule.this) {
                        return;
                    }
                    // Only the join phase is handled here; after invokeJoinCb clears the callback,
                    // later state changes are ignored.
                    if (mPendingJoinCb == null) {
                        return;
                    }
                    // state 为 0 表示进房成功
                    if (state == 0) {
                        invokeJoinCb(true, null, state);
                    } else {
                        // A non-zero state fails the join and tears down. Example: state -2002
                        // with null extraInfo gives "onRoomStateChanged:-2002 (Token 过期) " (with a
                        // trailing space); an unknown state gives only the number.
                        String desc = describeRtcRoomState(state);
                        String msg = "onRoomStateChanged:"
                                + state + (desc.isEmpty() ? "" : " " + desc)
                                + " " + (extraInfo == null ? "" : extraInfo);
                        invokeJoinCb(false, msg, state);
                        teardownLockedUnsafe();
                    }
                }
            });
        }

        @Override
        public void onLeaveRoom(RTCRoomStats stats) {
            // Emitted only if this instance still owns the call; teardown clears ownership before
            // it calls leaveRoom on the room.
            MAIN.post(() -> {
                if (sActiveOwner != SutuiVolcRtcModule.this) {
                    return;
                }
                emitRtcEvent("onLeaveRoom", buildLeaveRoomPayload(stats));
            });
        }

        @Override
        public void onUserJoined(UserInfo userInfo) {
            // Forwards the joined user's uid; a null UserInfo sends an empty detail map.
            MAIN.post(() -> emitRtcEvent("onUserJoined", buildUserJoinedPayload(userInfo)));
        }

        @Override
        public void onUserLeave(String uid, int reason) {
            // Forwards uid, reason code and a readable reason.
            MAIN.post(() -> emitRtcEvent("onUserLeave", buildUserLeavePayload(uid, reason)));
        }

        @Override
        public void onUserPublishStreamVideo(String uid, StreamInfo info, boolean isPublish) {
            // Binds or unbinds the remote texture view when a remote user starts or stops
            // publishing video.
            MAIN.post(() -> {
                synchronized (RTC_GLOBAL_LOCK) {
                    if (sActiveOwner != SutuiVolcRtcModule.this) {
                        return;
                    }
                    RTCEngine eng = mEngineRef.get();
                    if (eng == null || info == null) {
                        return;
                    }
                    // Streams with no user id, or from the local user, are skipped so the local
                    // camera never lands in the remote view.
                    String peer = info.getUserId() != null ? info.getUserId() : "";
                    if (peer.isEmpty() || peer.equals(mSelfUid)) {
                        return;
                    }
                    // Without an overlay (the content root was missing) there is no remote view to
                    // render into.
                    if (mRemoteTv == null) {
                        return;
                    }
                    // A remote canvas is set only when the stream is published during a video
                    // call; an unpublish, or any publish in an audio-only call, clears the canvas
                    // for that uid.
                    if (isPublish && mVideoCall) {
                        VideoCanvas rv = new VideoCanvas();
                        rv.renderView = mRemoteTv;
                        rv.renderMode = 1;
                        try {
                            eng.setRemoteVideoCanvas(uid, rv);
                        } catch (Throwable t) {
                            rtcLogW("setRemoteVideoCanvas", t);
                        }
                    } else {
                        try {
                            eng.setRemoteVideoCanvas(uid, null);
                        } catch (Throwable t) {
                            rtcLogW("setRemoteVideoCanvas(clear)", t);
                        }
                    }
                }
            });
        }
    };

    /**
     * Logs a warning, including the stack trace when a throwable is given; diagnostic-only call
     * sites pass null.
     */
    private static void rtcLogW(String where, Throwable t) {
        if (t != null) {
            Log.w(TAG, where, t);
        } else {
            Log.w(TAG, where);
        }
    }

    /** 沿 ContextWrapper 链查找 Activity（最多 128 层），找不到返回 null。 */
    private static Activity resolveActivity(Context ctx) {
        // Walks getBaseContext links because the page context may wrap the Activity. The 128-step
        // cap and the base==c check end the walk on self-referencing or very deep wrapper chains.
        if (ctx == null) {
            return null;
        }
        if (ctx instanceof Activity) {
            return (Activity) ctx;
        }
        Context c = ctx;
        for (int i = 0; i < 128 && c != null; i++) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            // A context that is neither an Activity nor a wrapper, such as an application context,
            // ends the search with null.
            if (!(c instanceof ContextWrapper)) {
                break;
            }
            Context base = ((ContextWrapper) c).getBaseContext();
            if (base == c) {
                break;
            }
            c = base;
        }
        return null;
    }

    /**
     * Converts dp to pixels and truncates the result; for example, 24dp at density 2.0 gives 48px.
     */
    private static int dp(Activity a, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, a.getResources().getDisplayMetrics());
    }

    /**
     * 在 android.R.id.content 顶层挂载远端/本地视频浮层，teardown 时再移除。
     */
    private void ensureOverlay(Activity a) {
        // Reuses an overlay that is still attached. If mOverlay exists but has been detached,
        // fresh views replace all three fields.
        if (mOverlay != null && mOverlay.getParent() != null) {
            return;
        }
        // If there is no content root, no overlay is built and mLocalTv stays null. The join then
        // skips the local canvas, and remote publish callbacks return early.
        ViewGroup root = a.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        mOverlay = new FrameLayout(a);
        // The overlay does not claim clicks or focus; its high elevation places it above the
        // page's other content views.
        mOverlay.setClickable(false);
        mOverlay.setFocusable(false);
        mOverlay.setElevation(dp(a, 24));

        mRemoteTv = new TextureView(a);
        FrameLayout.LayoutParams rLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The remote view fills the overlay except for a 200dp band left uncovered at the bottom.
        rLp.bottomMargin = dp(a, 200);
        mOverlay.addView(mRemoteTv, rLp);

        // The local preview is a 108x160dp box pinned to the top-right corner, 88dp from the top
        // and 16dp from the right edge.
        mLocalTv = new TextureView(a);
        int lw = dp(a, 108);
        int lh = dp(a, 160);
        FrameLayout.LayoutParams lLp = new FrameLayout.LayoutParams(lw, lh);
        lLp.gravity = Gravity.TOP | Gravity.END;
        lLp.topMargin = dp(a, 88);
        lLp.rightMargin = dp(a, 16);
        mOverlay.addView(mLocalTv, lLp);
        // Rounded 12dp corners come from outline clipping; getOutline reads the view's current
        // size, so the rounding follows layout changes.
        final float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f,
                a.getResources().getDisplayMetrics());
        mLocalTv.setClipToOutline(true);
        mLocalTv.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        // The extra elevation keeps the local preview drawn above the full-size remote view inside
        // the overlay.
        mLocalTv.setElevation(dp(a, 6));

        // The overlay is added to the root only after both children are in place.
        root.addView(mOverlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the fields to null before detaching, so any code that checks them afterwards sees no
     * views. The removal runs at once on the main thread and is posted from other threads.
     */
    private void removeOverlayUi() {
        Runnable rm = () -> {
            TextureView lostLocal = mLocalTv;
            TextureView lostRemote = mRemoteTv;
            FrameLayout ov = mOverlay;
            mOverlay = null;
            mLocalTv = null;
            mRemoteTv = null;
            if (lostLocal != null) {
                // Surface texture listeners are cleared on the old views before the overlay is
                // removed from its parent and emptied.
                lostLocal.setSurfaceTextureListener(null);
            }
            if (lostRemote != null) {
                lostRemote.setSurfaceTextureListener(null);
            }
            if (ov != null) {
                ViewGroup p = (ViewGroup) ov.getParent();
                if (p != null) {
                    p.removeView(ov);
                }
                ov.removeAllViews();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            rm.run();
        } else {
            MAIN.post(rm);
        }
    }

    /**
     * Takes and clears the pending callback first, so repeated errors or state changes answer a
     * join only once. The state code is included on success and on failure.
     */
    private void invokeJoinCb(boolean ok, String errMsg, int state) {
        UniJSCallback cb = mPendingJoinCb;
        mPendingJoinCb = null;
        if (cb == null) {
            return;
        }
        JSONObject r = new JSONObject();
        r.put("ok", ok);
        if (errMsg != null) {
            r.put("errMsg", errMsg);
        }
        r.put("state", state);
        cb.invoke(r);
    }

    /**
     * Wraps each event as {type, detail} under the global event name "sutuiVolcRtc"; detail is
     * never null, and delivery errors are logged instead of thrown.
     */
    private void emitRtcEvent(String type, Map<String, Object> detail) {
        if (mUniSDKInstance == null) {
            return;
        }
        try {
            Map<String, Object> env = new HashMap<>();
            env.put("type", type);
            env.put("detail", detail == null ? new HashMap<String, Object>() : detail);
            mUniSDKInstance.fireGlobalEventCallback("sutuiVolcRtc", env);
        } catch (Throwable t) {
            rtcLogW("fireGlobalEventCallback sutuiVolcRtc", t);
        }
    }

    /**
     * A null user or null uid yields either no key or uid "", never a null value.
     */
    private Map<String, Object> buildUserJoinedPayload(UserInfo userInfo) {
        Map<String, Object> d = new HashMap<>();
        if (userInfo != null) {
            String u = userInfo.getUid();
            d.put("uid", u == null ? "" : u);
        }
        return d;
    }

    /**
     * reasonDesc always has text: reason 2 gives "被踢出房间", and an unknown reason 9 gives "原因码 9".
     */
    private Map<String, Object> buildUserLeavePayload(String uid, int reason) {
        Map<String, Object> d = new HashMap<>();
        d.put("uid", uid == null ? "" : uid);
        d.put("reason", reason);
        d.put("reasonDesc", describeUserOfflineReason(reason));
        return d;
    }

    /**
     * Stats are sent only as their toString text; a null stats object sends an empty map.
     */
    private Map<String, Object> buildLeaveRoomPayload(RTCRoomStats stats) {
        Map<String, Object> d = new HashMap<>();
        if (stats != null) {
            d.put("stats", stats.toString());
        }
        return d;
    }

    /**
     * Each field is added only when its source is non-null. Width, height and rotation are added
     * separately, by reflection.
     */
    private Map<String, Object> buildRemoteVideoSizePayload(String streamId, StreamInfo streamInfo, VideoFrameInfo frameInfo) {
        Map<String, Object> d = new HashMap<>();
        if (streamId != null) {
            d.put("streamId", streamId);
        }
        if (streamInfo != null) {
            String rid = streamInfo.getUserId();
            if (rid != null) {
                d.put("userId", rid);
            }
        }
        if (frameInfo != null) {
            d.put("frameInfo", frameInfo.toString());
            putVideoFrameMetrics(d, frameInfo);
        }
        return d;
    }

    /**
     * 用反射读取 getWidth/getHeight/getRotation，取不到则省略。
     */
    private static void putVideoFrameMetrics(Map<String, Object> d, VideoFrameInfo frameInfo) {
        // Each getter is looked up and called on its own; a missing method or a non-Number result
        // drops only that key, and numbers are narrowed with intValue.
        try {
            Object w = frameInfo.getClass().getMethod("getWidth").invoke(frameInfo);
            if (w instanceof Number) {
                d.put("width", ((Number) w).intValue());
            }
        } catch (Throwable ignore) {
        }
        try {
            Object h = frameInfo.getClass().getMethod("getHeight").invoke(frameInfo);
            if (h instanceof Number) {
                d.put("height", ((Number) h).intValue());
            }
        } catch (Throwable ignore) {
        }
        try {
            Object r = frameInfo.getClass().getMethod("getRotation").invoke(frameInfo);
            if (r instanceof Number) {
                d.put("rotation", ((Number) r).intValue());
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Precondition: the caller holds RTC_GLOBAL_LOCK, as every caller in this class does.
     * Ownership and fields are cleared before any SDK call, so callbacks posted afterwards fail
     * their owner check and the state is reset even if an SDK call throws.
     */
    private void teardownLockedUnsafe() {
        if (sActiveOwner == this) {
            sActiveOwner = null;
        }
        mPendingJoinCb = null;
        mSelfUid = "";

        RTCRoom room = mRoom;
        mRoom = null;

        // getAndSet ensures only one teardown receives the engine to destroy.
        RTCEngine eng = mEngineRef.getAndSet(null);
        // The creation mode is captured so that the matching destroy call is used below; the flag
        // is then reset for the next join.
        boolean isMulti = mEngineIsMulti;
        mEngineIsMulti = false;

        // The room is left and destroyed before the engine is destroyed, since the room was
        // created from that engine.
        if (room != null) {
            try {
                room.leaveRoom();
            } catch (Throwable t) {
                rtcLogW("leaveRoom", t);
            }
            try {
                room.destroy();
            } catch (Throwable t) {
                rtcLogW("room.destroy", t);
            }
        }
        // Each release step has its own try block, so a failure in one still lets capture stop,
        // the canvas clear and the engine be destroyed.
        if (eng != null) {
            try {
                eng.stopAudioCapture();
            } catch (Throwable t) {
                rtcLogW("stopAudioCapture", t);
            }
            try {
                eng.stopVideoCapture();
            } catch (Throwable t) {
                rtcLogW("stopVideoCapture", t);
            }
            try {
                VideoCanvas local = new VideoCanvas();
                local.renderView = null;
                eng.setLocalVideoCanvas(local);
            } catch (Throwable t) {
                rtcLogW("setLocalVideoCanvas(clear)", t);
            }
            try {
                if (isMulti) {
                    RTCEngine.destroyRTCEngineMulti(eng);
                } else {
                    RTCEngine.destroyRTCEngine();
                }
            } catch (Throwable t) {
                rtcLogW(isMulti ? "destroyRTCEngineMulti" : "destroyRTCEngine", t);
            }
        }
        // The overlay goes last; off the main thread its removal is posted instead of run inline.
        removeOverlayUi();
    }

    /**
     * Teardown happens only if this instance still owns the call, so a destroyed page cannot end
     * another instance's call.
     */
    private void runOnMainThenTeardown() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            synchronized (RTC_GLOBAL_LOCK) {
                if (sActiveOwner != this) {
                    return;
                }
                teardownLockedUnsafe();
            }
        } else {
            MAIN.post(() -> {
                synchronized (RTC_GLOBAL_LOCK) {
                    if (sActiveOwner != this) {
                        return;
                    }
                    teardownLockedUnsafe();
                }
            });
        }
    }

    /**
     * Never returns null. Missing keys and null values give "", and non-strings are converted with
     * String.valueOf and trimmed, so {"roomId": 1001} gives "1001".
     */
    private static String optTrimString(JSONObject opt, String key) {
        if (opt == null || key == null) {
            return "";
        }
        if (!opt.containsKey(key)) {
            return "";
        }
        Object v = opt.get(key);
        if (v == null) {
            return "";
        }
        if (v instanceof String) {
            return ((String) v).trim();
        }
        return String.valueOf(v).trim();
    }

    /**
     * Only Boolean true, a number whose intValue is non-zero, or a trimmed "1" or "true" (any
     * case) count as audio-only. "yes", an absent key or other types give false.
     */
    private static boolean parseAudioOnly(JSONObject opt) {
        if (opt == null || !opt.containsKey("audioOnly")) {
            return false;
        }
        Object v = opt.get("audioOnly");
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue();
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        return false;
    }

    /** 未传 publishAudio 时默认 true；仅 false/0/"0"/"false" 视为不推音频。 */
    private static boolean parsePublishAudioDefaultTrue(JSONObject opt) {
        // Numbers are narrowed first, so 0.5 has intValue 0 and turns audio publishing off. A
        // value of any other type, such as a nested object, keeps the default true.
        if (opt == null || !opt.containsKey("publishAudio")) {
            return true;
        }
        Object v = opt.get("publishAudio");
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue();
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return !("0".equals(s) || "false".equalsIgnoreCase(s));
        }
        return true;
    }

    /**
     * 未显式传 publishVideo 时返回 {@code defaultWhenUnset}；显式 {@code true}/{@code false} 可覆盖。
     */
    private static boolean parsePublishVideoWithDefault(JSONObject opt, boolean defaultWhenUnset) {
        // Unlike publishAudio, an explicit string counts as true only for "1" or "true"; "yes"
        // gives false rather than the default. Values of other types fall back to
        // defaultWhenUnset.
        if (opt == null || !opt.containsKey("publishVideo")) {
            return defaultWhenUnset;
        }
        Object v = opt.get("publishVideo");
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue();
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        return defaultWhenUnset;
    }

    /**
     * Used for the synchronous joinRoom return. Example: -2001 gives "Token 无效", and an unlisted 7
     * gives "错误码 7".
     */
    private static String describeJoinRoomReturn(int ret) {
        if (ret == 0) {
            return "成功";
        }
        String r = describeRtcError(ret);
        return r.isEmpty() ? ("错误码 " + ret) : r;
    }

    /**
     * One table serves engine errors, join return codes and room states. Unknown codes return "",
     * so callers can leave the description out.
     */
    private static String describeRtcError(int err) {
        switch (err) {
            case 0:
                return "成功";
            case -1000:
                return "失败";
            case -1001:
                return "未初始化";
            case -1002:
                return "参数无效";
            case -1003:
                return "超时";
            case -1004:
                return "状态错误/重复操作";
            case -1005:
                return "不支持";
            case 1000:
                return "状态异常";
            case 1001:
                return "参数错误";
            case -5001:
                return "网络异常";
            case -2001:
                return "Token 无效";
            case -2002:
                return "Token 过期";
            case -2003:
                return "鉴权失败";
            case -2007:
                return "房间不存在或已销毁";
            case -2008:
                return "用户重复登录/被踢";
            case -2016:
                return "Token 校验失败";
            case -1009:
                return "未登录";
            default:
                return "";
        }
    }

    /**
     * A failure description is wrapped in parentheses for the room-state message; unknown states
     * return "".
     */
    private static String describeRtcRoomState(int state) {
        if (state == 0) {
            return "进房成功";
        }
        String d = describeRtcError(state);
        return d.isEmpty() ? "" : ("(" + d + ")");
    }

    /**
     * Unlike describeRtcError, unknown reasons still produce text that includes the code.
     */
    private static String describeUserOfflineReason(int reason) {
        switch (reason) {
            case 0:
                return "用户主动退房";
            case 1:
                return "用户超时掉线";
            case 2:
                return "被踢出房间";
            case 3:
                return "远端用户进房失败";
            case 4:
                return "远端用户 Token 变更";
            case 5:
                return "服务端关闭";
            default:
                return "原因码 " + reason;
        }
    }

    /** 长度 4~64，且仅含字母、数字、'-'、'_'。 */
    private static boolean isPlausibleAppId(String appId) {
        // Only ASCII letters, digits, '-' and '_' are allowed; for example "abc" (3 chars) and
        // "ab.cd" both fail. appId must be non-null, which optTrimString guarantees.
        if (appId.length() < 4 || appId.length() > 64) {
            return false;
        }
        for (int i = 0; i < appId.length(); i++) {
            char c = appId.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-'
                    || c == '_')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks appId, roomId, userId and token in that order and returns the first message, or null
     * when all pass. Lengths are counted in UTF-16 chars.
     */
    private static String validateIds(String appId, String roomId, String userId, String token) {
        if (!isPlausibleAppId(appId)) {
            return "appId 格式可疑（长度或字符不合法）";
        }
        if (roomId.length() == 0 || roomId.length() > 128) {
            return "roomId 长度须在 1~128";
        }
        if (userId.length() == 0 || userId.length() > 128) {
            return "userId 长度须在 1~128";
        }
        if (token.length() == 0 || token.length() > 4096) {
            return "token 长度须在 1~4096";
        }
        return null;
    }

    /**
     * Checks the runtime grant against the Activity, using the AndroidX compat helper.
     */
    private static boolean hasPermission(Activity a, String perm) {
        return ContextCompat.checkSelfPermission(a, perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Gives the simple class name plus at most 100 chars of the message. For example, an
     * IllegalStateException with a 250-char message yields "IllegalStateException:" followed by
     * its first 100 chars.
     */
    private static String shortThrowable(Throwable t) {
        String m = t.getMessage();
        String flat = m == null || m.isEmpty() ? "" : (":" + (m.length() > 100 ? m.substring(0, 100) : m));
        return t.getClass().getSimpleName() + flat;
    }

    /**
     * Last engine-creation failure reason; it is appended to the error text when every creation
     * attempt fails.
     */
    private String mLastEngineCreateDiag = "";

    /**
     * Caps the reason at 180 chars; a null or empty value clears it.
     */
    private void recordEngineDiag(String s) {
        if (s == null || s.isEmpty()) {
            mLastEngineCreateDiag = "";
            return;
        }
        mLastEngineCreateDiag = s.length() > 180 ? s.substring(0, 180) : s;
    }

    /**
     * 调用单例 {@link RTCEngine#createRTCEngine(EngineConfig, IRTCEngineEventHandler)}；
     * 返回 null 或抛异常时记录诊断信息。
     * @return 创建的引擎，失败为 null
     */
    private RTCEngine tryCreateSingletonEngine(EngineConfig cfg, String diagTag) {
        try {
            RTCEngine e = RTCEngine.createRTCEngine(cfg, mEngineHandler);
            if (e == null) {
                recordEngineDiag(diagTag + ":null");
                rtcLogW("createRTCEngine null " + diagTag, null);
            } else {
                // A success clears the diagnostic, so an earlier failed attempt in the chain is
                // not reported later.
                mLastEngineCreateDiag = "";
            }
            return e;
        } catch (Throwable t) {
            recordEngineDiag(diagTag + ":" + shortThrowable(t));
            rtcLogW("createRTCEngine ex " + diagTag, t);
            return null;
        }
    }

    /**
     * Same pattern as the singleton attempt but uses the multi-instance factory; a null result is
     * tagged "null_multi".
     */
    private RTCEngine tryCreateMultiEngine(EngineConfig cfg, String diagTag) {
        try {
            RTCEngine e = RTCEngine.createRTCEngineMulti(cfg, mEngineHandler);
            if (e == null) {
                recordEngineDiag(diagTag + ":null_multi");
                rtcLogW("createRTCEngineMulti null " + diagTag, null);
            } else {
                mLastEngineCreateDiag = "";
            }
            return e;
        } catch (Throwable t) {
            recordEngineDiag(diagTag + ":" + shortThrowable(t));
            rtcLogW("createRTCEngineMulti ex " + diagTag, t);
            return null;
        }
    }

    /**
     * 先 {@code destroyRTCEngine} 再用单例创建（失败重试一次）；仍为 null 时尝试 {@code createRTCEngineMulti}。
     */
    private RTCEngine attemptCreateEngineChain(Context engineCtx, String appId, String trimmedRegion, String diagSlot) {
        // Without a context nothing is attempted, and the failure is recorded as "<slot>:no_ctx".
        if (engineCtx == null) {
            recordEngineDiag(diagSlot + ":no_ctx");
            return null;
        }
        try {
            // Destroys any leftover singleton engine before creating a new one; a failure here is
            // only logged.
            RTCEngine.destroyRTCEngine();
        } catch (Throwable t) {
            rtcLogW("prejoin destroyRTCEngine " + diagSlot, t);
        }
        EngineConfig cfg = new EngineConfig();
        cfg.context = engineCtx;
        cfg.appID = appId;
        tryApplyEngineConfigExtras(cfg, trimmedRegion);
        // Diagnostic tags follow the slot: for "app_reg" the attempts are "app_reg_s1",
        // "app_reg_s2" and then "app_reg_multi".
        RTCEngine eng = tryCreateSingletonEngine(cfg, diagSlot + "_s1");
        if (eng == null) {
            try {
                RTCEngine.destroyRTCEngine();
            } catch (Throwable ignore) {
            }
            eng = tryCreateSingletonEngine(cfg, diagSlot + "_s2");
        }
        if (eng == null) {
            RTCEngine mg = tryCreateMultiEngine(cfg, diagSlot + "_multi");
            if (mg != null) {
                // Marks the engine as multi-instance so that teardown calls destroyRTCEngineMulti.
                // Callers reset this flag before each new chain.
                mEngineIsMulti = true;
                rtcLogW("createRTCEngine 返回 null，已改用 createRTCEngineMulti " + diagSlot, null);
                eng = mg;
            }
        }
        return eng;
    }

    /**
     * 若 {@link EngineConfig} 存在 String 类型的 {@code region} 字段，则通过反射设置。
     */
    private static void tryApplyEngineConfigExtras(EngineConfig cfg, String trimmedRegion) {
        // An empty region leaves the config untouched. getField only finds public fields, and a
        // region field that is not a String is skipped silently.
        if (trimmedRegion == null || trimmedRegion.isEmpty()) {
            return;
        }
        try {
            Field f = EngineConfig.class.getField("region");
            f.setAccessible(true);
            if (f.getType() != String.class) {
                return;
            }
            f.set(cfg, trimmedRegion);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Ends the call when the host Activity is destroyed, but only if this instance owns it.
     */
    @Override
    public void onActivityDestroy() {
        runOnMainThenTeardown();
    }

    /**
     * Early failures report ok=false and errMsg with no state code; a null callback is ignored.
     */
    private void invokeSimpleJoinErr(UniJSCallback cb, String errMsg) {
        if (cb == null) {
            return;
        }
        JSONObject res = new JSONObject();
        res.put("ok", false);
        res.put("errMsg", errMsg);
        cb.invoke(res);
    }

    /**
     * 优先反射调用 {@code io.dcloud.common.core.permission.PermissionControler#requestPermissions}；
     * 调用失败时再走 AndroidX。
     */
    private static void invokeHostRequestPermissions(Activity activity, String[] perms) {
        // Nothing is requested for a null Activity or an empty permission list.
        if (activity == null || perms == null || perms.length == 0) {
            return;
        }
        // Tries the host's permission helper by reflection with the same request code. Any failure
        // there, including a missing class or method, falls back to the AndroidX request.
        try {
            Class<?> pc = Class.forName("io.dcloud.common.core.permission.PermissionControler");
            Method m = pc.getMethod("requestPermissions", Activity.class, String[].class, int.class);
            m.invoke(null, activity, perms, REQ_RTC_PERMISSIONS);
        } catch (Throwable t) {
            ActivityCompat.requestPermissions(activity, perms, REQ_RTC_PERMISSIONS);
        }
    }

    /**
     * Runs on the main thread after joinRoom or the permission handler posts it, with the whole
     * body under the global lock. Ownership and an existing call are re-checked because state may
     * have changed since the join was queued.
     */
    private void joinRoomEngineAndEnter(
            JSONObject opt,
            UniJSCallback cb,
            Activity a,
            String appId,
            String roomId,
            String userId,
            String token,
            String region,
            boolean videoCall
    ) {
        JSONObject result = new JSONObject();
        synchronized (RTC_GLOBAL_LOCK) {
            if (sActiveOwner != null && sActiveOwner != this) {
                result.put("ok", false);
                result.put("errMsg", "已有其他页面/实例进行中的通话，请先 leaveRoom");
                if (cb != null) {
                    cb.invoke(result);
                }
                return;
            }
            if (mEngineRef.get() != null || mRoom != null) {
                result.put("ok", false);
                result.put("errMsg", "已有进行中的通话，请先 leaveRoom");
                if (cb != null) {
                    cb.invoke(result);
                }
                return;
            }
            try {
                // Ownership and the pending callback are set before the engine exists, so room and
                // engine callbacks posted later pass the owner check and can resolve this join.
                mVideoCall = videoCall;
                mSelfUid = userId;

                mPendingJoinCb = cb;
                sActiveOwner = this;
                mEngineIsMulti = false;
                mLastEngineCreateDiag = "";
                String trim = region == null ? "" : region.trim();
                // The application context is tried first, and the Activity is used if it is null.
                Context appCtx = a.getApplicationContext();
                if (appCtx == null) {
                    appCtx = a;
                }
                // Up to four chains run: app context with region, app context without region,
                // Activity with region, Activity without region. A no-region retry happens only
                // when a region was given. Each chain makes up to three create calls, so a region
                // with every attempt failing means 12 calls; with no region, 9 calls.
                RTCEngine eng = attemptCreateEngineChain(appCtx, appId, trim, "app_reg");
                if (eng == null && !trim.isEmpty()) {
                    mEngineIsMulti = false;
                    rtcLogW("engine create failed with region, retry ApplicationContext without region", null);
                    eng = attemptCreateEngineChain(appCtx, appId, "", "app_noreg");
                }
                if (eng == null) {
                    mEngineIsMulti = false;
                    eng = attemptCreateEngineChain(a, appId, trim, "act_reg");
                }
                if (eng == null && !trim.isEmpty()) {
                    mEngineIsMulti = false;
                    eng = attemptCreateEngineChain(a, appId, "", "act_noreg");
                }
                // Nothing was created at this point, so ownership and the pending callback are
                // released directly instead of through teardown; the error text carries the
                // permission state and the last diagnostic.
                if (eng == null) {
                    boolean m = hasPermission(a, android.Manifest.permission.RECORD_AUDIO);
                    boolean c = hasPermission(a, android.Manifest.permission.CAMERA);
                    String diag = mLastEngineCreateDiag == null ? "" : mLastEngineCreateDiag.trim();
                    rtcLogW("RTC 引擎创建仍失败："
                            + "mic=" + m + " cam=" + c + " appIdLen=" + appId.length()
                            + " diag=" + diag
                            + " ；可 adb logcat -s SutuiVolcRtc 查看 native。"
                            + "若 mic/cam 均为 true 仍失败，多为 AppId/Token/与其它 RTC 冲突，而非权限。", null);
                    mPendingJoinCb = null;
                    sActiveOwner = null;
                    result.put("ok", false);
                    result.put("errMsg", "RTC 引擎创建失败。请：1）完全退出 App 后重试 2）核对火山 AppId 与 rtcToken 3）若包内还有其它 RTC SDK（如腾讯云 TRTC），避免与火山 ByteRTC 同时初始化。"
                            + " [diag mic=" + m + " cam=" + c + " appIdLen=" + appId.length()
                            + (diag.isEmpty() ? "]" : (" engDiag=" + diag + "]")));
                    if (cb != null) {
                        cb.invoke(result);
                    }
                    return;
                }
                // The engine is stored before further SDK calls, so if anything below throws, the
                // catch tears it down.
                mEngineRef.set(eng);

                ensureOverlay(a);

                // Video publishing defaults to mVideoCall. For example, audioOnly=true with
                // publishVideo=true starts video capture, but the local canvas gets no view and
                // remote video is not auto-subscribed.
                boolean publishAudio = parsePublishAudioDefaultTrue(opt);
                boolean publishVideo = parsePublishVideoWithDefault(opt, mVideoCall);
                if (publishAudio) {
                    eng.startAudioCapture();
                } else {
                    try {
                        eng.stopAudioCapture();
                    } catch (Throwable ignored) {
                    }
                }
                if (publishVideo) {
                    eng.startVideoCapture();
                } else {
                    try {
                        eng.stopVideoCapture();
                    } catch (Throwable ignored) {
                    }
                }
                // The local canvas is set only when the overlay exists; in an audio-only call it
                // is set with a null view.
                if (mLocalTv != null) {
                    VideoCanvas local = new VideoCanvas();
                    local.renderView = mVideoCall ? mLocalTv : null;
                    local.renderMode = 1;
                    eng.setLocalVideoCanvas(local);
                }

                // The room handler is attached before joinRoom so the resulting state change
                // reaches onRoomStateChanged.
                mRoom = eng.createRTCRoom(roomId);
                mRoom.setRTCRoomEventHandler(mRoomHandler);
                UserInfo ui = new UserInfo(userId, "");
                boolean enableAutoSubscribeVideo = mVideoCall;
                boolean enableAutoPub = publishVideo;
                // The room config receives publishAudio, publishVideo and mVideoCall as its flags,
                // under the communication channel profile.
                RTCRoomConfig cfgRoom = new RTCRoomConfig(
                        ChannelProfile.CHANNEL_PROFILE_COMMUNICATION,
                        "",
                        publishAudio,
                        enableAutoPub,
                        true,
                        enableAutoSubscribeVideo
                );
                int joinRet = mRoom.joinRoom(token, ui, true, cfgRoom);
                // A non-zero return fails the join at once and tears down. On zero, the callback
                // stays pending until onRoomStateChanged or onError resolves it.
                if (joinRet != 0) {
                    mPendingJoinCb = null;
                    JSONObject r = new JSONObject();
                    r.put("ok", false);
                    r.put("errMsg", "joinRoom 同步返回失败: " + joinRet + " " + describeJoinRoomReturn(joinRet));
                    r.put("state", joinRet);
                    if (cb != null) {
                        cb.invoke(r);
                    }
                    teardownLockedUnsafe();
                }
            } catch (Throwable e) {
                // Any exception while setting up reports its message, or the exception text if the
                // message is null, and releases everything created so far.
                mPendingJoinCb = null;
                JSONObject r = new JSONObject();
                r.put("ok", false);
                r.put("errMsg", e.getMessage() != null ? e.getMessage() : String.valueOf(e));
                if (cb != null) {
                    cb.invoke(r);
                }
                teardownLockedUnsafe();
            }
        }
    }

    /**
     * Handles only this module's request code, and takes the deferred callback and options exactly
     * once. A result with nothing deferred (for example after leaveRoom cancelled it) is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_RTC_PERMISSIONS) {
            return;
        }
        UniJSCallback cb = mPermissionDeferredCallback;
        JSONObject opt = mPermissionDeferredOptions;
        mPermissionDeferredCallback = null;
        mPermissionDeferredOptions = null;
        if (cb == null || opt == null) {
            return;
        }
        // An empty result counts as a denial, as happens when the request is interrupted.
        if (grantResults == null || permissions == null || permissions.length == 0) {
            invokeSimpleJoinErr(cb, "未授予麦克风或摄像头运行时权限，请在系统设置中为本应用开启后再试");
            return;
        }
        // Every requested permission must be granted; a grantResults array shorter than
        // permissions also counts as a denial.
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                invokeSimpleJoinErr(cb, "未授予麦克风或摄像头运行时权限，请在系统设置中为本应用开启后再试");
                return;
            }
        }
        // The Activity is resolved again and the saved options re-parsed, because the page may
        // have changed while the dialog was shown. validateIds already passed for these options
        // before the join was deferred.
        MAIN.post(() -> {
            Activity a2 = resolveActivity(mUniSDKInstance != null ? mUniSDKInstance.getContext() : null);
            if (a2 == null) {
                invokeSimpleJoinErr(cb, "权限已通过但页面 Activity 已失效，请返回后重试");
                return;
            }
            String appId = optTrimString(opt, "appId");
            String roomId = optTrimString(opt, "roomId");
            String userId = optTrimString(opt, "userId");
            String token  = optTrimString(opt, "token");
            String region = optTrimString(opt, "region");
            boolean videoCall = !parseAudioOnly(opt);
            joinRoomEngineAndEnter(opt, cb, a2, appId, roomId, userId, token, region, videoCall);
        });
    }

    /**
     * @param options { appId, roomId, userId, token, region?, audioOnly?, publishAudio?, publishVideo? }；
     *                未传 publishVideo 时，非 audioOnly 即推视频。
     */
    @UniJSMethod(uiThread = true)
    public void joinRoom(JSONObject options, UniJSCallback callback) {
        // Runs on the UI thread. Input errors, a missing Activity and conflicts are answered at
        // once through the callback; the engine work goes either through the permission flow or
        // through a posted joinRoomEngineAndEnter.
        JSONObject ret = new JSONObject();
        if (options == null) {
            ret.put("ok", false);
            ret.put("errMsg", "options 为空");
            if (callback != null) {
                callback.invoke(ret);
            }
            return;
        }
        String appId = optTrimString(options, "appId");
        String roomId = optTrimString(options, "roomId");
        String userId = optTrimString(options, "userId");
        String token  = optTrimString(options, "token");
        String region = optTrimString(options, "region");
        boolean audioOnly = parseAudioOnly(options);
        boolean videoCall = !audioOnly;
        // Used only for the permission decision; joinRoomEngineAndEnter parses publishAudio again.
        boolean wantMic = parsePublishAudioDefaultTrue(options);

        if (appId.isEmpty() || roomId.isEmpty() || userId.isEmpty() || token.isEmpty()) {
            ret.put("ok", false);
            ret.put("errMsg", "缺少 appId/roomId/userId/token");
            if (callback != null) {
                callback.invoke(ret);
            }
            return;
        }
        String idBad = validateIds(appId, roomId, userId, token);
        if (idBad != null) {
            ret.put("ok", false);
            ret.put("errMsg", idBad);
            if (callback != null) {
                callback.invoke(ret);
            }
            return;
        }

        Activity a = resolveActivity(mUniSDKInstance != null ? mUniSDKInstance.getContext() : null);
        if (a == null) {
            ret.put("ok", false);
            ret.put("errMsg", "无法取得 Activity（请确认页面上下文有效）");
            if (callback != null) {
                callback.invoke(ret);
            }
            return;
        }

        // The microphone is required when audio will be published or the call has video; the
        // camera only when the call has video. Example: audioOnly=true with publishAudio=false
        // requests nothing.
        List<String> denied = new ArrayList<>();
        if ((wantMic || !audioOnly) && !hasPermission(a, android.Manifest.permission.RECORD_AUDIO)) {
            denied.add(android.Manifest.permission.RECORD_AUDIO);
        }
        if (!audioOnly && !hasPermission(a, android.Manifest.permission.CAMERA)) {
            denied.add(android.Manifest.permission.CAMERA);
        }

        // Conflicts are checked under the lock: an outstanding permission request, another owning
        // instance, or a call already in progress.
        synchronized (RTC_GLOBAL_LOCK) {
            if (mPermissionDeferredCallback != null) {
                ret.put("ok", false);
                ret.put("errMsg", "正在等待系统权限结果，请稍后再试");
                if (callback != null) {
                    callback.invoke(ret);
                }
                return;
            }
            if (sActiveOwner != null && sActiveOwner != this) {
                ret.put("ok", false);
                ret.put("errMsg", "已有其他页面/实例进行中的通话，请先 leaveRoom");
                if (callback != null) {
                    callback.invoke(ret);
                }
                return;
            }
            if (mEngineRef.get() != null || mRoom != null) {
                ret.put("ok", false);
                ret.put("errMsg", "已有进行中的通话，请先 leaveRoom");
                if (callback != null) {
                    callback.invoke(ret);
                }
                return;
            }
            // Callback and options are saved before the request goes out, so the result handler
            // can replay the join.
            if (!denied.isEmpty()) {
                mPermissionDeferredCallback = callback;
                mPermissionDeferredOptions = options;
            }
        }
        // The permission request is made outside the lock; the join continues in
        // onRequestPermissionsResult.
        if (!denied.isEmpty()) {
            invokeHostRequestPermissions(a, denied.toArray(new String[0]));
            return;
        }

        // The join runs in a later main-thread message rather than inside this call.
        MAIN.post(() -> joinRoomEngineAndEnter(options, callback, a, appId, roomId, userId, token, region, videoCall));
    }

    /**
     * Answers a join still waiting for permissions with ok=false, clears any pending join
     * callback, and tears down only if this instance owns the call. It always replies ok=true,
     * even when there was nothing to leave.
     */
    @UniJSMethod(uiThread = true)
    public void leaveRoom(JSONObject options, UniJSCallback callback) {
        synchronized (RTC_GLOBAL_LOCK) {
            UniJSCallback permCb = mPermissionDeferredCallback;
            mPermissionDeferredCallback = null;
            mPermissionDeferredOptions = null;
            if (permCb != null) {
                JSONObject rj = new JSONObject();
                rj.put("ok", false);
                rj.put("errMsg", "进房已取消（leaveRoom）");
                permCb.invoke(rj);
            }
            mPendingJoinCb = null;
            if (sActiveOwner == this) {
                teardownLockedUnsafe();
            }
        }
        if (callback != null) {
            JSONObject ret = new JSONObject();
            ret.put("ok", true);
            callback.invoke(ret);
        }
    }

    /**
     * Replies with fixed platform and SDK labels without touching any engine or call state.
     */
    @UniJSMethod(uiThread = true)
    public void ping(JSONObject options, UniJSCallback callback) {
        JSONObject ret = new JSONObject();
        ret.put("ok", true);
        ret.put("platform", "android");
        ret.put("sdk", "VolcEngineRTC");
        if (callback != null) {
            callback.invoke(ret);
        }
    }
}
