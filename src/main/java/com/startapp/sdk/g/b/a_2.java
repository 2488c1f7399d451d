package com.startapp.sdk.g.b;

import com.startapp.sdk.adsbase.c_2;

public final class a_2 extends f {
    private final int a;

    public a_2(int mask) {
        this.a = mask;
    }

    @Override // com.startapp.sdk.g.b.f
    public final boolean a(Object obj) {
        if (!(obj instanceof c_2)) {
            return false;
        }
        // Comment wording is kept literal about the flags value.
        int flags = ((c_2) obj).a();
        // Matches only when every bit set in the object's flags is also set in the mask; flags of
        // zero always match.
        return ((this.a & flags) == flags);
    }
}
