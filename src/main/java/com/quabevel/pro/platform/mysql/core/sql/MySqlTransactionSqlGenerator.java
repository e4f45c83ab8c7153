/*
 * Returns fixed MySQL transaction-control keywords with no trailing semicolon. Callers are left to
 * add any statement terminator they need.
 */
package com.quabevel.pro.platform.mysql.core.sql;

import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.TransactionSqlGenerator;

/** Generates SQL statements related to transactions for MySQL. */
public class MySqlTransactionSqlGenerator implements TransactionSqlGenerator {
  @Override
  public String generateStartTransaction() {
    return "START TRANSACTION";
  }

  @Override
  public String generateCommitTransaction() {
    return "COMMIT";
  }

  @Override
  public String generateRollbackTransaction() {
    return "ROLLBACK";
  }
}
