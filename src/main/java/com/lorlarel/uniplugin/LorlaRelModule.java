/*
 * Exposes a native API engine to uni-app JavaScript. Each call first goes through newApiEngine,
 * which on first use builds the VolcApiEngine with this module as its event receiver, hands its
 * message client to NativeVariableManager, registers the player method table and publishes the
 * module in the static instance field. Calls pass the params string from the options to the
 * engine, either synchronously or with a callback. Engine events come back through OnEvent as one
 * global event, and two test methods answer with a fixed success object.
 */
package com.lorlarel.uniplugin;

import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.lorlarel.uniplugin.autogen.MethodSignature;
import com.volcengine.VolcApiEngine.IEventReceiver;
import com.volcengine.VolcApiEngine.VolcApiEngine;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

public class LorlaRelModule extends UniModule implements IEventReceiver {
    /**
     * Request code matched in onActivityResult; other codes go to the superclass.
     */
    public static int REQUEST_CODE = 1000;
    /**
     * Set only when the engine is first built, so it stays null until some engine call has run.
     */
    public static LorlaRelModule instance;
    public final String TAG = "LorlaRelModule";
    public VolcApiEngine apiEngine = null;

    public LorlaRelModule() {
    }

    @UniJSMethod(uiThread = false)
    public synchronized boolean newApiEngine() {
        if (null == this.apiEngine) {
            apiEngine = new VolcApiEngine(this.mUniSDKInstance.getContext(), this);
            // Reads apiEngine.msgClient, so it must come after the engine is constructed.
            NativeVariableManager.init(apiEngine.msgClient, this.mUniSDKInstance.getContext());
            MethodSignature.init();
            instance = this;
            return true;
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public String callApiSync(JSONObject options) {
        try {
            this.newApiEngine();
            // fastjson returns null for a missing params key, and that null is passed to the
            // engine as is.
            String apiParams = options.getString("params");
            return apiEngine.callApi(apiParams);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @UniJSMethod(uiThread = true)
    public void callApi(JSONObject options, UniJSCallback callback) {
        try {
            this.newApiEngine();
            String apiParams = options.getString("params");
            // The callback fires when the engine delivers a result, with that result serialized to
            // a JSON string.
            apiEngine.callApi(apiParams, (result) -> {
                callback.invoke(result.toJsonString());
            });
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @UniJSMethod(uiThread = true)
    public void testAsyncFunc(JSONObject options, UniJSCallback callback) {
        Log.e(TAG, "testAsyncFunc--" + options);
        // With no callback the call only logs.
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", "success");
            callback.invoke(data);
        }
    }


    @UniJSMethod(uiThread = false)
    public JSONObject testSyncFunc() {
        JSONObject data = new JSONObject();
        data.put("code", "success");
        return data;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1000 with a respond extra is logged here.
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("respond")) {
            Log.e("TestModule", "原生页面返回----" + data.getStringExtra("respond"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void OnEvent(String event, String data) {
        Map<String, Object> propertiesMap = new HashMap<>();
        propertiesMap.put("event", event);
        propertiesMap.put("data", data);
        // JavaScript listens under this one name and tells events apart by the event key in the
        // payload.
        mUniSDKInstance.fireGlobalEventCallback("LorlaRelModule:onEvent", propertiesMap);
    }
}
