/* Stand-in for the Tencent VOD player SDK (not served): only the members the feed calls. */
package com.tencent.rtmp;

import java.util.HashMap;
import java.util.Map;

/** Player settings: buffer size, progress event interval (ms) and HTTP headers. */
public class TXVodPlayConfig {
    float maxBufferSize;
    int progressInterval = 500;
    Map<String, String> headers = new HashMap<>();

    public void setMaxBufferSize(float mb) {
        maxBufferSize = mb;
    }

    public void setProgressInterval(int ms) {
        progressInterval = ms;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
