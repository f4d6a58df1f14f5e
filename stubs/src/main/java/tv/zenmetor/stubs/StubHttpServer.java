/*
 * Stand-in for the servers zenmetor talks to, which can't be had here: the CDN redirector, the
 * analytics platform (metric posts, keep-alive, teardown), the umbrella CDN API and the nanoCDN
 * status page. One instance listens on localhost on the port its caller picks, records every
 * request and prints it.
 * It is a plain HTTP/1.1 server on a ServerSocket, one request per connection: the JDK's
 * com.sun.net.httpserver refuses the bracketed session tickets of the redirected paths with 400.
 */
package tv.zenmetor.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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

    private final ServerSocket server;
    private final Thread thread;
    private final List<Request> requests = new ArrayList<>();

    public StubHttpServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        thread = new Thread(this::serve, "stub-server-" + port);
        thread.setDaemon(true);
        thread.start();
    }

    /** Closes the port, once the request in hand, if any, is answered. */
    public void stop() throws IOException, InterruptedException {
        server.close();
        thread.join();
    }

    /** @return a copy of the requests received so far, oldest first */
    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /**
     * Waits, at most timeoutMs, for a request of this method whose path, query or body contain part.
     *
     * @return the first such request, or null
     */
    public Request await(String method, String part, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (Request request : requests()) {
                if (request.method.equals(method) && request.toString().contains(part)) {
                    return request;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                handle(client);
            } catch (IOException e) {
                // closed by stop(), or the client went away
            }
        }
    }

    private void handle(Socket client) throws IOException {
        // ISO-8859-1 keeps one char per byte, so Content-Length counts chars here
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] requestLine = in.readLine().split(" ");
        String host = "localhost:" + server.getLocalPort();
        int length = 0;
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            String name = header.substring(0, header.indexOf(':')).trim();
            String value = header.substring(header.indexOf(':') + 1).trim();
            if (name.equalsIgnoreCase("Host")) {
                host = value;
            } else if (name.equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(value);
            }
        }
        char[] raw = new char[length];
        for (int read = 0, n; read < length && (n = in.read(raw, read, length - read)) > 0; ) {
            read += n;
        }
        String body = new String(new String(raw).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        Request request = new Request(requestLine[0], requestLine[1], body);
        synchronized (this) {
            requests.add(request);
        }
        System.out.println("[stub server :" + server.getLocalPort() + "] " + request);

        String ticket = UUID.randomUUID().toString().replace("-", "");
        int queryStart = request.uri.indexOf('?');
        String path = queryStart < 0 ? request.uri : request.uri.substring(0, queryStart);
        String query = queryStart < 0 ? null : request.uri.substring(queryStart + 1);
        OutputStream out = client.getOutputStream();
        if (request.method.equals("POST") && path.equals("/api/v1/redirector")) {
            Matcher matcher = URL_FIELD.matcher(body);
            URI asked = URI.create(matcher.find() ? unescape(matcher.group(1)) : "");
            String redirect = redirect(asked.getScheme() + "://" + asked.getRawAuthority(), asked.getRawPath(), asked.getRawQuery(), ticket);
            reply(out, "200 OK", "", "{\"status\":{\"msg\":\"success\"},\"body\":{\"redirect_url\":\"" + redirect
                    + "\",\"session_id\":\"" + ticket + "\"}}");
        } else if (request.method.equals("GET") && !path.startsWith("/[") && !path.endsWith("/nanocdnstatus.xml")) {
            // a content path: send the player back here, under a new session ticket
            reply(out, "302 Found", "Location: " + redirect("http://" + host, path, query, ticket) + "\r\n", "");
        } else {
            reply(out, "200 OK", "", "");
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

    private static void reply(OutputStream out, String status, String headers, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }
}
