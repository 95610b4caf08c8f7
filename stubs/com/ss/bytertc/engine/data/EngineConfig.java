/* Stand-in for the ByteDance RTC SDK (com.ss.bytertc, not served; the real one talks to a media server): only the members the RTC module calls. */
package com.ss.bytertc.engine.data;

import android.content.Context;

/** What an engine is made with. */
public class EngineConfig {
    public Context context;
    public String appID;
    public String region;
}
