// Stand-in for the relayers and the chain behind them (a server that commands other machines): JDK
// only, state in memory. Run as
//   java stubs/Relayer.java <port> [<port> ...]   on 127.0.0.1, all ports sharing one chain
// It prints "listening <port>" for each. The signed relayer catalog that stubs/StaticHost.java
// serves (stubs/downloads/relayer/...) points at 18081 and 18082.
// POST /v1/contracts/<contract>/anchor {group_id, epoch, commitment[, commitment_old, proof]}
//   appends the group's commitment: epoch 0 only to a group the contract doesn't hold yet, any
//   later epoch only as the next one and naming the group's last commitment as commitment_old; it
//   answers the entry {epoch, commitment}, or 409 with the reason.
// POST /v1/contracts/<contract>/history {group_id, max_entries} answers {entries: [...]}, oldest
//   first, the last max_entries of them. Byte fields are Base64 strings.
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Relayer {
    record Entry(long epoch, String commitment) {
        String json() {
            return "{\"epoch\":" + Long.toUnsignedString(epoch) + ",\"commitment\":\"" + commitment + "\"}";
        }
    }

    /** contract id → group id (Base64) → its commitments, oldest first. */
    static final Map<String, Map<String, List<Entry>>> chain = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String port : args) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 0);
            server.createContext("/v1/contracts/", exchange -> {
                String[] path = exchange.getRequestURI().getPath().split("/");
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                int status = 200;
                String reply;
                try {
                    synchronized (chain) {
                        reply = handle(path[3], path[4], body);
                    }
                } catch (IllegalStateException refused) {
                    status = 409;
                    reply = refused.getMessage();
                } catch (Exception e) {
                    status = 400;
                    reply = "bad request: " + e;
                }
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
            System.out.println("listening " + server.getAddress().getPort());
        }
        System.out.flush();
    }

    static String handle(String contract, String verb, String body) {
        List<Entry> history = chain.computeIfAbsent(contract, c -> new HashMap<>())
            .computeIfAbsent(field(body, "group_id"), g -> new ArrayList<>());
        if (verb.equals("history")) {
            int max = Integer.parseInt(field(body, "max_entries"));
            List<String> out = new ArrayList<>();
            for (Entry e : history.subList(Math.max(0, history.size() - max), history.size())) out.add(e.json());
            return "{\"entries\":[" + String.join(",", out) + "]}";
        }
        if (!verb.equals("anchor")) throw new IllegalArgumentException("unknown call " + verb);
        long epoch = Long.parseUnsignedLong(field(body, "epoch"));
        String commitment = field(body, "commitment");
        if (history.isEmpty()) {
            if (epoch != 0) throw new IllegalStateException("unknown group");
        } else {
            Entry last = history.get(history.size() - 1);
            if (epoch != last.epoch + 1) throw new IllegalStateException("stale epoch " + epoch + ", chain is at " + last.epoch);
            if (!last.commitment.equals(field(body, "commitment_old"))) throw new IllegalStateException("commitment_old is not the group's commitment");
        }
        Entry entry = new Entry(epoch, commitment);
        history.add(entry);
        return entry.json();
    }

    /** The value of a top-level string or number field of a flat JSON object; null when absent. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|([0-9]+))").matcher(json);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
    }
}
