// Stand-in for the ad SDK's banner: no banner is shown here; it only logs.
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.util.Log;

public class Banner {
    public Banner(Context context) {
    }

    public void showBanner() {
        Log.d("Banner", "showBanner (stand-in, no ad)");
    }
}
