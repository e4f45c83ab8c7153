/*
 * Guice private module that builds one Jdbi and one JdbiRepositoryFactory per injector, binds them
 * under an optional qualifier annotation and exposes only those two keys. The Jdbi either comes
 * from a supplied provider or is created over the ConnectionProvider bound under the same
 * qualifier. It is then configured with the SQL statement counter, DBMS-specific plugins,
 * injector-backed service lookup and SQL objects, plus a copy of the injected ObjectMapper used
 * for both encrypted columns and JSON. Unless another provider is given, the repository factory
 * hands out on-demand SQL objects of that Jdbi.
 */
package com.quabevel.pro.jdbi.di;

import com.quabevel.core.database.api.ConnectionProvider;
import com.quabevel.core.database.api.Dbms;
import com.quabevel.pro.common.jdbi.SqlStatementCounter;
import com.quabevel.pro.jdbi.api.ServiceLookupConfig;
import com.quabevel.pro.jdbi.api.dbms.DbmsJdbiConfig;
import com.quabevel.pro.jdbi.api.json.CryptoModule;
import com.quabevel.pro.jdbi.api.json.ObjectMapperJdbiConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.Scopes;
import com.pgvector.PGvector;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.lang.annotation.Annotation;
import java.sql.Types;
import java.time.Duration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.argument.AbstractArgumentFactory;
import org.jdbi.v3.core.argument.Argument;
import org.jdbi.v3.core.argument.ObjectArgument;
import org.jdbi.v3.core.config.ConfigRegistry;
import org.jdbi.v3.core.h2.H2DatabasePlugin;
import org.jdbi.v3.core.mapper.ColumnMapperFactory;
import org.jdbi.v3.jackson2.Jackson2Config;
import org.jdbi.v3.jackson2.Jackson2Plugin;
import org.jdbi.v3.postgres.PostgresPlugin;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;

public class JdbiModule extends PrivateModule {

  /**
   * When set, supplies the Jdbi instead of building one from the ConnectionProvider; the qualifier
   * still chooses the exposed key.
   */
  @Nullable private final Provider<Jdbi> jdbiProvider;
  @Nullable private final Key<Jdbi> jdbiKey;
  /**
   * Looked up only when no Jdbi provider is given; it shares the qualifier, so a qualified module
   * needs a ConnectionProvider bound with the same annotation.
   */
  private final Key<ConnectionProvider> connectionProviderKey;

  private final Key<JdbiRepositoryFactory> jdbiRepositoryFactoryKey;
  @Nonnull private final Provider<JdbiRepositoryFactory> jdbiRepositoryFactoryProvider;

  public JdbiModule(@Nonnull Provider<Jdbi> jdbiProvider) {
    this(jdbiProvider, null, null);
  }

  /**
   * Builds the Jdbi from the ConnectionProvider bound under the given qualifier and uses the
   * default repository factory.
   */
  public JdbiModule(@Nonnull Class<? extends Annotation> qualifier) {
    this(null, qualifier, null);
  }

  public JdbiModule(
      @Nullable Class<? extends Annotation> qualifier,
      @Nullable Provider<JdbiRepositoryFactory> jdbiRepositoryFactoryProvider) {
    this(null, qualifier, jdbiRepositoryFactoryProvider);
  }

  public JdbiModule(
      @Nullable Provider<Jdbi> jdbiProvider,
      @Nullable Class<? extends Annotation> qualifier,
      @Nullable Provider<JdbiRepositoryFactory> jdbiRepositoryFactoryProvider) {
    this.jdbiProvider = jdbiProvider;
    // A null qualifier gives plain class keys, as with the provider-only constructor.
    this.jdbiKey = key(Jdbi.class, qualifier);
    this.connectionProviderKey = key(ConnectionProvider.class, qualifier);

    this.jdbiRepositoryFactoryKey = key(JdbiRepositoryFactory.class, qualifier);
    this.jdbiRepositoryFactoryProvider =
        jdbiRepositoryFactoryProvider == null
            ? new JdbiRepositoryFactoryProvider()
            : jdbiRepositoryFactoryProvider;
  }

  @Override
  protected void configure() {
    // Singleton scope makes JdbiProvider.get run at most once per injector, and Guice injects the
    // provider's fields before it is used.
    bind(jdbiKey).toProvider(new JdbiProvider()).in(Scopes.SINGLETON);
    expose(jdbiKey);

    // A caller-supplied factory provider is bound as is, also as a singleton.
    bind(jdbiRepositoryFactoryKey).toProvider(jdbiRepositoryFactoryProvider).in(Scopes.SINGLETON);
    expose(jdbiRepositoryFactoryKey);
  }

  private static <T> Key<T> key(Class<T> clazz, @Nullable final Class<? extends Annotation> qualifier) {
    return qualifier == null ? Key.get(clazz) : Key.get(clazz, qualifier);
  }

  private class JdbiRepositoryFactoryProvider implements Provider<JdbiRepositoryFactory> {

    @Inject private Injector injector;

    @Override
    public JdbiRepositoryFactory get() {
      var jdbi = injector.getInstance(jdbiKey);
      // Each repository request goes to Jdbi.onDemand, so a repository obtains a handle per call
      // instead of holding one open.
      return jdbi::onDemand;
    }
  }

  private class JdbiProvider implements Provider<Jdbi> {

    @Inject private Dbms dbms;

    @Inject private Injector injector;

    @Inject private ObjectMapper objectMapper;

    @Override
    public Jdbi get() {
      var jdbi = create();
      // Set on every instance, including one supplied externally, so statements pass through the
      // shared counter.
      jdbi.setSqlLogger(SqlStatementCounter.INSTANCE);
      setupDbms(jdbi);
      // Service lookups from Jdbi are resolved through this module's injector.
      jdbi.getConfig(ServiceLookupConfig.class).setLookupFn(injector::getInstance);
      jdbi.installPlugin(new SqlObjectPlugin());

      // A copy keeps the injected mapper unchanged; the subtype resolver is set explicitly so the
      // copy uses the same resolver instance as the original.
      var jdbiObjectMapper =
          objectMapper
              .copy()
              .setSubtypeResolver(objectMapper.getSubtypeResolver())
              // Ignore properties unknown to the target model
              .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
              // Add module to handle encrypted values
              .registerModule(CryptoModule.createDefault());
      // The same mapper backs the encrypted-bytes argument and column mapper through
      // ObjectMapperJdbiConfig and plain JSON columns through the Jackson plugin.
      jdbi.getConfig(ObjectMapperJdbiConfig.class).setObjectMapper(jdbiObjectMapper);
      jdbi.installPlugin(new Jackson2Plugin());
      jdbi.getConfig(Jackson2Config.class).setMapper(jdbiObjectMapper);

      return jdbi;
    }

    private Jdbi create() {
      // Even an externally supplied Jdbi receives all the configuration done in get.
      if (jdbiProvider != null)
        // provided externally
        return jdbiProvider.get();

      var connectionProvider = injector.getInstance(connectionProviderKey);
      return Jdbi.create(new ConnectionFactoryAdapter(connectionProvider));
    }

    private void setupDbms(final Jdbi jdbi) {
      jdbi.getConfig(DbmsJdbiConfig.class).setTargetDatabase(dbms);

      // Any DBMS other than these two gets only the target database setting.
      switch (dbms) {
        case H2 -> setupH2(jdbi);
        case POSTGRES -> setupPostgres(jdbi);
      }
    }

    private void setupH2(final Jdbi jdbi) {
      jdbi.installPlugin(new H2DatabasePlugin());
      // Duration values are read and bound as plain objects of SQL type OTHER
      jdbi.registerColumnMapper(
          ColumnMapperFactory.of(
              Duration.class,
              (r, columnNumber, ctx) -> r.getObject(columnNumber)));
      // Binding side of the Duration handling above: values are passed as objects with SQL type
      // OTHER.
      jdbi.registerArgument(
          new AbstractArgumentFactory<Duration>(Types.OTHER) {
            @Override
            protected Argument build(final Duration value, final ConfigRegistry config) {
              return ObjectArgument.of(value, Types.OTHER);
            }
          });
    }

    private void setupPostgres(final Jdbi jdbi) {
      jdbi.installPlugin(new PostgresPlugin());
      // Registers PGvector as an array element type with database type name vector, so collections
      // of vectors bind as SQL arrays.
      jdbi.registerArrayType(PGvector.class, "vector");
    }
  }
}
