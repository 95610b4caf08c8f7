/*
 * Drives one full-screen page of a vertical video feed inside a RecyclerView: a TXVodPlayer
 * surface, a poster image, a transparent touch layer and a FeedPageChromeView overlay, stacked in
 * that order. bind decides whether the page needs a fresh start or can keep its current stream by
 * comparing the source identity (fileId, or src without its query) and the item rev. The active
 * page plays unmuted and is registered in FeedTxRegistryHelper. A neighbour page is muted,
 * pre-rendered up to its first frame, paused there and removed from the registry. Player events,
 * touch gestures and the chrome overlay all read and update the shared fields isActive,
 * userPaused, firstFrameReady, boundItem and boundPos, and report through three listener
 * interfaces.
 */
package com.sylelin.douyinfeed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXLiveBase;
import com.tencent.rtmp.TXPlayerAuthBuilder;
import com.tencent.rtmp.TXVodPlayConfig;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 原生 Holder 负责 poster、手势、objectFit/zoom/半屏；
 * 短视频播放由 {@link TXVodPlayer} 接管。
 */
public final class FeedPageViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = "DouyinFeedCore";

    /** 全进程仅应用一次 License。 */
    private static boolean sLiteAvLicenseApplied = false;

    /**
     * Shared by every holder, so at most two poster downloads run at the same time and the rest
     * wait in the queue.
     */
    private static final ExecutorService POSTER_EXEC = Executors.newFixedThreadPool(2);
    /**
     * Decoded posters are handed back through this main-thread handler, because the ImageView may
     * only be touched on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** 手势回调：触点相对根容器的坐标 + 容器宽高 + raw 坐标 */
    public interface InteractionListener {
        /**
         * paused is the state after the tap has toggled playback, so true means the tap just
         * paused the video.
         */
        void onUserTap(FeedItem item, int logicalIndex, boolean paused);

        /**
         * The local coordinates are the raw coordinates minus the root's location in its window.
         * Width and height are passed as 0 when the root has not been laid out yet.
         */
        void onUserDoubleTap(
                FeedItem item,
                int logicalIndex,
                float touchLocalX,
                float touchLocalY,
                float viewWidthPx,
                float viewHeightPx,
                float rawTouchX,
                float rawTouchY);

        /**
         * Fires only on the active page when the finger has not moved past touch slop and the page
         * is not zoomed beyond 1.01.
         */
        void onUserLongPress(FeedItem item, int logicalIndex);

        /**
         * scale is kept between 1 and 2.5, and the translation is clamped so the zoomed content
         * still covers the page.
         */
        void onPinch(FeedItem item, int logicalIndex, float scale, float translateX, float translateY);
    }

    /**
     * onPlay, onTimeUpdate and onPlayEnd are sent only while the page is active. onError is also
     * sent for inactive pages.
     */
    public interface PlaybackListener {
        void onPlay(FeedItem item);

        /**
         * code is either the negative player event or the non-zero result of startVodPlay. It is
         * -1 when the item has neither a src nor a fileId.
         */
        void onError(FeedItem item, int code);

        void onPlayEnd(FeedItem item, int logicalIndex);

        /** 约每 500ms 一次 */
        void onTimeUpdate(FeedItem item, int logicalIndex, float currentSec, float durationSec);
    }

    /** 透传 {@link FeedPageChromeView} 的操作事件 */
    public interface ChromeActionListener {
        void onChromeAction(FeedItem item, int logicalIndex, String action);
    }

    /**
     * Distance in pixels a finger must travel from ACTION_DOWN before the move counts as a scroll
     * and the parent may take over a page swipe.
     */
    private final int touchSlop;

    /**
     * The child views are added in z-order: video at the bottom, then poster, then the transparent
     * input layer, then the chrome on top.
     */
    private final FrameLayout root;
    private final TXCloudVideoView videoView;
    private final ImageView posterView;
    private final FeedPageChromeView chromeView;

    /**
     * One player per holder, reused across binds. Every new source goes through startItem, which
     * first stops the previous stream.
     */
    private final TXVodPlayer player;
    /**
     * Kept as a field so applyHeadersFromItem can add headers later and push the same config
     * object to the player again.
     */
    private final TXVodPlayConfig playConfig;

    private PlaybackListener playbackListener;
    private InteractionListener interactionListener;
    private ChromeActionListener chromeActionListener;

    @Nullable
    private FeedItem boundItem;
    /**
     * -1 until the first bind and again after release. Player callbacks pass it through as the
     * logical index.
     */
    private int boundPos = -1;
    /**
     * Last positive rev seen. A different positive rev forces a full player reset in bind. An item
     * rev of 0 or less never triggers the reset.
     */
    private int boundRev = -1;
    /** 上次通知 onPlay 的位置，避免同一位置重复通知 */
    private int lastJsPlayNotifyPos = -1;
    private boolean isActive;
    /**
     * Set by a tap pause and by silenceForTabLeave. Cleared when the item is bound as active, on
     * setActive(true) and on a tap resume. While set, resume calls are skipped.
     */
    private boolean userPaused;
    /**
     * Set by player event 2003. Cleared by startItem, resetPlayerState, silenceForTabLeave and by
     * bind when the source changes. While false, the activation paths restart the source instead
     * of just resuming it.
     */
    private boolean firstFrameReady;

    // 原生双指缩放与平移状态
    private float nativePinchScale = 1f;
    /**
     * Pan offsets in pixels, applied as view translation and clamped by clampPinchPan to what the
     * current scale allows.
     */
    private float nativePinchPanX;
    private float nativePinchPanY;
    /**
     * Finger position at the previous move event, so a single-finger pan adds only the delta since
     * the last event.
     */
    private float lastPanTouchX;
    private float lastPanTouchY;
    /**
     * ACTION_DOWN position, used to measure the distance moved against touchSlop.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * True once the current gesture has moved past touch slop. It blocks long press and is cleared
     * on ACTION_UP or ACTION_CANCEL.
     */
    private boolean touchScrollStarted;

    /**
     * Bumped by showPoster, hidePoster and release. An asynchronous poster result is applied only
     * if the token is unchanged, so a late download cannot overwrite a newer state.
     */
    private int posterLoadToken = 0;

    public FeedPageViewHolder(@NonNull Context ctx) {
        super(new FrameLayout(ctx));

        touchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();

        // MATCH_PARENT on both axes makes each holder fill the RecyclerView, one page per screen.
        root = (FrameLayout) itemView;
        root.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        videoView = new TXCloudVideoView(ctx);
        root.addView(videoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        posterView = new ImageView(ctx);
        posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A black poster background gives the black page shown while a poster loads, when there is
        // no poster, and around a fit-center image.
        posterView.setBackgroundColor(0xFF000000);
        posterView.setClickable(false);
        posterView.setFocusable(false);
        root.addView(posterView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        videoView.setClickable(false);
        videoView.setFocusable(false);

        // This full-size layer is clickable and sits above the video and poster, so touches land
        // on it. Its touch listener runs the gesture logic shared with the other layers.
        View transparentInputLayer = new View(ctx);
        transparentInputLayer.setBackgroundColor(0x00000000);
        transparentInputLayer.setClickable(true);
        transparentInputLayer.setFocusable(true);
        root.addView(transparentInputLayer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        chromeView = new FeedPageChromeView(ctx);
        chromeView.setClickable(false);
        chromeView.setFocusable(false);
        root.addView(chromeView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // layout 变化时重新应用渲染模式与半屏偏移。
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // The half-screen offset depends on the root height, so render mode is re-applied
            // after every layout change while an item is bound.
            if (boundItem != null) {
                applyRenderMode(boundItem);
            }
        });

        player = new TXVodPlayer(ctx);
        player.setPlayerView(videoView);
        // Configuration calls are each wrapped so that a player that rejects one setting still
        // gets the others.
        try {
            player.setLoop(true);
        } catch (Throwable ignore) {
        }

        playConfig = new TXVodPlayConfig();
        try {
            playConfig.setMaxBufferSize(50);
        } catch (Throwable ignore) {
        }
        try {
            playConfig.setProgressInterval(500);
        } catch (Throwable ignore) {
        }
        // The config has to be set after its fields are filled in. The same object is set again
        // when headers are added.
        player.setConfig(playConfig);

        player.setVodListener(new ITXVodPlayListener() {
            @Override
            public void onPlayEvent(TXVodPlayer player, int event, Bundle param) {
                // 2004 开始播放，2003 首帧，2005 进度，2006 播放结束
                if (event == 2004 && boundItem != null) {
                    // Inactive pages never report onPlay. lastJsPlayNotifyPos is recorded first so
                    // the first-frame path does not send a second onPlay for the same position.
                    if (isActive) {
                        hidePoster();
                        lastJsPlayNotifyPos = boundPos;
                        if (playbackListener != null) playbackListener.onPlay(boundItem);
                    }
                } else if (event == 2003) {
                    // The poster is hidden on every page once a frame exists, so a neighbour shows
                    // its real first frame instead of the cover.
                    firstFrameReady = true;
                    hidePoster();
                    if (isActive) {
                        notifyJsPlayIfReady();
                    } else {
                        // An inactive page is stopped right after its first frame is decoded,
                        // leaving a muted still frame ready for a quick switch to active.
                        try {
                            FeedPageViewHolder.this.player.setMute(true);
                            FeedPageViewHolder.this.player.pause();
                        } catch (Throwable ignore) {
                        }
                    }
                } else if (event == 2005 && boundItem != null) {
                    if (isActive && playbackListener != null && param != null) {
                        // Progress and duration come from the event bundle. When the bundle has no
                        // positive duration, the player's own getDuration is tried instead.
                        float progress = param.getFloat("EVT_PLAY_PROGRESS", 0f);
                        float duration = param.getFloat("EVT_PLAY_DURATION", 0f);
                        if (duration <= 0f) {
                            try {
                                duration = FeedPageViewHolder.this.player.getDuration();
                            } catch (Throwable ignore) {
                            }
                        }
                        playbackListener.onTimeUpdate(boundItem, boundPos, progress, duration);
                    }
                } else if (event == 2006 && boundItem != null) {
                    if (isActive && playbackListener != null) {
                        playbackListener.onPlayEnd(boundItem, boundPos);
                    }
                } else if (event < 0 && boundItem != null && playbackListener != null) {
                    // Long sources are cut to 96 characters plus an ellipsis so the log line stays
                    // short. The error itself is reported whether or not the page is active.
                    String src = boundItem.src != null ? boundItem.src : "";
                    if (src.length() > 96) {
                        src = src.substring(0, 96) + "...";
                    }
                    Log.w(TAG, "TX play event=" + event + " idx=" + boundPos + " src=" + src);
                    playbackListener.onError(boundItem, event);
                }
            }

            @Override
            public void onNetStatus(TXVodPlayer player, Bundle status) {
                // no-op
            }
        });

        // ----- 手势 -----
        GestureDetector gd = new GestureDetector(
                ctx,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Returning true from onDown keeps the detector tracking the gesture, so
                        // taps, double taps and long presses can still be recognised.
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        if (!isActive || interactionListener == null || boundItem == null) {
                            return true;
                        }
                        // An unlaid-out root reports 0 size, and the listener receives 0 for width
                        // and height.
                        int vw = root.getWidth();
                        int vh = root.getHeight();

                        // 坐标相对根容器，同时给出 raw 坐标。
                        int[] loc = new int[2];
                        root.getLocationInWindow(loc);

                        float rawX = e.getRawX();
                        float rawY = e.getRawY();
                        float localX = rawX - loc[0];
                        float localY = rawY - loc[1];
                        float w = vw > 0 ? (float) vw : 0f;
                        float h = vh > 0 ? (float) vh : 0f;

                        interactionListener.onUserDoubleTap(
                                boundItem,
                                boundPos,
                                localX,
                                localY,
                                w,
                                h,
                                rawX,
                                rawY);
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if (!isActive || interactionListener == null || boundItem == null) {
                            return true;
                        }
                        // Taps are ignored until the time set by the chrome overlay, 2.5 seconds
                        // after any chrome action.
                        if (System.currentTimeMillis() < suppressUserTapUntilMs) {
                            return true;
                        }
                        // The playback state is toggled before the listener is called, so
                        // onUserTap receives the new paused state.
                        if (userPaused) {
                            resumeUserPlayback();
                        } else {
                            pauseUserPlayback();
                        }
                        interactionListener.onUserTap(boundItem, boundPos, userPaused);
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        if (!isActive
                                || interactionListener == null
                                || boundItem == null
                                || touchScrollStarted
                                || nativePinchScale > 1.01f) {
                            return;
                        }
                        interactionListener.onUserLongPress(boundItem, boundPos);
                    }
                });

        ScaleGestureDetector sgd = new ScaleGestureDetector(
                ctx,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        // Returning isActive means a pinch on an inactive page never starts
                        // scaling.
                        return isActive;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        if (!isActive) {
                            return false;
                        }
                        // Scale factors multiply across events and are then clamped. At 2.0 with a
                        // factor of 1.5 the result is 3.0, which is clamped to 2.5.
                        nativePinchScale *= detector.getScaleFactor();
                        nativePinchScale = Math.max(1f, Math.min(2.5f, nativePinchScale));
                        // The pan is clamped again after a scale change, because a smaller scale
                        // allows less pan.
                        clampPinchPan();
                        applyPinchTransform();
                        firePinchEvent();
                        return true;
                    }
                });

        View.OnTouchListener txTouchForGesture = (v, event) -> {
            // Inactive pages return false at once, so their touches take the default path with no
            // gesture handling.
            if (!isActive) {
                return false;
            }
            int action = event.getActionMasked();
            int pointerCount = event.getPointerCount();

            if (action == MotionEvent.ACTION_DOWN) {
                touchDownX = event.getX();
                touchDownY = event.getY();
                lastPanTouchX = event.getX();
                lastPanTouchY = event.getY();
                touchScrollStarted = false;
                // The parent is blocked from intercepting at ACTION_DOWN, before it is known
                // whether the gesture is a tap, pinch or swipe.
                ViewParent vp = v.getParent();
                if (vp != null) vp.requestDisallowInterceptTouchEvent(true);
            } else if (action == MotionEvent.ACTION_MOVE) {
                float dx = event.getX() - touchDownX;
                float dy = event.getY() - touchDownY;
                // The first move past slop decides the gesture. An unzoomed single-finger drag
                // lets the parent intercept again so the feed can page.
                if (!touchScrollStarted && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    touchScrollStarted = true;
                    // 未缩放的单指滑动交还给父容器
                    if (nativePinchScale <= 1.01f && pointerCount < 2) {
                        ViewParent vp = v.getParent();
                        if (vp != null) vp.requestDisallowInterceptTouchEvent(false);
                    }
                }
            }

            // With the page zoomed, a single finger pans by the delta since the previous move
            // event.
            if (action == MotionEvent.ACTION_MOVE
                    && nativePinchScale > 1.01f
                    && pointerCount == 1) {
                float dx = event.getX() - lastPanTouchX;
                float dy = event.getY() - lastPanTouchY;
                lastPanTouchX = event.getX();
                lastPanTouchY = event.getY();
                nativePinchPanX += dx;
                nativePinchPanY += dy;
                clampPinchPan();
                applyPinchTransform();
                firePinchEvent();
            }

            // Multi-touch, an active pinch or any zoom keeps the parent from stealing the gesture.
            if (pointerCount >= 2 || sgd.isInProgress() || nativePinchScale > 1.01f) {
                ViewParent vp = v.getParent();
                if (vp != null) vp.requestDisallowInterceptTouchEvent(true);
            }
            if (isActive) {
                // Both detectors see every event. The scale detector runs first, so its
                // in-progress state is current when the gesture detector runs.
                sgd.onTouchEvent(event);
                gd.onTouchEvent(event);
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touchScrollStarted = false;
            }
            // Returning true consumes the event only for pinch or zoomed gestures. Otherwise the
            // view's own handling still runs after the listener.
            boolean nativeConsumesGesture = pointerCount >= 2
                    || sgd.isInProgress()
                    || nativePinchScale > 1.01f;
            return nativeConsumesGesture;
        };
        root.setOnTouchListener(null);
        // The same listener is set on the poster, the video and the input layer, so gestures work
        // whichever view receives the touch.
        posterView.setOnTouchListener(txTouchForGesture);
        videoView.setOnTouchListener(txTouchForGesture);
        transparentInputLayer.setOnTouchListener(txTouchForGesture);
    }

    public void setPlaybackListener(PlaybackListener l) {
        this.playbackListener = l;
    }

    public void setInteractionListener(InteractionListener l) {
        this.interactionListener = l;
    }

    public void setChromeActionListener(ChromeActionListener l) {
        this.chromeActionListener = l;
        if (chromeView != null) {
            // chrome 操作后 2.5 秒内忽略单击，避免误触发暂停/播放。
            chromeView.setSuppressArmListener(
                    () -> suppressUserTapUntilMs = System.currentTimeMillis() + 2500L);
            chromeView.setChromeActionListener((item, pos, action) -> {
                suppressUserTapUntilMs = System.currentTimeMillis() + 2500L;
                // The field is read at call time, so a later call to this setter replaces the
                // target without re-wiring the chrome view.
                ChromeActionListener lst = chromeActionListener;
                if (lst != null) {
                    lst.onChromeAction(item, pos, action);
                }
            });
        }
    }

    /* chrome 操作后的单击屏蔽截止时间。 */
    private long suppressUserTapUntilMs = 0L;

    /**
     * 绑定条目：
     * - 当前页：取消静音并播放（用户未暂停时）。
     * - 非当前页：静音预渲染，不登记到播放器注册表。
     */
    public void bind(@Nullable FeedItem item, int logicalIndex, boolean active) {
        FeedItem prev = boundItem;
        int prevRev = boundRev;
        // A new positive rev throws away the current stream and clears prev. For example, boundRev
        // 3 and item.rev 4 reset the player, so the bind below restarts the source.
        if (item != null && item.rev > 0 && item.rev != boundRev) {
            boundRev = item.rev;
            resetPlayerState();
            prev = null;
        }
        // Fast path for an unchanged bind: same source, position, active state and rev. Only
        // render mode and chrome are refreshed, the player is not restarted, and boundItem keeps
        // the earlier object.
        if (item != null
                && prev != null
                && sameSourcePair(item, prev)
                && logicalIndex == boundPos
                && active == isActive
                && item.rev == prevRev) {
            isActive = active;
            applyRenderMode(item);
            if (chromeView != null) chromeView.bind(item, logicalIndex);
            if (active) {
                setActive(true);
            } else {
                ensureNeighborPeek();
            }
            return;
        }
        boundItem = item;
        boundPos = logicalIndex;
        isActive = active;
        if (chromeView != null) chromeView.bind(item, logicalIndex);
        if (active) {
            // Binding as active clears any user pause, so a page scrolled back into focus starts
            // playing.
            userPaused = false;
        }
        // firstFrameReady is kept only when the source identity is unchanged, so a same-source
        // rebind does not wait for a new first frame.
        if (!sameSourcePair(item, prev)) {
            firstFrameReady = false;
        }

        // Licence, headers and render mode are applied before any start, so the stream opens with
        // the item's headers.
        applyLicenseFromItem(item);
        applyHeadersFromItem(item);
        applyRenderMode(item);

        if (item != null && item.hasPlaySource()) {
            boolean needBind = !sameSourcePair(item, prev);
            // The cover is shown only for a new source. Otherwise the existing frame stays
            // visible.
            if (needBind) {
                showPoster(item.poster);
            }
            String pid = item.playerId();
            if (active) {
                videoView.setVisibility(View.VISIBLE);
                if (needBind) {
                    startItem(item);
                } else {
                    hidePoster();
                }
                // Unmuting and full volume happen on every active bind. A user pause skips the
                // resume but keeps the page registered.
                try {
                    player.setMute(false);
                    // Undoes the zero volume a tab leave sets.
                    player.setAudioPlayoutVolume(100);
                    if (!userPaused) {
                        player.resume();
                    }
                } catch (Throwable ignore) {
                }
                FeedTxRegistryHelper.put(pid, player);
            } else {
                bindInactivePreview(item, prev);
            }
        } else {
            // Without a play source the player is stopped and the video hidden, leaving the black
            // poster layer with no image.
            stopAndHideVideo();
            showPoster(null);
        }
    }

    /** 仅更新详情层，不重新 bind 底层播放。 */
    public void bindChromeOnly(@Nullable FeedItem item, int logicalIndex) {
        if (item == null) {
            return;
        }
        boundItem = item;
        boundPos = logicalIndex;
        if (chromeView != null) {
            // An alpha of 0 or less is treated as 1, so this path cannot fully hide the chrome. A
            // value of 0.5 is passed through unchanged.
            float am = item.chromeScrollAlpha > 0f ? item.chromeScrollAlpha : 1f;
            chromeView.setScrollAlpha(am);
            chromeView.bind(item, logicalIndex);
        }
        applyRenderMode(item);
    }

    /** 重新布局视频层并刷新渲染模式。 */
    public void relayoutVideoSurface() {
        if (boundItem != null) {
            applyRenderMode(boundItem);
        }
        try {
            root.requestLayout();
            TXCloudVideoView vv = videoView;
            if (vv != null) {
                vv.requestLayout();
            }
        } catch (Throwable ignore) {
        }
    }

    /** 当前页：确保播放器接管播放，并在首帧就绪时通知 onPlay。 */
    public void ensureActivePlayback() {
        if (!isActive || boundItem == null) {
            return;
        }
        videoView.setVisibility(View.VISIBLE);
        // A neighbour that already reached its first frame is only resumed. Otherwise startItem
        // restarts the source from scratch.
        if (boundItem.hasPlaySource() && !firstFrameReady) {
            startItem(boundItem);
        }
        try {
            player.setMute(false);
            // Undoes the zero volume a tab leave sets.
            player.setAudioPlayoutVolume(100);
            if (!userPaused) {
                player.resume();
            }
        } catch (Throwable ignore) {
        }
        FeedTxRegistryHelper.put(boundItem.playerId(), player);
        // onPlay is sent here only after the first frame is ready, and then only once per
        // position.
        notifyJsPlayIfReady();
    }

    /**
     * 同一位置只通知一次 onPlay（使用 lastJsPlayNotifyPos 去重）
     */
    private void notifyJsPlayIfReady() {
        if (!isActive || !firstFrameReady || playbackListener == null || boundItem == null) {
            return;
        }
        // A negative position skips the check, so an unbound index never blocks repeated
        // notifications.
        if (boundPos >= 0 && boundPos == lastJsPlayNotifyPos) {
            return;
        }
        lastJsPlayNotifyPos = boundPos;
        try {
            playbackListener.onPlay(boundItem);
        } catch (Throwable ignore) {
        }
    }

    /**
     * 邻页：始终 mute、pause。
     * 首帧已就绪时仅维持 mute+pause，不再 stopPlay；
     * 仍未首帧时显示封面并静音预渲染，与 {@link #bindInactivePreview} 一致。
     */
    public void ensureNeighborPeek() {
        // Items without a play source show only the empty black poster.
        if (boundItem == null || !boundItem.hasPlaySource()) {
            showPoster(null);
            return;
        }
        isActive = false;
        videoView.setVisibility(View.VISIBLE);
        // An already pre-rendered neighbour only needs mute and pause, and is dropped from the
        // registry because it is no longer the playing page.
        if (firstFrameReady && player != null) {
            hidePoster();
            try {
                player.setMute(true);
                player.pause();
            } catch (Throwable ignore) {
            }
            FeedTxRegistryHelper.remove(boundItem.playerId());
            return;
        }
        // Reaching this point means no first frame is ready, so prev is null and the preview
        // restarts the source muted.
        showPoster(boundItem.poster);
        bindInactivePreview(boundItem, firstFrameReady ? boundItem : null);
    }

    /**
     * 仅封面：显示封面并静音暂停，不 startPlay。
     */
    public void ensurePosterOnlyPeek() {
        if (boundItem == null) {
            return;
        }
        // The cover is shown over the player, which is muted and paused but not stopped, so a
        // decoded stream is kept.
        isActive = false;
        showPoster(boundItem.poster);
        try {
            player.setMute(true);
            player.pause();
        } catch (Throwable ignore) {
        }
    }

    /**
     * 离屏：封面 + mute + pause，不 startPlay；无播放源时停止并隐藏视频。
     */
    public void pauseOffscreenKeepPoster(@Nullable FeedItem item) {
        // isActive is cleared before the check, so even an item without a source leaves the page
        // inactive.
        isActive = false;
        if (item == null || !item.hasPlaySource()) {
            showPoster(null);
            stopAndHideVideo();
            return;
        }
        showPoster(item.poster);
        try {
            player.setMute(true);
            player.pause();
        } catch (Throwable ignore) {
        }
    }

    public void pauseUserPlayback() {
        try {
            player.pause();
            // userPaused is set only after pause returns, so a failed pause leaves the page
            // counted as playing.
            userPaused = true;
        } catch (Throwable ignore) {
        }
    }

    /**
     * 切出页面前的清场：<strong>静音 + 暂停 + 停止解码</strong>，
     * 并从播放器注册表中移除。
     */
    public void silenceForTabLeave() {
        isActive = false;
        userPaused = true;
        // Clearing firstFrameReady makes the next activation restart the source, because the
        // stream is stopped below.
        firstFrameReady = false;
        TXVodPlayer p = player;
        if (p == null) {
            return;
        }
        try {
            p.setMute(true);
        } catch (Throwable ignore) {
        }
        try {
            // Volume stays at 0 until an activation path or forceUnmute sets it back to 100.
            p.setAudioPlayoutVolume(0);
        } catch (Throwable ignore) {
        }
        try {
            p.pause();
        } catch (Throwable ignore) {
        }
        try {
            p.stopPlay(false);
        } catch (Throwable ignore) {
        }
        // The registry entry is removed only when an item is bound, keyed by that item's player
        // id.
        if (boundItem != null) {
            try {
                FeedTxRegistryHelper.remove(boundItem.playerId());
            } catch (Throwable ignore) {
            }
        }
    }

    public void resumeUserPlayback() {
        try {
            if (videoView != null) {
                videoView.setVisibility(View.VISIBLE);
            }
            hidePoster();
            userPaused = false;
            // A stream that never reached its first frame, for example after a tab leave, is
            // started again before resuming.
            if (boundItem != null && boundItem.hasPlaySource() && !firstFrameReady) {
                startItem(boundItem);
            }
            try {
                player.resume();
            } catch (Throwable ignore) {
            }
            // Unmute is applied now and again after 80 and 220 ms. Each call checks userPaused, so
            // a pause in between skips the later unmutes.
            forceUnmute();
            root.postDelayed(this::forceUnmute, 80L);
            root.postDelayed(this::forceUnmute, 220L);
        } catch (Throwable ignore) {
            // If the normal resume throws, playback is rebuilt from a fresh start of the source.
            try {
                userPaused = false;
                if (boundItem != null && boundItem.hasPlaySource()) {
                    startItem(boundItem);
                    forceUnmute();
                    player.resume();
                    forceUnmute();
                }
            } catch (Throwable ignore2) {
            }
        }
    }

    private void forceUnmute() {
        // A paused page is not unmuted, which lets the delayed calls from resumeUserPlayback do
        // nothing after a pause.
        if (player == null || userPaused) {
            return;
        }
        try {
            player.setMute(false);
        } catch (Throwable ignore) {
        }
        try {
            player.setAudioPlayoutVolume(100);
        } catch (Throwable ignore) {
        }
    }

    public void seekToMs(long positionMs, boolean resume) {
        if (player == null || positionMs < 0) {
            return;
        }
        // The player seeks in seconds, so 1500 ms becomes 1.5. Negative positions are ignored.
        float sec = positionMs / 1000f;
        try {
            player.seek(sec);
            // Resuming after the seek respects a user pause, so seeking a paused video leaves it
            // paused.
            if (resume && !userPaused) {
                player.setMute(false);
                player.resume();
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Seek to normalized progress [0,1] using the player's duration.
     * Returns false if the duration is not yet known.
     */
    public boolean seekToRatio(float ratio, boolean resume) {
        // A negative ratio returns false, and a ratio above 1 is clamped to the end.
        if (player == null || ratio < 0f) {
            return false;
        }
        if (ratio > 1f) {
            ratio = 1f;
        }
        try {
            float duration = player.getDuration();
            // A duration of 0.5 seconds or less counts as not yet known. With 20 seconds and a
            // ratio of 0.25, the seek goes to 5 seconds.
            if (duration <= 0.5f) {
                return false;
            }
            player.seek(duration * ratio);
            if (resume && !userPaused) {
                player.setMute(false);
                player.resume();
            }
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    // ======= 缩放 / 平移 =======

    public void setPinchTransform(float scale, float tx, float ty) {
        // Values set from outside are clamped like native ones. For example, a scale of 3 becomes
        // 2.5. onPinch is not fired here, so the caller gets no echo of its own change.
        nativePinchScale = Math.max(1f, Math.min(2.5f, scale));
        nativePinchPanX = tx;
        nativePinchPanY = ty;
        clampPinchPan();
        applyPinchTransform();
    }

    /**
     * Called when the page is deactivated, so a page left while zoomed comes back at normal size
     * with the chrome shown again.
     */
    private void resetPinchTransform() {
        nativePinchScale = 1f;
        nativePinchPanX = 0f;
        nativePinchPanY = 0f;
        applyPinchTransform();
    }

    /**
     * Views scale around their centre, so at scale s each side overhangs by (s-1)*size/2. For a
     * width of 1080 at scale 2, the pan is kept within ±540. Nothing is clamped before layout.
     */
    private void clampPinchPan() {
        float w = root.getWidth();
        float h = root.getHeight();
        if (w <= 0f || h <= 0f) {
            return;
        }
        float maxX = Math.max(0f, (nativePinchScale - 1f) * w * 0.5f);
        float maxY = Math.max(0f, (nativePinchScale - 1f) * h * 0.5f);
        nativePinchPanX = Math.max(-maxX, Math.min(maxX, nativePinchPanX));
        nativePinchPanY = Math.max(-maxY, Math.min(maxY, nativePinchPanY));
    }

    /**
     * Video and poster share one transform, so the cover and the frame stay aligned while zoomed.
     * This writes translationY, replacing any half-screen offset until render mode is applied
     * again.
     */
    private void applyPinchTransform() {
        videoView.setScaleX(nativePinchScale);
        videoView.setScaleY(nativePinchScale);
        videoView.setTranslationX(nativePinchPanX);
        videoView.setTranslationY(nativePinchPanY);
        posterView.setScaleX(nativePinchScale);
        posterView.setScaleY(nativePinchScale);
        posterView.setTranslationX(nativePinchPanX);
        posterView.setTranslationY(nativePinchPanY);
        if (chromeView != null) {
            // 放大时隐藏详情层
            chromeView.setChromeHiddenForZoom(nativePinchScale > 1.01f);
        }
    }

    /**
     * Only user gestures on the active page report pinch changes.
     */
    private void firePinchEvent() {
        if (interactionListener != null && boundItem != null && isActive) {
            interactionListener.onPinch(boundItem, boundPos, nativePinchScale, nativePinchPanX, nativePinchPanY);
        }
    }

    /**
     * Used for neighbour pages. A new source is started muted. A same-source stream is either held
     * paused on its decoded frame or resumed muted until event 2003 pauses it.
     */
    private void bindInactivePreview(@NonNull FeedItem item, @Nullable FeedItem prev) {
        videoView.setVisibility(View.VISIBLE);
        showPoster(item.poster);

        if (!sameSourcePair(item, prev)) {
            startItem(item);
        } else {
            boolean prepared = firstFrameReady;
            try {
                if (prepared) {
                    // The first frame is already decoded and 2003 will not come again to pause
                    // it, so the page is held on that frame.
                    player.setMute(true);
                    player.pause();
                } else {
                    player.setMute(true);
                    player.resume();
                }
            } catch (Throwable ignore) {
            }
        }

        // A preview page is never left in the registry, even when it shares a player id with the
        // active page.
        FeedTxRegistryHelper.remove(item.playerId());
    }

    private void applyLicenseFromItem(@Nullable FeedItem item) {
        // The static flag is set only after setLicence succeeds, so a failed or missing licence
        // lets a later item try again.
        if (sLiteAvLicenseApplied || item == null) {
            return;
        }
        String url = item.licenceUrl != null ? item.licenceUrl.trim() : "";
        String key = item.licenceKey != null ? item.licenceKey.trim() : "";
        if (url.isEmpty() || key.isEmpty()) {
            return;
        }
        try {
            Context appCtx = root.getContext().getApplicationContext();
            TXLiveBase.getInstance().setLicence(appCtx, url, key);
            sLiteAvLicenseApplied = true;
        } catch (Throwable ignore) {
        }
    }

    /**
     * Headers arrive as a JSON object string. Non-string values are converted by getString, and
     * null keys and values are skipped. An item without headers leaves the last applied headers on
     * the shared config.
     */
    private void applyHeadersFromItem(@Nullable FeedItem item) {
        if (item == null || TextUtils.isEmpty(item.headers)) {
            return;
        }
        try {
            JSONObject o = JSON.parseObject(item.headers);
            if (o == null || o.isEmpty()) {
                return;
            }
            Map<String, String> map = new HashMap<>();
            for (String k : o.keySet()) {
                if (k == null) {
                    continue;
                }
                String v = o.getString(k);
                if (v != null) {
                    map.put(k, v);
                }
            }
            if (!map.isEmpty()) {
                playConfig.setHeaders(map);
                player.setConfig(playConfig);
            }
        } catch (Throwable ignore) {
        }
    }

    private void applyRenderMode(@Nullable FeedItem item) {
        // Landscape fullscreen always uses the cropping mode, even when objectFit is contain.
        // objectFit is matched without regard to case.
        boolean full = item != null && item.landscapeFullscreen;
        boolean contain = item != null
                && !full
                && "contain".equalsIgnoreCase(item.objectFit);
        try {
            posterView.setScaleType(
                    contain ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
            // 1：按比例适应，0：铺满裁剪
            player.setRenderMode(contain ? 1 : 0);
            applyVideoVerticalBias(item, contain);
        } catch (Throwable ignore) {
        }
    }

    /**
     * 半屏：仅 translate 向上偏移画面，root 仍全屏，不把画面限制在上半区。
     */
    private void applyVideoVerticalBias(@Nullable FeedItem item, boolean contain) {
        // The half-screen offset applies only to contain mode with halfScreenVideo set. Every
        // other case resets both layers to no vertical offset.
        if (!contain || item == null || !item.halfScreenVideo) {
            videoView.setTranslationY(0f);
            posterView.setTranslationY(0f);
            try {
                if (chromeView != null) {
                    chromeView.relayoutHalfFullscreenBtn(item);
                }
            } catch (Throwable ignore) {
            }
            return;
        }
        // Only a bias strictly between 0 and 1 is used. Anything else, including 0 and 1, falls
        // back to 0.38.
        float bias = item.verticalVideoBias > 0f && item.verticalVideoBias < 1f
                && !Float.isNaN(item.verticalVideoBias)
                ? item.verticalVideoBias
                : 0.38f;
        int h = root.getHeight();
        // Before layout the height is 0, so the offset is cleared and retried on the next UI frame
        // with contain set to true.
        if (h <= 0) {
            videoView.setTranslationY(0f);
            posterView.setTranslationY(0f);
            root.post(() -> applyVideoVerticalBias(item, true));
            return;
        }
        /*
         * bias 为画面中心的相对 Y（0 顶…1 底）。画面居中时中心在 h*0.5；
         * 平移到 bias*h → dy = -(0.5-bias)*h
         */
        float dy = -(h * (0.5f - bias));
        videoView.setTranslationY(dy);
        posterView.setTranslationY(dy);
        // 偏移变化后重新布局半屏全屏按钮
        try {
            if (chromeView != null) {
                chromeView.relayoutHalfFullscreenBtn(item);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * The query string is dropped, so v.mp4?t=1 and v.mp4?t=2 count as the same source. A null or
     * empty src becomes an empty string.
     */
    private static String srcIdentity(@Nullable String src) {
        if (src == null || src.isEmpty()) {
            return "";
        }
        int q = src.indexOf('?');
        return q >= 0 ? src.substring(0, q) : src;
    }

    /**
     * When a has a fileId, only the fileIds are compared and a null fileId on b counts as empty.
     * Otherwise the query-stripped srcs must match, and two empty identities never match.
     */
    private boolean sameSourcePair(@Nullable FeedItem a, @Nullable FeedItem b) {
        if (a == null || b == null) {
            return false;
        }
        if (!TextUtils.isEmpty(a.fileId)) {
            return a.fileId.equals(b.fileId != null ? b.fileId : "");
        }
        String ia = srcIdentity(a.src);
        String ib = srcIdentity(b.src);
        return !TextUtils.isEmpty(ia) && ia.equals(ib);
    }

    private void startItem(@NonNull FeedItem item) {
        try {
            // The previous stream is stopped and firstFrameReady cleared, so events from the old
            // source cannot mark the new one as ready.
            player.stopPlay(false);
        } catch (Throwable ignore) {
        }
        firstFrameReady = false;
        int code;
        String src = item.src;
        // A direct http or https link ending in .mp4 or .m3u8, with an optional query, plays by
        // URL. Otherwise a fileId plays through the auth builder, then any other non-empty src
        // plays by URL, and with neither the result is -1.
        boolean directVodUrl = !TextUtils.isEmpty(src)
                && src.matches("(?i)^https?://.+\\.(mp4|m3u8)(\\?.*)?$");
        if (directVodUrl) {
            code = player.startVodPlay(src);
        } else {
            String fid = item.fileId;
            if (!TextUtils.isEmpty(fid)) {
                TXPlayerAuthBuilder auth = new TXPlayerAuthBuilder();
                auth.setFileId(fid);
                // appId is set only when positive and the sign only when non-empty, so unset
                // fields are left at the builder defaults.
                if (item.appId > 0) {
                    auth.setAppId(item.appId);
                }
                if (!TextUtils.isEmpty(item.pSign)) {
                    auth.setSign(item.pSign);
                }
                code = player.startVodPlay(auth);
            } else if (!TextUtils.isEmpty(src)) {
                code = player.startVodPlay(src);
            } else {
                code = -1;
            }
        }
        // A non-zero result is logged with a 48-character src prefix and reported through onError.
        // firstFrameReady stays false, so later activations try again.
        if (code != 0) {
            Log.w(
                    TAG,
                    "startVodPlay failed code="
                            + code
                            + " idx="
                            + boundPos
                            + " hasSrc="
                            + !TextUtils.isEmpty(item.src)
                            + " srcPrefix="
                            + (item.src != null && item.src.length() > 48 ? item.src.substring(0, 48) : item.src != null ? item.src : "")
                            + " fileId="
                            + (item.fileId != null ? item.fileId : "")
                            + " hasPSign="
                            + !TextUtils.isEmpty(item.pSign)
                            + " appId="
                            + item.appId
                            + " licence="
                            + sLiteAvLicenseApplied);
            if (playbackListener != null && boundItem != null) {
                playbackListener.onError(boundItem, code);
            }
            return;
        }
        Log.i(
                TAG,
                "startVodPlay ok idx="
                        + boundPos
                        + " active="
                        + isActive
                        + " hasSrc="
                        + !TextUtils.isEmpty(item.src));
        // An inactive page is resumed muted so decoding runs until the first-frame event pauses it
        // on a still frame.
        if (!isActive) {
            try {
                player.setMute(true);
                player.resume();
            } catch (Throwable ignore) {
            }
        }
    }

    public void setActive(boolean active) {
        // Re-activating an already active page still runs ensureActivePlayback, so repeated calls
        // repair a stalled or muted player.
        if (isActive == active) {
            if (active && boundItem != null) {
                ensureActivePlayback();
            }
            return;
        }
        isActive = active;

        // With nothing bound, only the flag changes, and the next bind uses it.
        if (boundItem == null) {
            return;
        }

        if (active) {
            userPaused = false;
            hidePoster();
            ensureActivePlayback();
        } else {
            // Deactivation clears the onPlay dedupe and the zoom before turning the page into a
            // muted neighbour preview.
            lastJsPlayNotifyPos = -1;
            resetPinchTransform();
            ensureNeighborPeek();
        }
    }

    private void resetPlayerState() {
        try {
            player.stopPlay(false);
        } catch (Throwable ignore) {
        }
        // Clearing boundItem makes bind see no previous item, so the same source is started again.
        boundItem = null;
        firstFrameReady = false;
    }

    private void stopAndHideVideo() {
        try {
            player.setMute(true);
            player.pause();
            player.stopPlay(false);
        } catch (Throwable ignore) {
        }
        // GONE removes the video surface from layout until an activation or preview path makes it
        // visible again.
        videoView.setVisibility(View.GONE);
    }

    private void showPoster(@Nullable String url) {
        // The pre-increment gives this request its own token. Any later showPoster, hidePoster or
        // release makes the pending result stale.
        final int token = ++posterLoadToken;
        if (TextUtils.isEmpty(url)) {
            posterView.setImageBitmap(null);
            posterView.setVisibility(View.VISIBLE);
            return;
        }
        posterView.setVisibility(View.VISIBLE);
        // The old bitmap is cleared first, so a recycled page never shows the previous item's
        // cover while the new one downloads.
        posterView.setImageBitmap(null);
        POSTER_EXEC.execute(
                () -> {
                    Bitmap bmp = loadBitmap(url);
                    MAIN.post(
                            () -> {
                                // Results are dropped if the token moved on, if the holder was
                                // released, or if the download or decode failed.
                                if (token != posterLoadToken) {
                                    return;
                                }
                                if (boundItem == null || bmp == null) {
                                    return;
                                }
                                posterView.setImageBitmap(bmp);
                                posterView.setVisibility(View.VISIBLE);
                            });
                });
    }

    private void hidePoster() {
        posterLoadToken++;
        posterView.setVisibility(View.GONE);
    }

    /**
     * Runs on the poster pool, with 8 s to connect and 12 s to read. Any failure returns null, and
     * the stream and connection are closed in every case.
     */
    private static Bitmap loadBitmap(String url) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            conn.connect();
            in = conn.getInputStream();
            return BitmapFactory.decodeStream(in);
        } catch (Throwable ignore) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignore2) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** 释放解码资源与封面，并清空绑定状态 */
    public void release() {
        // Bumping the token discards any poster still in flight. The registry entry is removed
        // while boundItem is still known.
        posterLoadToken++;
        if (boundItem != null) {
            FeedTxRegistryHelper.remove(boundItem.playerId());
        }
        try {
            player.stopPlay(true);
        } catch (Throwable ignore) {
        }
        posterView.setImageBitmap(null);
        // Resetting the position and rev to -1 makes the next bind start fresh, with no fast path
        // and no rev match.
        boundItem = null;
        boundPos = -1;
        boundRev = -1;
    }

    /** 当前 Holder 逻辑位置，与 {@link #bind} 中的 logicalIndex 一致 */
    public int getBoundLogicalIndex() {
        // -1 until the first bind and after release. bindChromeOnly also updates it.
        return boundPos;
    }

    /** 设置详情层透明度 */
    public void setChromeScrollAlpha(float alpha) {
        if (chromeView != null) {
            chromeView.setScrollAlpha(alpha);
        }
    }

    /**
     * 临时隐藏或恢复详情层
     */
    public void setChromeLeanHidden(boolean hidden) {
        if (chromeView != null) {
            chromeView.setChromeLeanHidden(hidden);
        }
    }
}
