package com.quabevel.pro.platform.teradata.core;

import com.quabevel.pro.platform.commonapi.AbstractPlatformInstance;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.quabevel.pro.platform.commonapi.command.handler.CommandHandler;
import com.quabevel.pro.platform.commonapi.connection.CommonParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionService;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.teradata.core.connection.TeradataJdbcConnectionInfo;
import com.quabevel.pro.platform.teradata.core.identifier.TeradataSqlQuoter;
import com.quabevel.pro.platform.teradata.core.identifier.TeradataUserInputSqlQuoter;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A Teradata connection: its connection info and quoters. Opening data providers is left to the plug-in
 * that brings the Teradata driver and type mapping.
 */
public abstract class TeradataPlatformInstance extends AbstractPlatformInstance {

    protected TeradataPlatformInstance(PlatformInfo platformInfo, ConnectionParameters connectionParameters,
            CommandHandler commandHandler, ConnectionService connectionService, ConnectionContext connectionContext) {
        super(platformInfo, connectionParameters, commandHandler, connectionService, connectionContext);
    }

    @Override
    public TeradataJdbcConnectionInfo createConnectionInfo(Map<String, Object> connectionPropertiesOverrides) {
        return new TeradataJdbcConnectionInfo(connectionParameters,
                connectionPropertiesOverrides != null ? new HashMap<>(connectionPropertiesOverrides) : null);
    }

    @Override
    public SqlQuoter getUserInputSqlQuoter() {
        return TeradataUserInputSqlQuoter.TERADATA_INPUT_SQL_QUOTER;
    }

    @Override
    protected String getConnectionCacheInfo() {
        return ConnectionService.buildConnectionCacheInfoWithParameterValues(
                connectionParameters.getStringValue(CommonParameters.INFO_PARAMETER_HOST).orElse(null),
                connectionParameters.getIntegerValue(CommonParameters.INFO_PARAMETER_PORT).orElse(null));
    }

    @Override
    protected Supplier<SqlQuoter> getSqlQuoterSupplier(Supplier<DataProvider> dataProviderSupplier) {
        return TeradataSqlQuoter::new;
    }
}
