/*
 * Hosts a vertical ViewPager2 that shows feed pages from FeedPagerAdapter and turns pager, gesture
 * and page-holder events into PageChangeListener calls. Pager positions are converted with
 * toLogical, because the adapter may lay out virtual positions when circular scrolling is on. Feed
 * data arrives as a JSON array string in setFeedListJson, which replaces the items, jumps to a
 * target page and primes nearby pages in a posted block. FeedGestureHelper reports edge drags and
 * wrap-around jumps. The shared suppressCallback flag keeps programmatic jumps from being reported
 * as user page changes.
 */
package com.sylelin.douyinfeed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ViewPager2 宿主：管理 Pager、适配器、手势辅助与页面回调对外交互。
 */
public class FeedPagerHost extends FrameLayout {

    /**
     * Indexes passed here are logical item positions. For events that start in a page holder, the
     * host drops the call when the item is null, so item is never null there.
     */
    public interface PageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onEdgePageScrolled(int position, float positionOffset, int positionOffsetPixels, boolean atStart);

        void onPageChanged(int position, FeedItem item);

        void onPlay(FeedItem item);

        void onError(FeedItem item, int code);

        void onNeedLoadMore();

        void onUserTap(FeedItem item, int index, boolean paused);

        void onUserDoubleTap(FeedItem item, int index, float localX, float localY, float width, float height, float rawX, float rawY);

        void onUserLongPress(FeedItem item, int index);

        void onPinch(FeedItem item, int index, float scale, float translateX, float translateY);

        void onTimeUpdate(FeedItem item, int index, float sec, float duration);

        void onPlayEnd(FeedItem item, int index);

        void onChromeAction(FeedItem item, int index, String type);
    }

    private final ViewPager2 viewPager2;
    private final FeedPagerAdapter adapter;
    private final FeedGestureHelper gestureHelper;
    /**
     * Single receiver that the setter replaces. Null silences all events, since every call site
     * checks it first.
     */
    private PageChangeListener pageChangeListener;
    /**
     * -1 means no pending request. scrollToIndex sets it, and the next setFeedListJson call that
     * changes the feed uses it and clears it; a page the user selects also clears it.
     */
    private int pendingExternalIndex = -1;
    /**
     * Raw JSON of the last applied feed. Because it starts empty, a first null or empty feed
     * counts as unchanged. The comparison is by exact string, so any textual difference, even
     * whitespace, is treated as a new feed.
     */
    private String lastFeedListJson = "";
    /**
     * True only inside scrollToIndexInternal. While it is set, onPageSelected from a programmatic
     * setCurrentItem updates the active index but skips listener calls, load-more and clearing the
     * pending index.
     */
    private boolean suppressCallback;

    public FeedPagerHost(Context context, UniSDKInstance uniSDKInstance) {
        super(context);

        viewPager2 = new ViewPager2(context);
        viewPager2.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        viewPager2.setOffscreenPageLimit(FeedScrollPolicy.offscreenPageLimit());
        viewPager2.setUserInputEnabled(true);

        adapter = new FeedPagerAdapter();
        // Holder events are forwarded only when a listener is set and the item is known; otherwise
        // the event is dropped.
        adapter.setCallbacks(new FeedPagerAdapter.HostCallbacks() {
            @Override
            public void onHolderPlay(FeedItem item) {
                if (pageChangeListener != null && item != null) pageChangeListener.onPlay(item);
            }

            @Override
            public void onHolderError(FeedItem item, int code) {
                if (pageChangeListener != null && item != null) pageChangeListener.onError(item, code);
            }

            @Override
            public void onHolderUserTap(FeedItem item, int index, boolean paused) {
                if (pageChangeListener != null && item != null) {
                    pageChangeListener.onUserTap(item, index, paused);
                }
            }

            @Override
            public void onHolderUserDoubleTap(
                    FeedItem item, int index, float localX, float localY, float width, float height, float rawX, float rawY) {
                if (pageChangeListener != null && item != null) {
                    pageChangeListener.onUserDoubleTap(item, index, localX, localY, width, height, rawX, rawY);
                }
            }

            @Override
            public void onHolderUserLongPress(FeedItem item, int index) {
                if (pageChangeListener != null && item != null) {
                    pageChangeListener.onUserLongPress(item, index);
                }
            }

            @Override
            public void onHolderPinch(FeedItem item, int index, float scale, float translateX, float translateY) {
                if (pageChangeListener != null && item != null) {
                    pageChangeListener.onPinch(item, index, scale, translateX, translateY);
                }
            }

            @Override
            public void onHolderTimeUpdate(FeedItem item, int index, float sec, float duration) {
                if (pageChangeListener != null && item != null) {
                    pageChangeListener.onTimeUpdate(item, index, sec, duration);
                }
            }

            @Override
            public void onHolderPlayEnd(FeedItem item, int index) {
                if (pageChangeListener != null && item != null) {
                    pageChangeListener.onPlayEnd(item, index);
                }
            }

            @Override
            public void onHolderChromeAction(FeedItem item, int index, String type) {
                if (pageChangeListener != null && item != null) {
                    pageChangeListener.onChromeAction(item, index, type);
                }
            }
        });
        viewPager2.setAdapter(adapter);
        addView(viewPager2, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        configureViewPager2Touch(viewPager2);

        gestureHelper = new FeedGestureHelper(viewPager2, new FeedGestureHelper.Listener() {
            @Override
            public void onNeedLoadMore() {
                if (pageChangeListener != null) pageChangeListener.onNeedLoadMore();
            }

            @Override
            public void onEdgePull(float offset) {
            }

            @Override
            public void onEdgeScroll(int position, float positionOffset, int positionOffsetPixels, boolean atStart) {
                if (pageChangeListener != null) {
                    pageChangeListener.onEdgePageScrolled(position, positionOffset, positionOffsetPixels, atStart);
                }
                // Dragging before the first page primes the last page, and dragging past the last
                // page primes page 0, so a wrap lands on a prepared page. The check last > 0 skips
                // this when there is a single item.
                if (atStart && position == 0) {
                    int last = adapter.getItemCountSafe() - 1;
                    if (last > 0) {
                        adapter.primeSinglePagePublic(last);
                    }
                } else if (!atStart && position >= adapter.getItemCountSafe() - 1) {
                    adapter.primeSinglePagePublic(0);
                }
            }

            @Override
            public void onWrapToIndex(int logicalIndex) {
                // ViewPager2's first child is its internal RecyclerView. Any running animation on
                // it is cancelled and its translation reset before the jump, so the new page is
                // not drawn shifted.
                View rv = viewPager2.getChildAt(0);
                if (rv instanceof RecyclerView) {
                    RecyclerView recyclerView = (RecyclerView) rv;
                    recyclerView.animate().cancel();
                    recyclerView.setTranslationY(0f);
                }
                // The jump runs with callbacks suppressed, so the page change is reported here by
                // hand.
                scrollToIndexInternal(logicalIndex, false);
                FeedItem item = adapter.getItemAt(logicalIndex);
                if (pageChangeListener != null && item != null) {
                    pageChangeListener.onPageChanged(logicalIndex, item);
                }
                adapter.primeNeighborPagesWithRetry(logicalIndex);
            }
        });
        gestureHelper.attach();

        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Scroll offsets are reported against the logical page, so virtual positions never
                // reach the listener from this callback.
                int logical = adapter.toLogical(position);
                adapter.applyScrollPeek(logical, positionOffset);
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(logical, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                adapter.setPagerScrollState(state);
                // A new drag cancels the pending dwell prefetch and primes the neighbours of the
                // current page before they scroll into view.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    adapter.cancelDwellPrefetch();
                    int logical = adapter.toLogical(viewPager2.getCurrentItem());
                    adapter.primeNeighborsForScroll(logical);
                } else if (state == ViewPager2.SCROLL_STATE_SETTLING) {
                    int logical = adapter.toLogical(viewPager2.getCurrentItem());
                    adapter.primeNeighborsForScroll(logical);
                } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    int settled = adapter.toLogical(viewPager2.getCurrentItem());
                    adapter.releasePlayersOutsideWindow(settled, FeedScrollPolicy.aliveRadius());
                    adapter.resetScrollPeekTracking();
                    adapter.scheduleDwellPrefetch(settled);
                    adapter.maybeRecenterViewPager(viewPager2);
                }
            }

            @Override
            public void onPageSelected(int position) {
                int logical = adapter.toLogical(position);
                // Runs even when suppressed, so adapter state follows programmatic jumps too.
                adapter.setActiveIndex(logical);
                if (suppressCallback) return;
                // The user has moved on, so a later feed update keeps this page, not an old jump.
                pendingExternalIndex = -1;
                FeedItem item = adapter.getItemAt(logical);
                if (pageChangeListener != null) pageChangeListener.onPageChanged(logical, item);
                int n = adapter.getItemCountSafe();
                // Load-more fires on the last two pages: with n = 10 it fires at logical 8 and 9,
                // and never for an empty feed.
                if (n > 0 && logical >= n - 2 && pageChangeListener != null) {
                    pageChangeListener.onNeedLoadMore();
                }
                // Neighbour priming is posted to run after this callback returns; the dwell
                // prefetch is scheduled immediately.
                viewPager2.post(() -> adapter.primeNeighborPagesWithRetry(logical));
                adapter.scheduleDwellPrefetch(logical);
            }
        });
    }

    public void setPageChangeListener(PageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    /**
     * Unparseable or empty input never clears a feed that already has pages. An identical string
     * only re-primes the current page. Otherwise the target is the index from a pending
     * scrollToIndex, or else the current page, clamped to the new size.
     */
    public void setFeedListJson(String feedListJson) {
        String normalizedJson = feedListJson == null ? "" : feedListJson;
        List<FeedItem> newItems = parseList(feedListJson);
        // Parse failures also yield an empty list, so a bad update cannot blank a feed that is
        // showing.
        if (newItems.isEmpty() && adapter.getItemCountSafe() > 0) {
            return;
        }
        boolean sameFeed = normalizedJson.equals(lastFeedListJson);
        if (sameFeed) {
            // Nothing is reset for an unchanged feed; the current page and its neighbours are
            // primed again after the posted turn.
            viewPager2.post(() -> {
                int logical = adapter.toLogical(viewPager2.getCurrentItem());
                adapter.setActiveIndex(logical);
                adapter.primeInitialFeedWindow(logical);
                adapter.primeNeighborPagesWithRetry(logical);
            });
            return;
        }
        lastFeedListJson = normalizedJson;
        int externalIndex = pendingExternalIndex;
        // The current page is read before setItems, while getCurrentItem still refers to the old
        // list.
        int targetIndex = externalIndex >= 0
                ? externalIndex
                : adapter.toLogical(viewPager2.getCurrentItem());
        adapter.setItems(newItems);
        gestureHelper.setItemCount(newItems.size());
        // Wrap-around needs at least two items.
        gestureHelper.setCircularEnabled(newItems.size() >= 2);
        if (pendingExternalIndex >= 0) {
            targetIndex = pendingExternalIndex;
        }
        pendingExternalIndex = -1;
        if (newItems.isEmpty()) return;
        // Clamp example: a target of 7 with 5 new items becomes 4; a negative target becomes 0.
        if (targetIndex >= newItems.size()) targetIndex = newItems.size() - 1;
        if (targetIndex < 0) targetIndex = 0;
        scrollToIndexInternal(targetIndex, false);
        // Final copy for the lambda. The posted block takes the active index from the pager, but
        // primes around the chosen target.
        int deferredTarget = targetIndex;
        viewPager2.post(() -> {
            int logical = adapter.toLogical(viewPager2.getCurrentItem());
            adapter.setActiveIndex(logical);
            adapter.primeInitialFeedWindow(deferredTarget);
            adapter.primeNeighborPagesWithRetry(deferredTarget);
        });
    }

    public void pauseAllPlayback() {
        adapter.pauseAllPlayback();
    }

    /**
     * Returns false for null params, a missing or empty action, or an unknown action, and actions
     * match case-insensitively. An "index" outside 0..count-1 is ignored, and the current page is
     * used instead.
     */
    public boolean feedPlayerControl(JSONObject params) {
        if (params == null) return false;
        String action = params.getString("action");
        if (action == null || action.isEmpty()) return false;
        int idx = adapter.toLogical(viewPager2.getCurrentItem());
        if (params.containsKey("index")) {
            int req = params.getIntValue("index");
            if (req >= 0 && req < adapter.getItemCountSafe()) {
                idx = req;
            }
        }
        if ("pause".equalsIgnoreCase(action)) {
            return adapter.setPlaybackPausedAt(idx, true);
        }
        if ("play".equalsIgnoreCase(action) || "resume".equalsIgnoreCase(action)) {
            return adapter.setPlaybackPausedAt(idx, false);
        }
        if ("seek".equalsIgnoreCase(action)) {
            double positionSec = params.getDoubleValue("position");
            if (positionSec < 0) positionSec = 0;
            // An absent ratio becomes -1, so only the seconds path is used.
            float ratio = params.containsKey("ratio") ? params.getFloatValue("ratio") : -1f;
            boolean scrub = params.getBooleanValue("scrub");
            int targetIndex = adapter.toLogical(viewPager2.getCurrentItem());
            if (params.containsKey("index")) {
                int requested = params.getIntValue("index");
                if (requested >= 0 && requested < adapter.getItemCountSafe()) {
                    targetIndex = requested;
                }
            }
            boolean resume = !scrub;
            // A ratio in [0, 1] is tried first. If it is absent, out of range or seekAtRatio
            // returns false, the seconds value is used. Scrub seeks do not resume playback.
            if (ratio >= 0f && ratio <= 1f && adapter.seekAtRatio(targetIndex, ratio, resume)) {
                return true;
            }
            // Seconds are truncated to milliseconds, e.g. 2.5 becomes 2500 and 0.0009 becomes 0.
            long positionMs = (long) (positionSec * 1000.0);
            return adapter.seekAt(targetIndex, positionMs, resume);
        }
        if ("chromeLean".equalsIgnoreCase(action)) {
            adapter.setChromeLeanHidden(params.getBooleanValue("hidden"));
            return true;
        }
        if ("relayout".equalsIgnoreCase(action)) {
            relayoutCurrentPage();
            return true;
        }
        return false;
    }

    /**
     * The raw pager position is used here because findViewHolderForAdapterPosition expects adapter
     * positions, not logical ones. Any failure is swallowed, so a missing holder or view simply
     * does nothing.
     */
    private void relayoutCurrentPage() {
        try {
            View rv = viewPager2.getChildAt(0);
            if (!(rv instanceof RecyclerView)) return;
            RecyclerView recyclerView = (RecyclerView) rv;
            int pos = viewPager2.getCurrentItem();
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pos);
            if (holder instanceof FeedPageViewHolder) {
                ((FeedPageViewHolder) holder).relayoutVideoSurface();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a change to a nonzero size triggers a relayout; the first layout from 0x0 counts as
        // a change.
        if (w > 0 && h > 0 && (w != oldw || h != oldh)) {
            relayoutCurrentPage();
        }
    }

    public void setVideoPinchTransform(float scale, float translateX, float translateY) {
        int idx = adapter.toLogical(viewPager2.getCurrentItem());
        adapter.setPinchTransformAt(idx, scale, translateX, translateY);
    }

    /**
     * The index is remembered so that a feed update arriving later lands on it instead of the
     * current page.
     */
    public void scrollToIndex(int index, boolean smoothScroll) {
        pendingExternalIndex = index;
        scrollToIndexInternal(index, smoothScroll);
    }

    public int getCurrentItem() {
        return adapter.toLogical(viewPager2.getCurrentItem());
    }

    public int getPagerHeightPx() {
        // Never below 1, so it can serve as a divisor even before layout.
        return Math.max(viewPager2.getHeight(), 1);
    }

    /** 写入分页高度、RecyclerView 平移量与各可见页顶部偏移。 */
    public void enrichPageScrollDetail(Map<String, Object> detail) {
        if (detail == null) return;
        try {
            detail.put("pageHeightPx", getPagerHeightPx());
            int recyclerTy = 0;
            View rv = viewPager2.getChildAt(0);
            if (rv instanceof RecyclerView) {
                RecyclerView recyclerView = (RecyclerView) rv;
                // Page tops are shifted by the RecyclerView translation, e.g. a child top of 1920
                // with a translation of -300 is reported as 1620. Keys are logical indexes as
                // strings, children without an adapter position are skipped, and the map is added
                // only when non-empty.
                recyclerTy = Math.round(recyclerView.getTranslationY());
                detail.put("recyclerTranslateYPx", recyclerTy);
                JSONObject chromePageTops = new JSONObject();
                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                    View child = recyclerView.getChildAt(i);
                    if (child == null) continue;
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
                    if (holder == null) continue;
                    int adapterPos = holder.getAdapterPosition();
                    if (adapterPos < 0) continue;
                    int logical = adapter.toLogical(adapterPos);
                    chromePageTops.put(String.valueOf(logical), child.getTop() + recyclerTy);
                }
                if (!chromePageTops.isEmpty()) {
                    detail.put("chromePageTops", chromePageTops);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns without moving when there are no items and clamps the index into range. In circular
     * mode, a smooth scroll targets toVirtualNearLogical of the current position, while an instant
     * jump targets centerVirtualForLogical.
     */
    private void scrollToIndexInternal(int index, boolean smoothScroll) {
        if (adapter.getItemCountSafe() <= 0) return;
        if (index < 0) index = 0;
        if (index >= adapter.getItemCountSafe()) index = adapter.getItemCountSafe() - 1;
        suppressCallback = true;
        int target = adapter.isCircularEnabled()
                ? (smoothScroll
                        ? adapter.toVirtualNearLogical(index, viewPager2.getCurrentItem())
                        : adapter.centerVirtualForLogical(index))
                : index;
        viewPager2.setCurrentItem(target, smoothScroll);
        adapter.setActiveIndex(index);
        suppressCallback = false;
    }

    /**
     * Each array element becomes a FeedItem whose index is its array position. A parse error stops
     * the loop but keeps the items read so far, and null or blank text gives an empty list.
     */
    private List<FeedItem> parseList(String feedListJson) {
        List<FeedItem> out = new ArrayList<>();
        if (feedListJson == null || feedListJson.trim().isEmpty()) return out;
        try {
            JSONArray arr = JSON.parseArray(feedListJson);
            if (arr == null) return out;
            for (int i = 0; i < arr.size(); i++) {
                FeedItem item = FeedItem.fromJson(arr.getJSONObject(i), i);
                item.index = i;
                out.add(item);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    public Map<String, Object> buildVersionInfo() {
        // Copies the core build map first, so engine, count and current overwrite any keys of the
        // same name.
        Map<String, Object> out = new HashMap<>(DouyinFeedCoreBuild.toEngineMap());
        out.put("engine", "ViewPager2");
        out.put("count", adapter.getItemCountSafe());
        out.put("current", adapter.toLogical(viewPager2.getCurrentItem()));
        return out;
    }

    private void configureViewPager2Touch(ViewPager2 vp) {
        // Clipping is turned off at each level so that translated pages outside the pager bounds
        // stay visible.
        setClipChildren(false);
        vp.setClipChildren(false);
        View child = vp.getChildAt(0);
        if (!(child instanceof RecyclerView)) return;
        RecyclerView rv = (RecyclerView) child;
        rv.setClipToPadding(false);
        rv.setClipChildren(false);
        rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rv.setItemViewCacheSize(4);
        adapter.attachRecyclerView(rv);
        // When a page view attaches, the page at the adapter's active index ensures playback and
        // every other page ensures its neighbour peek. Views that have no adapter position yet are
        // skipped.
        rv.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                RecyclerView.ViewHolder vh = rv.getChildViewHolder(view);
                if (!(vh instanceof FeedPageViewHolder)) return;
                int pos = vh.getAdapterPosition();
                if (pos < 0) return;
                int logical = adapter.toLogical(pos);
                if (logical == adapter.activeIndexForHost()) {
                    ((FeedPageViewHolder) vh).ensureActivePlayback();
                } else {
                    ((FeedPageViewHolder) vh).ensureNeighborPeek();
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        // On down and move, both ancestor chains are told not to intercept, so enclosing
        // containers cannot take the gesture. Returning false leaves the event to the
        // RecyclerView.
        rv.setOnTouchListener((view, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                requestDisallowInterceptTouchEvent(true);
            }
            return false;
        });
    }
}
