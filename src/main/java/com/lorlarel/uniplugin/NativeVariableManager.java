package com.lorlarel.uniplugin;

import android.content.Context;

import com.volcengine.VolcApiEngine.MsgClient;

/**
 * Hands the engine's message client the native values that JS calls cannot carry themselves; a call names
 * them as {"$var": "context"}.
 */
public class NativeVariableManager {
    public static void init(MsgClient msgClient, Context context) {
        msgClient.setNativeVariable("context", context);
    }
}
