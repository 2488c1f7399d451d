// Stand-in for the ad SDK's (StartApp) filter base class that com.startapp.sdk.g.b.a_2 extends (the
// SDK is not served here).
package com.startapp.sdk.g.b;

public abstract class f {

    public abstract boolean a(Object obj);
}
