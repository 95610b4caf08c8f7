/*
 * Builds and drives the overlay drawn over one feed page: author and title text at the bottom
 * left, a right-hand column with avatar, follow badge, four counted action blocks and a spinning
 * disc, and a centred 「全屏播放」 button shown only for half-screen video. bind copies a FeedItem's
 * text, counts and icon URLs into these views and positions them from the item and the page size.
 * Icons load through a shared three-thread pool, a shared LRU cache and a main-thread handler, and
 * a per-bind token drops results meant for an earlier item. Taps become action strings passed with
 * the bound item and its index to the ChromeActionListener, and each press that lands in an
 * interactive area first runs the suppress-arm callback. Touches outside those areas are declined,
 * so views beneath the overlay receive them, and visibility combines two hide flags with a clamped
 * scroll alpha.
 */
package com.sylelin.douyinfeed;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 抖音式页内 chrome：左下作者/标题、右侧按钮栏与「全屏播放」按钮
 */
public final class FeedPageChromeView extends FrameLayout {

    /**
     * Receives each tap on the chrome as the item bound at that moment, its logical index and one
     * of the action strings passed to fireAction, such as "like", "follow" or "landscapeEnter".
     */
    public interface ChromeActionListener {
        void onChromeAction(FeedItem item, int logicalIndex, String action);
    }

    /**
     * Static, so the three download threads are shared by every instance of this view; each cache
     * miss in loadUrlInto queues one task here.
     */
    private static final ExecutorService IMG_EXEC = Executors.newFixedThreadPool(3);
    /**
     * Brings download results back to the main thread, where the ImageViews may be changed.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Bounded: the least recently used bitmaps go once it holds 64. */
    private static final LruCache<String, Bitmap> ICON_CACHE = new LruCache<String, Bitmap>(64);
    /**
     * Key for the view tag that records which URL an ImageView shows or is waiting for;
     * loadUrlInto compares it to skip reloads and to drop stale results.
     */
    private static final int TAG_ICON_URL = 1892686849;

    private ChromeActionListener actionListener;
    /**
     * Set by bind or relayoutHalfFullscreenBtn; fireAction reports this item, so a tap refers to
     * whatever is bound when it happens.
     */
    private FeedItem boundItem;
    /**
     * Stays -1 until the first bind.
     */
    private int boundIndex = -1;
    /**
     * Run on each press in an interactive area and on each action; any exception it throws is
     * swallowed by armSuppressEarly.
     */
    private Runnable suppressArmListener;

    /** 复用槽位时图标异步 post 的代次，防旧任务覆盖新页 */
    private int imageLoadToken;

    private final FrameLayout metaWrap;
    private final TextView authorView;
    private final TextView titleView;
    private final TextView titleExpandView;
    private final ImageView avatarView;
    private final ImageView likeIcon;
    private final TextView likeText;
    private final ImageView commentIcon;
    private final TextView commentText;
    private final ImageView collectIcon;
    private final TextView collectText;
    private final ImageView shareIcon;
    private final TextView shareText;
    private final LinearLayout railColumn;
    private final ImageView spinView;
    private final FrameLayout followWrap;
    private final ImageView followView;
    private final TextView halfFullscreenBtn;

    private final ObjectAnimator spinAnimator;

    /**
     * Kept separately so the last clamped alpha can be applied again once both hide flags are
     * cleared.
     */
    private float chromeScrollAlpha = 1f;
    /**
     * Either hide flag makes the whole overlay GONE regardless of alpha; both must be false for it
     * to show.
     */
    private boolean chromeHiddenForZoom;
    private boolean chromeHiddenForLean;

    /**
     * Builds the whole view tree once; later binds only change text, images, visibility and
     * margins. The root itself is not clickable, which together with dispatchTouchEvent lets taps
     * outside the child areas pass through.
     */
    public FeedPageChromeView(Context context) {
        super(context);
        setClickable(false);
        setFocusable(false);

        // ---- 左下角：纯文案（无按钮包裹），单击无反应 ----
        metaWrap = new FrameLayout(context);
        // Clickable with an empty listener so a tap on the text area is consumed here instead of
        // reaching whatever lies under the overlay.
        metaWrap.setClickable(true);
        metaWrap.setFocusable(true);
        metaWrap.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { /* 吃点击 */ }
        });
        // The arm listener returns false, so it only reports the press and the click still goes
        // ahead.
        metaWrap.setOnTouchListener(chromeArmTouchListener());
        LayoutParams metaLp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        // The bottom margin set here holds only until updateChromeBottomMargins replaces it on
        // bind or size change.
        metaLp.leftMargin = rpx(28f);
        metaLp.rightMargin = rpx(152f);
        metaLp.bottomMargin = rpx(300f);
        addView(metaWrap, metaLp);

        // 半屏态「全屏播放」按钮，独立加在根节点
        halfFullscreenBtn = new TextView(context);
        halfFullscreenBtn.setText("全屏播放");
        halfFullscreenBtn.setTextColor(Color.WHITE);
        halfFullscreenBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, rpx(28f));
        halfFullscreenBtn.setGravity(Gravity.CENTER);
        halfFullscreenBtn.setPadding(rpx(32f), rpx(12f), rpx(32f), rpx(12f));
        GradientDrawable halfBtnBg = new GradientDrawable();
        halfBtnBg.setCornerRadius(rpx(36f));
        halfBtnBg.setColor(Color.argb(140, 0, 0, 0));
        halfBtnBg.setStroke(Math.max(1, rpx(2f)), Color.argb(90, 255, 255, 255));
        halfFullscreenBtn.setBackground(halfBtnBg);
        halfFullscreenBtn.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { fireAction("landscapeEnter"); }
        });
        halfFullscreenBtn.setClickable(true);
        halfFullscreenBtn.setFocusable(true);
        LayoutParams halfLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        halfLp.topMargin = rpx(360f);
        addView(halfFullscreenBtn, halfLp);
        // Children added after this one are drawn above it, so bind and applyChromeVisibility
        // bring the button forward again whenever it is shown.
        halfFullscreenBtn.bringToFront();

        // meta 内列：作者 → 标题
        LinearLayout metaInner = new LinearLayout(context);
        metaInner.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding scales with the screen but never drops under 12 px.
        metaInner.setPadding(0, 0, 0, Math.max(12, rpx(24f)));
        metaWrap.addView(metaInner, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        authorView = new TextView(context);
        authorView.setTextColor(Color.WHITE);
        authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rpx(32f));
        authorView.setTypeface(Typeface.DEFAULT_BOLD);
        authorView.setMaxLines(1);
        authorView.setEllipsize(TextUtils.TruncateAt.END);
        authorView.setIncludeFontPadding(false);
        authorView.setClickable(true);
        authorView.setFocusable(true);
        authorView.setPadding(0, 0, 0, 0);
        authorView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { fireAction("author"); }
        });
        LinearLayout.LayoutParams authorLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        authorLp.bottomMargin = rpx(16f);
        metaInner.addView(authorView, authorLp);

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rpx(28f));
        // Two lines by default; bind lifts the limit when the item says its title is expanded.
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setIncludeFontPadding(false);
        titleView.setLineSpacing(0f, 1.05f);
        titleView.setPadding(0, 0, 0, 0);
        titleView.setClickable(true);
        titleView.setFocusable(true);
        // Tapping the title reports "titleAbsorb"; the separate expand label below reports
        // "titleExpand".
        titleView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { fireAction("titleAbsorb"); }
        });
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = 0;
        metaInner.addView(titleView, titleLp);

        // 收起 / 展开（放在文案列内）
        titleExpandView = new TextView(context);
        titleExpandView.setTextColor(Color.argb(210, 255, 255, 255));
        titleExpandView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rpx(26f));
        titleExpandView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams expandLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        expandLp.topMargin = rpx(6f);
        titleExpandView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { fireAction("titleExpand"); }
        });
        metaInner.addView(titleExpandView, expandLp);

        // 右侧：头像 + 纵向按钮
        railColumn = new LinearLayout(context);
        railColumn.setOrientation(LinearLayout.VERTICAL);
        railColumn.setGravity(Gravity.CENTER_HORIZONTAL);
        railColumn.setClickable(true);
        railColumn.setFocusable(true);
        // 吃掉落在侧栏列间隙的点击
        railColumn.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { /* no-op，点到具体按钮会先由子 View 处理 */ }
        });
        // 按下时提前触发 suppress arm
        railColumn.setOnTouchListener(chromeArmTouchListener());
        // The 120-rpx width matches each action block, so the column's bounds, which
        // pointInChromeInteractive uses as its hit area, are just that strip.
        LayoutParams railLp = new LayoutParams(
                rpx(120f),
                LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        railLp.rightMargin = rpx(8f);
        // updateChromeBottomMargins uses this same default unless the item supplies railBottomPx.
        railLp.bottomMargin = rpx(168f) + 200;
        addView(railColumn, railLp);

        // Holds the avatar at the top and the follow badge at the bottom; the slot is taller than
        // the avatar, so the badge overlaps the avatar's lower edge.
        FrameLayout avatarLayer = new FrameLayout(context);
        LinearLayout.LayoutParams avatarSlotLp = new LinearLayout.LayoutParams(
                rpx(104f),
                rpx(120f));
        avatarSlotLp.bottomMargin = rpx(16f);
        railColumn.addView(avatarLayer, avatarSlotLp);

        avatarView = new ImageView(context);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The white ring is drawn by the oval background; padding equal to the stroke plus
        // crop-to-padding keeps the image inside that ring.
        final int avatarStroke = Math.max(2, rpx(5f));
        final int avatarSize = rpx(98f);
        GradientDrawable avatarBg = new GradientDrawable();
        avatarBg.setShape(GradientDrawable.OVAL);
        avatarBg.setStroke(avatarStroke, Color.WHITE);
        avatarBg.setColor(Color.BLACK);
        avatarView.setBackground(avatarBg);
        avatarView.setPadding(avatarStroke, avatarStroke, avatarStroke, avatarStroke);
        avatarView.setCropToPadding(true);
        // Width and height are zero before layout, so the fixed avatar size stands in to give a
        // non-empty circle; the diameter is the shorter side, anchored at the top-left.
        avatarView.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                int w = view.getWidth() > 0 ? view.getWidth() : avatarSize;
                int h = view.getHeight() > 0 ? view.getHeight() : avatarSize;
                int d = Math.min(w, h);
                outline.setOval(0, 0, d, d);
            }
        });
        avatarView.setClipToOutline(true);
        avatarView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { fireAction("author"); }
        });
        avatarLayer.addView(avatarView, new FrameLayout.LayoutParams(
                avatarSize,
                avatarSize,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));

        // The wrapper takes the click and the inner image does not, so the whole badge area
        // reports "follow".
        followWrap = new FrameLayout(context);
        followWrap.setClickable(true);
        followWrap.setFocusable(true);
        followView = new ImageView(context);
        followView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        followView.setClickable(false);
        followView.setFocusable(false);
        followWrap.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { fireAction("follow"); }
        });
        followWrap.addView(followView, new FrameLayout.LayoutParams(
                rpx(36f),
                rpx(36f),
                Gravity.CENTER));
        FrameLayout.LayoutParams followLp = new FrameLayout.LayoutParams(
                rpx(44f),
                rpx(44f),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        followLp.bottomMargin = rpx(4f);
        avatarLayer.addView(followWrap, followLp);

        // Each call appends one block to the rail in this order and returns its icon and count
        // views for bind to fill.
        RailBlock like = addRailBlock(railColumn, "like");
        likeIcon = like.icon;
        likeText = like.text;

        RailBlock comment = addRailBlock(railColumn, "comment");
        commentIcon = comment.icon;
        commentText = comment.text;

        RailBlock collect = addRailBlock(railColumn, "collect");
        collectIcon = collect.icon;
        collectText = collect.text;

        RailBlock share = addRailBlock(railColumn, "share");
        shareIcon = share.icon;
        shareText = share.text;

        // A ring background around a circular image that rotates continuously; tapping the image
        // reports "railVoid".
        FrameLayout spinWrap = new FrameLayout(context);
        GradientDrawable spinBg = new GradientDrawable();
        spinBg.setShape(GradientDrawable.OVAL);
        spinBg.setStroke(Math.max(2, rpx(4f)), Color.argb(140, 255, 255, 255));
        spinWrap.setBackground(spinBg);
        spinView = new ImageView(context);
        spinView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // 点击走 railVoid 动作
        spinView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { fireAction("railVoid"); }
        });
        spinView.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                int d = Math.min(view.getWidth(), view.getHeight());
                outline.setOval(0, 0, d, d);
            }
        });
        spinView.setClipToOutline(true);
        FrameLayout.LayoutParams spinImgLp = new FrameLayout.LayoutParams(
                rpx(96f),
                rpx(96f),
                Gravity.CENTER);
        spinWrap.addView(spinView, spinImgLp);
        LinearLayout.LayoutParams spinWrapLp = new LinearLayout.LayoutParams(
                rpx(96f),
                rpx(96f));
        spinWrapLp.topMargin = rpx(10f);
        railColumn.addView(spinWrap, spinWrapLp);

        // One full turn every 16 seconds at constant speed, repeating without end; it starts here,
        // independent of bind.
        spinAnimator = ObjectAnimator.ofFloat(spinView, View.ROTATION, 0f, 360f);
        spinAnimator.setDuration(16000);
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.start();
    }

    /**
     * Pairs the icon and count views created by addRailBlock so the constructor can keep them in
     * final fields.
     */
    private static final class RailBlock {
        final ImageView icon;
        final TextView text;

        RailBlock(ImageView icon, TextView text) {
            this.icon = icon;
            this.text = text;
        }
    }

    /** 每个点赞/评论/收藏/分享各自一块：图标 + 数字文案，整块可点 */
    private RailBlock addRailBlock(LinearLayout parent, String action) {
        // The block is clickable while its icon and count are not, so a tap anywhere in it reports
        // the action; its touch listener arms suppression on press before the click fires.
        LinearLayout block = new LinearLayout(getContext());
        block.setOrientation(LinearLayout.VERTICAL);
        block.setGravity(Gravity.CENTER_HORIZONTAL);
        block.setClickable(true);
        block.setFocusable(true);
        block.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { fireAction(action); }
        });
        // 按下时提前触发 suppress arm
        block.setOnTouchListener(chromeArmTouchListener());
        block.setPadding(rpx(8f), rpx(4f), rpx(8f), rpx(4f));
        LinearLayout.LayoutParams blockLp = new LinearLayout.LayoutParams(
                rpx(120f),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        blockLp.bottomMargin = rpx(14f);
        parent.addView(block, blockLp);

        // A fixed 104-rpx square centring a 62-rpx icon, so icons of any aspect ratio take the
        // same space.
        FrameLayout tabWrap = new FrameLayout(getContext());
        tabWrap.setClickable(false);
        tabWrap.setFocusable(false);
        block.addView(tabWrap, new LinearLayout.LayoutParams(
                rpx(104f),
                rpx(104f)));

        ImageView iconTab = new ImageView(getContext());
        iconTab.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconTab.setClickable(false);
        iconTab.setFocusable(false);
        tabWrap.addView(iconTab, new FrameLayout.LayoutParams(
                rpx(62f),
                rpx(62f),
                Gravity.CENTER));

        TextView countTab = new TextView(getContext());
        countTab.setTextColor(Color.argb(235, 255, 255, 255));
        countTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, rpx(26f));
        countTab.setGravity(Gravity.CENTER);
        countTab.setClickable(false);
        countTab.setFocusable(false);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textLp.topMargin = rpx(6f);
        block.addView(countTab, textLp);

        return new RailBlock(iconTab, countTab);
    }

    /**
     * A null listener is allowed; fireAction then reports nothing.
     */
    public void setChromeActionListener(ChromeActionListener l) {
        actionListener = l;
    }

    /** 按下 chrome 交互区或触发动作时回调 */
    public void setSuppressArmListener(Runnable r) {
        suppressArmListener = r;
    }

    /**
     * A new listener per view that arms suppression on ACTION_DOWN and returns false so the view's
     * own click handling still runs.
     */
    private View.OnTouchListener chromeArmTouchListener() {
        return new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent ev) {
                if (ev != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    armSuppressEarly();
                }
                return false;
            }
        };
    }

    /**
     * Any Throwable from the callback is swallowed so a failing callback cannot break touch
     * dispatch or a click.
     */
    private void armSuppressEarly() {
        try {
            Runnable r = suppressArmListener;
            if (r != null) r.run();
        } catch (Throwable ignored) { }
    }

    /** 纵向滚动透明度，钳到 [0.15, 1] */
    public void setScrollAlpha(float a) {
        // Example: 0.05 becomes 0.15 and 1.4 becomes 1, so scrolling never fades the overlay out
        // completely.
        chromeScrollAlpha = Math.max(0.15f, Math.min(1f, a));
        applyChromeVisibility();
    }

    /** 缩放时整页 chrome 隐藏 */
    public void setChromeHiddenForZoom(boolean hidden) {
        chromeHiddenForZoom = hidden;
        applyChromeVisibility();
    }

    /** 独立于缩放的 chrome 隐藏开关 */
    public void setChromeLeanHidden(boolean hidden) {
        chromeHiddenForLean = hidden;
        applyChromeVisibility();
    }

    /**
     * Called after every state change. When hidden it returns early, leaving alpha and the
     * full-screen button as they were until the overlay shows again.
     */
    private void applyChromeVisibility() {
        if (chromeHiddenForZoom || chromeHiddenForLean) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        setAlpha(chromeScrollAlpha);

        // 「全屏播放」只在半屏态显示
        if (halfFullscreenBtn != null) {
            // Half-screen means the bound item is a half-screen video that is not already in
            // landscape full screen; with no bound item the button stays hidden.
            boolean half = boundItem != null
                    && boundItem.halfScreenVideo
                    && !boundItem.landscapeFullscreen;
            halfFullscreenBtn.setVisibility(half ? VISIBLE : GONE);
            if (half) {
                updateHalfFullscreenBtnTop(boundItem);
                halfFullscreenBtn.bringToFront();
            }
        }
    }

    /**
     * Fills every view on each call, including reused pages, so null fields on the new item clear
     * what an earlier item showed. A null item hides the overlay and leaves the views as they
     * were; fireAction then reports nothing.
     */
    public void bind(FeedItem item, int logicalIndex) {
        boundItem = item;
        boundIndex = logicalIndex;

        if (item == null) {
            setVisibility(GONE);
            return;
        }
        // A zero or negative value on the item keeps the alpha last set through setScrollAlpha.
        if (item.chromeScrollAlpha > 0f) {
            chromeScrollAlpha = Math.max(0.15f, Math.min(1f, item.chromeScrollAlpha));
        }
        applyChromeVisibility();

        // Each bind takes a new token; image callbacks queued by earlier binds compare it with
        // imageLoadToken and drop their result.
        final int token = ++imageLoadToken;

        String author = item.authorName != null ? item.authorName : "";
        // Adds "@" only when missing: a name already starting with it is kept, and a null name
        // shows just "@".
        authorView.setText(author.startsWith("@") ? author : ("@" + author));
        String title = item.title != null ? item.title : "";
        titleView.setText(title);
        titleView.setVisibility(title.isEmpty() ? GONE : VISIBLE);
        // Integer.MAX_VALUE removes the line limit while the item is marked expanded.
        titleView.setMaxLines(item.titleExpanded ? Integer.MAX_VALUE : 2);
        if (item.showTitleExpand) {
            titleExpandView.setVisibility(VISIBLE);
            // A label supplied by the item wins; otherwise the text follows titleExpanded.
            titleExpandView.setText(!TextUtils.isEmpty(item.titleExpandLabel)
                    ? item.titleExpandLabel
                    : (item.titleExpanded ? "▲ 收起" : "▼ 展开"));
        } else {
            titleExpandView.setVisibility(GONE);
        }

        likeText.setText(safe(item.likesText));
        commentText.setText(safe(item.commentsText));
        collectText.setText(safe(item.collectText));
        shareText.setText(safe(item.sharesText));

        // The badge background is rebuilt on every bind: grey when the author is followed, the
        // accent colour otherwise.
        followWrap.setVisibility(item.showFollow ? VISIBLE : GONE);
        GradientDrawable followBg = new GradientDrawable();
        followBg.setShape(GradientDrawable.OVAL);
        if (item.authorFollowed) {
            followBg.setColor(Color.argb(200, 72, 72, 72));
        } else {
            followBg.setColor(Color.argb(255, 254, 44, 85));
        }
        followWrap.setBackground(followBg);
        loadUrlInto(followView, item.followIconUrl, token);

        loadUrlInto(avatarView, item.avatarUrl, token);
        // Resets any tint and alpha left on these icons by the previous item.
        if (likeIcon != null) {
            likeIcon.clearColorFilter();
            likeIcon.setAlpha(1f);
        }
        if (collectIcon != null) {
            collectIcon.clearColorFilter();
            collectIcon.setAlpha(1f);
        }
        loadUrlInto(likeIcon, item.likeIconUrl, token, false);
        loadUrlInto(commentIcon, item.commentIconUrl, token, false);
        loadUrlInto(collectIcon, item.collectIconUrl, token, false);
        loadUrlInto(shareIcon, item.shareIconUrl, token, false);
        // Applied after the loads because cache hits and unchanged URLs clear the colour filter
        // inside loadUrlInto; downloads that finish later reapply these states in their callback.
        applyLikeIconState(likeIcon, item.liked);
        applyCollectIconState(collectIcon, item.collected);

        // The spinning disc falls back to the author avatar when the item gives no separate image.
        String spinUrl = !TextUtils.isEmpty(item.spinAvatarUrl) ? item.spinAvatarUrl : item.avatarUrl;
        loadUrlInto(spinView, spinUrl, token);

        // Both depend on getHeight, which is zero before the first layout; onSizeChanged repeats
        // them once the real size is known.
        updateChromeBottomMargins(item);
        updateHalfFullscreenBtnTop(item);

        // 半屏态显示「全屏播放」并置顶
        if (halfFullscreenBtn != null) {
            // Same condition as applyChromeVisibility but taken from the new item; the elevation
            // lifts the button above its siblings.
            boolean half = item.halfScreenVideo && !item.landscapeFullscreen;
            halfFullscreenBtn.setVisibility(half ? VISIBLE : GONE);
            halfFullscreenBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, rpx(28f));
            halfFullscreenBtn.setPadding(rpx(32f), rpx(12f), rpx(32f), rpx(12f));
            if (half) {
                halfFullscreenBtn.setElevation(12f);
                halfFullscreenBtn.bringToFront();
            }
        }
    }

    /** 设置左下文案与右侧 rail 的底边距；item 给出的值优先 */
    private void updateChromeBottomMargins(FeedItem item) {
        // Example: a 2000 px page gives 2000 × 0.14 + 36 = 316, capped to 220; an 800 px page
        // gives 112 + 36 = 148. Pages of 400 px or less, including before layout, use rpx(220).
        final int h = getHeight();
        int labelBottom;
        if (h > 400) {
            labelBottom = Math.max(120, Math.min(220, (int) (h * 0.14f) + 36));
        } else {
            labelBottom = rpx(220f);
        }
        int railBottom = rpx(168f) + 200;
        // Positive item values replace the computed margins; the label margin still has a 68 px
        // floor, while the rail value is used as given.
        if (item != null && item.metaBottomPx > 0) {
            labelBottom = item.metaBottomPx;
        }
        if (labelBottom < 68) labelBottom = 68;
        if (item != null && item.railBottomPx > 0) {
            railBottom = item.railBottomPx;
        }
        if (metaWrap != null) {
            LayoutParams mlp = (LayoutParams) metaWrap.getLayoutParams();
            if (mlp != null) {
                // Gravity is reset to bottom-start on each call, replacing the constructor's
                // bottom-only gravity.
                mlp.gravity = Gravity.BOTTOM | Gravity.START;
                mlp.height = LayoutParams.WRAP_CONTENT;
                mlp.bottomMargin = labelBottom;
                metaWrap.setLayoutParams(mlp);
            }
        }
        if (railColumn != null) {
            LayoutParams rlp = (LayoutParams) railColumn.getLayoutParams();
            if (rlp != null) {
                rlp.bottomMargin = railBottom;
                railColumn.setLayoutParams(rlp);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs only when an item is bound and the size really changed, since both placements
        // depend on the page size.
        if (boundItem != null && (w != oldw || h != oldh)) {
            updateChromeBottomMargins(boundItem);
            updateHalfFullscreenBtnTop(boundItem);
        }
    }

    /**
     * 用最新 item（为 null 时沿用已绑定的）重新定位「全屏播放」。
     */
    public void relayoutHalfFullscreenBtn(FeedItem item) {
        // Replaces the bound item without rebinding text or images, so later taps also report this
        // item.
        if (item != null) boundItem = item;
        updateHalfFullscreenBtnTop(boundItem);
    }

    /**
     * 「全屏播放」置于估算的视频底边之下；页面尚无高度时用 halfScreenBtnTopPx 或默认值，
     * 并在布局后重算一次。
     */
    private void updateHalfFullscreenBtnTop(FeedItem item) {
        // Position comes from the top margin alone, so the bottom margin is zeroed.
        if (halfFullscreenBtn == null || item == null) return;
        LayoutParams lp = (LayoutParams) halfFullscreenBtn.getLayoutParams();
        if (lp == null) {
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = 0;
        int pageH = getHeight();
        int pageW = getWidth();
        // Before layout: use the item's halfScreenBtnTopPx when above 40, else rpx(520), with an
        // 80 px floor, then post a rerun for after layout; the rerun uses whatever item is bound
        // by then.
        if (pageH <= 0) {
            int fb = item.halfScreenBtnTopPx > 40 ? item.halfScreenBtnTopPx : rpx(520f);
            lp.topMargin = Math.max(80, fb);
            halfFullscreenBtn.setLayoutParams(lp);
            // 布局后再算一次
            post(new Runnable() {
                @Override public void run() {
                    if (boundItem != null) updateHalfFullscreenBtnTop(boundItem);
                }
            });
            return;
        }
        int frameBottom = estimateHalfVideoContentBottom(item, pageW, pageH);
        int gap = Math.max(28, rpx(56f));
        int top = frameBottom + gap;
        // An item value above 40 can only push the button lower, never higher.
        if (item.halfScreenBtnTopPx > 40) {
            top = Math.max(top, item.halfScreenBtnTopPx);
        }
        // 不压到左下文案区
        int safeTop = Math.max(120,
                pageH - (item.metaBottomPx > 40 ? Math.max(72, item.metaBottomPx - 24) : rpx(160f)) - rpx(56f));
        // safeTop keeps the button above the bottom-left text: page height minus the text margin
        // (metaBottomPx less 24 but at least 72, or rpx(160)) minus rpx(56), never under 120.
        if (top > safeTop) top = safeTop;
        // 不高于画面 48% 处
        int minTop = Math.round(pageH * 0.48f);
        // If the clamps left the button above 48% of the page, the video-based position wins when
        // it is itself at or below that line, even over the text area; otherwise the 48% line is
        // used. Example: top clamped to 400, minTop 480, video bottom plus gap 700 gives 700.
        if (top < minTop) {
            if (frameBottom + gap >= minTop) {
                top = frameBottom + gap;
            } else {
                top = minTop;
            }
        }
        // The final top margin is never below 80 px. An unchanged margin is not set again: this runs
        // during layout, and setting the params would ask for another layout pass.
        if (lp.topMargin == Math.max(80, top)) return;
        lp.topMargin = Math.max(80, top);
        halfFullscreenBtn.setLayoutParams(lp);
    }

    /**
     * 估算半屏视频画面底边的 y；页面无尺寸时按 62% 高度兜底。
     */
    private int estimateHalfVideoContentBottom(FeedItem item, int pageW, int pageH) {
        // Its only caller passes a positive height, so this branch matters only for a zero width,
        // which yields 62% of the height.
        if (pageW <= 0 || pageH <= 0) {
            return Math.round(pageH * 0.62f);
        }
        // verticalVideoBias 无效时取 0.38
        float bias = item.verticalVideoBias;
        // The video's centre sits at bias × page height, since the centred top is moved by (0.5 −
        // bias) × height; 0.5 means centred, and values outside (0, 1) or NaN become 0.38.
        if (bias <= 0f || bias >= 1f || Float.isNaN(bias)) bias = 0.38f;

        float fitW = item.videoPixelW;
        float fitH = item.videoPixelH;
        float displayH;
        // With known pixel sizes the video is fitted inside the page keeping its aspect ratio;
        // otherwise a 16:9 height is assumed, capped at 55% of the page.
        if (fitW > 1f && fitH > 1f) {
            float scale = Math.min(pageW / fitW, pageH / fitH);
            displayH = fitH * scale;
        } else {
            displayH = Math.min(pageH * 0.55f, pageW * 9f / 16f);
        }

        // Example: page 1080 × 2400, video 1920 × 1080: scale 0.5625, displayH 607.5, centred top
        // 896.25, bias 0.38 moves it up 288, so the bottom is 896.25 − 288 + 607.5 = 1215.75,
        // returned as 1216.
        float top  = (pageH - displayH) * 0.5f;
        float biasOffset = ((0.5f - bias) * pageH);
        return Math.round(top - biasOffset + displayH);
    }

    /**
     * Liked paints the whole icon one colour through SRC_IN, keeping only its shape; unliked
     * removes the tint and uses the same 0.95 alpha loadUrlInto gives loaded icons.
     */
    private void applyLikeIconState(ImageView iv, boolean liked) {
        if (iv == null) return;
        if (liked) {
            iv.setColorFilter(new PorterDuffColorFilter(
                    Color.parseColor("#FE2C55"), PorterDuff.Mode.SRC_IN));
            iv.setAlpha(1f);
        } else {
            iv.clearColorFilter();
            iv.setAlpha(0.95f);
        }
    }

    /**
     * Same scheme as the like icon, with its own colour for the collected state.
     */
    private void applyCollectIconState(ImageView iv, boolean collected) {
        if (iv == null) return;
        if (collected) {
            iv.setColorFilter(new PorterDuffColorFilter(
                    Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN));
            iv.setAlpha(1f);
        } else {
            iv.clearColorFilter();
            iv.setAlpha(0.95f);
        }
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Arms suppression even when nothing is bound or no listener is set, then reports the current
     * boundItem and boundIndex.
     */
    private void fireAction(String action) {
        armSuppressEarly();
        if (actionListener == null || boundItem == null) return;
        actionListener.onChromeAction(boundItem, boundIndex, action);
    }

    /** 只拦 chrome 交互区域，其余触摸交给下层 */
    private boolean pointInChromeInteractive(float x, float y) {
        // Event coordinates here are relative to this view, the same frame as a direct child's
        // left, top, right and bottom, so they compare directly; edges count as inside and hidden
        // areas never match.
        if (railColumn != null && railColumn.getVisibility() == VISIBLE) {
            if (x >= railColumn.getLeft() && x <= railColumn.getRight()
                    && y >= railColumn.getTop() && y <= railColumn.getBottom()) {
                return true;
            }
        }
        if (metaWrap != null && metaWrap.getVisibility() == VISIBLE) {
            if (x >= metaWrap.getLeft() && x <= metaWrap.getRight()
                    && y >= metaWrap.getTop() && y <= metaWrap.getBottom()) {
                return true;
            }
        }
        if (halfFullscreenBtn != null && halfFullscreenBtn.getVisibility() == VISIBLE) {
            if (x >= halfFullscreenBtn.getLeft() && x <= halfFullscreenBtn.getRight()
                    && y >= halfFullscreenBtn.getTop() && y <= halfFullscreenBtn.getBottom()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returning false outside the interactive areas declines the touch so the parent can offer it
     * to views beneath; declining ACTION_DOWN also keeps the rest of that gesture away from this
     * view.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev == null) return false;
        float x = ev.getX();
        float y = ev.getY();
        if (!pointInChromeInteractive(x, y)) {
            return false;
        }
        // Suppression is armed here and again by the child touch listeners, so the callback can
        // run more than once for one press.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            armSuppressEarly();
        }
        // The child dispatch result is ignored: a touch inside an interactive area is consumed
        // even on a gap that no child handles.
        super.dispatchTouchEvent(ev);
        return true;
    }

    private void loadUrlInto(ImageView target, String url, int token) {
        loadUrlInto(target, url, token, false);
    }

    /**
     * An empty URL clears image, tag and tint; a URL the view already shows is kept; a cached
     * bitmap is set at once; otherwise the tag is set, the image cleared and a download queued.
     * Every path that shows an image leaves 0.95 alpha and no tint, so callers reapply like or
     * collect state afterwards.
     */
    private void loadUrlInto(ImageView target, String url, int token, boolean tintForAuthorLabel) {
        if (target == null) return;
        if (TextUtils.isEmpty(url)) {
            target.setImageBitmap(null);
            target.setTag(TAG_ICON_URL, null);
            target.clearColorFilter();
            return;
        }
        // Needs a drawable as well: while a download for this URL is pending the image is empty,
        // so a rebind with the same URL falls through and queues another request.
        if (url.equals(target.getTag(TAG_ICON_URL)) && target.getDrawable() != null) {
            target.clearColorFilter();
            target.setAlpha(0.95f);
            return;
        }
        Bitmap cached = ICON_CACHE.get(url);
        // A recycled bitmap counts as a miss and is downloaded again.
        if (cached != null && !cached.isRecycled()) {
            target.setImageBitmap(cached);
            target.setTag(TAG_ICON_URL, url);
            target.clearColorFilter();
            target.setAlpha(0.95f);
            return;
        }
        // The tag is set before queuing so the main-thread callback can check that this URL is
        // still the one wanted. The old picture is cleared, so a rebind before the download lands
        // does not take it for this URL's image and skip the reload.
        target.setTag(TAG_ICON_URL, url);
        target.setImageDrawable(null);
        IMG_EXEC.execute(new Runnable() {
            @Override public void run() {
                // Runs on a pool thread; loadBitmap checks the cache again, so a URL another task
                // has already finished fetching is not downloaded again.
                final Bitmap bitmap = loadBitmap(url);
                if (bitmap != null) {
                    try { ICON_CACHE.put(url, bitmap); } catch (Throwable ignored) { }
                }
                // The result is posted even when null; the view then stays empty, since its
                // drawable was cleared before queuing.
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        // The token rejects results from an earlier bind of this view, and the tag
                        // rejects a bitmap for a URL the view no longer wants.
                        if (token != imageLoadToken) return;
                        if (!url.equals(target.getTag(TAG_ICON_URL))) return;
                        target.setImageBitmap(bitmap);
                        target.clearColorFilter();
                        target.setAlpha(0.95f);
                        // A like or collect icon that arrives late shows its item's state again.
                        if (target == likeIcon) applyLikeIconState(target, boundItem != null && boundItem.liked);
                        if (target == collectIcon) applyCollectIconState(target, boundItem != null && boundItem.collected);
                    }
                });
            }
        });
    }

    /**
     * Blocking download and decode, called only from pool tasks. Connecting waits up to 5 s and
     * reading up to 8 s; any failure, such as a malformed URL, an error status that makes
     * getInputStream throw, or data that cannot be decoded, yields null.
     */
    private static Bitmap loadBitmap(String urlStr) {
        Bitmap cached = ICON_CACHE.get(urlStr);
        if (cached != null && !cached.isRecycled()) return cached;
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            conn.connect();
            in = conn.getInputStream();
            return BitmapFactory.decodeStream(in);
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (in != null) {
                try { in.close(); } catch (Throwable ignored) { }
            }
            // The stream and connection are released on every path, success or failure.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Scales a size given in 1/750ths of the screen's shorter side to pixels, never below 1.
     * Example: on a 1080 × 2400 screen rpx(28) = round(28 × 1080 / 750) = 40; with no screen size
     * and density 3 the reference is 1125, giving 42.
     */
    private int rpx(float px) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 按屏幕短边的 1/750 换算；取不到屏幕尺寸时用 375dp
        float w = dm.widthPixels > 0 ? dm.widthPixels : 0f;
        float h = dm.heightPixels > 0 ? dm.heightPixels : 0f;
        // Using the shorter side keeps sizes the same in portrait and landscape.
        float ref = Math.min(w, h);
        if (ref <= 0f) ref = 375f * dm.density;
        return Math.max(1, Math.round(px * ref / 750f));
    }
}
