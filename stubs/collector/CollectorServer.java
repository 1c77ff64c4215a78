// Stand-in for the event collector, the server that receives EventUploader's uploads (not here).
// It listens on 127.0.0.1 on the port it is given (0: any free one), accepts posts under
// /V3DATA/ and /V5DATA/, prints each body, keeps it for its caller, and answers 200, or the
// status its caller sets.
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CollectorServer {
    private final HttpServer server;
    /** Each post received, as "path body". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public volatile int status = 200;

    public CollectorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/V3DATA/", this::handle);
        server.createContext("/V5DATA/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String post = exchange.getRequestURI().getPath() + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("collector received: " + post);
        received.add(post);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** The base URL to give AppConfig. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
