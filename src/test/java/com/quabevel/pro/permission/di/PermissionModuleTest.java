package com.quabevel.pro.permission.di;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quabevel.core.database.api.ConnectionProvider;
import com.quabevel.core.database.api.Dbms;
import com.quabevel.pro.jdbi.di.JdbiModule;
import com.quabevel.pro.permission.api.PermissionService;
import com.quabevel.pro.permission.api.enums.SubjectType;
import com.quabevel.pro.permission.api.representations.PermissionRepresentation;
import com.quabevel.pro.tx.TransactionScope;
import com.quabevel.pro.tx.TransactionScopedConnectionProvider;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;

import io.dropwizard.jackson.Jackson;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Grants stored through the permission module on an in-memory H2 application database. */
class PermissionModuleTest {

    private PermissionService permissions;

    @BeforeEach
    void setUp() throws Exception {
        final var dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=PostgreSQL;DB_CLOSE_DELAY=-1");
        try (var connection = dataSource.getConnection()) {
            final var database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
            new Liquibase("db/changelog.xml", new ClassLoaderResourceAccessor(), database).update("");
        }
        final ConnectionProvider connections = dataSource::getConnection;
        permissions = Guice.createInjector(new PermissionModule(), b -> {
            b.bind(Dbms.class).toInstance(Dbms.H2);
            b.bind(ObjectMapper.class).toInstance(Jackson.newObjectMapper());
            b.bind(ConnectionProvider.class).toInstance(connections);
            b.bind(ConnectionProvider.class).annotatedWith(TransactionScope.class)
                    .toInstance(new TransactionScopedConnectionProvider(connections));
            b.install(new JdbiModule(TransactionScope.class));
        }).getInstance(PermissionService.class);
    }

    @Test
    void grantsAreReplacedRevokedAndFoundBySubjectAndObjectType() {
        permissions.setPermission("f1", "FOLDER", SubjectType.USER, "u1", 1);
        permissions.setPermission("f1", "FOLDER", SubjectType.USER, "u1", 2);
        permissions.setPermission("f2", "FOLDER", SubjectType.GROUP, "u1", 4);
        permissions.setPermission("a1", "SQL_ENTITY", SubjectType.USER, "u1", 1);
        permissions.setPermission("f3", "FOLDER", SubjectType.ALL, "", 1);
        permissions.setPermission("f3", "FOLDER", SubjectType.USER, "u2", 3);

        assertEquals(Map.of("f1", 2), permissions.allAccessLevelsOfObjectTypesBySubject("u1", SubjectType.USER, Set.of("FOLDER")));
        assertEquals(Set.of("f1", "f3"), permissions.checkSharedObjects(Set.of("f1", "f3", "f4")));
        assertEquals(Set.of(new PermissionRepresentation("f3", SubjectType.ALL, "", 1),
                        new PermissionRepresentation("f3", SubjectType.USER, "u2", 3)),
                Set.copyOf(permissions.allPermissionsOfObjects(List.of("f3"))));

        permissions.setPermission("f1", "FOLDER", SubjectType.USER, "u1", null);
        permissions.removePermissionsForSubject("u2", SubjectType.USER);
        permissions.removePermissionsOfAnObject("f2");
        assertEquals(Set.of("f3", "a1"), permissions.checkSharedObjects(Set.of("f1", "f2", "f3", "a1")));
        assertEquals(List.of(new PermissionRepresentation("f3", SubjectType.ALL, "", 1)),
                List.copyOf(permissions.allPermissionsOfObjects(List.of("f3"))));
        assertEquals(Set.of(), permissions.checkSharedObjects(Set.of()));
    }
}
