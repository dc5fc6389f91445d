/*
 * Stand-in for the activation (sign-in) service, which can't be had here: a small HTTP or HTTPS
 * server on this machine. It answers the SSL check's version path, issues an activation code for an
 * email and prints it (where the real service mails a link), exchanges a code it issued for a new
 * token once, and refuses any other code. The README gives the command that runs it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public class ActivationServer {

    static {
        // A TLS hello sent to the plain server never ends a request line. A real web server
        // refuses it at once; this one closes such a connection after a second, so that the
        // client's SSL check ends.
        System.setProperty("sun.net.httpserver.maxReqTime", "1");
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** code issued -> email */
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    /** email -> last code issued: what the real service would have mailed */
    private final Map<String, String> mailbox = new ConcurrentHashMap<String, String>();

    /**
     * @param ssl null for plain HTTP
     */
    public ActivationServer(int port, SSLContext ssl) throws IOException {
        InetSocketAddress address = new InetSocketAddress("localhost", port);
        if (ssl == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String codeFor(String email) {
        return mailbox.get(email);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String value = query == null ? "" : URLDecoder.decode(query.substring(query.indexOf('=') + 1),
                StandardCharsets.UTF_8);
        String email;
        if (path.endsWith("/version/")) {
            respond(exchange, 200, "1.0");
        } else if (path.endsWith("/activation") && !value.isEmpty()) {
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(code, value);
            mailbox.put(value, code);
            System.out.println("ActivationServer: activation code for " + value + ": " + code);
            respond(exchange, 200, "");
        } else if (path.endsWith("/token") && (email = codes.remove(value)) != null) {
            System.out.println("ActivationServer: " + email + " activated");
            respond(exchange, 200, UUID.randomUUID().toString());
        } else {
            respond(exchange, 403, "");
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ActivationServer server = new ActivationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089, null);
        System.out.println("ActivationServer: listening on http://localhost:" + server.getPort());
    }
}
