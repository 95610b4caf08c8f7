/*
 * Builds the table of name-to-method entries that the API engine uses for the live player. A
 * register is created for the VideoLiveManager class name, and each player method name is mapped
 * to the matching public VeLivePlayer Method, found by reflection. LorlaRelModule.newApiEngine
 * calls init once per engine it creates, right after the engine is constructed.
 */
package com.lorlarel.uniplugin.autogen;

import static com.volcengine.VolcApiEngine.runtime.MethodSignature.createClassMethodRegister;

import android.view.Surface;
import android.view.SurfaceHolder;

import com.ss.videoarch.liveplayer.VeLivePlayer;
import com.ss.videoarch.liveplayer.VeLivePlayerConfiguration;
import com.ss.videoarch.liveplayer.VeLivePlayerDef;
import com.ss.videoarch.liveplayer.VeLivePlayerObserver;
import com.ss.videoarch.liveplayer.VeLivePlayerStreamData;
import com.ss.videoarch.liveplayer.log.VeLivePlayerLogConfig;
import com.volcengine.VolcApiEngine.runtime.MethodSignature.ClassMethodRegister;

import java.util.Map;

public class MethodSignature {

    /**
     * Lookups run in order and stop at the first missing method, so entries after it are never
     * registered.
     */
    public static void init() {
        try {
            // Entries are added under this class name, while each Method object is looked up on
            // VeLivePlayer.
            ClassMethodRegister register = createClassMethodRegister("com.ss.videoarch.liveplayer.VideoLiveManager");
            // Each key equals the Java method name, and getMethod needs the exact parameter types
            // or it throws NoSuchMethodException.
            register.put("setConfig", VeLivePlayer.class.getMethod("setConfig", VeLivePlayerConfiguration.class));
            register.put("setObserver", VeLivePlayer.class.getMethod("setObserver", VeLivePlayerObserver.class));
            register.put("setRenderFillMode", VeLivePlayer.class.getMethod("setRenderFillMode", VeLivePlayerDef.VeLivePlayerFillMode.class));
            // Methods without parameters are looked up with no type arguments.
            register.put("getVersion", VeLivePlayer.class.getMethod("getVersion"));
            register.put("setSurfaceHolder", VeLivePlayer.class.getMethod("setSurfaceHolder", SurfaceHolder.class));
            register.put("setSurface", VeLivePlayer.class.getMethod("setSurface", Surface.class));
            register.put("setPlayUrl", VeLivePlayer.class.getMethod("setPlayUrl", String.class));
            register.put("setLogLevel", VeLivePlayer.class.getMethod("setLogLevel", VeLivePlayerLogConfig.VeLivePlayerLogLevel.class));
            register.put("setLogConfig", VeLivePlayer.class.getMethod("setLogConfig", VeLivePlayerLogConfig.class));
            register.put("setPlayStreamData", VeLivePlayer.class.getMethod("setPlayStreamData", VeLivePlayerStreamData.class));
            register.put("play", VeLivePlayer.class.getMethod("play"));
            register.put("pause", VeLivePlayer.class.getMethod("pause"));
            register.put("stop", VeLivePlayer.class.getMethod("stop"));
            register.put("destroy", VeLivePlayer.class.getMethod("destroy"));
            register.put("switchResolution", VeLivePlayer.class.getMethod("switchResolution", VeLivePlayerDef.VeLivePlayerResolution.class));
            register.put("isPlaying", VeLivePlayer.class.getMethod("isPlaying"));
            // float.class and boolean.class are primitive types; the boxed Float or Boolean would
            // not match these signatures.
            register.put("setPlayerVolume", VeLivePlayer.class.getMethod("setPlayerVolume", float.class));
            register.put("setMute", VeLivePlayer.class.getMethod("setMute", boolean.class));
            register.put("isMute", VeLivePlayer.class.getMethod("isMute"));
            // Map.class matches the erased parameter type, whatever generic arguments the
            // declaration uses.
            register.put("setUrlHostIP", VeLivePlayer.class.getMethod("setUrlHostIP", Map.class));
            register.put("setGlobalUrlHostIP", VeLivePlayer.class.getMethod("setGlobalUrlHostIP", Map.class));
            // Object.class matches only a parameter declared as Object, not a narrower type.
            register.put("setProperty", VeLivePlayer.class.getMethod("setProperty", String.class, Object.class));
            register.put("snapshot", VeLivePlayer.class.getMethod("snapshot"));
            // Parameter types are listed in declaration order: a boolean, then the pixel format
            // enum and the buffer type enum.
            register.put("enableVideoFrameObserver", VeLivePlayer.class.getMethod("enableVideoFrameObserver", boolean.class, VeLivePlayerDef.VeLivePlayerPixelFormat.class, VeLivePlayerDef.VeLivePlayerVideoBufferType.class));
            register.put("enableAudioFrameObserver", VeLivePlayer.class.getMethod("enableAudioFrameObserver", boolean.class, boolean.class));
            register.put("setRenderRotation", VeLivePlayer.class.getMethod("setRenderRotation", VeLivePlayerDef.VeLivePlayerRotation.class));
            register.put("setRenderMirror", VeLivePlayer.class.getMethod("setRenderMirror", VeLivePlayerDef.VeLivePlayerMirror.class));
            register.put("setEnableSuperResolution", VeLivePlayer.class.getMethod("setEnableSuperResolution", boolean.class));
            register.put("setEnableSharpen", VeLivePlayer.class.getMethod("setEnableSharpen", boolean.class));
        } catch (NoSuchMethodException e) {
            // The exception is wrapped as unchecked, so the failure propagates out of newApiEngine
            // and reaches the JavaScript call that triggered it.
            throw new RuntimeException(e);
        }
    }
}
