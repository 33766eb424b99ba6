// Stand-in for the BSN naming service the app names itself on. JDK only; run as
//   java stubs/BsnNamingHost.java <port> [<seconds a name holds>]   on 127.0.0.1 (port 0: any free one)
// It prints "listening <port>". A subject ("onym:key:<Ed25519 public key, hex>") signs each change
// over "bsn-np:<action>:<subject>:<value>" with that key: POST /offer {subject, account, signature}
// gives an offer record; POST /accept {subject, id, signature} makes the record's name the
// subject's until it expires (accepting again renews it); POST /disavow {subject, id, signature}
// withdraws it; GET /resolve?subject=… gives the name that still holds, or 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BsnNamingHost {
    /** An offer: the subject it was made to, and the name it carries. */
    record Offer(String id, String subject, String account) {
        String json() {
            return "{\"id\":" + quote(id) + ",\"subject\":" + quote(subject) + ",\"account\":" + quote(account)
                + ",\"displayName\":" + quote(account) + "}";
        }
    }

    /** A subject's name: the offer it was accepted from, and the epoch millisecond it lapses at. */
    record Name(Offer offer, long validUntil) {
        String json() {
            return "{\"label\":" + quote(offer.account) + ",\"validUntil\":" + validUntil + ",\"record\":" + offer.json() + "}";
        }
    }

    static final Map<String, Offer> offers = new HashMap<>();
    static final Map<String, Name> names = new HashMap<>();
    static long holdMillis;

    public static void main(String[] args) throws Exception {
        holdMillis = 1000L * (args.length > 1 ? Long.parseLong(args[1]) : 3600);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String reply;
            int status = 200;
            try {
                synchronized (names) {
                    reply = handle(exchange);
                }
            } catch (Failure failure) {
                status = failure.status;
                reply = failure.getMessage();
            } catch (Exception e) {
                status = 400;
                reply = "bad request: " + e.getMessage();
            }
            byte[] body = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
            if (reply == null) status = 404;
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("listening " + server.getAddress().getPort());
        System.out.flush();
    }

    /** The reply to one request, or null for "not found". */
    static String handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/resolve")) {
            String query = exchange.getRequestURI().getRawQuery();
            String subject = URLDecoder.decode(query.substring(query.indexOf("subject=") + 8), StandardCharsets.UTF_8);
            Name name = current(subject);
            return name == null ? null : name.json();
        }
        Map<String, String> request = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String action = path.substring(path.lastIndexOf('/') + 1);
        String subject = request.get("subject");
        String value = request.get(action.equals("offer") ? "account" : "id");
        verify(subject, "bsn-np:" + action + ":" + subject + ":" + value, request.get("signature"));
        switch (action) {
            case "offer" -> {
                if (value.isBlank()) throw new Failure(400, "Enter an account or alias");
                taken(value, subject);
                Offer offer = new Offer(UUID.randomUUID().toString(), subject, value);
                offers.put(offer.id, offer);
                return offer.json();
            }
            case "accept" -> {
                Offer offer = offers.get(value);
                if (offer == null || !offer.subject.equals(subject)) return null;
                taken(offer.account, subject);
                Name name = new Name(offer, System.currentTimeMillis() + holdMillis);
                names.put(subject, name);
                return name.json();
            }
            case "disavow" -> {
                Name name = current(subject);
                if (name == null || !name.offer.id.equals(value)) return null;
                names.remove(subject);
                offers.remove(value);
                return "{}";
            }
            default -> {
                return null;
            }
        }
    }

    /** The subject's name while it holds; an expired one is dropped. */
    static Name current(String subject) {
        Name name = names.get(subject);
        if (name != null && name.validUntil <= System.currentTimeMillis()) {
            names.remove(subject);
            return null;
        }
        return name;
    }

    /** Refuses a name another subject holds now. */
    static void taken(String account, String subject) throws Failure {
        for (String holder : Map.copyOf(names).keySet()) {
            Name name = current(holder);
            if (name != null && !holder.equals(subject) && name.offer.account.equalsIgnoreCase(account)) {
                throw new Failure(409, "That name is taken");
            }
        }
    }

    /** Checks an Ed25519 signature by the key the subject names. */
    static void verify(String subject, String message, String signatureHex) throws Exception {
        if (subject == null || !subject.startsWith("onym:key:") || signatureHex == null) throw new Failure(400, "unsigned request");
        // An X.509 Ed25519 key is this fixed prefix and the 32 raw key bytes.
        byte[] encoded = HexFormat.of().parseHex("302a300506032b6570032100" + subject.substring(9));
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded)));
        verifier.update(message.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(HexFormat.of().parseHex(signatureHex))) throw new Failure(403, "bad signature");
    }

    /** The string fields of a flat JSON object. */
    static Map<String, String> fields(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        while (m.find()) fields.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
        return fields;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
