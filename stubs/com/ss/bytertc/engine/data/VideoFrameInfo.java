/* Stand-in for the ByteDance RTC SDK (com.ss.bytertc, not served; the real one talks to a media server): only the members the RTC module calls. */
package com.ss.bytertc.engine.data;

/** The size and rotation of a video's frames. */
public class VideoFrameInfo {
    private final int width;
    private final int height;
    private final int rotation;

    public VideoFrameInfo(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    @Override
    public String toString() {
        return "VideoFrameInfo{width=" + width + ", height=" + height + ", rotation=" + rotation + "}";
    }
}
