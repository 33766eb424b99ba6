// A stand-in for a Blossom media server, for runs and tests: over https on localhost with
// stubs/localhost.p12 (password changeit). PUT /upload stores the request body under its SHA-256 and
// answers its blob descriptor ({"sha256","url","size","type"}); GET /<sha256> serves a stored blob,
// 404 for one it doesn't hold. Blobs live in memory for the life of the process, or for <hold> seconds
// after upload when given (a blob lost from the server, as the app meets it).
//   java stubs/BlossomServer.java <port> [<hold>]   (port 0: a free one; prints "listening <port>")
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BlossomServer {
    public static void main(String[] args) throws Exception {
        Map<String, byte[]> blobs = new ConcurrentHashMap<>();
        Map<String, Long> storedAt = new ConcurrentHashMap<>();
        long holdMillis = args.length > 1 && !args[1].isEmpty() ? Long.parseLong(args[1]) * 1000 : Long.MAX_VALUE;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(Files.newInputStream(Path.of("stubs/localhost.p12")), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            String method = exchange.getRequestMethod();
            byte[] body;
            int status;
            if (method.equals("PUT") && path.equals("upload")) {
                byte[] blob = exchange.getRequestBody().readAllBytes();
                String sha256;
                try {
                    sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(blob));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                blobs.put(sha256, blob);
                storedAt.put(sha256, System.currentTimeMillis());
                String host = exchange.getRequestHeaders().getFirst("Host");
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                body = ("{\"sha256\":\"" + sha256 + "\",\"url\":\"https://" + host + "/" + sha256 + "\",\"size\":" + blob.length
                    + ",\"type\":\"" + (type == null ? "application/octet-stream" : type) + "\"}").getBytes(StandardCharsets.UTF_8);
                status = 200;
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            } else {
                String sha256 = path.replaceFirst("\\.[a-z0-9]+$", "");
                boolean held = System.currentTimeMillis() - storedAt.getOrDefault(sha256, 0L) < holdMillis;
                body = method.equals("GET") && held ? blobs.get(sha256) : null;
                status = body == null ? 404 : 200;
            }
            exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        System.out.println("listening " + server.getAddress().getPort());
        System.out.flush();
    }
}
