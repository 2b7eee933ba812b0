/*
 * Stand-in for the collector server that the library posts to: an HTTP server on a loopback port
 * that answers each POST with the status set (200 unless a test says otherwise) and keeps the body
 * and headers it received.
 */
package collector;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Collector {

    public final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
    public final List<Headers> headers = Collections.synchronizedList(new ArrayList<>());
    public volatile int status = 200;
    private final HttpServer server;

    public Collector() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::receive);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/collector";
    }

    public void stop() {
        server.stop(0);
    }

    private void receive(HttpExchange exchange) throws IOException {
        bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        headers.add(exchange.getRequestHeaders());
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
