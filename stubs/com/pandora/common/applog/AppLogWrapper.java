/* Stand-in for the Pandora app log wrapper (not served): a plain analytics instance that sends nothing. */
package com.pandora.common.applog;

import com.bytedance.applog.IAppLogInstance;

import java.util.HashMap;
import java.util.UUID;

/** One app log instance per process: a device id made on first use, and the header info it is given. */
public class AppLogWrapper {
    private static IAppLogInstance instance;

    public static synchronized IAppLogInstance getAppLogInstance() {
        if (instance == null) {
            String did = UUID.randomUUID().toString();
            HashMap<String, Object> header = new HashMap<>();
            instance = new IAppLogInstance() {
                @Override
                public String getDid() {
                    return did;
                }

                @Override
                public void setHeaderInfo(HashMap<String, Object> headerInfo) {
                    header.putAll(headerInfo);
                }
            };
        }
        return instance;
    }

    public static String getDid() {
        return getAppLogInstance().getDid();
    }
}
