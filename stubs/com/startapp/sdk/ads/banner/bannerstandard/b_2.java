// Stand-in for the ad SDK's (StartApp) processor source that ViewabilityTracker calls (the SDK is
// not served here): it hands out the project's view processor.
package com.startapp.sdk.ads.banner.bannerstandard;

import app.measure.processor.ViewProcessor;
import app.measure.processor.ViewTreeProcessor;

public final class b_2 {

    private final ViewProcessor processor = new ViewTreeProcessor();

    public ViewProcessor a() {
        return processor;
    }
}
