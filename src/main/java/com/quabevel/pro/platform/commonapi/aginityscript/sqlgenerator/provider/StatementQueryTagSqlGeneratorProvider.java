/*
 * Gives a platform's way of tagging statements, such as the leading comment of
 * CommentStatementQueryTagSqlGenerator.
 */
package com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.provider;

import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.StatementQueryTagSqlGenerator;

public interface StatementQueryTagSqlGeneratorProvider {
    StatementQueryTagSqlGenerator getStatementQueryTagSqlGenerator();
}
