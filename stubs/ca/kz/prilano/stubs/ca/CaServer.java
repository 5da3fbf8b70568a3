/*
 * Stand-in for the CMP server (CA), for tests and examples: the HTTP side of the CA stand-in.
 * It listens on loopback only, on the port given on its command line (0 picks a free port), and
 * answers CMP messages (RFC 6712: POST, application/pkixcmp) from Ca's own state.
 * POST /enrol?dn=<subject>&spec=<1|2> with a DER SubjectPublicKeyInfo is the CA operator's
 * out-of-band enrolment of a first administrator: it answers the certificate followed by the CA
 * certificate (DER, one after the other).
 */
package kz.prilano.stubs.ca;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CaServer {

    private final Ca ca = new Ca();
    private final HttpServer http;

    public CaServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> answer(exchange, ca.handle(read(exchange))));
        http.createContext("/enrol", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            answer(exchange, ca.enrol(read(exchange), query.get("dn"), Integer.parseInt(query.get("spec"))));
        });
        http.start();
    }

    public String getUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        System.out.println("CA stand-in listens on " + new CaServer(Integer.parseInt(args[0])).getUrl());
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/pkixcmp");
        exchange.sendResponseHeaders(body == null ? 400 : 200, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }
}
