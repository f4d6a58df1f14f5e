/*
 * Stand-in for the servers zenmetor talks to, which can't be had here: the CDN redirector, the
 * analytics platform (metric posts, keep-alive, teardown), the umbrella CDN API and the nanoCDN
 * status page. One instance listens on localhost on the port its caller picks, records every
 * request and prints it.
 */
package tv.zenmetor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubHttpServer {

    /** One received request. */
    public static class Request {
        public final String method;
        /** Path and query, as sent. */
        public final String uri;
        public final String body;

        Request(String method, String uri, String body) {
            this.method = method;
            this.uri = uri;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + uri + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static final Pattern URL_FIELD = Pattern.compile("\"url\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();

    public StubHttpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** @return a copy of the requests received so far, oldest first */
    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /**
     * Waits, at most timeoutMs, for a request of this method whose path and query contain part.
     *
     * @return the first such request, or null
     */
    public Request await(String method, String part, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (Request request : requests()) {
                if (request.method.equals(method) && request.uri.contains(part)) {
                    return request;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        URI uri = exchange.getRequestURI();
        Request request = new Request(exchange.getRequestMethod(), uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()), body);
        synchronized (this) {
            requests.add(request);
        }
        System.out.println("[stub server :" + server.getAddress().getPort() + "] " + request);

        String ticket = UUID.randomUUID().toString().replace("-", "");
        String path = uri.getRawPath();
        if (request.method.equals("POST") && path.equals("/api/v1/redirector")) {
            Matcher matcher = URL_FIELD.matcher(body);
            String url = matcher.find() ? unescape(matcher.group(1)) : "";
            URI asked = URI.create(url);
            String redirect = redirect(asked.getScheme() + "://" + asked.getRawAuthority(), asked.getRawPath(), asked.getRawQuery(), ticket);
            reply(exchange, 200, "{\"status\":{\"msg\":\"success\"},\"body\":{\"redirect_url\":\"" + redirect
                    + "\",\"session_id\":\"" + ticket + "\"}}");
        } else if (request.method.equals("GET") && !path.startsWith("/[") && !path.endsWith("/nanocdnstatus.xml")) {
            // a content path: send the player back here, under a new session ticket
            exchange.getResponseHeaders().add("Location", redirect("http://" + exchange.getRequestHeaders().getFirst("Host"),
                    path, uri.getRawQuery(), ticket));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        } else {
            reply(exchange, 200, "");
        }
    }

    private static String redirect(String base, String path, String query, String ticket) {
        return base + "/[" + ticket + "]" + path + "?" + (query == null ? "" : query + "&") + "us=" + ticket;
    }

    private static String unescape(String json) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '\\') {
                c = json.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
                    i += 4;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
