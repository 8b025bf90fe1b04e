package com.prilelor.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * POSTs a JSON body to the web API and returns the answer's body.
 */
public class HttpClient {

    public HttpClient() {
    }

    /**
     * @return the body, or null when no answer came (server not reached, or an HTTP error status)
     */
    public static String post(String url, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try {
            OutputStream out = conn.getOutputStream();
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.close();
            if (conn.getResponseCode() / 100 != 2) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) buf.write(b, 0, n);
            in.close();
            return buf.size() == 0 ? null : buf.toString("UTF-8");
        } catch (ConnectException | UnknownHostException e) {
            return null;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Posts on a new plain thread and calls back there; a missing body is reported as a failure.
     */
    public static void post(final String url, final String json, final HttpCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String body = post(url, json);
                    if (body == null) callback.onFailure(new IOException("no answer from " + url));
                    else callback.onSuccess(body);
                } catch (IOException e) {
                    callback.onFailure(e);
                }
            }
        }).start();
    }
}
