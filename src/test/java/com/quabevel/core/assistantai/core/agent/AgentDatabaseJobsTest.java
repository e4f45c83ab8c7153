/*
 * Starts the whole application once per class from test-config.yml and takes AgentDatabaseService
 * from its injector, then points it at a MySQL connection built from environment variables with
 * local fallbacks. Each test creates its own uniquely named connections, since the application
 * database and the server persist between runs. One checks what the schema listing leaves out; the
 * other shows a saved filter hiding connections it does not name.
 */
package com.quabevel.core.assistantai.core.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.amppersonal.rest.ProApp;
import com.quabevel.amppersonal.rest.config.ProAppConfiguration;
import com.quabevel.core.assistantai.agentv2.api.ToolOutputFormat;
import com.quabevel.core.assistantai.core.filter.AssistantAiFilter;
import com.quabevel.core.assistantai.core.filter.AssistantAiFilterRepository;
import com.quabevel.core.assistantai.core.filter.FilterEntryDescriptor;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoClientService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.user.api.UserClientService;
import com.google.inject.Injector;

import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The agent's database service of the started program, on the MariaDB named by the MYSQL_TEST_* variables. */
@ExtendWith(DropwizardExtensionsSupport.class)
class AgentDatabaseJobsTest {
    /**
     * Static, so the extension starts the application once and every test shares it.
     */
    static final DropwizardAppExtension<ProAppConfiguration> APP =
            new DropwizardAppExtension<>(ProApp.class, ResourceHelpers.resourceFilePath("test-config.yml"));

    /**
     * Instance fields are built per test, after the application is running.
     */
    private final Injector injector = ((ProApp) APP.getApplication()).getInjector();
    private final AgentDatabaseService database = injector.getInstance(AgentDatabaseService.class);

    /**
     * An unset variable falls back to the given value.
     */
    private static String env(String name, String fallback) {
        return System.getenv().getOrDefault(name, fallback);
    }

    /**
     * Saves a MySQL connection under the given name through the connection info service and
     * returns the id that service assigned.
     */
    private String connection(String name) {
        var info = new DatabaseConnectionInfoRepresentation();
        info.setName(name);
        info.setPlatform("MySQL");
        info.setConnectionProperties(new LinkedHashMap<>(Map.of("host", env("MYSQL_TEST_HOST", "127.0.0.1"),
                "port", env("MYSQL_TEST_PORT", "3306"), "user", env("MYSQL_TEST_USER", "quabevel"),
                "password", env("MYSQL_TEST_PASSWORD", "quabevel"), "database", env("MYSQL_TEST_DATABASE", "quabevel_test"),
                "ssl_mode", "DISABLED")));
        return injector.getInstance(DatabaseConnectionInfoClientService.class).createConnection(info).getId();
    }

    @Test
    void theSchemaHoldsTablesAndColumnsButNoSettingsOrSystemDatabases() {
        String id = connection("schema-" + UUID.randomUUID());
        // IF NOT EXISTS lets reruns on the same database pass; the last argument always answers
        // false.
        database.executeQueries(id, List.of("CREATE TABLE IF NOT EXISTS ai_schema_probe (id INT, label VARCHAR(20))"),
                () -> false);

        String schema = ToolOutputFormat.yaml(database.getDatabaseSchema(id));

        assertTrue(schema.contains("name: \"ai_schema_probe\"") && schema.contains("name: \"label\"")
                && schema.contains("varchar(20)"), schema);
        // Server settings and system databases must not appear in the schema.
        assertFalse(schema.contains("information_schema") || schema.contains("Collation") || schema.contains("Version"),
                schema);
    }

    @Test
    void anAppliedFilterHidesTheOtherConnections() {
        String kept = "kept-" + UUID.randomUUID();
        String hidden = "hidden-" + UUID.randomUUID();
        String keptId = connection(kept);
        String hiddenId = connection(hidden);
        // Before the filter, the hidden connection can still be found by name.
        assertTrue(database.findConnectionIdByName(hidden).isPresent());

        var filters = injector.getInstance(AssistantAiFilterRepository.class);
        var filterId = new AssistantAiFilter.AssistantAiFilterId(UUID.randomUUID().toString());
        String userId = injector.getInstance(UserClientService.class).existingCurrentUserId();
        // The filter names only kept's connection and belongs to the current user, whose calls the
        // service serves.
        filters.add(new AssistantAiFilter(filterId, "only kept", List.of(new FilterEntryDescriptor(keptId, List.of())),
                true, userId));
        try {
            assertEquals(List.of(kept),
                    database.listConnections().stream().map(AgentDatabaseService.ConnectionEntry::name).toList());
            assertTrue(database.findConnectionIdByName(hidden).isEmpty());
            // Asking for a filtered-out connection's schema by id fails instead of returning it.
            assertThrows(QuabevelRuntimeException.class, () -> database.getDatabaseSchema(hiddenId));
        } finally {
            // The application database outlives this test class; other tests must see every connection.
            filters.delete(filterId, userId);
        }
    }
}
