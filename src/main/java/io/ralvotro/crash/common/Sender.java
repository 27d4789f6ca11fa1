/*
 * Turns a report into a JSON string on the caller's thread, then posts it on one shared background
 * thread, so sends run one at a time in the order they were submitted. Each send returns a Future
 * that completes once its post is finished, whatever the outcome. Failures are logged through
 * Logger and are not retried. Compression follows StateData.isGzip at the moment of the post, and
 * the target is the URL the caller passes.
 */
package io.ralvotro.crash.common;

import android.os.Handler;

import io.ralvotro.core.util.Logger;
import io.ralvotro.crash.common.JsonObj.JsonInterface;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPOutputStream;

/**
 * Posts reports as JSON, one at a time in the order given, off the caller's thread.
 */
public class Sender {

    /**
     * Built from DefaultServerAddress when the class loads, so changing StateData.ServerAddress
     * later does not change these constants.
     */
    public static final String SESSION_URL = StateData.DefaultServerAddress + "/client/send/session";
    public static final String EXCEPTION_URL = StateData.DefaultServerAddress + "/client/send/exception";

    /**
     * A single thread means a later send waits for all earlier ones; the test's drain helper
     * relies on this ordering.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static Future<?> sendSession(JsonInterface session, String url) throws JSONException {
        // Sessions use the same queue and the same post path as exceptions.
        return sendException(session, url);
    }

    public static Future<?> sendException(JsonInterface report, String url) throws JSONException {
        // toJSONObject runs here, before queuing, so a JSONException reaches the caller instead of
        // the worker thread.
        return sendException(report.toJSONObject().toString(), url, null);
    }

    /**
     * The handler gets an empty message only when the server accepted the body.
     */
    public static Future<?> sendException(final String json, final String url, final Handler handler) {
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                // No message is sent on an IOException or a non-2xx status.
                if (post(json, url) && handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    private static boolean post(String json, String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (StateData.isGzip) {
                // This header must match the stream choice below; otherwise the server would read
                // compressed bytes as plain JSON.
                connection.setRequestProperty("Content-Encoding", "gzip");
            }
            // Closing the GZIP stream writes its trailer, which must happen before the response is
            // read.
            try (OutputStream out = StateData.isGzip ? new GZIPOutputStream(connection.getOutputStream()) : connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and waits for the answer; for example, 204 counts
            // as success, while 302 and 500 do not.
            int code = connection.getResponseCode();
            connection.disconnect();
            return code >= 200 && code < 300;
        } catch (IOException e) {
            Logger.d("Crash", "Send failed: " + e);
            return false;
        }
    }
}
