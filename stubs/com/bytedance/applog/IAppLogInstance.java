/* Stand-in for the ByteDance app log SDK (not served): an analytics instance, only the members the plug-in calls. */
package com.bytedance.applog;

import java.util.HashMap;

public interface IAppLogInstance {
    /** The device id this instance reports under. */
    String getDid();

    /** Header fields sent with every report. */
    void setHeaderInfo(HashMap<String, Object> headerInfo);
}
