/*
 * Stand-in for the CMP server (CA), for tests and examples: the HTTP side of the CA stand-in.
 * It listens on loopback only, on the port given on its command line (0 picks a free port), and
 * answers CMP messages (RFC 6712: POST, application/pkixcmp) from Ca's own state, and OCSP
 * requests (RFC 6960: POST to /ocsp). The second argument is the password of the first
 * administrator (uid Ca.ADMINISTRATOR_UID), who registers by initial registration.
 */
package kz.prilano.stubs.ca;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CaServer {

    private final Ca ca;
    private final HttpServer http;

    public CaServer(int port, String administratorPassword) throws Exception {
        ca = new Ca(administratorPassword);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> answer(exchange, "application/pkixcmp", ca.handle(read(exchange))));
        http.createContext("/ocsp", exchange -> answer(exchange, "application/ocsp-response", ca.ocsp(read(exchange))));
        http.start();
    }

    public String getUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        System.out.println("CA stand-in listens on " + new CaServer(Integer.parseInt(args[0]), args[1]).getUrl());
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 400 : 200, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }
}
