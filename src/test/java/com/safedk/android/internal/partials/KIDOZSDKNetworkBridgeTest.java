/*
 * Drives the bridge calls against a real local HTTP server and Robolectric's WebView shadows,
 * checking that each call still does its normal work and that it leaves the expected log lines. A
 * fresh server is started before each test and stopped after it, and its handler stores the last
 * request body in received. Reports are read back from ShadowLog under the CreativeInfoManager tag
 * and are picked out by their source= text, so onlyReport also asserts that exactly one such line
 * exists.
 */
package com.safedk.android.internal.partials;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KIDOZSDKNetworkBridgeTest {
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, so the field is
     * volatile.
     */
    private volatile String received;
    private final WebView view = new WebView(RuntimeEnvironment.getApplication());

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which open and the asserted URLs read back
        // through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 302 to /body, 404, or 200.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            received = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            // /redirect gets Location: /body, so the client follows it to /body, while every other
            // path gets an X-Creative header for the header test.
            exchange.getResponseHeaders().add(path.equals("/redirect") ? "Location" : "X-Creative", "/body");
            // A length of 0 sends a chunked body, so the same bytes go out with the 404 and the
            // 200.
            exchange.sendResponseHeaders(path.equals("/redirect") ? 302 : path.equals("/missing") ? 404 : 200, 0);
            exchange.getResponseBody().write("hello body".getBytes(UTF_8));
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + path).openConnection();
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private static List<String> reports(String source) {
        return ShadowLog.getLogsForTag("CreativeInfoManager").stream()
                .map(item -> item.msg).filter(msg -> msg.contains("source=" + source)).toList();
    }

    private static String onlyReport(String source) {
        assertEquals(1, reports(source).size());
        return reports(source).get(0);
    }

    @Test
    public void inputStreamGivesServerBytesAndReportsHeadersAtOnce() throws Exception {
        InputStream in = KIDOZSDKNetworkBridge.urlConnectionGetInputStream(open("/body"));

        assertEquals("hello body", new String(in.readAllBytes(), UTF_8));
        // The server's Headers class stores names with only the first letter upper case, so
        // X-Creative shows up as X-creative.
        assertTrue(onlyReport("response headers").contains("X-creative=[/body]"));
    }

    @Test
    public void disconnectReportsRedirectedBodyOnceEvenWhenClosedToo() throws Exception {
        HttpURLConnection connection = open("/redirect");
        InputStream in = KIDOZSDKNetworkBridge.urlConnectionGetInputStream(connection);
        in.readAllBytes();

        KIDOZSDKNetworkBridge.httpUrlConnectionDisconnect(connection);
        KIDOZSDKNetworkBridge.httpUrlConnectionDisconnect(connection);
        in.close();

        // Two disconnects and a close must still give one body report, and its URL must be the
        // /body target rather than /redirect.
        assertTrue(onlyReport("response body").endsWith(server.getAddress().getPort() + "/body, content=hello body"));
    }

    @Test
    public void outputStreamReachesServerAndIsReportedOnClose() throws Exception {
        HttpURLConnection connection = open("/body");
        connection.setDoOutput(true);

        OutputStream out = KIDOZSDKNetworkBridge.urlConnectionGetOutputStream(connection);
        out.write("id=7&".getBytes(UTF_8));
        out.write('x');
        // Nothing is reported while the stream is still open, only on close.
        assertTrue(reports("request body").isEmpty());
        out.close();

        // Asking for the response code completes the exchange, so the handler has run and set
        // received before it is checked.
        connection.getResponseCode();
        assertEquals("id=7&x", received);
        assertTrue(onlyReport("request body").endsWith("/body, content=id=7&x"));
    }

    @Test
    public void responseCodeIsReturnedAndOnly2xxIsReported() throws Exception {
        assertEquals(404, KIDOZSDKNetworkBridge.httpUrlConnectionGetResponseCode(open("/missing")));
        // An empty source matches every report line, since each one contains source=, so this
        // checks that a 404 leaves no report at all.
        assertTrue(reports("").isEmpty());

        assertEquals(200, KIDOZSDKNetworkBridge.httpUrlConnectionGetResponseCode(open("/body")));
        onlyReport("response headers");
    }

    @Test
    public void fileConnectionBodyIsReportedOnClose() throws Exception {
        Path file = Files.writeString(Files.createTempFile("creative", ".html"), "<p>ad</p>");

        InputStream in = KIDOZSDKNetworkBridge.urlConnectionGetInputStream(file.toUri().toURL().openConnection());
        // The single-byte read and the array read that follows must both land in the copy, giving
        // the whole file in the report.
        assertEquals('<', in.read());
        assertEquals("p>ad</p>", new String(in.readAllBytes(), UTF_8));
        assertTrue(reports("response body").isEmpty());
        in.close();
        // The report was already made on close, so deleting the file first does not affect the
        // check.
        Files.delete(file);

        assertTrue(onlyReport("response body").endsWith("content=<p>ad</p>"));
    }

    @Test
    public void loadUrlInBothFormsLoadsPageAndLogsIt() {
        KIDOZSDKNetworkBridge.webviewLoadUrl(view, "https://ads.test/a");
        assertEquals("https://ads.test/a", shadowOf(view).getLastLoadedUrl());
        KIDOZSDKNetworkBridge.webviewLoadUrl(view, "https://ads.test/b", Map.of("X-Ad", "1"));

        assertEquals("https://ads.test/b", shadowOf(view).getLastLoadedUrl());
        assertEquals(Map.of("X-Ad", "1"), shadowOf(view).getLastAdditionalHttpHeaders());
        // The one-argument form logs under the SafeDKNetwork tag, while the headers form logs
        // under SafeDK with shows: as checked next.
        assertTrue(logged("SafeDKNetwork", "webView=" + view + ", url=https://ads.test/a"));
        assertTrue(logged("SafeDK", "WebView " + view + " shows: https://ads.test/b"));
    }

    @Test
    public void loadDataWithBaseUrlReportsHtmlAndLoadsIt() {
        KIDOZSDKNetworkBridge.webviewLoadDataWithBaseURL(view, "https://ads.test/", "<b>ad</b>", "text/html", "UTF-8", "about:blank");

        var loaded = shadowOf(view).getLastLoadDataWithBaseURL();
        assertEquals("https://ads.test/ <b>ad</b> text/html UTF-8 about:blank",
                String.join(" ", loaded.baseUrl, loaded.data, loaded.mimeType, loaded.encoding, loaded.historyUrl));
        // The report's source is the WebView's toString, which is why onlyReport is called with
        // view.toString().
        assertTrue(onlyReport(view.toString()).endsWith("url=https://ads.test/, content=<b>ad</b>"));
    }

    @Test
    public void loadDataReportsHtmlAndLoadsIt() {
        KIDOZSDKNetworkBridge.webviewLoadData(view, "<i>ad</i>", "text/html", "base64");

        var loaded = shadowOf(view).getLastLoadData();
        assertEquals("<i>ad</i> text/html base64", String.join(" ", loaded.data, loaded.mimeType, loaded.encoding));
        // loadData takes no base URL, so the report carries the fixed string com.kidoz in its url
        // field.
        assertTrue(onlyReport(view.toString()).endsWith("url=com.kidoz, content=<i>ad</i>"));
    }
}
