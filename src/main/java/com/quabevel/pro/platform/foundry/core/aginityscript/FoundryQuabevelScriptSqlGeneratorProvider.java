/*
 * Supplies QuabevelScript SQL generators for the Foundry platform. Each getter throws
 * QuabevelRuntimeException, so a request fails at lookup before any SQL text exists. Only
 * isMergeSupported returns a value, which lets callers avoid merge paths without catching an
 * exception.
 */
package com.quabevel.pro.platform.foundry.core.aginityscript;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.CreateTableSqlGenerator;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.RenameTableWithNewNameSqlGenerator;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.RenameViewWithNewNameSqlGenerator;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.provider.QuabevelScriptSqlGeneratorProvider;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.sql.SqlPathSource;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.TableExistsSqlGenerator;

import java.util.Map;

/**
 * The Palantir Foundry platform is read-only, so every generator getter
 * throws instead of returning a generator, and {@link #isMergeSupported()}
 * is false.
 */
public class FoundryQuabevelScriptSqlGeneratorProvider implements QuabevelScriptSqlGeneratorProvider {

    /**
     * Uses the object-creation message, which differs from the publication message in
     * getTableExistsGenerator.
     */
    @Override
    public CreateTableSqlGenerator getCreateTableSqlGenerator() {
        throw new QuabevelRuntimeException(
                "The Palantir Foundry platform does not support creating database objects (read-only)");
    }

    /**
     * The table argument is ignored; a rename is refused like any other object change.
     */
    @Override
    public RenameTableWithNewNameSqlGenerator getRenameTableWithNewNameSqlGenerator(SqlPathSource table) {
        throw new QuabevelRuntimeException(
                "The Palantir Foundry platform does not support creating database objects (read-only)");
    }

    @Override
    public RenameViewWithNewNameSqlGenerator getRenameViewWithNewNameSqlGenerator(SqlPathSource view) {
        throw new QuabevelRuntimeException(
                "The Palantir Foundry platform does not support creating database objects (read-only)");
    }

    /**
     * Even an existence check is refused, and it uses the publication message rather than the
     * object-creation one.
     */
    @Override
    public TableExistsSqlGenerator getTableExistsGenerator(DbObjectName tableName,
            Map<EntityCategory, DbObjectName> parentNames, SqlQuoter platformSqlQuoter) {
        throw new QuabevelRuntimeException(
                "Database publications are not supported on the Palantir Foundry platform (read-only)");
    }

    @Override
    public boolean isMergeSupported() {
        // A constant false lets callers skip merging before they reach
        // FoundryEntityCreator.mergeTo, which would throw.
        return false;
    }
}
