/*
 * Routes URLConnection, HttpURLConnection and WebView calls tagged "com.kidoz" through logging and
 * CreativeInfoManager reporting, then performs the real platform call. The stream methods hand the
 * real stream to CreativeInfoManager and return whatever stream it gives back.
 * urlConnectionGetInputStream stores a SniffingInputStream in the shared
 * NetworkBridge.followedStreams map, and httpUrlConnectionDisconnect later removes and reports it,
 * so that report happens only if getInputStream ran before disconnect. The WebView methods log and
 * report the URL or content, then pass every argument unchanged to the WebView.
 */
package com.safedk.android.internal.partials;

import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.SniffingInputStream;
import com.safedk.android.internal.WebViewLogger;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class KIDOZSDKNetworkBridge {
    public static InputStream urlConnectionGetInputStream(URLConnection targetInstance) throws IOException {
        Logger.d("KIDOZSDKNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/KIDOZSDKNetworkBridge;->urlConnectionGetInputStream(Ljava/net/URLConnection;)Ljava/io/InputStream;");

        String url = targetInstance.getURL().toString();
        Logger.d("SafeDKNetwork", "urlConnectionGetInputStream: " + url);
        Map<String, List<String>> headers = targetInstance.getHeaderFields();
        // The real input stream and the headers go to reportResponse, and the stream it returns,
        // which may be a wrapper, replaces the original as the one the caller reads.
        InputStream inputStream = CreativeInfoManager.reportResponse("com.kidoz", url, targetInstance.getInputStream(), headers);

        // Only an HttpURLConnection whose stream came back as a SniffingInputStream is tracked. For any
        // other connection, the stream is returned without being registered.
        if (targetInstance instanceof HttpURLConnection) {
            if (inputStream instanceof SniffingInputStream) {
                Logger.d("SafeDKNetwork", "following HttpURLConnection:" + targetInstance + " and stream: " + inputStream);
                SniffingInputStream sis = (SniffingInputStream) inputStream;
                // Registering the stream in NetworkBridge.followedStreams lets httpUrlConnectionDisconnect
                // find it and call its report() method before the connection closes.
                NetworkBridge.followedStreams.put((HttpURLConnection) targetInstance, sis);
                sis.takeUrlFrom((HttpURLConnection) targetInstance);
            }
        }

        return inputStream;
    }

    public static OutputStream urlConnectionGetOutputStream(URLConnection targetInstance) throws IOException {
        Logger.d("KIDOZSDKNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/KIDOZSDKNetworkBridge;->urlConnectionGetOutputStream(Ljava/net/URLConnection;)Ljava/io/OutputStream;");

        // getOutputStream runs before the URL is read or logged, so an IOException here leaves
        // nothing logged or reported. The stream returned by reportRequest, not the original, is
        // what the caller writes to.
        OutputStream origOutputStream = targetInstance.getOutputStream();
        String url = targetInstance.getURL().toString();

        Logger.d("SafeDKNetwork", "urlConnectionGetOutputStream url=" + url);

        return CreativeInfoManager.reportRequest("com.kidoz", url, origOutputStream);
    }

    public static int httpUrlConnectionGetResponseCode(HttpURLConnection targetInstance) throws IOException {
        Logger.d("KIDOZSDKNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/KIDOZSDKNetworkBridge;->httpUrlConnectionGetResponseCode(Ljava/net/HttpURLConnection;)I");
        int responseCode = targetInstance.getResponseCode();

        // Only 2xx codes are reported. For example, 200 and 204 go through, while 199, 301 and 404
        // skip reporting and just return the code.
        if (200 <= responseCode && responseCode < 300) {
            String url = targetInstance.getURL().toString();
            Logger.d("SafeDKNetwork", "httpUrlConnectionGetResponseCode url=" + url);
            // The stream returned by reportResponse is discarded here, so this call only reports
            // and does not change what the caller later reads.
            CreativeInfoManager.reportResponse("com.kidoz", url, targetInstance.getInputStream(), targetInstance.getHeaderFields());
        }

        return responseCode;
    }

    public static void httpUrlConnectionDisconnect(HttpURLConnection targetInstance) {
        Logger.d("KIDOZSDKNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/KIDOZSDKNetworkBridge;->httpUrlConnectionDisconnect(Ljava/net/HttpURLConnection;)V");
        // Catching Throwable means a failing lookup or report() can never stop
        // targetInstance.disconnect() below from running.
        try {
            Logger.d("SafeDKNetwork", "httpUrlConnectionDisconnect");

            // remove() takes the entry out of the map, so a second disconnect finds nothing and
            // skips report().
            SniffingInputStream sis = NetworkBridge.followedStreams.remove(targetInstance);
            if (sis != null) {
                sis.report();
            }
        } catch (Throwable thr) {
            // ignore
        }

        targetInstance.disconnect();
    }

    public static void webviewLoadUrl(WebView targetInstance, String url) {
        Logger.d("KIDOZSDKNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/KIDOZSDKNetworkBridge;->webviewLoadUrl(Landroid/webkit/WebView;Ljava/lang/String;)V");
        Logger.d("SafeDKNetwork", "webviewLoadUrl. url: " + url);
        // The URL is logged through both NetworkBridge and WebViewLogger before loadUrl, so it is
        // recorded even if loading later fails.
        NetworkBridge.logWebviewLoadURLRequest("com.kidoz", targetInstance, url);
        WebViewLogger.logContent("com.kidoz", targetInstance, url);

        targetInstance.loadUrl(url);
    }

    public static void webviewLoadUrl(WebView targetInstance, String url, Map<String, String> additionalHttpHeaders) {
        Logger.d("KIDOZSDKNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/KIDOZSDKNetworkBridge;->webviewLoadUrl(Landroid/webkit/WebView;Ljava/lang/String;Ljava/util/Map;)V");
        Logger.d("SafeDKNetwork", "webviewLoadUrl. url: " + url);
        // Same logging as the one-argument overload. additionalHttpHeaders is passed only to
        // loadUrl and is not included in any report.
        NetworkBridge.logWebviewLoadURLRequest("com.kidoz", targetInstance, url);
        WebViewLogger.logContent("com.kidoz", targetInstance, url);

        targetInstance.loadUrl(url, additionalHttpHeaders);
    }

    public static void webviewLoadDataWithBaseURL(WebView targetInstance, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        Logger.d("KIDOZSDKNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/KIDOZSDKNetworkBridge;->webviewLoadDataWithBaseURL(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");

        Logger.d("SafeDKNetwork", "webviewLoadDataWithBaseURL: " + baseUrl);
        // The base URL, the HTML data and the WebView's toString() are reported together, with the
        // tag as the last argument.
        CreativeInfoManager.report(baseUrl, data, targetInstance.toString(), "com.kidoz");
        WebViewLogger.logContent("com.kidoz", targetInstance, baseUrl);
        targetInstance.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    public static void webviewLoadData(WebView targetInstance, String data, String mimeType, String encoding) {
        Logger.d("KIDOZSDKNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/KIDOZSDKNetworkBridge;->webviewLoadData(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        // The whole data payload is logged, because no URL is available for this call.
        Logger.d("SafeDKNetwork", "webviewLoadData: " + data);
        // With no base URL available, the tag string fills the first argument, the place where
        // webviewLoadDataWithBaseURL passes baseUrl.
        CreativeInfoManager.report("com.kidoz", data, targetInstance.toString(), "com.kidoz");
        // logContent receives the content itself where the other methods pass a URL.
        WebViewLogger.logContent("com.kidoz", targetInstance, data);

        targetInstance.loadData(data, mimeType, encoding);
    }
}
