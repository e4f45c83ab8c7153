/*
 * For each repository interface, configure binds it as a singleton whose provider asks the chosen
 * JdbiRepositoryFactory for the SQL object, then binds each directly extended non-Jdbi interface
 * to that repository, so they all share one instance.
 */
package com.quabevel.pro.jdbi.di;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Scopes;

import java.lang.annotation.Annotation;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Binds each listed JDBI repository interface, and the application interfaces it extends, to one
 * SQL object made by the {@link JdbiRepositoryFactory} under the given qualifier. The bindings
 * themselves are unqualified: the qualifier only picks the factory, so a TransactionScope
 * repository joins the running transaction.
 */
public class JdbiRepositoryModule extends AbstractModule {

  @Nullable private final Class<? extends Annotation> qualifier;
  private final List<Class<?>> repositories;

  public JdbiRepositoryModule(List<Class<?>> repositories) {
    this(null, repositories);
  }

  public JdbiRepositoryModule(
      @Nullable Class<? extends Annotation> qualifier, List<Class<?>> repositories) {
    this.qualifier = qualifier;
    // Copied so that later changes to the caller's list do not alter the bindings; a null element
    // fails here.
    this.repositories = List.copyOf(repositories);
  }

  @Override
  protected void configure() {
    repositories.forEach(this::bindRepository);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private <T> void bindRepository(Class<T> repository) {
    // factory.get() runs only when the singleton is first needed.
    var factory =
        getProvider(
            qualifier == null
                ? Key.get(JdbiRepositoryFactory.class)
                : Key.get(JdbiRepositoryFactory.class, qualifier));
    bind(repository).toProvider(() -> factory.get().create(repository)).in(Scopes.SINGLETON);
    // getInterfaces lists only direct super-interfaces, so an interface two levels up is not
    // bound, and two repositories sharing one interface give a duplicate binding.
    for (Class<?> type : repository.getInterfaces()) {
      // Jdbi's own mix-ins such as SqlObject are not application types.
      if (!type.getName().startsWith("org.jdbi.")) {
        bind((Class) type).to(repository);
      }
    }
  }
}
