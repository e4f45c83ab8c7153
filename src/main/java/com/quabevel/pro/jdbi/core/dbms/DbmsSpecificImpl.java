/*
 * Replaces the SQL locator of each @DbmsSpecific method with one that builds a classpath path from
 * its interface, the target database and the statement name, then loads that file.
 */
package com.quabevel.pro.jdbi.core.dbms;

import com.quabevel.pro.jdbi.api.dbms.DbmsJdbiConfig;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Locale;

import org.jdbi.v3.core.config.ConfigRegistry;
import org.jdbi.v3.core.extension.ExtensionConfigurer;
import org.jdbi.v3.core.locator.ClasspathSqlLocator;
import org.jdbi.v3.sqlobject.SqlObjects;
import org.jdbi.v3.sqlobject.internal.SqlAnnotations;

/** Points the SQL locator of a {@code @DbmsSpecific} method at the file for the target database. */
public class DbmsSpecificImpl implements ExtensionConfigurer {

  @Override
  public void configureForMethod(
      ConfigRegistry registry, Annotation annotation, Class<?> sqlObjectType, Method method) {
    registry.get(SqlObjects.class).setSqlLocator((type, m, config) -> {
      var name = SqlAnnotations.getAnnotationValue(m).orElse(m.getName());
      // Read at locate time from the statement's config; Locale.ROOT keeps lower-casing
      // independent of the default locale.
      var dbms = config.get(DbmsJdbiConfig.class).getTargetDatabase().name().toLowerCase(Locale.ROOT);
      // Only dots are replaced, so a nested interface keeps its dollar sign in the folder name.
      var path = m.getDeclaringClass().getName().replace('.', '/') + "/" + dbms + "/" + name + ".sql";
      return ClasspathSqlLocator.getResourceOnClasspath(m.getDeclaringClass().getClassLoader(), path);
    });
  }
}
