/*
 * Entry point a platform implements for the script runtime: the SQL generator provider, a column
 * reader, the entity creator and the staging modes it allows.
 */
package com.quabevel.pro.platform.commonapi.aginityscript;

import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.provider.QuabevelScriptSqlGeneratorProvider;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoterContainer;
import com.quabevel.pro.platform.commonapi.metadata.QuerySingleResultRowsProvider;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;

import java.sql.SQLException;

/** What a platform offers the Quabevel Script runtime for publishing results. */
public interface QuabevelScriptSupport {

    QuabevelScriptSqlGeneratorProvider getSqlGeneratorProvider();

    TableColumnsProvider getTableColumnsProvider(DataProvider dataProvider, SqlQuoterContainer quoterContainer);

    /** Reads through the script's session where the platform can; by default through the data provider. */
    default TableColumnsProvider getTableColumnsProvider(DataProvider dataProvider, SqlQuoterContainer quoterContainer,
            QuerySingleResultRowsProvider<SQLException> scriptSessionRowsProvider) {
        // The default ignores scriptSessionRowsProvider; a platform has to override this method to
        // read columns through the script's session.
        return getTableColumnsProvider(dataProvider, quoterContainer);
    }

    EntityCreator getEntityCreator();

    QuabevelScriptStagedDataSupport getStagedDataSupport();
}
