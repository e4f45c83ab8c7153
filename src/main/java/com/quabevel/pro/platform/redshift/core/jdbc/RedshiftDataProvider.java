/*
 * Binds a JDBC connection to Redshift statement handling: results come through a base result
 * provider whose statements are processed by RedshiftStatementProcessorProvider with the same
 * SqlProcessor. Connection overrides go through the base class first, and the one named for the
 * schema category becomes a SET search_path statement on this session.
 */
package com.quabevel.pro.platform.redshift.core.jdbc;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.query.execution.AbstractDataProviderWithDatabase;
import com.quabevel.pro.platform.commonapi.query.execution.BasePlatformResultProvider;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.query.execution.QueryExecutionOptions;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;
import com.quabevel.pro.platform.redshift.core.RedshiftPlatformInfo;
import com.quabevel.pro.platform.redshift.core.connection.info.RedshiftJdbcConnectionInfo;

import java.sql.Connection;
import java.util.function.Function;

/**
 * A Redshift session. The database is fixed by the connection URL; the schema override sets the session's
 * search path.
 */
public class RedshiftDataProvider extends AbstractDataProviderWithDatabase {

    public RedshiftDataProvider(RedshiftJdbcConnectionInfo connectionInfo, Connection connection,
                                SqlProcessor sqlProcessor, Function<DataProvider, SqlQuoter> quoterSupplier) {
        super(connectionInfo, connection, sqlProcessor,
                new BasePlatformResultProvider(connection, new RedshiftStatementProcessorProvider(sqlProcessor)),
                quoterSupplier);
    }

    @Override
    protected void applyConnectionOverride(String name, Object value) {
        super.applyConnectionOverride(name, value);
        // The constant's name is on the left, so a null override name simply does not match; the
        // value must be a String or the cast fails.
        if (RedshiftPlatformInfo.NEXT_TO_ROOT_ENTITY_CATEGORY.getOverrideName().equals(name)) {
            setSearchPath((String) value);
        }
    }

    /**
     * Unqualified names are looked up in the schema; a blank schema leaves the server's default.
     */
    public void setSearchPath(String schema) {
        if (!CommonStringUtils.isBlank(schema)) {
            // The cached quoter quotes the schema only when it is not already quoted, so a quoted
            // name is passed as is; the statement's results are ignored.
            getProviderResults("SET search_path TO %s"
                    .formatted(getOrCreateAndCacheSqlQuoter().quoteIdentifierIfNotQuoted(schema)), null,
                    QueryExecutionOptions.EMPTY);
        }
    }
}
