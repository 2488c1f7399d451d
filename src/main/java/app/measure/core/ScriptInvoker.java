package app.measure.core;

import android.webkit.WebView;

public final class ScriptInvoker {

    public static ScriptInvoker instance = new ScriptInvoker();

    /**
     * Calls window.name(args) in the WebView's page, if the page defines it. Each argument is a
     * script expression (a JSON text, say) and is inserted as it is.
     */
    public void callFunction(final WebView webView, String name, String... args) {
        if (webView == null) {
            return;
        }
        final String url = "javascript: if(window." + name + ") { window." + name + "("
                + String.join(", ", args) + ") }";
        webView.post(() -> webView.loadUrl(url));
    }
}
