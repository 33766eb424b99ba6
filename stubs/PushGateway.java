// Stand-in for the app's push gateway (push.example), which watches relays for the registered
// inboxes and wakes their devices. This one keeps the registrations, one per device push token, in
// memory, and delivers nothing. JDK only; run as
//   java stubs/PushGateway.java serve <port> [<lease seconds>]   on 127.0.0.1 (port 0: any free one)
// POST /v1/registrations takes {"token", "subscriptions": [{"inboxTag", "relayURLs"}], "attestation"}
// and replaces what the token held; it refuses a registration without a hex token or inbox tag, or
// with a relay that is not a ws:// or wss:// address it can open a TCP connection to (within a
// second). GET /v1/registrations/<token> answers 200 while the token's registration stands and 404
// once revoked: a registration lapses <lease seconds> after it is made
// (default: a day). DELETE drops it. Each change is logged to stderr.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushGateway {
    record Registration(String body, long expiresAt) {}

    static final Map<String, Registration> registrations = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        if (!args[0].equals("serve")) throw new IllegalArgumentException("serve <port> [<lease seconds>]");
        long leaseMillis = (args.length > 2 ? Long.parseLong(args[2]) : 86_400) * 1000;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/v1/registrations", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String token = path.substring(path.lastIndexOf('/') + 1);
            String method = exchange.getRequestMethod();
            try {
                if (method.equals("POST") && path.equals("/v1/registrations")) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    Map<?, ?> registration = (Map<?, ?>) new Json(body).value();
                    String owner = hex(registration.get("token"), "token");
                    List<String> lines = new ArrayList<>();
                    for (Object subscription : (List<?>) registration.get("subscriptions")) {
                        Map<?, ?> fields = (Map<?, ?>) subscription;
                        List<?> relays = (List<?>) fields.get("relayURLs");
                        if (relays.isEmpty()) throw new IllegalArgumentException("a subscription without relays");
                        for (Object relay : relays) reachableRelay((String) relay);
                        lines.add("  " + hex(fields.get("inboxTag"), "inboxTag") + " on " + relays);
                    }
                    registrations.put(owner, new Registration(body, System.currentTimeMillis() + leaseMillis));
                    log("registered " + owner + ": " + lines.size() + " subscription(s)\n" + String.join("\n", lines));
                    answer(exchange, 200, "{}");
                } else if (method.equals("GET")) {
                    Registration held = registrations.get(token);
                    if (held != null && held.expiresAt() <= System.currentTimeMillis()) {
                        registrations.remove(token);
                        log("revoked " + token + ": its lease lapsed");
                        held = null;
                    }
                    answer(exchange, held == null ? 404 : 200, held == null ? "{}" : held.body());
                } else if (method.equals("DELETE")) {
                    if (registrations.remove(token) != null) log("unregistered " + token);
                    answer(exchange, 200, "{}");
                } else {
                    answer(exchange, 405, "{}");
                }
            } catch (RuntimeException e) {
                log("refused: " + e.getMessage());
                answer(exchange, 422, "{\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}");
            }
        });
        server.start();
        System.out.println("listening " + server.getAddress().getPort());
        System.out.flush();
    }

    static String hex(Object value, String name) {
        if (!(value instanceof String s) || !s.matches("[0-9a-f]+")) throw new IllegalArgumentException("no hex " + name);
        return s;
    }

    /** A ws:// or wss:// address that takes a TCP connection from here within a second. */
    static void reachableRelay(String url) {
        URI uri = URI.create(url);
        String scheme = uri.getScheme();
        if (!"ws".equals(scheme) && !"wss".equals(scheme) || uri.getHost() == null) {
            throw new IllegalArgumentException("not a ws:// or wss:// relay: " + url);
        }
        int port = uri.getPort() >= 0 ? uri.getPort() : "ws".equals(scheme) ? 80 : 443;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(uri.getHost(), port), 1000);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("relay out of the gateway's reach: " + url);
        }
    }

    static void answer(HttpExchange exchange, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void log(String line) {
        System.err.println("[push gateway] " + line);
    }

    /** Just enough JSON: objects, arrays, strings (with \" \\ \/ and \\uXXXX escapes), numbers, true, false, null. */
    static final class Json {
        final String text;
        int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                while (!next('}')) {
                    String key = (String) value();
                    expect(':');
                    map.put(key, value());
                    next(',');
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                while (!next(']')) {
                    list.add(value());
                    next(',');
                }
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char ch = text.charAt(at);
                    if (ch == '\\') {
                        ch = text.charAt(++at);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        }
                    }
                    out.append(ch);
                }
                at++;
                return out.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            return switch (word) {
                case "true" -> true;
                case "false" -> false;
                case "null" -> null;
                default -> Double.parseDouble(word);
            };
        }

        boolean next(char c) {
            skip();
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!next(c)) throw new IllegalArgumentException("malformed JSON at " + at);
        }

        void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }
    }
}
