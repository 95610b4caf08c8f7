/* Stand-in for the ByteDance RTC SDK (com.ss.bytertc, not served; the real one talks to a media server): only the members the RTC module calls. */
package com.ss.bytertc.engine;

import android.view.View;

/** Where a video is drawn, and how it is fitted. */
public class VideoCanvas {
    public View renderView;
    public int renderMode;
}
