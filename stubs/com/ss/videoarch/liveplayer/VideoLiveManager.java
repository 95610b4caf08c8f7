/* Stand-in for the ByteDance live player SDK (not served): a plain player (no network, no decoding) keeping its state. */
package com.ss.videoarch.liveplayer;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.ss.videoarch.liveplayer.log.VeLivePlayerLogConfig;

import java.util.HashMap;
import java.util.Map;

/** Keeps what it is set; play, pause and stop change its state and tell the observer. */
public class VideoLiveManager implements VeLivePlayer {
    private static final Map<String, String> globalHostIPs = new HashMap<>();
    private final Context context;
    private final Map<String, String> hostIPs = new HashMap<>();
    private final Map<String, Object> properties = new HashMap<>();
    private VeLivePlayerConfiguration config;
    private VeLivePlayerObserver observer;
    private VeLivePlayerDef.VeLivePlayerFillMode fillMode = VeLivePlayerDef.VeLivePlayerFillMode.ASPECT_FILL;
    private SurfaceHolder surfaceHolder;
    private Surface surface;
    private String url;
    private VeLivePlayerStreamData streamData;
    private VeLivePlayerLogConfig.VeLivePlayerLogLevel logLevel = VeLivePlayerLogConfig.VeLivePlayerLogLevel.INFO;
    private VeLivePlayerLogConfig logConfig;
    private VeLivePlayerDef.VeLivePlayerResolution resolution = VeLivePlayerDef.VeLivePlayerResolution.ORIGIN;
    private VeLivePlayerDef.VeLivePlayerRotation rotation = VeLivePlayerDef.VeLivePlayerRotation.ROTATION_0;
    private VeLivePlayerDef.VeLivePlayerMirror mirror = VeLivePlayerDef.VeLivePlayerMirror.NONE;
    private boolean playing;
    private boolean mute;
    private float volume = 1f;
    private boolean videoFrames;
    private boolean audioFrames;
    private boolean superResolution;
    private boolean sharpen;

    public VideoLiveManager(Context context) {
        this.context = context;
    }

    @Override public void setConfig(VeLivePlayerConfiguration config) { this.config = config; }
    @Override public void setObserver(VeLivePlayerObserver observer) { this.observer = observer; }
    @Override public void setRenderFillMode(VeLivePlayerDef.VeLivePlayerFillMode fillMode) { this.fillMode = fillMode; }
    /**
     * Returns a fixed string, not the version of the real player library.
     */
    @Override public String getVersion() { return "stand-in 1.0"; }
    @Override public void setSurfaceHolder(SurfaceHolder holder) { this.surfaceHolder = holder; }
    @Override public void setSurface(Surface surface) { this.surface = surface; }
    @Override public void setPlayUrl(String url) { this.url = url; }
    @Override public void setLogLevel(VeLivePlayerLogConfig.VeLivePlayerLogLevel level) { this.logLevel = level; }
    @Override public void setLogConfig(VeLivePlayerLogConfig config) { this.logConfig = config; }
    @Override public void setPlayStreamData(VeLivePlayerStreamData streamData) { this.streamData = streamData; }

    /**
     * Opens no stream: it marks the player as playing and tells the observer PLAYING at once, on
     * the calling thread, while the real player reaches that state only after it connects and
     * decodes.
     */
    @Override
    public void play() {
        if (url == null && streamData == null) throw new IllegalStateException("no play url or stream data");
        state(true, VeLivePlayerDef.VeLivePlayerStatus.PLAYING);
    }

    @Override public void pause() { state(false, VeLivePlayerDef.VeLivePlayerStatus.PAUSED); }
    @Override public void stop() { state(false, VeLivePlayerDef.VeLivePlayerStatus.STOPPED); }

    @Override
    public void destroy() {
        stop();
        observer = null;
    }

    @Override public void switchResolution(VeLivePlayerDef.VeLivePlayerResolution resolution) { this.resolution = resolution; }
    @Override public boolean isPlaying() { return playing; }
    @Override public void setPlayerVolume(float volume) { this.volume = volume; }
    @Override public void setMute(boolean mute) { this.mute = mute; }
    @Override public boolean isMute() { return mute; }
    /**
     * The host mappings are only stored here, and no name is ever resolved, because nothing is
     * fetched.
     */
    @Override public void setUrlHostIP(Map<String, String> hostIPs) { this.hostIPs.putAll(hostIPs); }
    @Override public void setGlobalUrlHostIP(Map<String, String> hostIPs) { globalHostIPs.putAll(hostIPs); }
    @Override public void setProperty(String key, Object value) { properties.put(key, value); }

    /** No frames are decoded, so there is nothing to capture. */
    @Override public void snapshot() { }

    /**
     * The format and buffer type are ignored and no frames are ever delivered. Only the flag is
     * kept.
     */
    @Override
    public void enableVideoFrameObserver(boolean enable, VeLivePlayerDef.VeLivePlayerPixelFormat format, VeLivePlayerDef.VeLivePlayerVideoBufferType bufferType) {
        this.videoFrames = enable;
    }

    @Override public void enableAudioFrameObserver(boolean enable, boolean remote) { this.audioFrames = enable; }
    @Override public void setRenderRotation(VeLivePlayerDef.VeLivePlayerRotation rotation) { this.rotation = rotation; }
    @Override public void setRenderMirror(VeLivePlayerDef.VeLivePlayerMirror mirror) { this.mirror = mirror; }
    @Override public void setEnableSuperResolution(boolean enable) { this.superResolution = enable; }
    @Override public void setEnableSharpen(boolean enable) { this.sharpen = enable; }

    private void state(boolean playing, VeLivePlayerDef.VeLivePlayerStatus status) {
        this.playing = playing;
        if (observer != null) observer.onPlayStateChange(this, status);
    }
}
