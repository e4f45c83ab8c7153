package com.quabevel.core.assistantai.core.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.amppersonal.rest.ProApp;
import com.quabevel.amppersonal.rest.config.ProAppConfiguration;
import com.quabevel.core.assistantai.core.agent.AgentDatabaseService;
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

/** The agent's database tools see only the connections of the applied assistant filter. */
@ExtendWith(DropwizardExtensionsSupport.class)
class AssistantAiFilterJobsTest {
    static final DropwizardAppExtension<ProAppConfiguration> APP =
            new DropwizardAppExtension<>(ProApp.class, ResourceHelpers.resourceFilePath("test-config.yml"));

    private static String connection(Injector injector, String name) {
        var info = new DatabaseConnectionInfoRepresentation();
        info.setName(name);
        info.setPlatform("MySQL");
        info.setConnectionProperties(new LinkedHashMap<>(Map.of("host", env("MYSQL_TEST_HOST", "127.0.0.1"),
                "port", env("MYSQL_TEST_PORT", "3306"), "user", env("MYSQL_TEST_USER", "quabevel"),
                "password", env("MYSQL_TEST_PASSWORD", "quabevel"), "database", env("MYSQL_TEST_DATABASE", "quabevel_test"),
                "ssl_mode", "DISABLED")));
        return injector.getInstance(DatabaseConnectionInfoClientService.class).createConnection(info).getId();
    }

    private static String env(String name, String fallback) {
        return System.getenv().getOrDefault(name, fallback);
    }

    @Test
    void anAppliedFilterHidesTheOtherConnections() {
        var injector = ((ProApp) APP.getApplication()).getInjector();
        var database = injector.getInstance(AgentDatabaseService.class);
        String kept = "kept-" + UUID.randomUUID();
        String hidden = "hidden-" + UUID.randomUUID();
        String keptId = connection(injector, kept);
        connection(injector, hidden);
        assertTrue(database.findConnectionIdByName(hidden).isPresent());

        injector.getInstance(AssistantAiFilterRepository.class).add(new AssistantAiFilter(
                new AssistantAiFilter.AssistantAiFilterId(UUID.randomUUID().toString()), "only kept",
                List.of(new FilterEntryDescriptor(keptId, List.of())), true,
                injector.getInstance(UserClientService.class).existingCurrentUserId()));

        assertEquals(List.of(kept), database.listConnections().stream().map(AgentDatabaseService.ConnectionEntry::name).toList());
        assertTrue(database.findConnectionIdByName(hidden).isEmpty());
        System.out.println("SCHEMA " + com.quabevel.core.assistantai.agentv2.api.ToolOutputFormat.yaml(database.getDatabaseSchema(keptId)));
    }
}
