// Stand-in for the ad SDK's (StartApp) session helper that ViewabilityTracker calls (the SDK is not
// served here): it sorts the registered ad sessions of app.measure by whether their WebView shows.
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

    /** Ids of the sessions whose WebView is shown (after c()). */
    public HashSet<String> a() {
        return shown;
    }

    /** Ids of the sessions whose WebView is not shown (after c()). */
    public HashSet<String> b() {
        return hidden;
    }

    public void c() {
        for (AdSession session : SessionRegistry.instance.getSessions()) {
            View webView = session.publisher.getWebView();
            (webView != null && ViewChecks.isVisible(webView) ? shown : hidden).add(session.id);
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

    /** Ids of the sessions view is a friendly obstruction for: none here. */
    public List<String> b(View view) {
        return null;
    }

    public ViewRole c(View view) {
        return view instanceof ViewGroup ? ViewRole.PARENT_VIEW : ViewRole.OBSTRUCTION_VIEW;
    }

    public void e() {
    }
}
