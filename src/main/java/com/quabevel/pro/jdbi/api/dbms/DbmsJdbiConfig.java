/*
 * Per-Jdbi setting naming the target database, which DbmsSpecificImpl reads to build SQL file
 * paths; a copy keeps the value set at copy time.
 */
package com.quabevel.pro.jdbi.api.dbms;

import com.quabevel.core.database.api.Dbms;

import org.jdbi.v3.core.config.JdbiConfig;

/** The database a Jdbi instance talks to, for SQL that differs between them. */
public class DbmsJdbiConfig implements JdbiConfig<DbmsJdbiConfig> {

  private Dbms targetDatabase;

  public DbmsJdbiConfig() {
  }

  private DbmsJdbiConfig(DbmsJdbiConfig other) {
    this.targetDatabase = other.targetDatabase;
  }

  public Dbms getTargetDatabase() {
    return targetDatabase;
  }

  public void setTargetDatabase(Dbms targetDatabase) {
    this.targetDatabase = targetDatabase;
  }

  @Override
  public DbmsJdbiConfig createCopy() {
    return new DbmsJdbiConfig(this);
  }
}
