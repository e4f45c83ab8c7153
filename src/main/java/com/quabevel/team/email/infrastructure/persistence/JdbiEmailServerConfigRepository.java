/*
 * Stores the single email server configuration in the email_server_config table through Jdbi SQL
 * objects. Reads return the first row as an EmailServerConfig built via its constructor, or empty
 * when the table has none. Saving replaces the whole table content by deleting every row and
 * inserting the new config inside one transaction.
 */
package com.quabevel.team.email.infrastructure.persistence;

import com.quabevel.pro.jdbi.core.encryption.EncryptedBytesArgumentFactory;
import com.quabevel.pro.jdbi.core.encryption.EncryptedBytesColumnMapperFactory;
import com.quabevel.team.email.core.config.domain.EmailServerConfigRepository;
import com.quabevel.team.email.core.config.domain.model.EmailServerConfig;

import java.util.Optional;

import org.jdbi.v3.sqlobject.config.RegisterArgumentFactory;
import org.jdbi.v3.sqlobject.config.RegisterColumnMapperFactory;
import org.jdbi.v3.sqlobject.config.RegisterConstructorMapper;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.jdbi.v3.sqlobject.transaction.Transaction;

/**
 * Registered at interface level so the factories apply to every query and update declared below.
 */
@RegisterArgumentFactory(EncryptedBytesArgumentFactory.class)
@RegisterColumnMapperFactory(EncryptedBytesColumnMapperFactory.class)
public interface JdbiEmailServerConfigRepository extends EmailServerConfigRepository {

  /**
   * LIMIT 1 means an unexpected extra row is ignored instead of failing the read; an empty table
   * yields Optional.empty().
   */
  @Override
  @SqlQuery("SELECT * FROM email_server_config LIMIT 1")
  @RegisterConstructorMapper(EmailServerConfig.class)
  Optional<EmailServerConfig> get();

  /**
   * The transaction makes delete and insert commit together; if the insert fails, the delete is
   * rolled back and the old config remains.
   */
  @Override
  @Transaction
  default void save(final EmailServerConfig config) {
    delete();
    insert(config);
  }

  @SqlUpdate("DELETE FROM email_server_config")
  void delete();

  /**
   * Named parameters are read from the bean's getters, e.g. :startTls from the start TLS accessor.
   */
  @SqlUpdate("INSERT INTO email_server_config\n"
      + " (enabled, host, port, authentication, username, password, start_tls, from_email)\n"
      + "VALUES\n"
      + " (:enabled, :host, :port, :authentication, :username, :password, :startTls, :fromEmail)\n")
  void insert(@BindBean final EmailServerConfig config);
}
