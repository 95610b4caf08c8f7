/*
 * Lets a ViewPager2 be dragged past its first or last page with a damped offset and, on release
 * beyond a threshold, asks the listener to jump to the opposite end. attach() hooks an item-touch
 * listener onto the pager's internal RecyclerView. That listener passes every intercepted event to
 * handleTouch and never consumes it, so normal paging keeps working. Nothing happens until
 * setItemCount gives a positive count, or while circular mode is enabled. The accumulated drag
 * distances and the last raw Y are shared across the events of one gesture and reset on
 * ACTION_DOWN.
 */
package com.sylelin.douyinfeed;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

/**
 * 边缘阻尼拖动 + 回环判定。
 */
public final class FeedGestureHelper {

    /**
     * The wrap threshold is max(36px, 5% of the page height). A 1920px page gives 96px; a 600px
     * page gives 30px, which is raised to 36px.
     */
    private static final float WRAP_RATIO = 0.05f;
    private static final float WRAP_MIN_PX = 36f;
    /**
     * Finger movement is scaled by this factor before it shifts the view, so a 100px drag moves
     * the list by 42px.
     */
    private static final float EDGE_DAMP = 0.42f;

    public interface Listener {
        /**
         * Receives the damped delta, which is negative when pulling up from the last page and
         * positive when pulling down from the first.
         */
        void onEdgePull(float deltaY);

        /**
         * The ratio is the absolute translation divided by the page height, capped at 1; fromTop
         * is true only for a pull from the first page.
         */
        void onEdgeScroll(int pageIndex, float offsetRatio, int offsetPx, boolean fromTop);

        void onWrapToIndex(int index);

        void onNeedLoadMore();
    }

    private final ViewPager2 viewPager2;
    private final Listener listener;
    private boolean circularEnabled;
    private int lastCount;
    private float pullAccum;
    private float pullAccumFirst;
    private float lastRawY;
    private RecyclerView boundRv;

    public FeedGestureHelper(ViewPager2 viewPager2, Listener listener) {
        this.viewPager2 = viewPager2;
        this.listener = listener;
    }

    /**
     * Works only if the pager's first child is a RecyclerView; otherwise it returns and boundRv
     * stays null. Each call adds another touch listener.
     */
    public void attach() {
        View child = viewPager2.getChildAt(0);
        if (!(child instanceof RecyclerView)) {
            return;
        }
        boundRv = (RecyclerView) child;
        boundRv.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                handleTouch(e, rv);
                return false;
            }
        });
    }

    public void setItemCount(int count) {
        lastCount = count;
    }

    public void setCircularEnabled(boolean enabled) {
        circularEnabled = enabled;
    }

    private void handleTouch(MotionEvent e, RecyclerView rv) {
        if (circularEnabled || listener == null || lastCount <= 0) {
            return;
        }
        int idx = viewPager2.getCurrentItem();
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pullAccum = 0;
            pullAccumFirst = 0;
            lastRawY = e.getRawY();
            rv.setTranslationY(0f);
            return;
        }
        // The baseline is updated for every non-down event, including ones ignored just below, so
        // the next delta is measured from the latest position.
        float dy = e.getRawY() - lastRawY;
        lastRawY = e.getRawY();
        if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP
                && action != MotionEvent.ACTION_CANCEL) {
            return;
        }
        if (action == MotionEvent.ACTION_MOVE && dy == 0f) {
            return;
        }
        // With a single item both flags are true. An upward drag takes the last-page branch and,
        // on release, asks for more data; a downward drag takes the first-page branch but cannot
        // wrap.
        boolean atFirst = idx <= 0;
        boolean atLast = idx >= lastCount - 1;
        // The value is clamped to at least 1 so the ratio never divides by zero before layout.
        float pageH = Math.max(rv.getHeight(), 1);

        // A release with no last move (dy 0) still ends a pull that is under way.
        if (atLast && (dy < 0 || (dy == 0f && pullAccum > 0))) {
            // The raw, undamped distance is accumulated, so the threshold can be reached before
            // the visible offset is.
            pullAccum += Math.abs(dy);
            dy *= EDGE_DAMP;
            // The offset is capped at 0 so the list only moves up from rest. For example, a
            // translation of -20 with dy -50 (damped to -21) becomes -41.
            rv.setTranslationY(Math.min(0f, rv.getTranslationY() + dy));
            listener.onEdgePull(dy);
            int offPx = (int) Math.abs(rv.getTranslationY());
            float ratio = Math.min(1f, offPx / pageH);
            listener.onEdgeScroll(idx, ratio, offPx, false);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                float traPx = Math.abs(rv.getTranslationY());
                float threshold = Math.max(WRAP_MIN_PX, pageH * WRAP_RATIO);
                // Either measure can trigger the wrap. On a 1920px page, a 100px raw pull passes
                // the 96px threshold even though the view moved only 42px.
                if (pullAccum >= threshold || traPx >= threshold) {
                    if (lastCount >= 2) {
                        listener.onWrapToIndex(0);
                    } else {
                        listener.onNeedLoadMore();
                    }
                }
                // The view springs back over 220ms whether or not a wrap was requested.
                rv.animate().translationY(0f).setDuration(220).start();
                pullAccum = 0;
            }
        } else if (atFirst && (dy > 0 || (dy == 0f && pullAccumFirst > 0))) {
            // This branch runs only when dy is positive or zero, so the sum only grows during the
            // pull.
            pullAccumFirst += dy;
            dy *= EDGE_DAMP;
            // The offset is floored at 0 so the list only moves down from rest.
            rv.setTranslationY(Math.max(0f, rv.getTranslationY() + dy));
            listener.onEdgePull(dy);
            int offPx = (int) Math.abs(rv.getTranslationY());
            float ratio = Math.min(1f, offPx / pageH);
            listener.onEdgeScroll(0, ratio, offPx, true);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                float traPx = Math.abs(rv.getTranslationY());
                float threshold = Math.max(WRAP_MIN_PX, pageH * WRAP_RATIO);
                if (pullAccumFirst >= threshold || traPx >= threshold) {
                    if (lastCount >= 2) {
                        listener.onWrapToIndex(lastCount - 1);
                    }
                }
                rv.animate().translationY(0f).setDuration(220).start();
                pullAccumFirst = 0;
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (rv.getTranslationY() != 0f) {
                rv.animate().translationY(0f).setDuration(220).start();
            }
            pullAccum = 0;
            pullAccumFirst = 0;
        }
    }
}
