package com.quabevel.pro.objectstore;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.quabevel.api.CommandChannel;
import com.quabevel.core.database.api.ConnectionProvider;
import com.quabevel.core.database.api.Dbms;
import com.quabevel.core.encryption.api.EncryptionKeyHolder;
import com.quabevel.pro.activity.di.ProActivityLogModule;
import com.quabevel.pro.cloudproviderauth.api.OAuthConfiguration;
import com.quabevel.pro.cloudproviderauth.api.UserAccountTokenService;
import com.quabevel.pro.common.exceptions.ExceptionReportingService;
import com.quabevel.pro.common.exceptions.LoggingExceptionReportingService;
import com.quabevel.pro.event.api.EventBatchController;
import com.quabevel.pro.event.reactor.di.AsyncEventsModule;
import com.quabevel.pro.externalfs.api.FileSystemType;
import com.quabevel.pro.externalfs.di.ExternalFileSystemModule;
import com.quabevel.pro.fs.core.LocalFileService;
import com.quabevel.pro.fs.di.LocalFileServiceModule;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.id.core.UuidIdGenerator;
import com.quabevel.pro.jdbi.di.JdbiModule;
import com.quabevel.pro.job.di.JobModule;
import com.quabevel.pro.objectstore.di.ObjectStoreModule;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.RpcExceptionMappingInterceptor;
import com.quabevel.pro.template.api.service.TemplateService;
import com.quabevel.pro.tracking.api.TrackingConfig;
import com.quabevel.pro.tracking.di.TrackingModule;
import com.quabevel.pro.tx.TransactionInterceptor;
import com.quabevel.pro.tx.TransactionScope;
import com.quabevel.pro.tx.TransactionScopedConnectionProvider;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.di.ProUserApiModule;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.server.JsonRpcServer;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.name.Names;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.h2.jdbcx.JdbcDataSource;

/**
 * What the object-store tests share: an S3 emulator (npm s3rver, path in the system property
 * "s3rver" or stubs/s3rver) holding the bucket "test-bucket", and the object-store services built
 * from their modules on H2 with the changelog run. s3rver knows the key S3RVER; it checks that a
 * request's key exists but not its version 4 signature, so a wrong secret alone passes there.
 */
final class ObjectStoreTestSupport implements AutoCloseable {

    static final String BUCKET = "test-bucket";
    static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule());

    final Process s3rver;
    final String endpoint;
    final Injector injector;
    private final JsonRpcServer rpcServer = JsonRpcServer.withMapper(MAPPER);

    ObjectStoreTestSupport() throws Exception {
        var port = freePort();
        var binary = System.getProperty("s3rver", "stubs/s3rver/node_modules/.bin/s3rver");
        var tls = Files.createTempDirectory("s3rver-tls");
        trustSelfSignedCertificate(tls);
        var process = new ProcessBuilder(binary, "-d", Files.createTempDirectory("s3rver").toString(), "-a", "127.0.0.1",
                "-p", String.valueOf(port), "--silent", "--configure-bucket", BUCKET,
                "--key", tls.resolve("key.pem").toString(), "--cert", tls.resolve("cert.pem").toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        // s3rver makes its listing continuation tokens with DES, which Node 17 and later offer only so
        process.environment().put("NODE_OPTIONS", "--openssl-legacy-provider");
        s3rver = process.start();
        endpoint = "https://127.0.0.1:" + port;
        awaitPort(port);
        injector = injector(Files.createTempDirectory("files"));
    }

    private Injector injector(Path fileFolder) throws Exception {
        EncryptionKeyHolder.setEncryptionKey("object-store-test-key");
        var dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH");
        try (var connection = dataSource.getConnection()) {
            var database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
            new Liquibase("db/changelog.xml", new ClassLoaderResourceAccessor(), database).update("");
        }
        var transactions = new TransactionScopedConnectionProvider(dataSource::getConnection);
        return Guice.createInjector(new AsyncEventsModule(), new ProUserApiModule(), new JobModule(), new ProActivityLogModule(),
                new TrackingModule(new TrackingConfig(Executors.newSingleThreadScheduledExecutor())), new LocalFileServiceModule(), new ObjectStoreModule(),
                new ExternalFileSystemModule(EnumSet.of(FileSystemType.S3, FileSystemType.MINIO)), new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(Dbms.class).toInstance(Dbms.H2);
                        bind(ObjectMapper.class).toInstance(MAPPER);
                        bind(IdGenerator.class).to(UuidIdGenerator.class);
                        bind(ExceptionReportingService.class).to(LoggingExceptionReportingService.class);
                        bind(ConnectionProvider.class).toInstance(dataSource::getConnection);
                        bind(ConnectionProvider.class).annotatedWith(TransactionScope.class).toInstance(transactions);
                        install(new JdbiModule(null, null));
                        install(new JdbiModule(TransactionScope.class));
                        bindInterceptor(Matchers.subclassesOf(AbstractJsonRpcService.class),
                                Matchers.annotatedWith(JsonRpcMethod.class), new RpcExceptionMappingInterceptor());
                        bindInterceptor(Matchers.any(), Matchers.annotatedWith(Transactional.class),
                                new TransactionInterceptor(transactions, getProvider(EventBatchController.class)));
                        bind(Path.class).annotatedWith(Names.named(LocalFileService.FOLDER)).toInstance(fileFolder);
                        // Outside what these tests reach: sign-in of other stores and the command channel.
                        bind(String.class).annotatedWith(Names.named("publicUrl")).toInstance("http://localhost");
                        bind(OAuthConfiguration.class).toInstance(new OAuthConfiguration());
                        bind(UserAccountTokenService.class).toInstance(unused(UserAccountTokenService.class));
                        bind(CommandChannel.class).toInstance(unused(CommandChannel.class));
                        bind(TemplateService.class).toInstance(unused(TemplateService.class));
                    }
                });
    }

    private static <T> T unused(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("areTemplateConnectionsRelevant") || method.getName().equals("onConnectionDeleted")) {
                return method.getReturnType() == boolean.class ? false : null;
            }
            throw new UnsupportedOperationException(method.getName());
        }));
    }

    /** Calls a JSON-RPC method as the RPC resource does, and gives its result. */
    JsonNode rpc(String service, String method, Map<String, ?> params) throws IOException {
        var response = rpcCall(service, method, params);
        assertNull(response.get("error"), () -> response.toString());
        return response.get("result");
    }

    JsonNode rpcCall(String service, String method, Map<String, ?> params) throws IOException {
        var target = injector.getInstance(Key.get(new TypeLiteral<Map<String, AbstractJsonRpcService>>() {
        })).get(service);
        var request = MAPPER.writeValueAsString(Map.of("jsonrpc", "2.0", "id", 1, "method", method, "params", params));
        return MAPPER.readTree(rpcServer.handle(request, target));
    }

    /** A MinIO connection to the emulator, created through the RPC service. */
    JsonNode createConnection(String name, String secret) throws IOException {
        return createConnection(name, "S3RVER", secret);
    }

    JsonNode createConnection(String name, String accessKey, String secret) throws IOException {
        return rpc("objectstore-connection-info", "create_connection_info", Map.of("connection_info", Map.of(
                "newId", UUID.randomUUID().toString(), "name", name, "platform", "MINIO", "connectionValid", true,
                "connectionProperties", Map.of("service_endpoint", endpoint, "region", "us-east-1", "buckets", BUCKET,
                        "access_key_id", accessKey, "secret_access_key", secret))));
    }

    /**
     * The emulator is reached over TLS: over plain HTTP the SDK sends uploads in aws-chunked
     * encoding, which s3rver stores undecoded. The certificate is made here and trusted by this JVM.
     */
    private static void trustSelfSignedCertificate(Path folder) throws Exception {
        var keyStore = folder.resolve("s3rver.p12");
        var keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "s3rver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", "s3rver-test").redirectErrorStream(true).start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException(new String(keytool.getInputStream().readAllBytes()));
        }
        var store = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(keyStore)) {
            store.load(in, "s3rver-test".toCharArray());
        }
        var certificate = store.getCertificate("s3rver");
        var base64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
        Files.writeString(folder.resolve("key.pem"), "-----BEGIN PRIVATE KEY-----\n"
                + base64.encodeToString(store.getKey("s3rver", "s3rver-test".toCharArray()).getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        Files.writeString(folder.resolve("cert.pem"), "-----BEGIN CERTIFICATE-----\n"
                + base64.encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n");
        var trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("s3rver", certificate);
        var trustStore = folder.resolve("trust.p12");
        try (var out = Files.newOutputStream(trustStore)) {
            trust.store(out, "s3rver-test".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "s3rver-test");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static int freePort() throws IOException {
        try (var socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void awaitPort(int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (var ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (!s3rver.isAlive()) {
                    throw new IllegalStateException("s3rver exited with " + s3rver.exitValue());
                }
                TimeUnit.MILLISECONDS.sleep(100);
            }
        }
        throw new IllegalStateException("s3rver did not start on port " + port);
    }

    @Override
    public void close() {
        s3rver.destroy();
    }
}
