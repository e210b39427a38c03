package com.safedk.android.analytics.brandsafety.creatives;

import com.safedk.android.internal.SniffingInputStream;
import com.safedk.android.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** Receives what the bridges see of an SDK's traffic. Every report ends in one log line. */
public class CreativeInfoManager {
    /** Reports the headers; the returned stream reports the body once finished. */
    public static InputStream reportResponse(String sdk, String url, InputStream in, Map<String, List<String>> headers) {
        // String.valueOf writes "null" for a missing header map instead of throwing. Headers are
        // reported here, before any body byte is read.
        report(url, String.valueOf(headers), "response headers", sdk);
        // The body is reported later by this stream, on close or an explicit report(), not here.
        return new SniffingInputStream(in, sdk, url);
    }

    /** The returned stream writes through to out and reports what was written on close. */
    public static OutputStream reportRequest(String sdk, String url, OutputStream out) {
        return new FilterOutputStream(out) {
            private final ByteArrayOutputStream copy = new ByteArrayOutputStream();

            @Override
            public void write(int b) throws IOException {
                // The copy only gets a byte after out accepted it. Array writes reach this method
                // one byte at a time through FilterOutputStream.
                out.write(b);
                copy.write(b);
            }

            @Override
            public void close() throws IOException {
                // Closing first flushes and closes out; if that throws, nothing is reported.
                super.close();
                // Bytes are decoded as UTF-8, so invalid sequences show up as replacement
                // characters.
                report(url, new String(copy.toByteArray(), StandardCharsets.UTF_8), "request body", sdk);
            }
        };
    }

    /** The one report: content seen at url by an SDK; source tells where. */
    public static void report(String url, String content, String source, String sdk) {
        // Tests find reports by this tag and by "source=", and match on the trailing "url=...,
        // content=...", so content must stay last.
        Logger.d("CreativeInfoManager", "sdk=" + sdk + ", source=" + source + ", url=" + url + ", content=" + content);
    }
}
