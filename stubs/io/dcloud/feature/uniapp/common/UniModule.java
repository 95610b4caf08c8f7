/* Stand-in for the uni-app host SDK (not served): only the members the plug-ins call. */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

/** A module the host creates once per page; the host sets its instance and forwards activity hooks. */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityPause() {
    }

    public void onActivityResume() {
    }

    public void onActivityDestroy() {
    }
}
