package com.safedk.android.internal;

import android.webkit.WebView;

import com.safedk.android.utils.Logger;

/** Records what an SDK's WebView shows. */
public class WebViewLogger {
    /** address: a URL, or the HTML itself. */
    public static void logContent(String sdk, WebView webView, String address) {
        // The one-argument form logs under the tag "SafeDK".
        Logger.d("sdk=" + sdk + ", WebView " + webView + " shows: " + address);
    }
}
