package tech.taltato.media;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** Records the WebView that last loaded a page, since a headless one is attached to no view. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static WebView last;

    @RealObject
    private WebView real;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (!"about:blank".equals(url)) last = real;
        super.loadUrl(url);
    }
}
