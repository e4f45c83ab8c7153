package com.quabevel.pro.jdbi.di;

/** Creates JDBI SQL objects for repository interfaces. */
@FunctionalInterface
public interface JdbiRepositoryFactory {

  <T> T create(Class<T> repositoryType);
}
