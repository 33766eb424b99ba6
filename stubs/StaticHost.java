// Stand-in for the app's download host (downloads.example) and for a discovery directory provider:
// a small static file server for runs and tests, and the signer of its files with a test key made
// for the purpose. JDK only; run as
//   java stubs/StaticHost.java serve <dir> <port> [<keystore.p12>]   serves <dir> on 127.0.0.1 (port 0:
//       any free one); over https with the keystore's certificate (password changeit) when one is given
//   java stubs/StaticHost.java embed <seed-hex-file> <file>...  signs a canonical JSON file (keys sorted,
//       no spaces) in place: its Ed25519 signature, hex, becomes its top-level "signature" field
//   java stubs/StaticHost.java sign <seed-hex-file> <file>...   writes <file>.sig (detached Ed25519)
//   java stubs/StaticHost.java pubkey <seed-hex-file>           prints the public key, hex
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.EdECPublicKey;
import java.security.spec.EdECPrivateKeySpec;
import java.security.spec.NamedParameterSpec;
import java.util.HexFormat;

public class StaticHost {
    public static void main(String[] args) throws Exception {
        switch (args[0]) {
            case "serve" -> serve(Path.of(args[1]).toAbsolutePath().normalize(), Integer.parseInt(args[2]),
                args.length > 3 ? Path.of(args[3]) : null);
            case "embed" -> {
                PrivateKey key = privateKey(Path.of(args[1]));
                for (int i = 2; i < args.length; i++) {
                    String json = Files.readString(Path.of(args[i])).strip();
                    Signature signer = Signature.getInstance("Ed25519");
                    signer.initSign(key);
                    signer.update(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    String signature = HexFormat.of().formatHex(signer.sign());
                    Files.writeString(Path.of(args[i]), json.substring(0, json.length() - 1) + ",\"signature\":\"" + signature + "\"}");
                }
            }
            case "sign" -> {
                PrivateKey key = privateKey(Path.of(args[1]));
                for (int i = 2; i < args.length; i++) {
                    Signature signer = Signature.getInstance("Ed25519");
                    signer.initSign(key);
                    signer.update(Files.readAllBytes(Path.of(args[i])));
                    Files.write(Path.of(args[i] + ".sig"), signer.sign());
                }
            }
            case "pubkey" -> System.out.println(HexFormat.of().formatHex(publicKey(Path.of(args[1]))));
            default -> throw new IllegalArgumentException("serve, sign or pubkey");
        }
    }

    /** GET of a file under root, 404 for anything else; prints the port once listening. */
    static void serve(Path root, int port, Path keystore) throws Exception {
        HttpServer server = keystore == null ? HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
            : HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        if (server instanceof HttpsServer https) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(Files.newInputStream(keystore), "changeit".toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, "changeit".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
        }
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file) && exchange.getRequestMethod().equals("GET");
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("listening " + server.getAddress().getPort());
        System.out.flush();
    }

    static PrivateKey privateKey(Path seedFile) throws Exception {
        byte[] seed = HexFormat.of().parseHex(Files.readString(seedFile).strip());
        return KeyFactory.getInstance("Ed25519").generatePrivate(new EdECPrivateKeySpec(NamedParameterSpec.ED25519, seed));
    }

    /** The public key of the seed: a generator fed the seed as its randomness derives exactly it. */
    static byte[] publicKey(Path seedFile) throws Exception {
        byte[] seed = HexFormat.of().parseHex(Files.readString(seedFile).strip());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519");
        generator.initialize(NamedParameterSpec.ED25519, new SecureRandom() {
            @Override
            public void nextBytes(byte[] bytes) {
                System.arraycopy(seed, 0, bytes, 0, bytes.length);
            }
        });
        EdECPublicKey key = (EdECPublicKey) generator.generateKeyPair().getPublic();
        // The encoded key is the X.509 form: its last 32 bytes are the raw public key.
        byte[] encoded = key.getEncoded();
        return java.util.Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
    }
}
