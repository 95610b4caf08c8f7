/*
 * Passes a header map to the app log instance, which is found one of two ways: by reflection from
 * a private static field of AppLogWrapper, or through AppLogWrapper.getAppLogInstance(). The
 * comparison of two literals picks the way, and as written they differ, so the second way runs.
 */
package com.lorlarel.uniplugin;

import com.bytedance.applog.IAppLogInstance;
import com.pandora.common.applog.AppLogWrapper;

import java.lang.reflect.Field;
import java.util.HashMap;

public class LoggerHelper {
  /**
   * A null map or a missing instance leaves the headers unchanged.
   */
  static void setHeaderInfo(HashMap<String, Object> headerInfo) {
    // Only the GLOBAL build reads the BytePlus app log instance
    if ("CN".equals("GLOBAL")) {
      try {
        Class<?> cl = Class.forName("com.pandora.common.applog.AppLogWrapper");
        Field field = cl.getDeclaredField("mBytePlusAppLogInstance");
        field.setAccessible(true); // 确保可以访问私有字段
        Object value = field.get(null); // 对于静态字段，实例参数为 null

        // instanceof is false for null, so an unset field also goes to the else branch.
        if (value instanceof IAppLogInstance) {
          IAppLogInstance instance = (IAppLogInstance) value;
          if(headerInfo != null && instance != null) {
            instance.setHeaderInfo(headerInfo);
          }
        } else {
          System.out.println("mBytePlusAppLogInstance is null or wrong type");
        }
      } catch (Exception e) {
        // Any failure to find or read the field is printed and swallowed, and no headers are set.
        e.printStackTrace();
      }
    } else {
      IAppLogInstance instance = AppLogWrapper.getAppLogInstance();
      if(headerInfo != null && instance != null) {
        instance.setHeaderInfo(headerInfo);
      }
    }
  }
}
