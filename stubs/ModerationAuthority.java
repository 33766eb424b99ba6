// Stand-in for the moderation authorities the app lists (seat "moderation"): two authorities,
// "authority-one" and "authority-two", run by one operator whose Ed25519 key is made for the run.
// JDK only; run as
//   java stubs/ModerationAuthority.java serve <port> [<backend url> [<N>]]   on 127.0.0.1 (port 0: any free one)
// GET /authorities.json lists both as the app's AuthorityListing; GET /<id>/manifest.json is an
// authority's manifest and /<id>/manifest.json.sig its operator's detached signature; the manifest
// names its policy document, GET /<id>/policy.txt.
// POST /<id>/v1/mandates takes a mandate's canonical JSON and registers it when its "signature"
// (base64) is the user's (hex Ed25519 key "user") over the same JSON without that field, for
// this authority; it answers {"mandateRef","accepted":true}, or 400 {"code","message"}.
// POST /<id>/v1/reports takes a report signed by its reporter, whose mandate this authority
// registered, disclosing messages whose proofs their sender (the accused) signed; it opens a case
// against the accused, tells the enforcement backend (the optional <backend url>: POST
// <url>/cases), and answers {"reportId","caseId"}. POST /<id>/v1/cases/<caseId>/appeals takes the
// accused's signed appeal: the first is filed, a later one is answered as not filed.
// POST /<id>/v1/evidence/<sha256> keeps a disclosed photo whose digest it is.
// Signatures are over the canonical JSON (keys sorted, no spaces) of the object without "signature".
// A third argument N answers the first N mandate registrations 503, as an authority out of reach.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves both authorities from one handler that picks a branch from the path's slash-separated
 * parts, keeping mandates, cases, appeals and photos in shared in-memory maps that are lost when
 * the process ends. The 503 branch comes before the mandate branch, and the counter drops only on
 * mandate requests, so the first N mandate posts fail and later ones reach registration. A mandate
 * is read with the regex field helper and checked over its body with the signature text cut out,
 * and its reference is the SHA-256 of the exact bytes posted. A report finds its mandate by
 * hashing the decoded reporterMandate, so those bytes must match what was registered. Reports,
 * evidence proofs and appeals go through parse, and verifies checks them over canonical JSON. Any
 * exception becomes a 400 "refused" answer.
 */
public class ModerationAuthority {
    static final List<String> authorities = List.of("authority-one", "authority-two");
    /** Their component ids are the directory's, onym:component:<id>: the stub directory lists authority-one too. */
    static final String COMPONENT = "onym:component:";
    static final Map<String, String> mandates = new ConcurrentHashMap<>();
    static final Map<String, String> caseAccused = new ConcurrentHashMap<>();
    static final Map<String, String> appeals = new ConcurrentHashMap<>();
    static final Map<String, byte[]> evidence = new ConcurrentHashMap<>();
    static final byte[] X509_ED25519 = HexFormat.of().parseHex("302a300506032b6570032100");

    public static void main(String[] args) throws Exception {
        if (!args[0].equals("serve")) throw new IllegalArgumentException("serve <port>");
        KeyPair operator = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] encoded = operator.getPublic().getEncoded();
        byte[] operatorKey = java.util.Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        String backend = args.length > 2 && !args[2].isEmpty() ? args[2] : null;
        AtomicInteger unavailable = new AtomicInteger(args.length > 3 ? Integer.parseInt(args[3]) : 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                String[] parts = path.split("/");
                if (path.equals("/authorities.json")) {
                    StringBuilder list = new StringBuilder("[");
                    for (String id : authorities) {
                        if (list.length() > 1) list.append(',');
                        list.append("{\"componentId\":\"" + COMPONENT + id + "\",\"name\":\"" + id.replace('-', ' ') + "\",\"manifestURL\":\"" + base + "/" + id
                            + "/manifest.json\",\"apiBaseURL\":\"" + base + "/" + id + "/v1\",\"operatorPublicKeyBase64\":\""
                            + Base64.getEncoder().encodeToString(operatorKey) + "\"}");
                    }
                    answer(exchange, 200, list.append(']').toString().getBytes(StandardCharsets.UTF_8));
                } else if (parts.length == 3 && authorities.contains(parts[1]) && parts[2].startsWith("manifest.json")) {
                    byte[] manifest = manifest(parts[1], HexFormat.of().formatHex(operatorKey), base);
                    if (parts[2].equals("manifest.json")) {
                        answer(exchange, 200, manifest);
                    } else {
                        Signature signer = Signature.getInstance("Ed25519");
                        signer.initSign(operator.getPrivate());
                        signer.update(manifest);
                        answer(exchange, 200, signer.sign());
                    }
                } else if (parts.length == 3 && authorities.contains(parts[1]) && parts[2].equals("policy.txt")) {
                    answer(exchange, 200, (parts[1] + " moderation policy: reports of spam and hate speech are reviewed within seven days;"
                        + " the accused may appeal a case once, with a signed statement.").getBytes(StandardCharsets.UTF_8));
                } else if (parts.length == 4 && authorities.contains(parts[1]) && parts[3].equals("mandates") && unavailable.getAndDecrement() > 0) {
                    answer(exchange, 503, "{\"code\":\"unavailable\",\"message\":\"try again later\"}".getBytes(StandardCharsets.UTF_8));
                } else if (parts.length == 4 && authorities.contains(parts[1]) && parts[3].equals("reports")) {
                    Map<String, Object> report = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    if (!verifies(report, (String) report.get("reporter"))) throw new IllegalArgumentException("the reporter's signature does not hold");
                    Map<String, Object> mandate = parse(new String(Base64.getDecoder().decode((String) report.get("reporterMandate")), StandardCharsets.UTF_8));
                    String mandateRef = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode((String) report.get("reporterMandate"))));
                    if (!mandates.containsKey(mandateRef) || !(COMPONENT + parts[1]).equals(mandate.get("authority")) || !report.get("reporter").equals(mandate.get("user"))) {
                        throw new IllegalArgumentException("the reporter has no mandate registered here");
                    }
                    if (!new String(manifest(parts[1], "", base), StandardCharsets.UTF_8).contains("\"classId\":\"" + report.get("classId") + "\"")) throw new IllegalArgumentException("no such class");
                    for (Object item : (List<?>) report.get("evidence")) {
                        Map<?, ?> disclosed = (Map<?, ?>) item;
                        Map<String, Object> proof = parse(new String(Base64.getDecoder().decode((String) disclosed.get("authenticityProof")), StandardCharsets.UTF_8));
                        String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(((String) disclosed.get("disclosedContent")).getBytes(StandardCharsets.UTF_8)));
                        if (!report.get("accused").equals(proof.get("user")) || !digest.equals(proof.get("contentDigest")) || !verifies(proof, (String) proof.get("user"))) {
                            throw new IllegalArgumentException("the evidence is not the accused's");
                        }
                    }
                    String caseId = "case-" + (caseAccused.size() + 1);
                    caseAccused.put(caseId, (String) report.get("accused"));
                    if (backend != null) {
                        java.net.http.HttpClient.newHttpClient().send(
                            java.net.http.HttpRequest.newBuilder(java.net.URI.create(backend + "/cases")).POST(java.net.http.HttpRequest.BodyPublishers.ofString(
                                "{\"user\":\"" + report.get("accused") + "\",\"caseId\":\"" + caseId + "\",\"classId\":\"" + report.get("classId") + "\"}")).build(),
                            java.net.http.HttpResponse.BodyHandlers.discarding());
                    }
                    System.err.println("[moderation authority] " + parts[1] + " opened " + caseId + " (" + report.get("classId") + ") against " + report.get("accused"));
                    answer(exchange, 200, ("{\"reportId\":\"" + report.get("reportId") + "\",\"caseId\":\"" + caseId + "\"}").getBytes(StandardCharsets.UTF_8));
                } else if (parts.length == 6 && authorities.contains(parts[1]) && parts[3].equals("cases") && parts[5].equals("appeals") && caseAccused.containsKey(parts[4])) {
                    Map<String, Object> appeal = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    if (!verifies(appeal, caseAccused.get(parts[4]))) throw new IllegalArgumentException("not signed by the case's accused");
                    if (!parts[4].equals(appeal.get("caseId"))) throw new IllegalArgumentException("an appeal of another case");
                    boolean filed = appeals.putIfAbsent(parts[4], (String) appeal.get("statement")) == null;
                    System.err.println("[moderation authority] " + parts[1] + (filed ? " filed an appeal of " : " already holds an appeal of ") + parts[4]);
                    answer(exchange, 200, ("{\"caseId\":\"" + parts[4] + "\",\"filed\":" + filed + ",\"kind\":\"appeal\""
                        + (filed ? "" : ",\"note\":\"an appeal is already on file\"") + "}").getBytes(StandardCharsets.UTF_8));
                } else if (parts.length == 5 && authorities.contains(parts[1]) && parts[3].equals("evidence")) {
                    byte[] photo = exchange.getRequestBody().readAllBytes();
                    if (!HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(photo)).equals(parts[4])) throw new IllegalArgumentException("not the photo of that digest");
                    evidence.put(parts[4], photo);
                    answer(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
                } else if (parts.length == 4 && authorities.contains(parts[1]) && parts[3].equals("mandates")) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    if (!(COMPONENT + parts[1]).equals(field(body, "authority"))) throw new IllegalArgumentException("a mandate for another authority");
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

    static byte[] manifest(String id, String operatorHex, String base) {
        return ("{\"version\":1,\"componentId\":\"" + COMPONENT + id + "\",\"seat\":\"moderation\",\"operator\":\"" + operatorHex
            + "\",\"moderationProfileId\":\"" + id + "-profile\",\"violationClasses\":[{\"classId\":\"spam\"},{\"classId\":\"hate-speech\"}],"
            + "\"validUntil\":\"2099-01-01T00:00:00Z\",\"policyDocument\":\"" + base + "/" + id + "/policy.txt\"}").getBytes(StandardCharsets.UTF_8);
    }

    /** Whether [object]'s "signature" (base64) is [user]'s over its canonical JSON without that field. */
    static boolean verifies(Map<String, Object> object, String user) throws Exception {
        TreeMap<String, Object> unsigned = new TreeMap<>(object);
        String signature = (String) unsigned.remove("signature");
        byte[] x509 = java.util.Arrays.copyOf(X509_ED25519, 44);
        System.arraycopy(HexFormat.of().parseHex(user), 0, x509, 12, 32);
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(x509)));
        verifier.update(canonical(unsigned).getBytes(StandardCharsets.UTF_8));
        return signature != null && verifier.verify(Base64.getDecoder().decode(signature));
    }

    /** A JSON object as sorted maps, lists, strings, longs, booleans and nulls. */
    static Map<String, Object> parse(String json) {
        int[] at = {0};
        @SuppressWarnings("unchecked") Map<String, Object> object = (Map<String, Object>) value(json, at);
        return object;
    }

    static Object value(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
        char c = s.charAt(at[0]);
        if (c == '{' || c == '[') {
            boolean isObject = c == '{';
            TreeMap<String, Object> object = new TreeMap<>();
            List<Object> list = new ArrayList<>();
            at[0]++;
            while (true) {
                while (Character.isWhitespace(s.charAt(at[0])) || s.charAt(at[0]) == ',') at[0]++;
                if (s.charAt(at[0]) == (isObject ? '}' : ']')) break;
                if (isObject) {
                    String key = (String) value(s, at);
                    while (s.charAt(at[0]) != ':') at[0]++;
                    at[0]++;
                    object.put(key, value(s, at));
                } else {
                    list.add(value(s, at));
                }
            }
            at[0]++;
            return isObject ? object : list;
        }
        if (c == '"') {
            StringBuilder out = new StringBuilder();
            for (at[0]++; s.charAt(at[0]) != '"'; at[0]++) {
                char ch = s.charAt(at[0]);
                if (ch != '\\') {
                    out.append(ch);
                    continue;
                }
                char e = s.charAt(++at[0]);
                if (e == 'u') {
                    out.append((char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16));
                    at[0] += 4;
                } else {
                    out.append(switch (e) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> e; });
                }
            }
            at[0]++;
            return out.toString();
        }
        int start = at[0];
        while (at[0] < s.length() && ",}] \n".indexOf(s.charAt(at[0])) < 0) at[0]++;
        String word = s.substring(start, at[0]);
        return switch (word) { case "true" -> true; case "false" -> false; case "null" -> null; default -> Long.parseLong(word); };
    }

    /** Canonical JSON: objects' keys sorted, no whitespace, strings escaped as the app escapes them. */
    static String canonical(Object value) {
        if (value instanceof Map<?, ?> map) {
            StringBuilder out = new StringBuilder("{");
            new TreeMap<>(map).forEach((k, v) -> out.append(out.length() > 1 ? "," : "").append(canonical(k)).append(':').append(canonical(v)));
            return out.append('}').toString();
        }
        if (value instanceof List<?> list) {
            StringBuilder out = new StringBuilder("[");
            list.forEach(v -> out.append(out.length() > 1 ? "," : "").append(canonical(v)));
            return out.append(']').toString();
        }
        if (!(value instanceof String text)) return String.valueOf(value);
        StringBuilder out = new StringBuilder("\"");
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> out.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
            }
        }
        return out.append('"').toString();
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
