/*
 * Stateless, so one shared instance serves as BasePlatformResultProvider's default aborter.
 */
package com.quabevel.pro.platform.commonapi.query.execution;

import com.quabevel.pro.common.utils.ExceptionUtils;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Aborts through JDBC's {@link Statement#cancel()}.
 */
public final class QueryAborterWithStatementCancel implements QueryAborter {
    public static final QueryAborterWithStatementCancel QUERY_ABORTER_WITH_STATEMENT_CANCEL =
            new QueryAborterWithStatementCancel();

    private QueryAborterWithStatementCancel() {
    }

    @Override
    public void abort(Statement statement) {
        try {
            // JDBC's cancel throws on a closed statement, so a statement that is already closed is
            // left alone.
            if (!statement.isClosed()) {
                statement.cancel();
            }
        } catch (SQLException e) {
            // Made unchecked to fit the QueryAborter signature.
            throw ExceptionUtils.getRuntimeException(e);
        }
    }
}
