/*
 * Factory a platform offers for the two key-matched statements of an incremental merge: a DELETE
 * of matching target rows and an UPDATE from the source rows. Each call binds target, source, keys
 * and quoter into a generator.
 */
package com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.provider;

import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.DeleteUsingUniqueKeysSqlGenerator;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.UpdateFromUsingUniqueKeysSqlGenerator;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.sql.SqlPathSource;

import java.util.List;

/** Key-based DELETE and UPDATE between two tables, for incremental merges. */
public interface DeleteUsingUniqueKeysSqlGeneratorProvider {
    /**
     * Besides the unique keys, updateOnChangesIn names the columns whose values are compared
     * between target and source.
     */
    DeleteUsingUniqueKeysSqlGenerator getDeleteUsingUniqueKeysSqlGenerator(SqlPathSource target, SqlPathSource source,
            List<String> uniqueKeys, List<String> updateOnChangesIn, SqlQuoter quoter);

    /**
     * setColumns names the target columns the UPDATE assigns, and uniqueKeys the columns that pair
     * rows.
     */
    UpdateFromUsingUniqueKeysSqlGenerator getUpdateFromUsingUniqueKeysSqlGenerator(SqlPathSource target,
            SqlPathSource source, List<String> setColumns, List<String> uniqueKeys, SqlQuoter quoter);
}
