/* Stand-in for the Tencent VOD player SDK (not served): only the members the feed calls. */
package com.tencent.rtmp;

import android.os.Bundle;

/** Receives a player's events: 2004 play begin, 2003 first frame, 2005 progress, 2006 end, negative = error. */
public interface ITXVodPlayListener {
    void onPlayEvent(TXVodPlayer player, int event, Bundle param);

    void onNetStatus(TXVodPlayer player, Bundle status);
}
