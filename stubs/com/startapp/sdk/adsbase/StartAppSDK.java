// Stand-in for the ad SDK's entry point: nothing is initialised and no ads are shown here;
// it only logs.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.util.Log;

public final class StartAppSDK {
    private StartAppSDK() {
    }

    public static void init(Context context, String appId, boolean returnAds) {
        Log.d("StartAppSDK", "init " + appId + " (stand-in, no ads)");
    }

    public static void setTestAdsEnabled(boolean enabled) {
        Log.d("StartAppSDK", "setTestAdsEnabled " + enabled + " (stand-in, no ads)");
    }
}
