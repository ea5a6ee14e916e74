/*
 * Stand-in for the maker's parameters endpoint, which can't be had here: a small HTTP server on the loopback
 * address and a free port that answers each GET with JSON computed from the request, its path and its query.
 * Used by the tests and the example only.
 */
package paramsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParamsServer {
    private final HttpServer server;

    public ParamsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                status = 405;
                body = new byte[0];
            } else {
                body = answer(exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery())
                        .toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            status = 500;
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The path, and the query's parameters in order as name and value pairs. */
    static JSONObject answer(String path, String query) throws JSONException {
        JSONArray parameters = new JSONArray();
        if (query != null && !query.isEmpty()) {
            for (String part : query.split("&")) {
                int eq = part.indexOf('=');
                String name = eq < 0 ? part : part.substring(0, eq);
                String value = eq < 0 ? "" : part.substring(eq + 1);
                parameters.put(new JSONArray()
                        .put(URLDecoder.decode(name, StandardCharsets.UTF_8))
                        .put(URLDecoder.decode(value, StandardCharsets.UTF_8)));
            }
        }
        return new JSONObject().put("path", path).put("parameters", parameters);
    }
}
