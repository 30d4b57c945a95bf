package cn.veldarel.iot.kress.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** A server on urlPrefix's port for the tests: answers each method with a set reply and records what was posted. */
class FakeServer {

    final Map<String, String> replies = new ConcurrentHashMap<>();
    /** Each post as its method name followed by its JSON body. */
    final List<String[]> posts = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    FakeServer() throws Exception {
        URI prefix = URI.create(RuntimeEnvironment.getApplication().getString(R.string.urlPrefix));
        server = HttpServer.create(new InetSocketAddress("localhost", prefix.getPort()), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestURI().getPath().substring(1);
            posts.add(new String[] {method,
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            byte[] reply = replies.getOrDefault(method, "{\"state\":1}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    JSONObject lastPost(String method) throws Exception {
        for (int i = posts.size() - 1; i >= 0; i--) {
            if (posts.get(i)[0].equals(method)) {
                return new JSONObject(posts.get(i)[1]);
            }
        }
        throw new AssertionError("nothing posted to " + method);
    }

    void stop() {
        server.stop(0);
    }

    /** Runs the main looper until the condition holds, as replies arrive from the request thread. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
