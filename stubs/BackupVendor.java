// Stand-in for a device-backup vendor (seat storage.backup): the object-HTTP service the app's
// ObjectHttpBackupClient speaks, holding snapshots in memory. JDK only; run as
//   java stubs/BackupVendor.java <terms.json> <port>   (port 0: any free one) and it prints "listening <port>".
// GET /terms/<sha256:hex> serves the terms document whose digest that is. Every /v1 request is
// holder-scoped and signed: X-Public-Key (raw Ed25519, hex), X-Holder (hex SHA-256 of that key),
// X-Timestamp and X-Signature (hex Ed25519 over "METHOD\nPATH\nTIMESTAMP\nhex(SHA-256(body))").
//   POST /v1/uploads {"size":n}            -> upload grant {uploadId, chunkBytes, chunkCount, expiresAt}
//   PUT  /v1/uploads/<id>/chunks/<i>       -> stores chunk i
//   POST /v1/uploads/<id>/complete         -> {digest, retainedAt}; keeps the newest maximumRetainedSnapshots
//   GET  /v1/snapshots                     -> {"snapshots":[{digest, retainedAt, size}]}
//   GET  /v1/snapshots/<digest>            -> the snapshot's bytes
//   DELETE /v1/snapshots                   -> forgets them all, answers the erasure receipt
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackupVendor {
    static final int CHUNK_BYTES = 256 * 1024;
    record Snapshot(String digest, long retainedAt, byte[] bytes) {}
    record Upload(String holder, long size, Map<Integer, byte[]> chunks) {}

    static byte[] terms;
    static String termsId;
    static int maxRetained;
    static final Map<String, List<Snapshot>> snapshots = new HashMap<>();
    static final Map<String, Upload> uploads = new HashMap<>();

    public static void main(String[] args) throws Exception {
        terms = Files.readAllBytes(Path.of(args[0]));
        termsId = "sha256:" + hex(sha256(terms));
        Matcher m = Pattern.compile("\"maximumRetainedSnapshots\":(\\d+)").matcher(new String(terms, StandardCharsets.UTF_8));
        maxRetained = m.find() ? Integer.parseInt(m.group(1)) : 1;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", BackupVendor::handle);
        server.start();
        System.out.println("listening " + server.getAddress().getPort());
        System.out.flush();
    }

    static synchronized void handle(HttpExchange ex) {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (method.equals("GET") && path.startsWith("/terms/")) {
                if (path.substring(7).equals(termsId)) send(ex, 200, terms); else send(ex, 404, new byte[0]);
                return;
            }
            String holder = verifiedHolder(ex, method, path, body);
            if (holder == null) { send(ex, 401, new byte[0]); return; }
            List<Snapshot> held = snapshots.computeIfAbsent(holder, h -> new ArrayList<>());
            String[] parts = path.split("/");
            if (method.equals("POST") && path.equals("/v1/uploads")) {
                Matcher m = Pattern.compile("\"size\":(\\d+)").matcher(new String(body, StandardCharsets.UTF_8));
                if (!m.find()) { send(ex, 400, new byte[0]); return; }
                long size = Long.parseLong(m.group(1));
                String id = UUID.randomUUID().toString();
                uploads.put(id, new Upload(holder, size, new HashMap<>()));
                long count = Math.max(1, (size + CHUNK_BYTES - 1) / CHUNK_BYTES);
                json(ex, 200, "{\"uploadId\":\"" + id + "\",\"chunkBytes\":" + CHUNK_BYTES + ",\"chunkCount\":" + count
                        + ",\"expiresAt\":" + (now() + 3600) + "}");
            } else if (parts.length == 6 && method.equals("PUT") && parts[2].equals("uploads") && parts[4].equals("chunks")) {
                Upload upload = uploads.get(parts[3]);
                if (upload == null || !upload.holder.equals(holder)) { send(ex, 404, new byte[0]); return; }
                upload.chunks.put(Integer.parseInt(parts[5]), body);
                send(ex, 204, null);
            } else if (parts.length == 5 && method.equals("POST") && parts[4].equals("complete")) {
                Upload upload = uploads.remove(parts[3]);
                if (upload == null || !upload.holder.equals(holder)) { send(ex, 404, new byte[0]); return; }
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (int i = 0; i < upload.chunks.size(); i++) {
                    byte[] chunk = upload.chunks.get(i);
                    if (chunk == null) { send(ex, 409, new byte[0]); return; }
                    all.writeBytes(chunk);
                }
                if (all.size() != upload.size) { send(ex, 409, new byte[0]); return; }
                Snapshot snapshot = new Snapshot("sha256:" + hex(sha256(all.toByteArray())), now(), all.toByteArray());
                held.add(snapshot);
                while (held.size() > maxRetained) held.remove(0);
                log("stored " + snapshot.digest + " for " + holder.substring(0, 8) + ": " + held.size() + " snapshot(s)");
                json(ex, 200, "{\"digest\":\"" + snapshot.digest + "\",\"retainedAt\":" + snapshot.retainedAt + "}");
            } else if (method.equals("GET") && path.equals("/v1/snapshots")) {
                StringBuilder list = new StringBuilder();
                for (Snapshot s : held) {
                    if (list.length() > 0) list.append(',');
                    list.append("{\"digest\":\"").append(s.digest).append("\",\"retainedAt\":").append(s.retainedAt)
                            .append(",\"size\":").append(s.bytes.length).append('}');
                }
                json(ex, 200, "{\"snapshots\":[" + list + "]}");
            } else if (parts.length == 4 && method.equals("GET") && parts[2].equals("snapshots")) {
                Snapshot found = held.stream().filter(s -> s.digest.equals(parts[3])).findFirst().orElse(null);
                if (found == null) send(ex, 404, new byte[0]); else send(ex, 200, found.bytes);
            } else if (method.equals("DELETE") && path.equals("/v1/snapshots")) {
                log("erased " + held.size() + " snapshot(s) for " + holder.substring(0, 8));
                held.clear();
                uploads.values().removeIf(u -> u.holder.equals(holder));
                json(ex, 200, "{\"receiptId\":\"" + UUID.randomUUID() + "\",\"acknowledgedAt\":" + now()
                        + ",\"completionCommittedBy\":" + (now() + 86400) + ",\"coveredScope\":\"all\",\"excludedScope\":\"none\""
                        + ",\"termsId\":\"" + termsId + "\"}");
            } else {
                send(ex, 404, new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The holder the request is signed for, or null when the key, holder or signature don't match.
    static String verifiedHolder(HttpExchange ex, String method, String path, byte[] body) throws Exception {
        String key = ex.getRequestHeaders().getFirst("X-Public-Key");
        String holder = ex.getRequestHeaders().getFirst("X-Holder");
        String time = ex.getRequestHeaders().getFirst("X-Timestamp");
        String signature = ex.getRequestHeaders().getFirst("X-Signature");
        if (key == null || holder == null || time == null || signature == null) return null;
        byte[] raw = HexFormat.of().parseHex(key);
        if (!holder.equals(hex(sha256(raw)))) return null;
        byte[] x509 = HexFormat.of().parseHex("302a300506032b6570032100" + key);
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(x509)));
        verifier.update((method + "\n" + path + "\n" + time + "\n" + hex(sha256(body))).getBytes(StandardCharsets.UTF_8));
        return verifier.verify(HexFormat.of().parseHex(signature)) ? holder : null;
    }

    // What the vendor did, on stderr, so it shows among the start command's screens.
    static void log(String line) { System.err.println("[backup vendor] " + line); }

    static long now() { return System.currentTimeMillis() / 1000; }

    static byte[] sha256(byte[] bytes) throws Exception { return MessageDigest.getInstance("SHA-256").digest(bytes); }

    static String hex(byte[] bytes) { return HexFormat.of().formatHex(bytes); }

    static void json(HttpExchange ex, int status, String text) throws Exception {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, status, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, byte[] bytes) throws Exception {
        ex.sendResponseHeaders(status, bytes == null || bytes.length == 0 ? -1 : bytes.length);
        if (bytes != null && bytes.length > 0) ex.getResponseBody().write(bytes);
    }
}
