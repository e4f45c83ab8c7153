package com.quabevel.pro.jdbi.api.dbms;

import com.quabevel.pro.jdbi.core.dbms.DbmsSpecificImpl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jdbi.v3.core.extension.annotation.UseExtensionConfigurer;

/**
 * The statement annotation of the method holds a name, not SQL: the SQL is read from the classpath
 * file {@code <declaring interface path>/<dbms>/<name>.sql}, for example
 * {@code com/example/JdbiTokenRepository/h2/upsertToken.sql}, with the dbms from
 * {@link DbmsJdbiConfig} in lower case.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@UseExtensionConfigurer(DbmsSpecificImpl.class)
public @interface DbmsSpecific {
}
