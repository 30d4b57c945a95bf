/*
 * Sends one request to the server. The params map is turned into JSON on the caller's thread, post
 * sends it from a new thread, and the reply text goes back through a main-looper Handler to the
 * listener along with the request's code and URL. Any failure is printed and the listener is not
 * called, so the caller gets no reply for that request.
 */
package core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * One call to the server: the params are posted as a JSON object to urlPrefix + method on a
 * background thread, and the reply's text is handed to the listener on the main thread.
 */
public class ApiRequest {

    public interface ResponseListener {
        void onResponse(String url, int code, String response);
    }

    /**
     * Passed back unchanged to the listener, so one listener can tell several requests apart.
     */
    private final int code;
    private final String url;
    private ResponseListener listener;

    public ApiRequest(Context context, int code, String urlPrefix, String method) {
        this.code = code;
        this.url = urlPrefix + method;
    }

    public void setResponseListener(ResponseListener listener) {
        this.listener = listener;
    }

    /** The caller reads the list from the reply, so this sends as send does. */
    public void sendForList(HashMap<String, Object> params) {
        send(params);
    }

    public void send(HashMap<String, Object> params) {
        // The body is fixed here, before the thread starts, so later changes to params do not
        // reach the request.
        final byte[] body = new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                try {
                    final String response = post(body);
                    main.post(new Runnable() {
                        public void run() {
                            // The listener is read when the reply is delivered, so a listener set
                            // after send still receives the reply.
                            if (listener != null) {
                                listener.onResponse(url, code, response);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private String post(byte[] body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            // With these timeouts of 10 and 30 seconds, a stalled server ends in an exception
            // instead of a thread that waits forever.
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            // HttpURLConnection throws here for error statuses such as 404, and the exception then
            // reaches the catch in send.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                reply.write(buf, 0, n);
            }
            in.close();
            // The reply is decoded as UTF-8 whatever charset the response declares.
            return reply.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
