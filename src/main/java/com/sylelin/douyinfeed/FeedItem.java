/*
 * Turns one fastjson object into a feed entry whose public fields drive a video player and its
 * overlay. fromJson copies each known key, trims strings and falls back to alternate key spellings
 * for source, ids and licence fields. Keys missing from the JSON leave the field initializers in
 * place. Strings are never null after parsing, because every string read goes through str(), which
 * returns "" for missing or null values. playerId and hasPlaySource derive values from the parsed
 * fields.
 */
package com.sylelin.douyinfeed;

import com.alibaba.fastjson.JSONObject;

/**
 * 单条视频数据。
 */
public final class FeedItem {
    public String videoid = "";
    public String src = "";
    public String fileId = "";
    public String pSign = "";
    public int appId;
    public String poster = "";
    public String headers = "";
    /**
     * After fromJson this is only ever "cover" or "contain".
     */
    public String objectFit = "cover";
    public String licenceUrl = "";
    public String licenceKey = "";
    public int rev;
    /**
     * This comes from the caller's position argument, not from the JSON, and feeds playerId.
     */
    public int index;

    public String authorName = "";
    public String title = "";
    public String avatarUrl = "";
    public boolean showFollow;
    public boolean authorFollowed;
    public String followIconUrl = "";
    public String likeIconUrl = "";
    public String likesText = "";
    public boolean liked;
    public String commentIconUrl = "";
    public String commentsText = "";
    public String collectIconUrl = "";
    public String collectText = "";
    public boolean collected;
    public String shareIconUrl = "";
    public String sharesText = "";
    public String spinAvatarUrl = "";

    public boolean halfScreenVideo;
    /**
     * This defaults to true, unlike the other booleans, which default to false.
     */
    public boolean showHalfFullscreenBtn = true;
    public int videoPixelW;
    public int videoPixelH;
    public int metaBottomPx;
    public int halfScreenBtnTopPx;
    public int railBottomPx;
    /**
     * Kept at 0.5 unless the key is present; the parsed value is not clamped.
     */
    public float verticalVideoBias = 0.5f;
    public boolean landscapeFullscreen;
    public int chromeSeq;
    /**
     * Parsed values are clamped to the range 0.12 to 1.
     */
    public float chromeScrollAlpha = 1f;
    public boolean titleExpanded;
    public boolean showTitleExpand;
    public String titleExpandLabel = "";

    /**
     * A null object yields an item with only the index set and every other field at its default.
     */
    public static FeedItem fromJson(JSONObject o, int index) {
        FeedItem f = new FeedItem();
        f.index = index;
        if (o == null) {
            return f;
        }
        f.videoid = str(o, "videoid");
        // The first non-empty value after trimming wins, checked in order: src, then href, then
        // feed_play_href. For example, src "  " trims to empty, so href is used.
        f.src = str(o, "src");
        if (f.src.isEmpty()) {
            f.src = str(o, "href");
        }
        if (f.src.isEmpty()) {
            f.src = str(o, "feed_play_href");
        }
        f.fileId = str(o, "fileId");
        if (f.fileId.isEmpty()) {
            f.fileId = str(o, "file_id");
        }
        f.pSign = str(o, "pSign");
        if (f.pSign.isEmpty()) {
            f.pSign = str(o, "psign");
        }
        // getIntValue gives 0 for a missing key, so a missing, zero or negative appId falls back
        // to app_id.
        f.appId = o.getIntValue("appId");
        if (f.appId <= 0) {
            f.appId = o.getIntValue("app_id");
        }
        f.poster = str(o, "poster");
        f.headers = str(o, "headers");
        String of = str(o, "objectFit");
        if (of.isEmpty()) {
            of = str(o, "object_fit");
        }
        // The match is case-insensitive, so "Contain" becomes "contain"; any other value,
        // including empty, becomes "cover".
        f.objectFit = "contain".equalsIgnoreCase(of) ? "contain" : "cover";
        f.licenceUrl = str(o, "licenceUrl");
        if (f.licenceUrl.isEmpty()) {
            f.licenceUrl = str(o, "licenseUrl");
        }
        f.licenceKey = str(o, "licenceKey");
        if (f.licenceKey.isEmpty()) {
            f.licenceKey = str(o, "licenseKey");
        }
        if (o.containsKey("_rev")) {
            f.rev = o.getIntValue("_rev");
        }
        f.authorName = str(o, "authorName");
        f.title = str(o, "title");
        f.avatarUrl = str(o, "avatarUrl");
        f.showFollow = o.getBooleanValue("showFollow");
        f.followIconUrl = str(o, "followIconUrl");
        f.likeIconUrl = str(o, "likeIconUrl");
        f.likesText = str(o, "likesText");
        f.commentIconUrl = str(o, "commentIconUrl");
        f.commentsText = str(o, "commentsText");
        f.collectIconUrl = str(o, "collectIconUrl");
        f.collectText = str(o, "collectText");
        f.shareIconUrl = str(o, "shareIconUrl");
        f.sharesText = str(o, "sharesText");
        f.spinAvatarUrl = str(o, "spinAvatarUrl");
        f.halfScreenVideo = o.getBooleanValue("halfScreenVideo");
        // An absent key keeps the button shown; only an explicit value can hide it.
        if (o.containsKey("showHalfFullscreenBtn")) {
            f.showHalfFullscreenBtn = o.getBooleanValue("showHalfFullscreenBtn");
        } else {
            f.showHalfFullscreenBtn = true;
        }
        // The containsKey guards make missing keys keep the current field values (0, or 0.5 for
        // the bias).
        if (o.containsKey("halfScreenBtnTopPx")) {
            f.halfScreenBtnTopPx = o.getIntValue("halfScreenBtnTopPx");
        }
        if (o.containsKey("videoPixelW")) {
            f.videoPixelW = o.getIntValue("videoPixelW");
        }
        if (o.containsKey("videoPixelH")) {
            f.videoPixelH = o.getIntValue("videoPixelH");
        }
        if (o.containsKey("metaBottomPx")) {
            f.metaBottomPx = o.getIntValue("metaBottomPx");
        }
        if (o.containsKey("railBottomPx")) {
            f.railBottomPx = o.getIntValue("railBottomPx");
        }
        if (o.containsKey("verticalVideoBias")) {
            f.verticalVideoBias = o.getFloatValue("verticalVideoBias");
        }
        f.landscapeFullscreen = o.getBooleanValue("landscapeFullscreen");
        if (o.containsKey("chromeSeq")) {
            f.chromeSeq = o.getIntValue("chromeSeq");
        }
        if (o.containsKey("chromeScrollAlpha")) {
            float a = o.getFloatValue("chromeScrollAlpha");
            // For example, 0.05 becomes 0.12, 1.5 becomes 1, and 0.6 is kept.
            if (a < 0.12f) {
                a = 0.12f;
            }
            if (a > 1f) {
                a = 1f;
            }
            f.chromeScrollAlpha = a;
        }
        f.titleExpanded = o.getBooleanValue("titleExpanded");
        f.showTitleExpand = o.getBooleanValue("showTitleExpand");
        f.titleExpandLabel = str(o, "titleExpandLabel");
        f.liked = o.getBooleanValue("liked");
        f.collected = o.getBooleanValue("collected");
        f.authorFollowed = o.getBooleanValue("authorFollowed");
        return f;
    }

    /**
     * A missing key or null value gives ""; anything else is read as a string and trimmed.
     */
    private static String str(JSONObject o, String key) {
        if (o == null || !o.containsKey(key)) {
            return "";
        }
        String v = o.getString(key);
        return v != null ? v.trim() : "";
    }

    /**
     * For example, index 3 gives "feed-player-3"; items built with the same index share an id.
     */
    public String playerId() {
        return "feed-player-" + index;
    }

    /** 是否具备可播放源。 */
    public boolean hasPlaySource() {
        // Either a direct URL or a file id is enough; pSign and appId are not checked.
        return !src.isEmpty() || !fileId.isEmpty();
    }
}
