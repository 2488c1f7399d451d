package app.measure.publisher;

import android.webkit.WebView;

/** Publishes an ad session's state to the script in its WebView. */
public final class SessionStatePublisher {

    public enum AdState { AD_STATE_HIDDEN, AD_STATE_VISIBLE }

    /** Timing.now() of the newest state published; older updates are dropped. */
    public double lastUpdate;
    /**
     * A new session counts as hidden until a state is set.
     */
    public AdState state = AdState.AD_STATE_HIDDEN;
    private final WebView webView;

    public SessionStatePublisher(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
}
