package app.measure.core;

import android.webkit.WebView;

public final class ScriptInvoker {

    public static ScriptInvoker instance = new ScriptInvoker();

    /** Calls window.name(args) in the page, if defined; each argument is a script (JSON) text. */
    public void callFunction(final WebView webView, String name, String... args) {
        // Arguments are joined unescaped, so each must be a valid script expression; pages without
        // the function skip the call.
        final String url = "javascript: if(window." + name + ") { window." + name + "("
                + String.join(", ", args) + ") }";
        // post() runs loadUrl on the WebView's own thread.
        webView.post(() -> webView.loadUrl(url));
    }
}
