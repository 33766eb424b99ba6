// Stand-in for the moderation authorities the app lists (seat "moderation"): two authorities,
// "authority-one" and "authority-two", run by one operator whose Ed25519 key is made for the run.
// JDK only; run as
//   java stubs/ModerationAuthority.java serve <port>   on 127.0.0.1 (port 0: any free one)
// GET /authorities.json lists both as the app's AuthorityListing; GET /<id>/manifest.json is an
// authority's manifest and /<id>/manifest.json.sig its operator's detached signature.
// POST /<id>/v1/mandates takes a mandate's canonical JSON and registers it when its "signature"
// (base64) is the user's (hex Ed25519 key "user") over the same JSON without that field, for
// this authority; it answers {"mandateRef","accepted":true}, or 400 {"code","message"}.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModerationAuthority {
    static final List<String> authorities = List.of("authority-one", "authority-two");
    static final Map<String, String> mandates = new ConcurrentHashMap<>();
    static final byte[] X509_ED25519 = HexFormat.of().parseHex("302a300506032b6570032100");

    public static void main(String[] args) throws Exception {
        if (!args[0].equals("serve")) throw new IllegalArgumentException("serve <port>");
        KeyPair operator = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] encoded = operator.getPublic().getEncoded();
        byte[] operatorKey = java.util.Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                String[] parts = path.split("/");
                if (path.equals("/authorities.json")) {
                    StringBuilder list = new StringBuilder("[");
                    for (String id : authorities) {
                        if (list.length() > 1) list.append(',');
                        list.append("{\"componentId\":\"" + id + "\",\"name\":\"" + id.replace('-', ' ') + "\",\"manifestURL\":\"" + base + "/" + id
                            + "/manifest.json\",\"apiBaseURL\":\"" + base + "/" + id + "/v1\",\"operatorPublicKeyBase64\":\""
                            + Base64.getEncoder().encodeToString(operatorKey) + "\"}");
                    }
                    answer(exchange, 200, list.append(']').toString().getBytes(StandardCharsets.UTF_8));
                } else if (parts.length == 3 && authorities.contains(parts[1]) && parts[2].startsWith("manifest.json")) {
                    byte[] manifest = manifest(parts[1], HexFormat.of().formatHex(operatorKey));
                    if (parts[2].equals("manifest.json")) {
                        answer(exchange, 200, manifest);
                    } else {
                        Signature signer = Signature.getInstance("Ed25519");
                        signer.initSign(operator.getPrivate());
                        signer.update(manifest);
                        answer(exchange, 200, signer.sign());
                    }
                } else if (parts.length == 4 && authorities.contains(parts[1]) && parts[3].equals("mandates")) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    if (!parts[1].equals(field(body, "authority"))) throw new IllegalArgumentException("a mandate for another authority");
                    String signature = field(body, "signature");
                    String unsigned = body.replace("\"signature\":\"" + signature + "\",", "").replace(",\"signature\":\"" + signature + "\"", "");
                    Signature verifier = Signature.getInstance("Ed25519");
                    byte[] user = HexFormat.of().parseHex(field(body, "user"));
                    byte[] x509 = java.util.Arrays.copyOf(X509_ED25519, 44);
                    System.arraycopy(user, 0, x509, 12, 32);
                    verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(x509)));
                    verifier.update(unsigned.getBytes(StandardCharsets.UTF_8));
                    if (!verifier.verify(Base64.getDecoder().decode(signature))) throw new IllegalArgumentException("the mandate's signature is not its user's");
                    String ref = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8)));
                    mandates.put(ref, body);
                    System.err.println("[moderation authority] " + parts[1] + " registered the mandate of " + field(body, "user"));
                    answer(exchange, 200, ("{\"mandateRef\":\"" + ref + "\",\"accepted\":true}").getBytes(StandardCharsets.UTF_8));
                } else {
                    answer(exchange, 404, ("{\"code\":\"notFound\",\"message\":\"" + path + "\"}").getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                answer(exchange, 400, ("{\"code\":\"refused\",\"message\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}").getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("listening " + server.getAddress().getPort());
    }

    static byte[] manifest(String id, String operatorHex) {
        return ("{\"version\":1,\"componentId\":\"" + id + "\",\"seat\":\"moderation\",\"operator\":\"" + operatorHex
            + "\",\"moderationProfileId\":\"" + id + "-profile\",\"violationClasses\":[{\"classId\":\"spam\"},{\"classId\":\"hate-speech\"}],"
            + "\"validUntil\":\"2099-01-01T00:00:00Z\"}").getBytes(StandardCharsets.UTF_8);
    }

    /** The string value of a top-level field of a flat JSON object; refuses a body without it. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!m.find()) throw new IllegalArgumentException("no " + name);
        return m.group(1);
    }

    static void answer(HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
