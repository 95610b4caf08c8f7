/* Stand-in for the Tencent VOD player SDK (not served): only the members the feed calls. */
package com.tencent.rtmp.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

/** The surface a player renders into; with no decoder it stays black, as a video view before its first frame. */
public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }
}
