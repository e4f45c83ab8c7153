/*
 * Contract for the SQL texts of one platform's import. AbstractDataInsert asks it for table DDL,
 * drops, renames, the append copy and the row inserts, and runs each returned string itself.
 */
package com.quabevel.pro.platform.api.dataimport.datainsert.sqlgenerator;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.Column;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator.InsertWithRowsScriptGenerator;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator.option.AdvancedQueryGeneratorOptions;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator.option.DateTimeOptions;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;

import java.util.List;

import javax.annotation.Nullable;

/** The statements of a platform's data import. */
public interface DataInsertSqlGenerator {
    /** A query whose single value is the type of the object of that name; no row when there is none. */
    String generateTableExists(DbObjectFqn tableFqn, SqlQuoter platformSqlQuoter);

    /**
     * Used both to clear the target for RECREATE and to remove the auxiliary table after an
     * append.
     */
    String generateDropTable(DbObjectFqn tableFqn);

    /** CREATE TABLE with the columns the reader holds for the table. */
    String generateTableDdl(DbObjectFqn tableFqn, MetadataReader tableMetadataReader);

    /**
     * The target table's DDL; isTemporary comes from the import params.
     */
    String generateTableDdl(DbObjectFqn tableFqn, MetadataReader tableMetadataReader, boolean isTemporary);

    /**
     * newName is a bare unquoted name: the target's own name plus an underscore and a short id.
     */
    String generateRenameWithNewName(DbObjectFqn tableFqn, String newName);

    /**
     * Copies the auxiliary table into the target; the columns passed are the auxiliary table's.
     */
    String generateInsertIntoSelectFrom(DbObjectFqn targetFqn, DbObjectFqn sourceFqn, List<Column> sourceColumns,
            @Nullable DateTimeOptions dateTimeOptions);

    /**
     * Its generate call pulls rows from an iterator and hands each statement back to the caller to
     * run.
     */
    InsertWithRowsScriptGenerator getInsertIntoTableGenerator(DbObjectFqn tableFqn, List<Column> columns,
            AdvancedQueryGeneratorOptions queryOptions);
}
