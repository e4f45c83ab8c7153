/*
 * Stand-in for the remote data service the Foundry plug-in reaches over Arrow Flight SQL, which cannot be had here.
 * It is a small Flight SQL server (Apache Arrow's flight-sql library) over an embedded H2 database: each H2 schema
 * is a project path /<space>/<project>, each table a dataset named by its full path /<space>/<project>[/<folder>]/<name>,
 * so the plug-in reads spaces, projects, folders, datasets and columns through JDBC metadata and runs its queries
 * (SELECT * FROM `/space/project/dataset`) on H2. It speaks TLS with a certificate made with keytool at start and
 * accepts only calls that carry its bearer token.
 *
 * Start: java --add-opens=java.base/java.nio=ALL-UNNAMED -cp <the program's class path> stubs.flightsql.FlightSqlStandIn [port] [token]
 * (default 443, the port the plug-in's Flight SQL URLs name, and token "stand-in-token").
 */
package stubs.flightsql;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.apache.arrow.flight.CallHeaders;
import org.apache.arrow.flight.CallStatus;
import org.apache.arrow.flight.FlightServer;
import org.apache.arrow.flight.Location;
import org.apache.arrow.flight.auth2.Auth2Constants;
import org.apache.arrow.flight.auth2.AuthUtilities;
import org.apache.arrow.flight.auth2.CallHeaderAuthenticator;
import org.apache.arrow.memory.RootAllocator;

public final class FlightSqlStandIn implements AutoCloseable {
    public static final int DEFAULT_PORT = 443;
    public static final String DEFAULT_TOKEN = "stand-in-token";

    private static final List<String> DATA = List.of(
            "CREATE SCHEMA \"/Analytics/Sales\"",
            "CREATE TABLE \"/Analytics/Sales\".\"/Analytics/Sales/orders\""
                    + " (order_id INT NOT NULL, customer VARCHAR(40), amount DECIMAL(10, 2), ordered_on DATE)",
            "INSERT INTO \"/Analytics/Sales\".\"/Analytics/Sales/orders\" VALUES (1, 'Acme', 120.50, DATE '2026-01-05'),"
                    + " (2, 'Globex', 75.00, DATE '2026-01-06'), (3, 'Acme', 19.99, DATE '2026-02-01')",
            "CREATE TABLE \"/Analytics/Sales\".\"/Analytics/Sales/raw/customers\" (customer VARCHAR(40) NOT NULL, country CHAR(2))",
            "INSERT INTO \"/Analytics/Sales\".\"/Analytics/Sales/raw/customers\" VALUES ('Acme', 'US'), ('Globex', 'DE')",
            "CREATE SCHEMA \"/Analytics/Marketing\"",
            "CREATE TABLE \"/Analytics/Marketing\".\"/Analytics/Marketing/campaigns\" (campaign VARCHAR(40), budget DOUBLE)",
            "INSERT INTO \"/Analytics/Marketing\".\"/Analytics/Marketing/campaigns\" VALUES ('Spring', 1000.0)",
            "CREATE SCHEMA \"/Operations/Logistics\"",
            "CREATE TABLE \"/Operations/Logistics\".\"/Operations/Logistics/shipments\" (shipment_id BIGINT, shipped BOOLEAN)",
            "INSERT INTO \"/Operations/Logistics\".\"/Operations/Logistics/shipments\" VALUES (10, TRUE), (11, FALSE)");

    private final RootAllocator allocator;
    private final FlightServer server;
    private final String url;

    private FlightSqlStandIn(RootAllocator allocator, FlightServer server, String url) {
        this.allocator = allocator;
        this.server = server;
        this.url = url;
    }

    /** Serves on the loopback address; port 0 takes a free port, read it with {@link #getPort()}. */
    public static FlightSqlStandIn start(int port, String token) throws Exception {
        var url = "jdbc:h2:mem:flightsql-" + UUID.randomUUID() + ";DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
        try (var connection = DriverManager.getConnection(url); var statement = connection.createStatement()) {
            for (var sql : DATA) {
                statement.execute(sql);
            }
        }
        var allocator = new RootAllocator();
        try {
            var pem = selfSignedCertificate();
            var server = FlightServer.builder(allocator,
                            Location.forGrpcTls(InetAddress.getLoopbackAddress().getHostAddress(), port),
                            new H2FlightSqlProducer(allocator, url))
                    .useTls(new ByteArrayInputStream(pem[0]), new ByteArrayInputStream(pem[1]))
                    .headerAuthenticator(headers -> authenticate(headers, token))
                    .build()
                    .start();
            return new FlightSqlStandIn(allocator, server, url);
        } catch (Exception e) {
            allocator.close();
            throw e;
        }
    }

    private static CallHeaderAuthenticator.AuthResult authenticate(CallHeaders headers,
                                                                   String token) {
        if (!token.equals(AuthUtilities.getValueFromAuthHeader(headers, Auth2Constants.BEARER_PREFIX))) {
            throw CallStatus.UNAUTHENTICATED.withDescription("The token is not valid").toRuntimeException();
        }
        return () -> "token";
    }

    /** PEM certificate and PKCS#8 key for localhost, made by the JDK's keytool. */
    private static byte[][] selfSignedCertificate() throws Exception {
        var folder = Files.createTempDirectory("flightsql");
        var keyStore = folder.resolve("server.p12");
        var password = UUID.randomUUID().toString();
        var keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", password).redirectErrorStream(true).start();
        var output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException(output);
        }
        var store = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(keyStore)) {
            store.load(in, password.toCharArray());
        } finally {
            Files.delete(keyStore);
            Files.delete(folder);
        }
        return new byte[][] {
            pem("CERTIFICATE", store.getCertificate("server").getEncoded()),
            pem("PRIVATE KEY", store.getKey("server", password.toCharArray()).getEncoded())};
    }

    private static byte[] pem(String type, byte[] der) {
        var base64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
        return ("-----BEGIN " + type + "-----\n" + base64 + "\n-----END " + type + "-----\n")
                .getBytes(StandardCharsets.US_ASCII);
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() throws Exception {
        server.shutdown();
        server.awaitTermination();
        try (var connection = DriverManager.getConnection(url); var statement = connection.createStatement()) {
            statement.execute("SHUTDOWN");
        }
        allocator.close();
    }

    public static void main(String[] args) throws Exception {
        var port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        var token = args.length > 1 ? args[1] : DEFAULT_TOKEN;
        var standIn = start(port, token);
        System.out.println("Flight SQL stand-in on localhost:" + standIn.getPort() + " (TLS, bearer token " + token + ")");
        standIn.server.awaitTermination();
    }
}
