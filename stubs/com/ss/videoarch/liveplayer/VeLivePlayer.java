/* Stand-in for the ByteDance live player SDK (not served): the player's methods that the API register looks up. */
package com.ss.videoarch.liveplayer;

import android.view.Surface;
import android.view.SurfaceHolder;

import com.ss.videoarch.liveplayer.log.VeLivePlayerLogConfig;

import java.util.Map;

public interface VeLivePlayer {
    void setConfig(VeLivePlayerConfiguration config);

    void setObserver(VeLivePlayerObserver observer);

    void setRenderFillMode(VeLivePlayerDef.VeLivePlayerFillMode fillMode);

    String getVersion();

    void setSurfaceHolder(SurfaceHolder holder);

    void setSurface(Surface surface);

    void setPlayUrl(String url);

    void setLogLevel(VeLivePlayerLogConfig.VeLivePlayerLogLevel level);

    void setLogConfig(VeLivePlayerLogConfig config);

    void setPlayStreamData(VeLivePlayerStreamData streamData);

    void play();

    void pause();

    void stop();

    void destroy();

    void switchResolution(VeLivePlayerDef.VeLivePlayerResolution resolution);

    boolean isPlaying();

    void setPlayerVolume(float volume);

    void setMute(boolean mute);

    boolean isMute();

    void setUrlHostIP(Map<String, String> hostIPs);

    void setGlobalUrlHostIP(Map<String, String> hostIPs);

    void setProperty(String key, Object value);

    void snapshot();

    void enableVideoFrameObserver(boolean enable, VeLivePlayerDef.VeLivePlayerPixelFormat format, VeLivePlayerDef.VeLivePlayerVideoBufferType bufferType);

    void enableAudioFrameObserver(boolean enable, boolean remote);

    void setRenderRotation(VeLivePlayerDef.VeLivePlayerRotation rotation);

    void setRenderMirror(VeLivePlayerDef.VeLivePlayerMirror mirror);

    void setEnableSuperResolution(boolean enable);

    void setEnableSharpen(boolean enable);
}
