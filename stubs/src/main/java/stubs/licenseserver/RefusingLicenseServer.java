/*
 * Stand-in for the licence server, which cannot be had here. It is a small HTTP program that refuses every call:
 * each request gets HTTP 403 with {"message": "..."}, the answer the program's licence server client reads as a
 * refusal. No key is ever accepted through it, so the program runs in its grace period or with usage restricted.
 *
 * Start: java -cp <the program's classes> stubs.licenseserver.RefusingLicenseServer [port]   (default 8090)
 */
package stubs.licenseserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class RefusingLicenseServer {
    public static final int DEFAULT_PORT = 8090;
    public static final String REFUSAL = "The licence server refused the request";

    private RefusingLicenseServer() {
    }

    /** Serves on the loopback address; port 0 takes a free port, read it from the returned server. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        byte[] refusal = ("{\"message\":\"" + REFUSAL + "\"}").getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            try (exchange) {
                exchange.getRequestBody().readAllBytes();
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(403, refusal.length);
                exchange.getResponseBody().write(refusal);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Refusing licence server stand-in on port " + server.getAddress().getPort());
    }
}
