/*
 * Sends one POST to the collector and reports the answer through a callback, either on the calling
 * thread or on a shared cached thread pool. buildUrl joins the configured base URL with an
 * endpoint and an app id. post opens the connection, writes the body as UTF-8 and reads the
 * status. It then calls exactly one of onSuccess or onFailure, on the thread that ran the send.
 */
package app.util;

import app.core.AppConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkClient {
    /**
     * Applied to both connect and read; a timeout is an IOException, so it reaches onFailure with
     * code -1.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static class HttpResponse {
        public final int code;
        public final String message;

        public HttpResponse(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    public interface ResponseCallback {
        void onSuccess(HttpResponse response);

        void onFailure(HttpResponse response);
    }

    /** The configured base URL, the endpoint and the app id, as "base/endpoint/appId". */
    public static String buildUrl(String endpoint, String appId) {
        // Nothing is trimmed: a base of "x/" gives "x//V5DATA/demo", and a null base turns into
        // the text "null" through string joining.
        return AppConfig.get().serverUrl + "/" + endpoint + "/" + appId;
    }

    /**
     * POSTs the body, on the calling thread when onCallingThread, else off it. onSuccess gets
     * answers below 400; onFailure gets the others, and code -1 when the server can't be reached.
     */
    public static void post(String url, Map<String, String> headers, String body, boolean onCallingThread,
                            ResponseCallback callback) {
        Runnable send = () -> {
            HttpResponse response;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // Set before the caller's headers, so a Content-Type entry in the map replaces it.
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // getResponseCode returns error statuses such as 500 without throwing, so they
                // arrive here as codes, not as -1.
                response = new HttpResponse(connection.getResponseCode(), connection.getResponseMessage());
                connection.disconnect();
            } catch (IOException e) {
                callback.onFailure(new HttpResponse(-1, e.getMessage()));
                return;
            }
            if (response.code < 400) {
                callback.onSuccess(response);
            } else {
                callback.onFailure(response);
            }
        };
        // Run inline, the callback has already finished when post returns; otherwise post returns
        // at once.
        if (onCallingThread) {
            send.run();
        } else {
            executor.execute(send);
        }
    }
}
