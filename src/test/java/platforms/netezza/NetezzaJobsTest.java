/*
 * Runs the whole application on a port chosen by the extension and calls it over HTTP the way a
 * client would. strings() wraps a connection form in a JSON-RPC 2.0 get_connection_strings request
 * and posts it. It fails the test when the reply has an error member and otherwise returns the
 * result, whose strings array holds the finished JDBC URLs. The test compares the first URL as an
 * exact string, so the order of its options matters.
 */
package platforms.netezza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.amppersonal.rest.ProApp;
import com.quabevel.amppersonal.rest.config.ProAppConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The Netezza plug-in's connection strings, Kerberos options included, through the started program's connection-info RPC; no server is needed.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class NetezzaJobsTest {
    /**
     * Registered through DropwizardExtensionsSupport on a static field, the application starts
     * once before the class's tests and stops after them.
     */
    static final DropwizardAppExtension<ProAppConfiguration> APP =
            new DropwizardAppExtension<>(ProApp.class, ResourceHelpers.resourceFilePath("test-config.yml"));
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void aKerberizedConnectionGetsItsSecurityLevelAndKerberosProperties() throws Exception {
        // No login timeout is given, so the default logintimeout=120000 is expected. The value
        // preferred_secured comes out as securityLevel=preferredSecured.
        var form = Map.of("name", "nz", "platform", "Netezza", "connectionProperties", Map.of("host", "nz.example.test",
                "port", 5480, "user", "admin", "password", "pw", "database", "sales", "autocommit", true,
                "securitylevel", "preferred_secured", "isKerberized", true, "KrbHostFQDN", "kdc.example.test",
                "KrbRealm", "EXAMPLE.TEST"));

        assertEquals("jdbc:netezza://nz.example.test:5480/sales;allowMultiQueries=true;securityLevel=preferredSecured;"
                        + "autocommit=true;databasemetadata=true;logintimeout=120000;krbSSODelegation=true;"
                        + "user=admin;password=pw;KrbHostFQDN=kdc.example.test;KrbRealm=EXAMPLE.TEST",
                strings(form, true).path("strings").get(0).asText());
    }

    private static JsonNode strings(Map<String, ?> form, boolean includeSensitiveData) throws Exception {
        var body = MAPPER.writeValueAsString(Map.of("jsonrpc", "2.0", "id", 1, "method", "get_connection_strings",
                "params", Map.of("connection_form", form, "include_sensitive_data", includeSensitiveData)));
        var response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + APP.getLocalPort() + "/api/rpc/connection-info"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        var result = MAPPER.readTree(response.body());
        // The reply's text is the assertion message, so a failing call shows the server's error in
        // the test output.
        assertTrue(result.path("error").isMissingNode(), result.toString());
        // A reply with no result gives a missing node here rather than null.
        return result.path("result");
    }
}
