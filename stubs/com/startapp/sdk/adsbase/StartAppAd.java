// Stand-in for the ad SDK's interstitial ad: no ads are loaded or shown here; it only logs.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.util.Log;

public class StartAppAd {
    public StartAppAd(Context context) {
    }

    public void showAd() {
        Log.d("StartAppAd", "showAd (stand-in, no ad)");
    }

    public void loadAd() {
        Log.d("StartAppAd", "loadAd (stand-in, no ad)");
    }
}
