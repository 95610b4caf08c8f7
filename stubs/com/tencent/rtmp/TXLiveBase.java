/* Stand-in for the Tencent VOD player SDK (not served): only the members the feed calls. */
package com.tencent.rtmp;

import android.content.Context;

/** The SDK's process-wide entry: keeps the licence it is given (the stand-in checks nothing). */
public class TXLiveBase {
    private static final TXLiveBase INSTANCE = new TXLiveBase();
    String licenceUrl;
    String licenceKey;

    public static TXLiveBase getInstance() {
        return INSTANCE;
    }

    public void setLicence(Context context, String url, String key) {
        licenceUrl = url;
        licenceKey = key;
    }
}
