/*
 * LicenseStub - a stand-in for the DalriNex licence server, for tests and tries on this machine. It is
 * NOT the real server: it ALWAYS refuses. It never registers or releases a licence and holds no keys.
 *
 * Start:  java stubs/LicenseStub.java PORT      (listens on the loopback address; PORT 0 picks a free one)
 * Point the program at it:  -Ddalrinex.license.url=http://127.0.0.1:PORT  or  DALRINEX_LICENSE_URL=...
 *
 * It takes the program's requests, form POSTs to /register and /release with "code" and "licensee",
 * checks them, and answers 403 with the reason in plain text (400 for a malformed request, 404 for any
 * other path). It keeps, per licence code, how many requests it has refused, and tells that in the answer.
 * The first line it prints is "LicenseStub listening on http://127.0.0.1:PORT".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LicenseStub {
    private static final Map<String, Integer> refused = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenseStub::handle);
        server.start();
        System.out.println("LicenseStub listening on http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + server.getAddress().getPort());
        System.out.flush();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        if (!action.equals("register") && !action.equals("release")) {
            answer(exchange, 404, "Unknown request " + path);
            return;
        }
        if (!exchange.getRequestMethod().equals("POST")) {
            answer(exchange, 400, "A " + action + " request must be a POST");
            return;
        }
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String code = form.getOrDefault("code", "").trim();
        if (code.isEmpty()) {
            answer(exchange, 400, "No licence code in the " + action + " request");
            return;
        }
        int times = refused.merge(code, 1, Integer::sum);
        String licensee = form.getOrDefault("licensee", "");
        String reason = action.equals("register")
                ? "licence code " + code + " is not valid for " + (licensee.isEmpty() ? "this user" : licensee)
                : "licence code " + code + " is not registered here, so it cannot be released";
        System.out.println(action + " " + code + " refused (" + times + ")");
        answer(exchange, 403, reason + " (request " + times + " for this code, all refused)");
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
