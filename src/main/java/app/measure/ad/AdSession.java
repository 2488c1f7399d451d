package app.measure.ad;

import android.content.Context;
import android.view.WindowManager;
import android.webkit.WebView;

import app.measure.publisher.SessionStatePublisher;
import app.measure.util.MeasureUtils;

import java.util.UUID;

/** An ad in a WebView, tracked once added to SessionRegistry.instance.getSessions(). */
public final class AdSession {

    public String id;
    public SessionStatePublisher publisher;

    public AdSession(WebView webView) {
        id = UUID.randomUUID().toString();
        publisher = new SessionStatePublisher(webView);
        // The first session sets up the screen measures that the tracker reads.
        if (MeasureUtils.windowManager == null) {
            // The application context, so the static window manager holds no Activity.
            Context context = webView.getContext().getApplicationContext();
            MeasureUtils.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            MeasureUtils.density = context.getResources().getDisplayMetrics().density;
        }
    }
}
