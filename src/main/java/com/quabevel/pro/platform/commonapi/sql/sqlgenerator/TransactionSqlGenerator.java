/*
 * Supplies the platform's statements to start, commit and roll back a transaction.
 */
package com.quabevel.pro.platform.commonapi.sql.sqlgenerator;

public interface TransactionSqlGenerator {
    String generateStartTransaction();

    String generateCommitTransaction();

    String generateRollbackTransaction();
}
