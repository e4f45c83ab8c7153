/*
 * Connects a Foundry JDBC connection to the shared data-provider base class. The constructor
 * builds a result provider that hands each statement to Foundry statement processors. The two
 * overrides keep space and project switches from issuing any session call: a space change is only
 * logged, and a project override is logged and stored on the connection info. Every other override
 * name goes on to the base class unchanged.
 */
package com.quabevel.pro.platform.foundry.core.jdbc;

import com.quabevel.amp.platformplugin.dataprovider.enums.SetDatabaseContext;
import com.quabevel.pro.platform.commonapi.RootEntityCategory;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.query.execution.AbstractDataProviderWithDatabase;
import com.quabevel.pro.platform.commonapi.query.execution.BasePlatformResultProvider;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;
import com.quabevel.pro.platform.foundry.core.connection.FoundryConnectionType;
import com.quabevel.pro.platform.foundry.core.connection.info.FoundryJdbcConnectionInfo;

import java.sql.Connection;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FoundryDataProvider extends AbstractDataProviderWithDatabase {

    private static final Logger log = LoggerFactory.getLogger(FoundryDataProvider.class);

    public FoundryDataProvider(
            FoundryJdbcConnectionInfo connectionInfo,
            Connection jdbcConnection,
            SqlProcessor sqlProcessor,
            Function<DataProvider, SqlQuoter> identifierQuoterSupplier) {

        super(
                connectionInfo,
                jdbcConnection,
                sqlProcessor,
                new BasePlatformResultProvider(jdbcConnection, new FoundryStatementProcessorProvider(sqlProcessor)),
                identifierQuoterSupplier);

    }

    @Override
    public FoundryJdbcConnectionInfo getConnectionInfo() {
        return (FoundryJdbcConnectionInfo) super.getConnectionInfo();
    }

    public FoundryConnectionType getConnectionType() {
        return getConnectionInfo().getConnectionType();
    }

    @Override
    protected void setDatabase(String database, SetDatabaseContext context) {
        log.debug("Foundry space override '{}' recorded without a session call ({})", database, context);
    }

    @Override
    protected void applyConnectionOverride(String name, Object value) {
        // The incoming name is compared with the override name of the category just below the
        // root. If the connection info has no such category, this is null, name.equals(null) is
        // false, and the override goes to the base class; name itself must be non-null.
        String projectOverrideName = getConnectionInfo().getNextToRootEntityCategory()
                .map(RootEntityCategory::getOverrideName)
                .orElse(null);

        if (name.equals(projectOverrideName)) {
            log.debug("Foundry project override '{}' recorded without a session call", value);
            // The value is stored on the connection info instead of being sent over the
            // connection.
            getConnectionInfo().applyOverride(name, value);
        } else {
            super.applyConnectionOverride(name, value);
        }
    }

}
