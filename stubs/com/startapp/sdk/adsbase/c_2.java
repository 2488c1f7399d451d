// Stand-in for the ad SDK's (StartApp) flagged object that the filter com.startapp.sdk.g.b.a_2
// matches (the SDK is not served here): it only carries its flags.
package com.startapp.sdk.adsbase;

public class c_2 {

    private final int flags;

    public c_2(int flags) {
        this.flags = flags;
    }

    public int a() {
        return flags;
    }
}
