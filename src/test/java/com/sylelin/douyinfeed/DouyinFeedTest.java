/*
 * Robolectric tests cover the feed plugin from both ends: the JS-facing DouyinFeedModule and
 * DouyinFeedComponent, and, underneath, the FeedPagerHost, its ViewPager2 pages and the FeedItem
 * data. The event sink records every event with its name stored under "event", and the ev helpers
 * filter that list. Touches are synthesized on the activity's content view and spaced on the
 * paused main looper's simulated clock, so gesture timing and the players' 500 ms time updates
 * follow idleFor. The module reaches a host only once a component's view is shown; data set
 * earlier is held as pending. Clearing the static last host in setUp keeps one test's host out of
 * the next.
 */
package com.sylelin.douyinfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

@RunWith(RobolectricTestRunner.class)
public class DouyinFeedTest {
    /**
     * Every event from the sink, in order; tests clear it to look only at what follows.
     */
    private final List<Map<String, Object>> events = new ArrayList<>();
    /**
     * Callback results from module and component calls; reply() reads the newest.
     */
    private final List<Object> replies = new ArrayList<>();
    private Activity activity;
    private ViewGroup content;
    private UniSDKInstance instance;
    private DouyinFeedComponent component;
    private DouyinFeedModule module;

    @Before
    public void setUp() throws Exception {
        // The newest host is kept statically: each test starts with none.
        Field last = DouyinFeedComponent.class.getDeclaredField("sLastHost");
        last.setAccessible(true);
        last.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        instance = new UniSDKInstance(activity);
        // The sink records every kind and writes the event name into the data map itself.
        instance.addEventSink((kind, name, data) -> {
            data.put("event", name);
            events.add(data);
        });
        module = new DouyinFeedModule();
        module.mUniSDKInstance = instance;
    }

    /** n pages v0.., each with the given extra fields; the page 320x414 px fits the chrome with these margins. */
    private static String feed(int n, String extra) {
        // Each object gets "v" plus its index as videoid and index-numbered src; extra is spliced
        // in before the closing brace, so it must begin with a comma. For example, n = 2 gives v0
        // with .../0.mp4 and v1 with .../1.mp4.
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < n; i++) {
            b.append(i > 0 ? "," : "").append("{\"videoid\":\"v").append(i).append("\",\"src\":\"https://media.example/")
                    .append(i).append(".mp4\",\"metaBottomPx\":24,\"railBottomPx\":16").append(extra).append("}");
        }
        return b.append("]").toString();
    }

    private DouyinFeedComponent newComponent() {
        return new DouyinFeedComponent(instance, new AbsVContainer(), new AbsComponentData());
    }

    private void show(DouyinFeedComponent c) {
        component = c;
        // The view fills content, and idling lets posted binding and layout run before the test
        // inspects pages.
        content.addView(c.createViewImpl(), new FrameLayout.LayoutParams(-1, -1));
        idle();
    }

    private void showFeed(String json) {
        DouyinFeedComponent c = newComponent();
        c.setFeedListJson(json);
        show(c);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advancing the simulated clock is what drives player time updates, tap timeouts and long
     * presses in these tests.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<Map<String, Object>> ev(String name) {
        return events.stream().filter(e -> name.equals(e.get("event"))).collect(Collectors.toList());
    }

    private List<Object> ev(String name, String key) {
        return ev(name).stream().map(e -> e.get(key)).collect(Collectors.toList());
    }

    private static JSONObject json(String s) {
        return JSON.parseObject(s);
    }

    private JSONObject reply() {
        return (JSONObject) replies.get(replies.size() - 1);
    }

    private FeedPagerHost host() {
        return component.getHostView();
    }

    /** A finger on the activity's content from (x, y1) to (x, y2), ms long. */
    private void touch(float x, float y1, float y2, long ms) {
        // The gesture is split into ten steps of ms / 10 on the simulated clock, with the tenth
        // step being ACTION_UP at y2. Equal y1 and y2 therefore give a tap held for ms; for
        // example, ms = 30 makes ten 3 ms steps.
        long down = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y1, 0));
        for (int i = 1; i <= 10; i++) {
            idleFor(ms / 10);
            content.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, y1 + (y2 - y1) * i / 10f, 0));
        }
        idle();
    }

    private void swipe(boolean next) {
        // Dragging up from 330 to 60 asks for the next page and dragging down asks for the
        // previous one; the 500 ms afterwards lets the page settle.
        touch(160, next ? 330 : 60, next ? 60 : 330, 160);
        idleFor(500);
    }

    /** Taps a view near its left edge (the half-screen button may lie over the middle of the title). */
    private void tap(View v) {
        // Touch coordinates are relative to content, so the view's window position is shifted by
        // content's; for a 100 px wide view the tap lands 20 px in from its left edge.
        int[] at = new int[2];
        int[] origin = new int[2];
        v.getLocationInWindow(at);
        content.getLocationInWindow(origin);
        touch(at[0] - origin[0] + Math.min(v.getWidth() / 2f, 20f), at[1] - origin[1] + v.getHeight() / 2f,
                at[1] - origin[1] + v.getHeight() / 2f, 50);
    }

    private FeedPageViewHolder currentHolder() {
        // The pager is taken to be the host's first child, and its RecyclerView the pager's first
        // child.
        ViewPager2 pager = (ViewPager2) host().getChildAt(0);
        return (FeedPageViewHolder) ((RecyclerView) pager.getChildAt(0))
                .findViewHolderForAdapterPosition(pager.getCurrentItem());
    }

    private FeedPageChromeView currentChrome() {
        // The chrome is read as the fourth child of the page's item view.
        return (FeedPageChromeView) ((ViewGroup) currentHolder().itemView).getChildAt(3);
    }

    /**
     * Reads a private field by reflection and casts it to View, so it only suits view fields.
     */
    private static View field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (View) f.get(o);
    }

    /** A field of the stand-in player behind a page. */
    private static Object playerState(FeedPageViewHolder h, String name) throws Exception {
        // Reads the holder's private "player" object first, then the named field on that object's
        // own class.
        Field p = FeedPageViewHolder.class.getDeclaredField("player");
        p.setAccessible(true);
        Object player = p.get(h);
        Field f = player.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(player);
    }

    /** Idles the main looper while worker threads run, until ok or about 3 s. */
    private static void waitFor(BooleanSupplier ok) throws InterruptedException {
        // Real sleeps let HTTP and worker threads progress, and each idle delivers what they
        // posted to the main thread; 300 rounds of 10 ms bound the wait.
        for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void setFeedDataWaitsForTheComponent() {
        // feedListJson travels as a JSON string value, so the array text is encoded a second time.
        module.setFeedData(json("{\"feedListJson\":" + JSON.toJSONString(feed(5, "")) + ",\"currentIndex\":3}"), replies::add);
        // With no host yet, data is held and controls fail with ok false.
        assertEquals(true, reply().get("pending"));
        assertEquals(false, reply().get("hostReady"));
        module.feedPlayerControl(json("{\"action\":\"pause\"}"), replies::add);
        assertEquals(false, reply().get("ok"));
        // Showing a component applies the held data: index 3 of 5 pages.
        show(newComponent());
        assertEquals(3, host().getCurrentItem());
        assertEquals(5, host().buildVersionInfo().get("count"));
        module.setFeedData(json("{\"feedListJson\":" + JSON.toJSONString(feed(6, "")) + ",\"currentIndex\":1}"), replies::add);
        assertEquals(true, reply().get("hostReady"));
        assertEquals(6, reply().get("count"));
        assertEquals(1, host().getCurrentItem());
        // once that component is destroyed, data waits for the next one
        component.destroy();
        // Removing the view as well as destroying the component leaves no live host, so the next
        // data is pending again.
        content.removeView(host());
        module.setFeedData(json("{\"feedListJson\":" + JSON.toJSONString(feed(4, "")) + ",\"currentIndex\":2}"), replies::add);
        assertEquals(true, reply().get("pending"));
        show(newComponent());
        assertEquals(4, host().buildVersionInfo().get("count"));
        assertEquals(2, host().getCurrentItem());
    }

    @Test
    public void propsSetBeforeAndAfterTheViewExists() {
        DouyinFeedComponent c = newComponent();
        c.setFeedListJson(feed(4, ""));
        c.setCurrentIndex(2);
        show(c);
        assertEquals(2, host().getCurrentItem());
        c.setCurrentIndex(1);
        idle();
        assertEquals(1, host().getCurrentItem());
        // a list that does not parse leaves the shown feed alone
        c.setFeedListJson("[{\"videoid\":");
        idle();
        assertEquals(4, host().buildVersionInfo().get("count"));
        assertEquals(1, host().getCurrentItem());
    }

    @Test
    public void engineInfoWithAndWithoutAHost() {
        // Without a host, the engine name is still reported.
        module.getEngineInfo(null, replies::add);
        assertEquals(false, reply().get("hostReady"));
        assertEquals("TXVodPlayer", reply().get("playerEngine"));
        showFeed(feed(3, ""));
        module.getEngineInfo(null, replies::add);
        assertEquals(true, reply().get("hostReady"));
        assertEquals(3, reply().get("count"));
        assertEquals(0, reply().get("current"));
    }

    @Test
    public void playbackEventsFollowThePages() {
        // Page 3's src is replaced with a string the player cannot play.
        showFeed(feed(5, "").replace("https://media.example/3.mp4", "no-such-video"));
        // Only the first page plays when the feed is shown.
        assertEquals(List.of(0), ev("play", "index"));
        Map<String, Object> t = ev("timeupdate").get(0);
        assertEquals(0, t.get("index"));
        assertTrue((Float) t.get("currentTime") > 0f);
        assertEquals(30f, t.get("duration"));
        // page 3 is bound as the previous page's neighbour: the player cannot play it
        assertEquals(3, ev("error").get(0).get("index"));
        assertEquals(-1, ev("error").get(0).get("errCode"));
        // Two swipes reach page 2 with no load-more request; the third reaches page 3, the one
        // before the last of five, and asks once.
        swipe(true);
        swipe(true);
        assertTrue(ev("needloadmore").isEmpty());
        swipe(true);
        assertEquals(List.of(1, 2, 3), ev("pagechanged", "index"));
        assertEquals(1, ev("needloadmore").size());
    }

    @Test
    public void swipesGoRoundTheRing() {
        showFeed(feed(4, ""));
        swipe(false);
        swipe(true);
        swipe(true);
        assertEquals(List.of(3, 0, 1), ev("pagechanged", "index"));
        assertEquals(List.of("v3", "v0", "v1"), ev("pagechanged", "videoid"));
        assertEquals(1, host().getCurrentItem());
    }

    @Test
    public void touchesPauseResumeAndReport() {
        showFeed(feed(3, ""));
        // Two single taps 400 ms apart pause and then resume the video.
        touch(160, 120, 120, 30);
        idleFor(400);
        touch(160, 120, 120, 30);
        idleFor(400);
        assertEquals(List.of(true, false), ev("usertap", "paused"));
        events.clear();
        // Two taps 60 ms apart give one usertap flagged doubleTap; a 700 ms hold gives a long
        // press.
        touch(160, 120, 120, 30);
        idleFor(60);
        touch(160, 120, 120, 30);
        idleFor(400);
        assertEquals(List.of(true), ev("usertap", "doubleTap"));
        // viewWidth is the 320 px width of the content the feed fills.
        assertEquals(320f, ev("usertap").get(0).get("viewWidth"));
        touch(160, 120, 120, 700);
        assertEquals(List.of(0), ev("userlongpress", "index"));
    }

    @Test
    public void playerControlPausesSeeksAndTransforms() {
        showFeed(feed(3, ""));
        component.feedPlayerControl(json("{\"action\":\"pause\"}"), replies::add);
        assertEquals(true, reply().get("ok"));
        events.clear();
        // While paused, no time updates arrive for 2 s.
        idleFor(2000);
        assertTrue(ev("timeupdate").isEmpty());
        component.feedPlayerControl(json("{\"action\":\"play\"}"), replies::add);
        component.feedPlayerControl(json("{\"action\":\"seek\",\"ratio\":0.5}"), replies::add);
        idleFor(500);
        // A ratio of 0.5 over the 30 s duration seeks to 15 s, and the first update 500 ms later
        // reads 15 + 0.5 = 15.5.
        assertEquals(15.5f, ev("timeupdate", "currentTime").get(0));
        // A module call reaches the shown component's page too: position 3.5 plus 0.5 s gives 4.
        module.feedPlayerControl(json("{\"action\":\"seek\",\"position\":3.5}"), replies::add);
        events.clear();
        idleFor(500);
        assertEquals(List.of(4f), ev("timeupdate", "currentTime"));
        module.feedPlayerControl(json("{\"action\":\"chromeLean\",\"hidden\":true}"), replies::add);
        assertEquals(View.GONE, currentChrome().getVisibility());
        module.feedPlayerControl(json("{\"action\":\"chromeLean\",\"hidden\":false}"), replies::add);
        assertEquals(View.VISIBLE, currentChrome().getVisibility());
        module.feedPlayerControl(json("{\"action\":\"relayout\"}"), replies::add);
        assertEquals(true, reply().get("ok"));
        // An unknown action, or none, answers ok false, and a missing action is echoed back as "".
        module.feedPlayerControl(json("{\"action\":\"spin\"}"), replies::add);
        assertEquals(false, reply().get("ok"));
        module.feedPlayerControl(new JSONObject(), replies::add);
        assertEquals(false, reply().get("ok"));
        assertEquals("", reply().get("action"));
        component.feedPlayerControl(new JSONObject(), replies::add);
        assertEquals(false, reply().get("ok"));
        // pauseAllPlayback silences time updates the same way a pause does.
        module.pauseAllPlayback(null, replies::add);
        events.clear();
        idleFor(2000);
        assertTrue(ev("timeupdate").isEmpty());
        // a pinch transform zooms the video and hides the chrome; a scale of 0 falls back to 1
        component.setVideoPinchTransform(json("{\"scale\":2,\"translateX\":40}"), replies::add);
        assertEquals(View.GONE, currentChrome().getVisibility());
        module.setVideoPinchTransform(json("{\"scale\":0}"), replies::add);
        assertEquals(View.VISIBLE, currentChrome().getVisibility());
        // Child 0 of the page is the zoomed view; it returns to scale 1 once the fallback applies.
        assertEquals(1f, ((ViewGroup) currentHolder().itemView).getChildAt(0).getScaleX(), 0f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chromeShowsThePageAndReportsTaps() throws Exception {
        // One page sets every chrome field; the author name is shown with an "@" prefix.
        showFeed("[{\"videoid\":\"v0\",\"src\":\"https://media.example/0.mp4\",\"authorName\":\"Ann\",\"title\":\"Sunset\","
                + "\"likesText\":\"12\",\"commentsText\":\"3\",\"collectText\":\"4\",\"sharesText\":\"5\",\"showFollow\":true,"
                + "\"halfScreenVideo\":true,\"objectFit\":\"contain\",\"metaBottomPx\":24,\"railBottomPx\":16}]");
        FeedPageChromeView chrome = currentChrome();
        String[] fields = {"authorView", "titleView", "likeText", "commentText", "collectText", "shareText"};
        String[] texts = {"@Ann", "Sunset", "12", "3", "4", "5"};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(texts[i], ((android.widget.TextView) field(chrome, fields[i])).getText().toString());
        }
        assertEquals(View.VISIBLE, field(chrome, "followWrap").getVisibility());
        assertEquals(View.VISIBLE, field(chrome, "halfFullscreenBtn").getVisibility());
        String[] targets = {"authorView", "titleView", "followWrap", "spinView", "halfFullscreenBtn"};
        for (String t : targets) tap(field(chrome, t));
        for (String t : new String[] {"likeText", "commentText", "collectText", "shareText"}) {
            // The counters' parents, not the text views, are the tap targets.
            tap((View) field(chrome, t).getParent());
        }
        // chromeact types arrive in the same order as the taps.
        assertEquals(List.of("author", "titleAbsorb", "follow", "railVoid", "landscapeEnter",
                "like", "comment", "collect", "share"), ev("chromeact", "type"));
        // a chrome tap is not a tap on the video
        assertTrue(ev("usertap").isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void snapshotShowsTheChromeOverTheVideo() {
        showFeed("[{\"videoid\":\"v0\",\"src\":\"https://media.example/0.mp4\",\"authorName\":\"Ann\",\"title\":\"Sunset\","
                + "\"metaBottomPx\":24,\"railBottomPx\":16}]");
        // Drawing needs native graphics. The centre pixel is the black video area, and more than
        // 20 white pixels in the lower left quarter (x below 160, y from 280 to 414) show the
        // chrome's text drawn over it.
        Bitmap b = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(b));
        assertEquals(Color.BLACK, b.getPixel(160, 150));
        int white = 0;
        for (int x = 0; x < 160; x++) {
            for (int y = 280; y < 414; y++) {
                if (b.getPixel(x, y) == Color.WHITE) white++;
            }
        }
        assertTrue(white > 20);
    }

    @Test
    public void aLaidOutPageAsksForNoFurtherLayout() {
        // laid out by hand, since idling the looper would never return if it did
        component = newComponent();
        content.addView(component.createViewImpl(), new FrameLayout.LayoutParams(-1, -1));
        component.setFeedListJson(feed(3, ""));
        View root = activity.getWindow().getDecorView();
        // The decor view is laid out at its current size, then one page alone is forced through
        // layout again.
        layOut(root);
        View page = currentHolder().itemView;
        page.forceLayout();
        layOut(page);
        assertFalse(currentChrome().isLayoutRequested());
    }

    private static void layOut(View v) {
        // Measures at the view's current size with EXACTLY specs, then lays it out at its current
        // bounds.
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    @Test
    public void jumpInTheRingPlaysThePageOnce() {
        showFeed(feed(5, ""));
        events.clear();
        // A jump across the ring causes exactly one play.
        component.setCurrentIndex(4);
        idle();
        assertEquals(1, ev("play").size());
        events.clear();
        idleFor(5000);
        // one player reports every 500 ms
        assertTrue(ev("timeupdate").size() <= 11);
    }

    @Test
    public void userSwipeDropsAnEarlierJump() {
        showFeed(feed(5, ""));
        // A jump to 2 followed by a swipe to 3 means that a later 7-page feed keeps page 3 rather
        // than reapplying the jump.
        component.setCurrentIndex(2);
        idle();
        swipe(true);
        assertEquals(3, host().getCurrentItem());
        component.setFeedListJson(feed(7, ""));
        idle();
        assertEquals(3, host().getCurrentItem());
    }

    @Test
    public void playAfterPauseAllPlaybackPlays() throws Exception {
        showFeed(feed(3, ""));
        // After pauseAllPlayback, a play control restarts page 0, which reports play and time
        // updates.
        module.pauseAllPlayback(null, replies::add);
        idle();
        events.clear();
        module.feedPlayerControl(json("{\"action\":\"play\"}"), replies::add);
        assertEquals(true, reply().get("ok"));
        idleFor(1200);
        assertEquals(0, ev("play").get(0).get("index"));
        assertFalse(ev("timeupdate").isEmpty());
        // a page entered after another pauseAllPlayback has its sound back
        module.pauseAllPlayback(null, replies::add);
        swipe(true);
        // The page entered after the second pause is unmuted at volume 100.
        assertEquals(false, playerState(currentHolder(), "mute"));
        assertEquals(100, playerState(currentHolder(), "volume"));
    }

    @Test
    public void appendKeepsTheVideoPlaying() {
        showFeed(feed(5, ""));
        // After 3 s of playback, a longer feed brings no new play, and time goes on past 2 s
        // instead of restarting.
        idleFor(3000);
        events.clear();
        component.setFeedListJson(feed(7, ""));
        idleFor(600);
        assertTrue(ev("play").isEmpty());
        assertTrue((Float) ev("timeupdate", "currentTime").get(0) > 2f);
    }

    @Test
    public void likedAndCollectedAreDrawn() throws Exception {
        showFeed("[{\"videoid\":\"v0\",\"src\":\"https://media.example/0.mp4\",\"liked\":true,\"collected\":true}]");
        FeedPageChromeView chrome = currentChrome();
        // Liked and collected icons carry a colour filter; rebinding the same chrome without
        // "liked" clears only the like filter.
        assertNotEquals(null, ((ImageView) field(chrome, "likeIcon")).getColorFilter());
        assertNotEquals(null, ((ImageView) field(chrome, "collectIcon")).getColorFilter());
        component.setFeedListJson("[{\"videoid\":\"v0\",\"src\":\"https://media.example/0.mp4\",\"collected\":true}]");
        idle();
        assertNull(((ImageView) field(chrome, "likeIcon")).getColorFilter());
        assertNotEquals(null, ((ImageView) field(chrome, "collectIcon")).getColorFilter());
    }

    @Test
    public void rebindToAnotherPageReportsTheNewItem() {
        // A holder built on its own, outside the pager. Both items share a src and "_rev", so only
        // the bound item tells them apart; the last time update must name b.
        FeedPageViewHolder holder = new FeedPageViewHolder(activity);
        List<FeedItem> played = new ArrayList<>();
        holder.setPlaybackListener(new FeedPageViewHolder.PlaybackListener() {
            @Override public void onPlay(FeedItem item) { }
            @Override public void onError(FeedItem item, int code) { }
            @Override public void onPlayEnd(FeedItem item, int logicalIndex) { }
            @Override public void onTimeUpdate(FeedItem item, int logicalIndex, float s, float d) { played.add(item); }
        });
        FeedItem a = FeedItem.fromJson(json("{\"videoid\":\"a\",\"src\":\"https://media.example/same.mp4\",\"_rev\":2}"), 1);
        FeedItem b = FeedItem.fromJson(json("{\"videoid\":\"b\",\"src\":\"https://media.example/same.mp4\",\"_rev\":2}"), 3);
        holder.bind(a, 1, true);
        holder.bind(b, 3, true);
        idleFor(600);
        assertEquals("b", played.get(played.size() - 1).videoid);
    }

    @Test
    public void aPullUpReleasedWithoutALastMoveAsksForMore() {
        showFeed(feed(1, ""));
        events.clear();
        long down = SystemClock.uptimeMillis();
        // The finger moves from 330 through 200 to 60 at 20 ms steps and lifts at 60 with no move
        // in between, on a one-page feed.
        float[] ys = {330, 200, 60, 60};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            content.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action, 160, ys[i], 0));
            idleFor(20);
        }
        idleFor(300);
        assertEquals(1, ev("needloadmore").size());
    }

    @Test
    public void aDecodedNeighbourReboundStaysPaused() throws Exception {
        FeedPageViewHolder holder = new FeedPageViewHolder(activity);
        // Both binds are inactive (third argument false); after the first item has had 600 ms to
        // load, rebinding the same src for another item must not start playback.
        holder.bind(FeedItem.fromJson(json("{\"videoid\":\"a\",\"src\":\"https://media.example/same.mp4\"}"), 1), 1, false);
        idleFor(600);
        holder.bind(FeedItem.fromJson(json("{\"videoid\":\"b\",\"src\":\"https://media.example/same.mp4\"}"), 3), 3, false);
        idleFor(600);
        assertEquals(false, playerState(holder, "playing"));
    }

    @Test
    public void adapterRefreshesReachTheShownPages() throws Exception {
        showFeed(feed(3, ""));
        ViewPager2 pager = (ViewPager2) host().getChildAt(0);
        FeedPagerAdapter adapter = (FeedPagerAdapter) pager.getAdapter();
        // the host asks to rebind the active page: it shows its item as it is now
        adapter.getItemAt(0).title = "Changed";
        adapter.notifyActiveItemChanged();
        idleFor(100);
        assertEquals("Changed", ((TextView) field(currentChrome(), "titleView")).getText().toString());
        // with no active page the shown page rebinds as inactive
        adapter.setActiveIndex(-1);
        idleFor(100);
        // The shown page, rebound as inactive, is muted.
        assertEquals(true, playerState(currentHolder(), "mute"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void iconsFollowTheirItemAndTheirCacheStaysBounded() throws Exception {
        // Slots are indexed by width and only slots 2 and 3 are filled: 2×2 PNGs answer ordinary
        // paths and a 3×3 PNG answers /slow, so a drawable's width tells which answer is on
        // screen.
        byte[][] png = new byte[4][];
        for (int w = 2; w <= 3; w++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            png[w] = out.toByteArray();
        }
        CountDownLatch slow = new CountDownLatch(1);
        // Port 0 takes any free port; the cached thread pool lets other requests be served while a
        // /slow request is held.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            boolean held = x.getRequestURI().getPath().startsWith("/slow");
            try {
                // /slow requests block until the latch is released.
                if (held) slow.await();
            } catch (InterruptedException ignored) {
            }
            byte[] body = png[held ? 3 : 2];
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            FeedPageChromeView chrome = new FeedPageChromeView(activity);
            ImageView avatar = (ImageView) field(chrome, "avatarView");
            chrome.bind(FeedItem.fromJson(json("{\"avatarUrl\":\"" + base + "/a\"}"), 0), 0);
            waitFor(() -> avatar.getDrawable() != null);
            // rebound to the next item twice while its avatar is still on its way
            FeedItem next = FeedItem.fromJson(json("{\"avatarUrl\":\"" + base + "/slow\"}"), 1);
            // Two binds of the same item while its icon is held.
            chrome.bind(next, 1);
            chrome.bind(next, 1);
            slow.countDown();
            // Once released, the avatar ends up with the 3 px icon of the item bound last.
            waitFor(() -> avatar.getDrawable() != null && avatar.getDrawable().getIntrinsicWidth() == 3);
            assertEquals(3, avatar.getDrawable().getIntrinsicWidth());
            // many distinct avatars: the shared cache keeps a bounded number
            for (int i = 0; i < 70; i++) {
                chrome.bind(FeedItem.fromJson(json("{\"avatarUrl\":\"" + base + "/" + i + "\"}"), i), i);
                waitFor(() -> avatar.getDrawable() != null);
            }
            Field f = FeedPageChromeView.class.getDeclaredField("ICON_CACHE");
            f.setAccessible(true);
            Object cache = f.get(null);
            // After 70 distinct URLs, the static icon cache holds at most 64 entries.
            assertTrue((Integer) cache.getClass().getMethod("size").invoke(cache) <= 64);
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0);
        }
    }
}
