package com.sylelin.douyinfeed;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Feed pager adapter.
 * Circular: large virtual item count mapped to the real feed index (index % n).
 */
public final class FeedPagerAdapter extends RecyclerView.Adapter<FeedPageViewHolder> {

    public interface HostCallbacks {
        void onHolderPlay(FeedItem item);

        void onHolderError(FeedItem item, int code);

        void onHolderTimeUpdate(FeedItem item, int logicalIndex, float position, float duration);

        void onHolderPlayEnd(FeedItem item, int logicalIndex);

        void onHolderUserTap(FeedItem item, int logicalIndex, boolean paused);

        void onHolderUserLongPress(FeedItem item, int logicalIndex);

        void onHolderChromeAction(FeedItem item, int logicalIndex, String actionKey);

        void onHolderUserDoubleTap(
                FeedItem item,
                int logicalIndex,
                float localX,
                float localY,
                float width,
                float height,
                float rawX,
                float rawY);

        void onHolderPinch(FeedItem item, int logicalIndex, float scale, float translateX, float translateY);
    }

    private HostCallbacks callbacks;
    private final List<FeedItem> items = new ArrayList<>();
    /**
     * The holder set is weak, so entries vanish once a holder is otherwise unreachable.
     * pauseAllPlayback iterates a copy.
     */
    private final Set<FeedPageViewHolder> liveHolders =
            Collections.newSetFromMap(new WeakHashMap<FeedPageViewHolder, Boolean>());
    private int activeIndex = -1;
    private RecyclerView hostRecyclerView;
    /** Applied to every attached page and to each page on bind. */
    private boolean chromeLeanHidden;
    /** Mirrors the host pager scroll state; gates dwell prefetch and play callbacks. */
    private int pagerScrollState = androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE;

    /** Delayed neighbor warm-up; cancelled on scroll. */
    private Runnable dwellPrefetchRunnable;
    private int dwellPrefetchGen;

    /** Last logical base + offset fed to {@link #applyScrollPeek}. */
    private int lastScrollBase = -1;
    private float lastScrollOffset;
    private long lastScrollPeekAtMs;
    private float lastScrollPeekOffsetVal;

    private static final int VIRTUAL_RING = 512;

    public FeedPagerAdapter() {
        // Ids follow the logical page, so after a jump in the ring or an append, the holder
        // already playing a page (activated before layout) is the one that shows it wherever it
        // lands, not a second copy beside it.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return toLogical(position);
    }

    public void setCallbacks(HostCallbacks c) {
        callbacks = c;
    }

    public void attachRecyclerView(RecyclerView rv) {
        hostRecyclerView = rv;
    }

    public void setPagerScrollState(int state) {
        pagerScrollState = state;
    }

    /** Logical index of the currently active feed page. */
    int activeIndexForHost() {
        return activeIndex;
    }

    /**
     * Replace backing list. Equal fingerprint → only re-apply the active index.
     * Same play sources → patch chrome on attached holders without rebinding.
     * Otherwise pause playback (except for an append) and rebind everything.
     */
    public void setItems(List<FeedItem> next) {
        // The adapter keeps its own list, so later changes to the caller's list do not shift
        // positions under RecyclerView. The FeedItem objects themselves are shared.
        List<FeedItem> copy = new ArrayList<>();
        if (next != null) {
            copy.addAll(next);
        }
        // The full fingerprint is checked first so an identical list costs no rebind. An empty
        // list never matches in playSourcesEqual, so a change to or from empty always reaches the
        // full rebind.
        if (itemsEqual(items, copy)) {
            setActiveIndex(activeIndex);
            return;
        }
        if (playSourcesEqual(items, copy)) {
            items.clear();
            items.addAll(copy);
            applyChromeOnlyToAttached();
            return;
        }
        // Playback is silenced before the rebind, except for an append (the old pages keep their
        // sources), where the shown page plays on. pauseAllPlayback also resets activeIndex to -1,
        // so after notifyDataSetChanged no page binds as active until setActiveIndex is called
        // again.
        if (copy.size() <= items.size() || !playSourcesEqual(items, copy.subList(0, items.size()))) pauseAllPlayback();
        items.clear();
        items.addAll(copy);
        notifyDataSetChanged();
    }

    /** Strip the query string so it does not count as a source change. */
    private static String srcIdentity(String src) {
        if (src == null || src.isEmpty()) return "";
        int q = src.indexOf('?');
        return q >= 0 ? src.substring(0, q) : src;
    }

    /** Same play source and video layout in both lists. */
    private static boolean playSourcesEqual(List<FeedItem> a, List<FeedItem> b) {
        if (a == null || b == null || a.size() != b.size() || a.isEmpty()) return false;
        for (int i = 0; i < a.size(); i++) {
            FeedItem x = a.get(i);
            FeedItem y = b.get(i);
            if (x == null || y == null) return false;
            if (!strEq(x.videoid, y.videoid)) return false;
            // pSign and src only count when there is no fileId.
            if (!strEq(x.fileId, y.fileId)) return false;
            // fileId must match in any case. pSign and src are compared only when fileId is empty,
            // and src is compared without its query string.
            if (x.fileId == null || x.fileId.isEmpty()) {
                if (!strEq(x.pSign, y.pSign)) return false;
                if (!strEq(srcIdentity(x.src), srcIdentity(y.src))) return false;
            }
            if (!strEq(x.objectFit, y.objectFit)) return false;
            if (x.halfScreenVideo != y.halfScreenVideo || x.landscapeFullscreen != y.landscapeFullscreen) return false;
            // The bias is compared with a 0.001 tolerance so float rounding does not count as a
            // layout change.
            if (Math.abs(x.verticalVideoBias - y.verticalVideoBias) > 0.001f) return false;
        }
        return true;
    }

    /**
     * Play sources unchanged — patch chrome on bound holders without a full rebind.
     */
    private void applyChromeOnlyToAttached() {
        RecyclerView rv = hostRecyclerView;
        if (rv == null) return;
        for (int i = 0; i < rv.getChildCount(); i++) {
            RecyclerView.ViewHolder h = rv.getChildViewHolder(rv.getChildAt(i));
            if (!(h instanceof FeedPageViewHolder)) continue;
            FeedPageViewHolder vh = (FeedPageViewHolder) h;
            // Pages without a current adapter position are skipped, and so are those whose logical
            // index has no backing item.
            int v = vh.getAdapterPosition();
            if (v == RecyclerView.NO_POSITION) continue;
            int logical = toLogical(v);
            FeedItem it = getItemAt(logical);
            if (it == null) continue;
            vh.bindChromeOnly(it, logical);
        }
    }

    /** Null and empty strings compare equal. */
    private static boolean strEq(String a, String b) {
        // A null value matches both null and an empty string, in either argument order.
        if (a == null) return b == null || b.isEmpty();
        return a.equals(b == null ? "" : b);
    }

    /** Full field fingerprint; avoids a redundant rebind when the new list is the same. */
    private static boolean itemsEqual(List<FeedItem> a, List<FeedItem> b) {
        if (a == null || b == null || a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            FeedItem oa = a.get(i);
            FeedItem ob = b.get(i);
            if (oa == null || ob == null) return false;
            if (oa.rev != ob.rev) return false;
            if (!strEq(oa.src, ob.src)) return false;
            if (!strEq(oa.fileId, ob.fileId)) return false;
            if (!strEq(oa.pSign, ob.pSign)) return false;
            if (!strEq(oa.likeIconUrl, ob.likeIconUrl)) return false;
            if (!strEq(oa.likesText, ob.likesText)) return false;
            if (!strEq(oa.collectIconUrl, ob.collectIconUrl)) return false;
            if (!strEq(oa.collectText, ob.collectText)) return false;
            if (!strEq(oa.followIconUrl, ob.followIconUrl)) return false;
            if (oa.showFollow != ob.showFollow) return false;
            if (!strEq(oa.authorName, ob.authorName)) return false;
            if (!strEq(oa.title, ob.title)) return false;
            if (!strEq(oa.commentIconUrl, ob.commentIconUrl)) return false;
            if (!strEq(oa.commentsText, ob.commentsText)) return false;
            if (!strEq(oa.shareIconUrl, ob.shareIconUrl)) return false;
            if (!strEq(oa.sharesText, ob.sharesText)) return false;
            if (!strEq(oa.spinAvatarUrl, ob.spinAvatarUrl)) return false;
            if (!strEq(oa.objectFit, ob.objectFit)) return false;
            if (oa.halfScreenVideo != ob.halfScreenVideo
                    || oa.landscapeFullscreen != ob.landscapeFullscreen) return false;
            if (oa.halfScreenBtnTopPx != ob.halfScreenBtnTopPx) return false;
            if (oa.metaBottomPx != ob.metaBottomPx || oa.railBottomPx != ob.railBottomPx) return false;
            if (oa.showHalfFullscreenBtn != ob.showHalfFullscreenBtn) return false;
            if (Math.abs(oa.verticalVideoBias - ob.verticalVideoBias) > 0.001f) return false;
            if (oa.chromeSeq != ob.chromeSeq) return false;
            if (oa.titleExpanded != ob.titleExpanded || oa.showTitleExpand != ob.showTitleExpand) return false;
            if (!strEq(oa.titleExpandLabel, ob.titleExpandLabel)) return false;
            if (oa.liked != ob.liked || oa.collected != ob.collected || oa.authorFollowed != ob.authorFollowed) return false;
        }
        return true;
    }

    public int getItemCountSafe() {
        return items.size();
    }

    /** Infinite scroll requires ≥2 backing items. */
    public boolean isCircularEnabled() {
        return items.size() >= 2;
    }

    public int getVirtualItemCount() {
        int n = items.size();
        if (n <= 0) return 0;
        // A single item is one page with no wrap, and an empty list has no pages.
        if (n == 1) return 1;
        return n * VIRTUAL_RING;
    }

    public int toLogical(int position) {
        int n = items.size();
        if (n <= 0) return 0;
        if (n == 1) return 0;
        // Java's % keeps the sign of the dividend, so a negative position gives a negative
        // remainder, and adding n brings it back into 0..n-1. For example, n=5 and position -3
        // give m=-3, which maps to 2.
        int m = position % n;
        return m < 0 ? m + n : m;
    }

    /**
     * Virtual position in the middle of the ring for a logical index, so the pager
     * can scroll both ways without hitting an end.
     */
    public int centerVirtualForLogical(int logical) {
        int n = items.size();
        if (n <= 0) return 0;
        if (n == 1) return 0;
        if (logical < 0) logical = 0;
        if (logical >= n) logical = n - 1;
        int block = VIRTUAL_RING / 2;
        // This starts half a ring in. For example, n=5 and ring 512 give block 256, so logical 2
        // maps to 1282 out of 2560 virtual pages, which leaves roughly 1280 pages of travel in
        // each direction.
        return n * block + logical;
    }

    /**
     * Virtual position with the given logical index that lies nearest to {@code virtual}.
     */
    public int toVirtualNearLogical(int logical, int virtual) {
        int n = items.size();
        if (n <= 1) return 0;
        // The shift is folded into about ±n/2, so the result is the copy of the logical page
        // closest to the current one. For example, with n=5 and virtual 1282 (logical 2), logical
        // 4 gives 1284 and logical 0 gives 1280 (shift -2), not 1283.
        int shift = logical - toLogical(virtual);
        while (shift > n / 2) shift -= n;
        while (shift < -n / 2) shift += n;
        return virtual + shift;
    }

    public void maybeRecenterViewPager(ViewPager2 pager) {
        if (pager == null || !isCircularEnabled()) return;
        int n = items.size();
        int total = getVirtualItemCount();
        int cur = pager.getCurrentItem();
        // The margin is four full laps from either end. For example, n=5 gives a total of 2560 and
        // a margin of 20, so the pager re-centres when the current item is below 20 or above 2539.
        // The jump is not animated and lands on the same logical page.
        int margin = n * 4;
        if (cur < margin || cur > total - margin - 1) {
            int logical = toLogical(cur);
            int newV = centerVirtualForLogical(logical);
            pager.setCurrentItem(newV, false);
        }
    }

    /** Backing item at a logical index, or null when out of range. */
    public FeedItem getItemAt(int logicalIndex) {
        if (logicalIndex < 0 || logicalIndex >= items.size()) return null;
        return items.get(logicalIndex);
    }

    /**
     * @param index logical feed index; negative refreshes all pages.
     */
    public void setActiveIndex(int index) {
        int prev = activeIndex;
        activeIndex = index;
        int n = items.size();
        if (n <= 0) return;

        // A negative index refreshes the pages without a payload, so each one fully rebinds. Since
        // -1 matches no logical index, every page binds as inactive. In circular mode the shown
        // pages sit at virtual positions, where ring copies share a stable id that a change
        // notice cannot tell apart, so the attached pages are rebound directly.
        if (index < 0) {
            RecyclerView rv = hostRecyclerView;
            if (!isCircularEnabled() || rv == null) {
                notifyItemRangeChanged(0, n);
                return;
            }
            for (int i = 0; i < rv.getChildCount(); i++) {
                RecyclerView.ViewHolder h = rv.getChildViewHolder(rv.getChildAt(i));
                if (h instanceof FeedPageViewHolder && h.getAdapterPosition() >= 0) {
                    onBindViewHolder((FeedPageViewHolder) h, h.getAdapterPosition());
                }
            }
            return;
        }

        // The previous page is deactivated only when it was in range and differs from the new one.
        // If it is not attached, an "active" payload lets its next bind pick up the state.
        if (prev >= 0 && prev < n && prev != index) {
            FeedPageViewHolder prevHolder = findAttachedHolder(prev);
            if (prevHolder != null) prevHolder.setActive(false);
            else notifyItemChanged(prev, "active");
        }

        FeedPageViewHolder nextHolder = findAttachedHolder(index);
        if (nextHolder != null) {
            nextHolder.setActive(true);
            RecyclerView rv = hostRecyclerView;
            if (rv != null) {
                // This repeats setActive(true) 120 ms later. It is skipped if the active index has
                // moved on or no holder is bound to it by then.
                rv.postDelayed(() -> {
                    FeedPageViewHolder h = findAttachedHolder(index);
                    if (h != null && index == activeIndex) h.setActive(true);
                }, 120);
            }
        } else {
            notifyItemChanged(index, "active");
        }
        primeNeighborPages(index);
    }

    /** Rebinds the active page. */
    public void notifyActiveItemChanged() {
        int n = items.size();
        if (n <= 0 || activeIndex < 0 || activeIndex >= n) return;
        // In circular mode the page sits at a virtual position, where ring copies share a stable id,
        // so its attached holder is rebound directly.
        FeedPageViewHolder h = findAttachedHolder(activeIndex);
        if (isCircularEnabled() && h != null && h.getAdapterPosition() >= 0) {
            onBindViewHolder(h, h.getAdapterPosition());
        } else {
            notifyItemChanged(activeIndex);
        }
    }

    /** First attach: ViewPager2/RecyclerView may not bind neighbors until layout settles. */
    public void primeInitialFeedWindow(int activeIndex) {
        int n = items.size();
        if (n <= 0 || activeIndex < 0) return;
        // The index is clamped to the last item, so an index past the end primes the tail of the
        // feed.
        int idx = Math.min(activeIndex, n - 1);
        primeNeighborPages(idx);
        RecyclerView rv = hostRecyclerView;
        if (rv == null) return;
        rv.post(() -> primeNeighborPages(idx));
        rv.postDelayed(() -> primeNeighborPagesWithRetry(idx), 120);
    }

    /** Warm prev/active/next pages. */
    public void primeNeighborPages(int activeIndex) {
        int n = items.size();
        if (n <= 0 || activeIndex < 0) return;
        int from = Math.max(0, activeIndex - 1);
        int to = Math.min(n - 1, activeIndex + 1);
        for (int i = from; i <= to; i++) primeSinglePage(i);
    }

    public void primeNeighborPagesWithRetry(int activeIndex) {
        primeNeighborPages(activeIndex);
        RecyclerView rv = hostRecyclerView;
        if (rv == null) return;
        // Each call bumps the generation, so pending retries from an earlier call return without
        // priming. The retries run at 80, 220, 520 and 920 ms.
        final int gen = ++primeRetryGen;
        int[] delays = {80, 220, 520, 920};
        for (int d : delays) {
            rv.postDelayed(() -> {
                if (gen != primeRetryGen) return;
                primeNeighborPages(activeIndex);
            }, d);
        }
    }

    private int primeRetryGen;

    private void primeSinglePage(int index) {
        FeedPageViewHolder h = findAttachedHolder(index);
        if (h == null) return;
        if (index == activeIndex) h.setActive(true);
        else h.ensureNeighborPeek();
    }

    /** Public entry to prime a single page. */
    public void primeSinglePagePublic(int index) {
        primeSinglePage(index);
    }

    /** Clears drag scroll tracking and restores full chrome alpha. */
    public void resetScrollPeekTracking() {
        lastScrollBase = -1;
        lastScrollOffset = 0f;
        lastScrollPeekAtMs = 0L;
        lastScrollPeekOffsetVal = 0f;
        applyChromeScrollAlphaToAttached(0f);
    }

    /**
     * Real-time drag peek: maps ViewPager {@code position + positionOffset} to a logical
     * neighbor and warms the pages around it.
     *
     * @param position       ViewPager onPageScrolled position.
     * @param positionOffset 0..1 between {@code position} and {@code position+1}.
     */
    public void applyScrollPeek(int position, float positionOffset) {
        int n = items.size();
        if (n <= 0 || position < 0) return;
        int base = wrapLogical(position, n);
        // The target must be resolved before lastScrollBase and lastScrollOffset are overwritten
        // below, because resolveScrollTargetIndex compares against the previous sample.
        int target = resolveScrollTargetIndex(base, positionOffset, n);
        lastScrollBase = base;
        lastScrollOffset = positionOffset;

        primeAttachedPeek(base);
        if (n > 1) {
            primeAttachedPeek(wrapLogical(base + 1, n));
            primeAttachedPeek(wrapLogical(base - 1, n));
        }
        applyChromeScrollAlphaToAttached(positionOffset);
        // On a fast scroll the pending dwell warm-up is dropped and target priming is skipped for
        // this sample.
        if (noteFastScroll(positionOffset)) {
            cancelDwellPrefetch();
            return;
        }
        // Any offset beyond the 0.02 rest band cancels the pending dwell warm-up.
        if (positionOffset > 0.02f) {
            cancelDwellPrefetch();
        }
        // The target's neighbours are primed once the offset passes either the decode or the meta
        // ratio, whichever is lower.
        if (positionOffset >= FeedScrollPolicy.decodeRatio()
                || positionOffset >= FeedScrollPolicy.metaRatio()) {
            primeNeighborPages(target);
        }
    }

    /**
     * Drag chrome dim: fully opaque near rest, fading toward a 0.15 floor as the offset grows.
     */
    private static float chromeScrollAlphaFromOffset(float offset) {
        // This is a worked curve. Offsets of 0.006 or less give alpha 1. An offset of 0.04 gives
        // t=0.25, lifted≈0.354 and alpha≈0.71. Any offset of 0.16 or more gives 1-0.82=0.18.
        if (offset <= 0.006f) return 1f;
        float swipeT = Math.min(1f, Math.max(0f, offset) / 0.16f);
        float lifted = (float) Math.pow(swipeT, 0.75);
        return Math.max(0.15f, 1f - 0.82f * Math.min(1f, lifted));
    }

    private void applyChromeScrollAlphaToAttached(float offset) {
        RecyclerView rv = hostRecyclerView;
        if (rv == null) return;
        float a = chromeScrollAlphaFromOffset(offset);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (child == null) continue;
            RecyclerView.ViewHolder h = rv.getChildViewHolder(child);
            if (h instanceof FeedPageViewHolder) {
                ((FeedPageViewHolder) h).setChromeScrollAlpha(a);
            }
        }
    }

    private static int wrapLogical(int logical, int n) {
        if (n <= 0) return 0;
        if (n == 1) return 0;
        int m = logical % n;
        return m < 0 ? m + n : m;
    }

    /**
     * Decide the settle-target logical index from drag offset. A growing offset on the same
     * base points to {@code base+1}, a shrinking one to {@code base}; otherwise jump to
     * {@code base+1} only past {@link FeedScrollPolicy#snapPageRatio()}.
     */
    private int resolveScrollTargetIndex(int base, float offset, int n) {
        if (offset <= 0.02f) return wrapLogical(base, n);
        // Direction is only read when the base is unchanged since the last sample. A 0.002 dead
        // band keeps small jitter from flipping the target.
        if (lastScrollBase == base) {
            if (offset > lastScrollOffset + 0.002f) return wrapLogical(base + 1, n);
            if (offset < lastScrollOffset - 0.002f) return wrapLogical(base, n);
        }
        if (offset >= FeedScrollPolicy.snapPageRatio()) return wrapLogical(base + 1, n);
        return wrapLogical(base, n);
    }

    private boolean noteFastScroll(float offset) {
        long now = SystemClock.elapsedRealtime();
        long last = lastScrollPeekAtMs;
        // A sample counts as fast only when a previous sample exists (a time of 0 means none, as
        // after a reset), it arrived within the policy window, and the offset jumped by more than
        // 0.12.
        boolean fast = last > 0 && (now - last) < FeedScrollPolicy.fastScrollWindowMs()
                && Math.abs(offset - lastScrollPeekOffsetVal) > 0.12f;
        lastScrollPeekAtMs = now;
        lastScrollPeekOffsetVal = offset;
        return fast;
    }

    /** Deferred neighbor warm-up; does not run during drag. */
    public void scheduleDwellPrefetch(int activeIndex) {
        // Any earlier pending warm-up is cancelled first, so at most one is queued. Nothing is
        // scheduled while the pager is dragging or settling.
        cancelDwellPrefetch();
        if (activeIndex < 0 || items.isEmpty()) return;
        if (pagerScrollState != androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE) return;
        // cancelDwellPrefetch increments the generation, so a runnable that has already been
        // dequeued still exits when its captured value is stale. Scroll state is checked again
        // because it may change during the delay.
        final int gen = dwellPrefetchGen;
        final int delay = FeedScrollPolicy.dwellPrefetchMs();
        dwellPrefetchRunnable = () -> {
            if (gen != dwellPrefetchGen) return;
            if (pagerScrollState != androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE) return;
            int n = items.size();
            int radius = FeedScrollPolicy.dwellPrefetchRadius();
            // Pages are primed outward, alternating after and before, up to the radius. There is
            // no wrap, so indices outside 0..n-1 are skipped.
            for (int d = 1; d <= radius; d++) {
                int after = activeIndex + d;
                if (after < n) primeSinglePage(after);
                int before = activeIndex - d;
                if (before >= 0) primeSinglePage(before);
            }
        };
        RecyclerView rv = hostRecyclerView;
        // Without an attached RecyclerView the runnable is stored but never posted.
        if (rv != null) rv.postDelayed(dwellPrefetchRunnable, delay);
    }

    public void cancelDwellPrefetch() {
        dwellPrefetchGen++;
        RecyclerView rv = hostRecyclerView;
        if (rv != null && dwellPrefetchRunnable != null) {
            rv.removeCallbacks(dwellPrefetchRunnable);
        }
        dwellPrefetchRunnable = null;
    }

    /**
     * Pause bound holders outside active±radius, keeping their poster.
     */
    void releasePlayersOutsideWindow(int activeIndex, int radius) {
        RecyclerView rv = hostRecyclerView;
        if (rv == null || activeIndex < 0) return;
        int n = items.size();
        int from = Math.max(0, activeIndex - radius);
        int to = Math.min(n - 1, activeIndex + radius);
        // This scans every logical index, and each lookup scans the attached children.
        for (int logical = 0; logical < n; logical++) {
            if (logical >= from && logical <= to) continue;
            FeedPageViewHolder h = findAttachedHolder(logical);
            if (h != null) {
                FeedItem it = getItemAt(logical);
                if (it != null) h.pauseOffscreenKeepPoster(it);
            }
        }
    }

    /**
     * Prime the page at {@code activeIndex} and its direct neighbors (wrapping when circular).
     */
    public void primeNeighborsForScroll(int activeIndex) {
        int n = items.size();
        if (n <= 0 || activeIndex < 0) return;
        // In circular mode the neighbours wrap, so page 0's previous page is n-1. With n=2 the
        // previous and next pages are the same page.
        if (isCircularEnabled()) {
            int center = wrapLogical(activeIndex, n);
            int prev = wrapLogical(center - 1, n);
            int next = wrapLogical(center + 1, n);
            primeSinglePage(center);
            if (prev != center) primeSinglePage(prev);
            if (next != center) primeSinglePage(next);
            return;
        }
        int from = Math.max(0, activeIndex - 1);
        int to = Math.min(n - 1, activeIndex + 1);
        for (int i = from; i <= to; i++) {
            // In this branch "active" means the adapter's field, not the parameter, which shadows
            // it.
            if (i == this.activeIndex) {
                FeedPageViewHolder h = findAttachedHolder(i);
                if (h != null) h.setActive(true);
            } else {
                FeedPageViewHolder h = findAttachedHolder(i);
                if (h != null) h.ensureNeighborPeek();
            }
        }
    }

    /** True while the pager is dragging or settling. */
    private boolean isPagerScrolling() {
        return pagerScrollState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_DRAGGING
                || pagerScrollState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_SETTLING;
    }

    private void primeAttachedPeek(int logicalIndex) {
        FeedPageViewHolder h = findAttachedHolder(logicalIndex);
        if (h == null) return;
        if (logicalIndex == activeIndex) h.setActive(true);
        else h.ensureNeighborPeek();
    }

    private FeedPageViewHolder findAttachedHolder(int logicalIndex) {
        RecyclerView rv = hostRecyclerView;
        if (rv == null) return null;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            RecyclerView.ViewHolder h = rv.getChildViewHolder(child);
            if (h instanceof FeedPageViewHolder) {
                FeedPageViewHolder pg = (FeedPageViewHolder) h;
                // Matching is by bound logical index, not adapter position. When several attached
                // pages share a logical index, the first child in layout order is returned.
                if (pg.getBoundLogicalIndex() == logicalIndex) return pg;
            }
        }
        return null;
    }

    public void pauseAllPlayback() {
        // The weak set is copied before iterating, because entries can vanish whenever a holder
        // becomes otherwise unreachable.
        for (FeedPageViewHolder h : new ArrayList<>(liveHolders)) {
            if (h != null) h.silenceForTabLeave();
        }
        // Also silence attached children directly.
        RecyclerView rv = hostRecyclerView;
        if (rv != null) {
            for (int i = 0; i < rv.getChildCount(); i++) {
                View child = rv.getChildAt(i);
                if (child == null) continue;
                RecyclerView.ViewHolder h = rv.getChildViewHolder(child);
                if (h instanceof FeedPageViewHolder) {
                    ((FeedPageViewHolder) h).silenceForTabLeave();
                }
            }
        }
        // Until setActiveIndex runs again, the play, time-update and play-end forwarding checks
        // compare against -1.
        activeIndex = -1;
    }

    /** Jump to a playback offset on the page at a logical index. */
    public boolean seekAt(int logicalIndex, long ms, boolean resume) {
        FeedPageViewHolder h = findAttachedHolder(logicalIndex);
        if (h != null) {
            h.seekToMs(ms, resume);
            return true;
        }
        // Holder may not be bound yet; retry after layout.
        RecyclerView rv = hostRecyclerView;
        if (rv != null) {
            rv.postDelayed(() -> {
                FeedPageViewHolder h2 = findAttachedHolder(logicalIndex);
                if (h2 != null) h2.seekToMs(ms, resume);
            }, 80L);
            return true;
        }
        return false;
    }

    public boolean seekAtRatio(int logicalIndex, float ratio, boolean resume) {
        FeedPageViewHolder h = findAttachedHolder(logicalIndex);
        if (h != null) {
            return h.seekToRatio(ratio, resume);
        }
        // Unlike seekAt, this returns false whenever the page is not bound yet, even though a
        // retry is posted.
        RecyclerView rv = hostRecyclerView;
        if (rv != null) {
            rv.postDelayed(() -> {
                FeedPageViewHolder h2 = findAttachedHolder(logicalIndex);
                if (h2 != null) h2.seekToRatio(ratio, resume);
            }, 80L);
        }
        return false;
    }

    public void setPinchTransformAt(int logicalIndex, float scale, float translateX, float translateY) {
        FeedPageViewHolder h = findAttachedHolder(logicalIndex);
        if (h != null) h.setPinchTransform(scale, translateX, translateY);
    }

    /** Applies lean-hidden chrome to all attached pages and remembers it for later binds. */
    public void setChromeLeanHidden(boolean leanHidden) {
        chromeLeanHidden = leanHidden;
        RecyclerView rv = hostRecyclerView;
        if (rv == null) return;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (child == null) continue;
            RecyclerView.ViewHolder h = rv.getChildViewHolder(child);
            if (h instanceof FeedPageViewHolder) {
                ((FeedPageViewHolder) h).setChromeLeanHidden(leanHidden);
            }
        }
    }

    public boolean setPlaybackPausedAt(int logicalIndex, boolean paused) {
        FeedPageViewHolder h = findAttachedHolder(logicalIndex);
        if (h == null) return false;
        if (paused) h.pauseUserPlayback();
        else {
            // After pauseAllPlayback no page is active, so play makes this page active again.
            if (activeIndex < 0) setActiveIndex(logicalIndex);
            h.resumeUserPlayback();
        }
        return true;
    }

    @Override
    public FeedPageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FeedPageViewHolder holder = new FeedPageViewHolder(parent.getContext());
        liveHolders.add(holder);
        holder.setPlaybackListener(new FeedPageViewHolder.PlaybackListener() {
            @Override
            public void onPlay(FeedItem item) {
                if (item == null || callbacks == null) return;
                // Play is forwarded only for the active item, and not while the user is dragging.
                // Play reports during settling still pass.
                if (item.index != activeIndex) return;
                // Ignore play reports while the user is dragging.
                if (pagerScrollState == RecyclerView.SCROLL_STATE_DRAGGING) return;
                callbacks.onHolderPlay(item);
            }

            @Override
            public void onError(FeedItem item, int code) {
                if (callbacks != null) callbacks.onHolderError(item, code);
            }

            @Override
            public void onTimeUpdate(FeedItem item, int logicalIndex, float s, float d) {
                if (item != null && callbacks != null && logicalIndex == activeIndex) {
                    callbacks.onHolderTimeUpdate(item, logicalIndex, s, d);
                }
            }

            @Override
            public void onPlayEnd(FeedItem item, int logicalIndex) {
                if (item != null && callbacks != null && logicalIndex == activeIndex) {
                    callbacks.onHolderPlayEnd(item, logicalIndex);
                }
            }
        });
        holder.setInteractionListener(new FeedPageViewHolder.InteractionListener() {
            @Override
            public void onUserTap(FeedItem item, int logicalIndex, boolean paused) {
                if (callbacks != null) callbacks.onHolderUserTap(item, logicalIndex, paused);
            }

            @Override
            public void onUserDoubleTap(
                    FeedItem item,
                    int logicalIndex,
                    float localX,
                    float localY,
                    float width,
                    float height,
                    float rawX,
                    float rawY) {
                if (callbacks != null) {
                    callbacks.onHolderUserDoubleTap(
                            item,
                            logicalIndex,
                            localX,
                            localY,
                            width,
                            height,
                            rawX,
                            rawY);
                }
            }

            @Override
            public void onUserLongPress(FeedItem item, int logicalIndex) {
                if (callbacks != null) callbacks.onHolderUserLongPress(item, logicalIndex);
            }

            @Override
            public void onPinch(FeedItem item, int logicalIndex, float scale, float translateX, float translateY) {
                if (callbacks != null) callbacks.onHolderPinch(item, logicalIndex, scale, translateX, translateY);
            }
        });
        holder.setChromeActionListener((item, logicalIndex, actionKey) -> {
            if (callbacks != null) callbacks.onHolderChromeAction(item, logicalIndex, actionKey);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull FeedPageViewHolder holder, int position) {
        int logical = toLogical(position);
        holder.bind(getItemAt(logical), logical, logical == activeIndex);
        // The current lean-hidden state is reapplied after every bind, so recycled pages follow
        // it.
        holder.setChromeLeanHidden(chromeLeanHidden);
    }

    @Override
    public void onBindViewHolder(
            @NonNull FeedPageViewHolder holder,
            int position,
            @NonNull List<Object> payloads
    ) {
        // An empty payload list means a full bind. A list containing "active" only toggles the
        // active state. Any other payload falls back to a full bind.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }
        if (payloads.contains("active")) {
            holder.setActive(toLogical(position) == activeIndex);
            return;
        }
        onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return getVirtualItemCount();
    }

    @Override
    public void onViewRecycled(@NonNull FeedPageViewHolder holder) {
        // The holder leaves the live set before release, so pauseAllPlayback no longer reaches it.
        liveHolders.remove(holder);
        holder.release();
        super.onViewRecycled(holder);
    }
}
