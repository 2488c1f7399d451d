/*
 * Accepts an object only when it is a c_2 whose a() bits all fall inside the mask given at
 * construction; anything else is rejected.
 */
package com.startapp.sdk.g.b;

import com.startapp.sdk.adsbase.c_2;

public final class a_2 extends f {
    private final int mask;

    public a_2(int mask) {
        this.mask = mask;
    }

    @Override // com.startapp.sdk.g.b.f
    public final boolean a(Object obj) {
        if (!(obj instanceof c_2)) {
            return false;
        }
        int flags = ((c_2) obj).a();
        return ((mask & flags) == flags);
    }
}
