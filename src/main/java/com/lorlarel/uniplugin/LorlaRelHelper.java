/*
 * Returns the device id from the app log SDK, either read by reflection from a private static
 * field of AppLogWrapper or taken from AppLogWrapper.getDid(). The literal comparison selects the
 * second way.
 */
package com.lorlarel.uniplugin;

import com.bytedance.applog.IAppLogInstance;
import com.pandora.common.applog.AppLogWrapper;

import java.lang.reflect.Field;

public class LorlaRelHelper {
    public static String getDid() {
        // Only the GLOBAL build reads the BytePlus app log instance
        if ("CN".equals("GLOBAL")) {
            try {
                Class<?> cl = Class.forName("com.pandora.common.applog.AppLogWrapper");
                Field field = cl.getDeclaredField("mBytePlusAppLogInstance");
                field.setAccessible(true); // 确保可以访问私有字段
                Object value = field.get(null); // 对于静态字段，实例参数为 null

                // A null field also fails instanceof, so an unset instance yields null.
                if (value instanceof IAppLogInstance) {
                    IAppLogInstance instance = (IAppLogInstance) value;
                    return instance.getDid();
                } else {
                    System.out.println("mBytePlusAppLogInstance is null or wrong type");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only when the field was unusable or the lookup threw, so callers must handle
            // null.
            return null;
        } else {
            return AppLogWrapper.getDid();
        }
    }
}
