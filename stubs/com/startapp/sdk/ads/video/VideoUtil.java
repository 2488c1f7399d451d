// Stand-in for the ad SDK's (StartApp) session helper that ViewabilityTracker calls (the SDK is not
// served here), over the ad sessions registered in app.measure.
package com.startapp.sdk.ads.video;

import android.view.View;
import android.view.ViewGroup;

import app.measure.ad.AdSession;
import app.measure.core.SessionRegistry;
import app.measure.session.ViewRole;
import app.measure.util.ViewChecks;

import java.util.HashSet;
import java.util.List;

public final class VideoUtil {

    private final HashSet<String> shown = new HashSet<>();
    private final HashSet<String> hidden = new HashSet<>();

    public HashSet<String> a() {
        return shown;
    }

    public HashSet<String> b() {
        return hidden;
    }

    /** Sorts the registered sessions into a() (WebView shown) and b() (not shown). */
    public void c() {
        for (AdSession session : SessionRegistry.instance.getSessions()) {
            (ViewChecks.isVisible(session.publisher.getWebView()) ? shown : hidden).add(session.id);
        }
    }

    public void d() {
        shown.clear();
        hidden.clear();
    }

    /** The id of the session whose WebView is view, else null. */
    public String a(View view) {
        for (AdSession session : SessionRegistry.instance.getSessions()) {
            if (session.publisher.getWebView() == view) {
                return session.id;
            }
        }
        return null;
    }

    public List<String> b(View view) {
        return null;
    }

    public ViewRole c(View view) {
        return view instanceof ViewGroup ? ViewRole.PARENT_VIEW : ViewRole.OBSTRUCTION_VIEW;
    }

    public void e() {
    }
}
