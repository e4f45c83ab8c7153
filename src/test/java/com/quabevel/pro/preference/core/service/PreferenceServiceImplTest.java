/*
 * Runs the preference service against a real schema in a private in-memory H2 database. Guice
 * wires it with only the SQL execution preferences registered and a fixed current user. Values go
 * in through setValue, which validates them against their schema. They come back through getValue,
 * which falls back to defaults and honors system overrides and per-tab session overrides.
 * getSchemas reports which of a user and system pair is currently enabled. Each test starts from
 * an empty store because setUp builds a new database every time.
 */
package com.quabevel.pro.preference.core.service;

import static com.quabevel.pro.dbbrowser.core.preferences.SqlExecutionPreferenceContribution.MAX_ROW_COUNT_PREFERENCE;
import static com.quabevel.pro.dbbrowser.core.preferences.SqlExecutionPreferenceContribution.MAX_ROW_COUNT_PREFERENCE_OVERRIDE;
import static com.quabevel.pro.dbbrowser.core.preferences.SqlExecutionPreferenceContribution.PARSE_PARAMETERS_PREFERENCE;
import static com.quabevel.pro.dbbrowser.core.preferences.SqlExecutionPreferenceContribution.SEPARATE_THOUSANDS_WITH_CONFIGURABLE_DELIMITER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.core.database.api.ConnectionProvider;
import com.quabevel.core.database.api.Dbms;
import com.quabevel.pro.common.Product;
import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.pro.common.appinfo.api.ProductApplicationInfoService;
import com.quabevel.pro.dbbrowser.core.preferences.SqlExecutionPreferenceContribution;
import com.quabevel.pro.jdbi.di.JdbiModule;
import com.quabevel.pro.preference.api.PreferenceContribution;
import com.quabevel.pro.preference.api.PreferenceService;
import com.quabevel.pro.preference.api.PreferenceValueGetter;
import com.quabevel.pro.preference.api.representations.PreferenceSchemaRepresentation;
import com.quabevel.pro.preference.di.PreferenceModule;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.validation.ValidationException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.multibindings.Multibinder;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PreferenceServiceImplTest {

    private PreferenceService preferences;

    @BeforeEach
    void setUp() throws Exception {
        var dataSource = new JdbcDataSource();
        // A random name gives each test its own database. DB_CLOSE_DELAY=-1 keeps it alive after
        // the migration connection closes, since H2 otherwise drops an in-memory database with its
        // last connection.
        dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=PostgreSQL;DB_CLOSE_DELAY=-1");
        try (var connection = dataSource.getConnection()) {
            var database = DatabaseFactory.getInstance()
                    .findCorrectDatabaseImplementation(new JdbcConnection(connection));
            // Liquibase applies db/changelog.xml, so the preference tables exist before the
            // service is built.
            new Liquibase("db/changelog.xml", new ClassLoaderResourceAccessor(), database).update("");
        }
        // Only the current user's id is read here; any other call fails the test.
        var users = (UserClientService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {UserClientService.class}, (proxy, method, args) -> switch (method.getName()) {
                    // Every call sees user u1, so all stored values belong to that one user.
                    case "currentUserId" -> Optional.of("u1");
                    case "existingCurrentUserId" -> "u1";
                    case "isCurrentUserConsumer" -> false;
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        preferences = Guice.createInjector(b -> {
            b.bind(Dbms.class).toInstance(Dbms.H2);
            b.bind(ObjectMapper.class).toInstance(new ObjectMapper());
            // Each request for a connection opens a new one on the same in-memory database.
            b.bind(ConnectionProvider.class).toInstance(dataSource::getConnection);
            b.install(new JdbiModule(null, null));
            b.install(new PreferenceModule());
            b.bind(UserClientService.class).toInstance(users);
            b.bind(ApplicationInfoService.class).toInstance(new ProductApplicationInfoService(Product.PRO));
            // The only registered contribution, so the SQL execution schemas are the only ones the
            // service knows.
            Multibinder.newSetBinder(b, PreferenceContribution.class).addBinding()
                    .to(SqlExecutionPreferenceContribution.class);
        }).getInstance(PreferenceService.class);
    }

    @Test
    void storesReadsBackAndRefusesInvalidValues() {
        // Nothing is stored yet, so the schema default of 1000 is returned.
        assertEquals(1000, preferences.getValue(MAX_ROW_COUNT_PREFERENCE));

        // The value is given as text and read back as the number 50.
        preferences.setValue(MAX_ROW_COUNT_PREFERENCE.getId(), "50");
        assertEquals(50, preferences.getValue(MAX_ROW_COUNT_PREFERENCE));

        // -1 lies below the range that the error message states.
        var refused = assertThrows(ValidationException.class,
                () -> preferences.setValue(MAX_ROW_COUNT_PREFERENCE.getId(), -1));
        assertTrue(refused.getMessage().contains("between 0 and 2147483646"), refused.getMessage());
        // A value outside the preference's options is refused as well.
        assertThrows(ValidationException.class,
                () -> preferences.setValue(PARSE_PARAMETERS_PREFERENCE.getId(), "NOT_AN_OPTION"));
        // Neither refused call changed the stored 50.
        assertEquals(50, preferences.getValue(MAX_ROW_COUNT_PREFERENCE));

        // Setting null removes the stored value, so the default 1000 comes back.
        preferences.setValue(MAX_ROW_COUNT_PREFERENCE.getId(), null);
        assertEquals(1000, preferences.getValue(MAX_ROW_COUNT_PREFERENCE));
    }

    @Test
    void aStoredSystemValueReplacesTheUsersValue() {
        // Before any system value exists, the user preference is the enabled one.
        preferences.setValue(MAX_ROW_COUNT_PREFERENCE.getId(), 50);
        assertTrue(enabled(MAX_ROW_COUNT_PREFERENCE.getId()));

        // Storing the system value switches the enabled flags and replaces what getValue returns
        // for the user preference.
        preferences.setValue(MAX_ROW_COUNT_PREFERENCE_OVERRIDE.getId(), 10);

        assertEquals(10, preferences.getValue(MAX_ROW_COUNT_PREFERENCE));
        assertTrue(enabled(MAX_ROW_COUNT_PREFERENCE_OVERRIDE.getId()));
        assertFalse(enabled(MAX_ROW_COUNT_PREFERENCE.getId()));
    }

    @Test
    void sessionOverridesApplyOnlyToSchemasOverridableInTab() {
        // Both overrides go in for one session, but only the schema overridable in a tab honors
        // its entry.
        Map<String, String> overrides = Map.of(
                PARSE_PARAMETERS_PREFERENCE.getId(), "ALTERNATIVE",
                SEPARATE_THOUSANDS_WITH_CONFIGURABLE_DELIMITER.getId(), ",");

        // Parse parameters honors its override.
        assertEquals("ALTERNATIVE", preferences.getValue(
                PreferenceValueGetter.builder(PARSE_PARAMETERS_PREFERENCE).preferenceOverrides(overrides).build()));
        // The thousands separator ignores the "," override and returns its default, a single
        // space.
        assertEquals(" ", preferences.getValue(PreferenceValueGetter.builder(
                SEPARATE_THOUSANDS_WITH_CONFIGURABLE_DELIMITER).preferenceOverrides(overrides).build()));
    }

    /**
     * Looks up one schema by id; orElseThrow fails the test if no schema has that id.
     */
    private boolean enabled(String id) {
        return preferences.getSchemas().stream()
                .filter(schema -> schema.getId().equals(id))
                .findFirst()
                .map(PreferenceSchemaRepresentation::isEnabled)
                .orElseThrow();
    }
}
