// Stand-in for the app's enforcement backend, which answers each release's gate check, issues
// challenges, enrols devices and countersigns mandates. This one keeps its state in memory.
// JDK only; run as
//   java stubs/EnforcementBackend.java serve <port> [<banned release>,...]   on 127.0.0.1 (port 0: any free one)
// POST /v1/gate-check {"release", "checkedAt"} answers {"status":"clear"}, or {"status":"banned",
// "ban":{"reasoning","verdictRef"}} for a banned release; POST /v1/bans {"release","reasoning"} bans
// one from then on. POST /v1/challenges {"purpose"} issues a challenge valid five minutes;
// POST /v1/devices {"userKey","timestamp","challenge","signature",…} enrols a device against an
// unexpired challenge, which it spends; POST /v1/mandates/countersign signs the body's bytes with
// this run's Ed25519 key. POST /v1/cases {"user","caseId","classId"} (an authority's) opens a case
// against a user, which each later gate check naming that user among its "users" answers in
// "openCases". A malformed or refused request is answered 400 {"code","message"}.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnforcementBackend {
    static final Map<String, String> bans = new ConcurrentHashMap<>();
    static final Map<String, Instant> challenges = new ConcurrentHashMap<>();
    static final Map<String, String> cases = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        if (!args[0].equals("serve")) throw new IllegalArgumentException("serve <port> [<banned release>,...]");
        if (args.length > 2) for (String release : args[2].split(",")) if (!release.isBlank()) bans.put(release, "banned at start");
        KeyPair key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/v1/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                if (!exchange.getRequestMethod().equals("POST")) throw new IllegalArgumentException("POST only");
                switch (path) {
                    case "/v1/gate-check" -> {
                        String release = field(body, "release");
                        Instant.parse(field(body, "checkedAt"));
                        String reasoning = bans.get(release);
                        Matcher users = Pattern.compile("\"users\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(body);
                        StringBuilder open = new StringBuilder();
                        if (users.find()) cases.forEach((caseId, userAndClass) -> {
                            String[] parts = userAndClass.split(" ");
                            if (users.group(1).contains("\"" + parts[0] + "\"")) {
                                open.append(open.length() > 0 ? "," : "").append("{\"caseId\":\"" + caseId + "\",\"classId\":\"" + parts[1] + "\"}");
                            }
                        });
                        log("gate check of " + release + ": " + (reasoning == null ? "clear" : "banned") + (open.length() > 0 ? ", open cases " + open : ""));
                        answer(exchange, 200, reasoning == null ? "{\"status\":\"clear\",\"openCases\":[" + open + "]}"
                            : "{\"status\":\"banned\",\"ban\":{\"reasoning\":\"" + reasoning + "\",\"verdictRef\":\"verdict-" + release + "\"}}");
                    }
                    case "/v1/cases" -> {
                        cases.put(field(body, "caseId"), field(body, "user") + " " + field(body, "classId"));
                        log("case " + field(body, "caseId") + " opened against " + field(body, "user"));
                        answer(exchange, 200, "{}");
                    }
                    case "/v1/bans" -> {
                        bans.put(field(body, "release"), field(body, "reasoning"));
                        log("banned " + field(body, "release"));
                        answer(exchange, 200, "{}");
                    }
                    case "/v1/challenges" -> {
                        field(body, "purpose");
                        byte[] challenge = new byte[16];
                        random.nextBytes(challenge);
                        String hex = HexFormat.of().formatHex(challenge);
                        Instant expiresAt = Instant.now().plusSeconds(300);
                        challenges.put(hex, expiresAt);
                        answer(exchange, 200, "{\"challenge\":\"" + hex + "\",\"expiresAt\":\"" + expiresAt + "\"}");
                    }
                    case "/v1/devices" -> {
                        field(body, "userKey");
                        field(body, "signature");
                        Instant expiresAt = challenges.remove(field(body, "challenge"));
                        if (expiresAt == null || expiresAt.isBefore(Instant.now())) throw new IllegalArgumentException("unknown or expired challenge");
                        byte[] binding = new byte[16];
                        random.nextBytes(binding);
                        answer(exchange, 200, "{\"deviceBinding\":\"" + HexFormat.of().formatHex(binding) + "\"}");
                    }
                    case "/v1/mandates/countersign" -> {
                        field(body, "user");
                        Signature signer = Signature.getInstance("Ed25519");
                        signer.initSign(key.getPrivate());
                        signer.update(body.getBytes(StandardCharsets.UTF_8));
                        answer(exchange, 200, "{\"signature\":\"" + Base64.getEncoder().encodeToString(signer.sign()) + "\"}");
                    }
                    default -> answer(exchange, 404, "{\"code\":\"notFound\",\"message\":\"" + path + "\"}");
                }
            } catch (Exception e) {
                answer(exchange, 400, "{\"code\":\"refused\",\"message\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}");
            }
        });
        server.start();
        System.out.println("listening " + server.getAddress().getPort());
    }

    /** The string value of a top-level field of a flat JSON object; refuses a body without it. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!m.find()) throw new IllegalArgumentException("no " + name);
        return m.group(1);
    }

    static void answer(HttpExchange exchange, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void log(String line) {
        System.err.println("[enforcement backend] " + line);
    }
}
