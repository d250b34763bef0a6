/*
 * Stand-in for the activation server, not the real service: java stubs/ActivationServer.java [port]
 * serves HTTPS on localhost:8443 with a self-signed certificate that keytool makes in
 * stubs/localhost.p12. A valid activation or upgrade body is recorded and accepted, an invalid one
 * gets 422. Each request prints its route, status and body.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public final class ActivationServer {
    private static final String STORE = "stubs/localhost.p12";

    /** Every accepted body. */
    private static final List<String> recorded = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        if (!new File(STORE).exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-storetype", "PKCS12",
                    "-keystore", STORE, "-storepass", "changeit").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        System.setProperty("javax.net.ssl.keyStore", STORE);
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", ActivationServer::handle);
        server.start();
        System.out.println("listening on https://localhost:" + port);
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        String route = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        int status;
        if (!route.matches("/api/v1/app/(activation|upgrade)")) status = 404;
        else if (!exchange.getRequestMethod().equals("POST")) status = 405;
        else status = body.startsWith("{") && body.endsWith("}") && valid(route, body) ? 200 : 422;
        byte[] answer = new byte[0];
        synchronized (recorded) {
            if (status == 200) {
                recorded.add(body);
                answer = ("{\"data\":{\"accepted\":true,\"recorded\":" + recorded.size() + "}}")
                        .getBytes(StandardCharsets.UTF_8);
            }
            System.out.println(route + " " + status + " " + body);
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(answer); }
    }

    /** The field's string value, or null when it is absent or not a string. */
    private static String string(String body, String name) {
        Matcher field = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        return field.find() ? field.group(1) : null;
    }

    private static boolean valid(String route, String body) {
        if (route.endsWith("/upgrade"))
            return string(body, "from") != null && string(body, "build") != null;
        String id = string(body, "installationId"), kind = string(body, "kind"), key = string(body, "deviceKey");
        return id != null && !id.isEmpty() && kind != null && kind.matches("new|upgrade|bind")
                && string(body, "build") != null && (!body.contains("\"deviceKey\"")
                || key != null && key.matches("[0-9a-f]{64}"));
    }
}
