/*
 * Lets a component expose the TransactionSqlGenerator it uses.
 */
package com.quabevel.pro.platform.commonapi.sql.sqlgenerator.provider;

import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.TransactionSqlGenerator;

public interface TransactionSqlGeneratorProvider {
    TransactionSqlGenerator getTransactionSqlGenerator();
}
