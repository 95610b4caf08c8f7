/* Stand-in for the Tencent VOD player SDK (not served): a plain player with no decoder, only the members the feed calls. */
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * Keeps its state and plays every source it accepts as a clip of {@link #CLIP_SECONDS} without decoding: after
 * startVodPlay returns it posts 2004 (play begin) then 2003 (first frame) to its listener on the main looper, then
 * 2005 every progress interval while playing, and 2006 at the end of the clip (starting over when looping).
 * stopPlay and a new startVodPlay drop whatever the old source still had pending.
 */
public class TXVodPlayer {
    /** The length the stand-in gives every clip. */
    static final float CLIP_SECONDS = 30f;

    private final Handler main = new Handler(Looper.getMainLooper());
    private ITXVodPlayListener listener;
    private TXVodPlayConfig config = new TXVodPlayConfig();
    TXCloudVideoView view;
    String source;
    boolean loop;
    boolean mute;
    int volume = 100;
    int renderMode;
    private boolean started;
    private boolean prepared;
    private boolean playing;
    private long positionMs;
    /** Bumped by every start and stop, so posts of an older source are dropped. */
    private int generation;
    private final Runnable tick = this::tick;

    public TXVodPlayer(Context context) {
    }

    public void setPlayerView(TXCloudVideoView view) {
        this.view = view;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setConfig(TXVodPlayConfig config) {
        this.config = config;
    }

    public void setVodListener(ITXVodPlayListener listener) {
        this.listener = listener;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setAudioPlayoutVolume(int volume) {
        this.volume = volume;
    }

    public void setRenderMode(int mode) {
        renderMode = mode;
    }

    /** Returns 0, or -1 for a url it cannot play (blank, or with no scheme). */
    public int startVodPlay(String url) {
        if (url == null || !url.trim().matches("(?i)[a-z][a-z0-9+.-]*://.+")) return -1;
        return start(url.trim());
    }

    /** Returns 0, or -1 when the builder names no file id. */
    public int startVodPlay(TXPlayerAuthBuilder auth) {
        if (auth == null || auth.fileId == null || auth.fileId.isEmpty()) return -1;
        return start("fileId:" + auth.appId + "/" + auth.fileId);
    }

    private int start(String src) {
        stopPlay(false);
        source = src;
        started = true;
        playing = true;
        final int gen = generation;
        main.post(() -> {
            if (gen != generation) return;
            prepared = true;
            fire(2004, new Bundle());
            if (gen == generation) fire(2003, new Bundle());
            if (gen == generation && playing) schedule();
        });
        return 0;
    }

    public int stopPlay(boolean clearLastFrame) {
        generation++;
        main.removeCallbacks(tick);
        started = false;
        prepared = false;
        playing = false;
        positionMs = 0;
        return 0;
    }

    public void pause() {
        playing = false;
        main.removeCallbacks(tick);
    }

    public void resume() {
        if (!started || playing) return;
        playing = true;
        if (prepared) schedule();
    }

    public void seek(float seconds) {
        positionMs = Math.max(0, Math.min((long) (seconds * 1000), (long) (CLIP_SECONDS * 1000)));
    }

    public float getDuration() {
        return prepared ? CLIP_SECONDS : 0f;
    }

    private long interval() {
        return Math.max(1, config != null ? config.progressInterval : 500);
    }

    private void tick() {
        if (!playing) return;
        positionMs += interval();
        boolean end = positionMs >= CLIP_SECONDS * 1000;
        if (end) positionMs = (long) (CLIP_SECONDS * 1000);
        Bundle b = new Bundle();
        b.putFloat("EVT_PLAY_PROGRESS", positionMs / 1000f);
        b.putFloat("EVT_PLAY_DURATION", CLIP_SECONDS);
        int gen = generation;
        fire(2005, b);
        if (end && gen == generation) {
            fire(2006, new Bundle());
            if (gen != generation) return;
            if (!loop) {
                playing = false;
                return;
            }
            positionMs = 0;
        }
        if (gen == generation && playing) schedule();
    }

    private void schedule() {
        main.removeCallbacks(tick);
        main.postDelayed(tick, interval());
    }

    private void fire(int event, Bundle param) {
        if (listener != null) listener.onPlayEvent(this, event, param);
    }
}
