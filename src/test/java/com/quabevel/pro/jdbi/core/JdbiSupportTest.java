/*
 * Checks what JdbiModule adds to JDBI on a fresh H2 table: a list written as a JSON blob and read
 * back, a String field encrypted with the key set through EncryptionKeyHolder, and a statement
 * known only by name through @DbmsSpecific. setUp sets the key, creates a database and table per
 * test, builds the injector and has JdbiRepositoryFactory make an EntryStore. The key is set by a
 * static call, and the second test changes it, so setUp sets it again before every test.
 */
package com.quabevel.pro.jdbi.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quabevel.core.database.api.ConnectionProvider;
import com.quabevel.core.database.api.Dbms;
import com.quabevel.core.encryption.api.EncryptionKeyHolder;
import com.quabevel.pro.jdbi.api.dbms.DbmsSpecific;
import com.quabevel.pro.jdbi.api.encryption.EncryptedBytes;
import com.quabevel.pro.jdbi.core.encryption.EncryptedBytesArgumentFactory;
import com.quabevel.pro.jdbi.core.encryption.EncryptedBytesColumnMapperFactory;
import com.quabevel.pro.jdbi.core.json.JsonBlobArgumentFactory;
import com.quabevel.pro.jdbi.core.json.JsonBlobColumnMapperFactory;
import com.quabevel.pro.jdbi.di.JdbiModule;
import com.quabevel.pro.jdbi.di.JdbiRepositoryFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.h2.jdbcx.JdbcDataSource;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.config.RegisterArgumentFactory;
import org.jdbi.v3.sqlobject.config.RegisterColumnMapperFactory;
import org.jdbi.v3.sqlobject.config.RegisterConstructorMapper;
import org.jdbi.v3.sqlobject.customizer.BindMethods;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JdbiSupportTest {

  public record Entry(String id, List<String> tags, @EncryptedBytes String secret) {
  }

  private Injector injector;
  private EntryStore store;

  @BeforeEach
  void setUp() throws Exception {
    // The key must be in place before any encrypted value is written or read.
    EncryptionKeyHolder.setEncryptionKey("first key");
    var dataSource = new JdbcDataSource();
    // The random name gives each test its own database; DB_CLOSE_DELAY=-1 keeps it after the
    // statement's connection closes.
    dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
    try (var connection = dataSource.getConnection(); var statement = connection.createStatement()) {
      statement.execute("CREATE TABLE entry (id VARCHAR(36) PRIMARY KEY, tags VARBINARY(1000), secret VARBINARY(1000))");
    }
    injector = Guice.createInjector(b -> {
      b.bind(Dbms.class).toInstance(Dbms.H2);
      b.bind(ObjectMapper.class).toInstance(new ObjectMapper());
      b.bind(ConnectionProvider.class).toInstance(dataSource::getConnection);
      b.install(new JdbiModule(null, null));
    });
    // The factory builds the SQL object from the EntryStore interface, so the factories registered
    // on it apply to every call.
    store = injector.getInstance(JdbiRepositoryFactory.class).create(EntryStore.class);
  }

  @Test
  void dbmsSpecificStatementWritesAndJsonBlobReadsBackTheList() {
    // insert names the statement only as insertEntry under @DbmsSpecific, so the write succeeds
    // only if SQL for the bound Dbms.H2 is found.
    store.insert(new Entry("e1", List.of("x", "y"), "s"));

    assertEquals(List.of("x", "y"), store.find("e1").tags());
  }

  @Test
  void encryptedBytesAreStoredEncryptedAndNeedTheSameKey() {
    store.insert(new Entry("e2", List.of(), "top secret"));
    // Reads the stored bytes with a plain query, bypassing the Entry mapper and so the decryption.
    var raw = injector.getInstance(Jdbi.class)
        .withHandle(h -> h.createQuery("SELECT secret FROM entry").mapTo(byte[].class).one());

    // ISO_8859_1 turns each byte into one char, so any plaintext bytes would show up as the
    // substring.
    assertFalse(new String(raw, StandardCharsets.ISO_8859_1).contains("top secret"));
    assertEquals("top secret", store.find("e2").secret());
    // The value was written under "first key"; after the key changes, reading it throws
    // IllegalStateException.
    EncryptionKeyHolder.setEncryptionKey("second key");
    assertThrows(IllegalStateException.class, () -> store.find("e2").secret());
  }
}

/**
 * Registers the argument factories for writing and the column mapper factories for reading, for
 * both JSON blobs and encrypted bytes.
 */
@RegisterArgumentFactory(JsonBlobArgumentFactory.class)
@RegisterColumnMapperFactory(JsonBlobColumnMapperFactory.class)
@RegisterArgumentFactory(EncryptedBytesArgumentFactory.class)
@RegisterColumnMapperFactory(EncryptedBytesColumnMapperFactory.class)
interface EntryStore {

  @DbmsSpecific
  @SqlUpdate("insertEntry")
  void insert(@BindMethods JdbiSupportTest.Entry entry);

  /**
   * Rows are mapped through Entry's constructor, column by column, with tags and secret decoded by
   * the registered mapper factories.
   */
  @SqlQuery("SELECT * FROM entry WHERE id = :id")
  @RegisterConstructorMapper(JdbiSupportTest.Entry.class)
  JdbiSupportTest.Entry find(String id);
}
