package com.safedk.android.internal.partials;

import android.webkit.WebView;

import com.safedk.android.internal.SniffingInputStream;
import com.safedk.android.utils.Logger;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** State and logging shared by the SDK bridges. */
public class NetworkBridge {
    /** Streams followed until their connection is disconnected; read from any thread. */
    public static final Map<HttpURLConnection, SniffingInputStream> followedStreams = new ConcurrentHashMap<>();

    /**
     * Logged under "SafeDKNetwork", apart from the CreativeInfoManager reports.
     */
    public static void logWebviewLoadURLRequest(String sdk, WebView webView, String url) {
        Logger.d("SafeDKNetwork", "logWebviewLoadURLRequest sdk=" + sdk + ", webView=" + webView + ", url=" + url);
    }
}
