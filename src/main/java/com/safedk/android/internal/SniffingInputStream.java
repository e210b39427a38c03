package com.safedk.android.internal;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/** A response body stream that keeps a copy of what was read and reports it, once, when finished. */
public class SniffingInputStream extends FilterInputStream {
    private final ByteArrayOutputStream copy = new ByteArrayOutputStream();
    private final String sdk;
    /**
     * Not final: takeUrlFrom replaces it after a redirect.
     */
    private String url;
    /**
     * Guarded by report(), which is synchronized, so at most one report is made per stream.
     */
    private boolean finished;

    public SniffingInputStream(InputStream in, String sdk, String url) {
        super(in);
        this.sdk = sdk;
        this.url = url;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // -1 marks end of stream and is not a byte, so it is never copied.
        if (b != -1) {
            copy.write(b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int count = super.read(b, off, len);
        // count is -1 at end of stream and 0 when len is 0; neither adds to the copy.
        if (count > 0) {
            copy.write(b, off, count);
        }
        return count;
    }

    /** After a redirect, the connection's URL is where the body came from. */
    public void takeUrlFrom(HttpURLConnection connection) {
        url = connection.getURL().toString();
    }

    /** Reports the body read so far; later calls report nothing. */
    public synchronized void report() {
        if (finished) {
            return;
        }
        // Set before reporting so every later call, from close or elsewhere, returns at once.
        finished = true;
        CreativeInfoManager.report(url, new String(copy.toByteArray(), StandardCharsets.UTF_8), "response body", sdk);
    }

    @Override
    public void close() throws IOException {
        // Only bytes already read are reported; unread bytes are never copied.
        super.close();
        report();
    }
}
