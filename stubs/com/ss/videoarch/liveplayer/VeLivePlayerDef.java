/* Stand-in for the ByteDance live player SDK (not served): the player's enums. */
package com.ss.videoarch.liveplayer;

public class VeLivePlayerDef {
    public enum VeLivePlayerFillMode { ASPECT_FILL, ASPECT_FIT, FULL_FILL }

    public enum VeLivePlayerResolution { ORIGIN, UHD, HD, SD, LD }

    public enum VeLivePlayerPixelFormat { UNKNOWN, RGBA, TEXTURE_2D, TEXTURE_OES }

    public enum VeLivePlayerVideoBufferType { UNKNOWN, BYTE_BUFFER, BYTE_ARRAY, TEXTURE }

    public enum VeLivePlayerRotation { ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270 }

    public enum VeLivePlayerMirror { NONE, HORIZONTAL, VERTICAL }

    /** What the player reports to its observer. */
    public enum VeLivePlayerStatus { PLAYING, PAUSED, STOPPED }
}
