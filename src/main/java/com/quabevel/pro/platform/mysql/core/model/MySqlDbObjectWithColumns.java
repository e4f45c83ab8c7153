/*
 * Gives MySQL tables and views default SQL generation for select, insert, update, delete, rename
 * and drop. Each generator starts from the object's SQL path, which getSqlPath derives from the
 * fqn. The generated statement is then built with shared builders. Every can* permission check
 * goes through the one category test in isUserModifiable. The generate methods do not consult that
 * test themselves.
 */
package com.quabevel.pro.platform.mysql.core.model;

import com.quabevel.amp.platformplugin.sqlgenerator.DeleteSqlBuilder;
import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.DbObjectWithColumns;
import com.quabevel.pro.platform.api.model.sqlgenerator.CreatableWithDdlByServer;
import com.quabevel.pro.platform.api.model.sqlgenerator.Deletable;
import com.quabevel.pro.platform.api.model.sqlgenerator.Droppable;
import com.quabevel.pro.platform.api.model.sqlgenerator.Insertable;
import com.quabevel.pro.platform.api.model.sqlgenerator.Renamable;
import com.quabevel.pro.platform.api.model.sqlgenerator.Updatable;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.ExecutableSqlScript;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.builder.InsertSqlBuilder;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.builder.SelectDuplicatesWithLimitSqlBuilder;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.builder.SelectWithLimitSqlBuilder;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.builder.UpdateSqlBuilder;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.drop.DefaultDropSqlGenerator;
import com.quabevel.pro.platform.mysql.core.MySqlEntityCategories;
import com.quabevel.pro.platform.mysql.core.sql.MySqlRenameSqlGenerator;

import java.util.List;

public interface MySqlDbObjectWithColumns extends MySqlDbObjectInDatabase, DbObjectWithColumns,
        CreatableWithDdlByServer, Renamable, Droppable, Insertable, Updatable, Deletable {

    @Override
    default ExecutableSqlScript generateSelectNRows(List<DbObjectName> columns, MetadataReader metadataReader) {
        // The column list is first resolved to names through getColumnNames. The script is wrapped
        // as an ExecutableSqlScript with its flag set to true, as in the two other select variants
        // below.
        return new ExecutableSqlScript(SelectWithLimitSqlBuilder.generateSql(getSqlPath(metadataReader), getColumnNames(columns, metadataReader), null), true);
    }

    @Override
    default ExecutableSqlScript generateSelectDistinctNRows(List<DbObjectName> columns, MetadataReader metadataReader) {
        return new ExecutableSqlScript(SelectWithLimitSqlBuilder.generateSqlWithDistinct(getSqlPath(metadataReader),
                getColumnNames(columns, metadataReader), null), true);
    }

    @Override
    default ExecutableSqlScript generateSelectDuplicatedNRows(List<DbObjectName> columns, MetadataReader metadataReader) {
        // The duplicates builder asks for columns through a function of the SQL kind. This
        // implementation ignores the kind and returns the same resolved column list each time.
        return new ExecutableSqlScript(SelectDuplicatesWithLimitSqlBuilder.generateSql(
                getSqlPath(metadataReader),
                sqlKind -> getColumnNames(columns, metadataReader),
                null),
                true);
    }

    @Override
    default String generateInsert(List<DbObjectName> columns, MetadataReader metadataReader) {
        return InsertSqlBuilder.generate(getSqlPath(metadataReader), getColumnNames(columns, metadataReader));
    }

    @Override
    default String generateUpdate(List<DbObjectName> columns, MetadataReader metadataReader) {
        return UpdateSqlBuilder.generate(getSqlPath(metadataReader), getColumnNames(columns, metadataReader), null);
    }

    @Override
    default String generateDelete(MetadataReader metadataReader) {
        return DeleteSqlBuilder.generate(getSqlPath(metadataReader), null);
    }

    @Override
    default String generateRename(MetadataReader metadataReader) {
        // The source is the current SQL path. The target comes from qualifyTarget applied to the
        // object's fqn, with an empty string as its second argument.
        return MySqlRenameSqlGenerator.generateRenameSql(getSqlPath(metadataReader),
                MySqlRenameSqlGenerator.qualifyTarget(getFqn(), ""));
    }

    @Override
    default String generateDrop(MetadataReader metadataReader) {
        // The DROP keyword is chosen by category. An object whose category is in
        // MYSQL_TABLE_CATEGORIES gets "TABLE", and any other object, such as a MySqlView, gets
        // "VIEW".
        return DefaultDropSqlGenerator.generateDrop(getCategory().is(MySqlEntityCategories.MYSQL_TABLE_CATEGORIES) ? "TABLE" : "VIEW", getSqlPath(metadataReader));
    }

    @Override
    default boolean canRename(MetadataReader metadataReader) {
        // Rename, drop, insert, update and delete all share this same check, so they are allowed
        // or refused together.
        return isUserModifiable();
    }

    @Override
    default boolean canDrop(MetadataReader metadataReader) {
        return isUserModifiable();
    }

    @Override
    default boolean canInsert(MetadataReader metadataReader) {
        return isUserModifiable();
    }

    @Override
    default boolean canUpdate(MetadataReader metadataReader) {
        return isUserModifiable();
    }

    @Override
    default boolean canDelete(MetadataReader metadataReader) {
        return isUserModifiable();
    }

    /**
     * This is a private interface method, so implementing classes cannot override it. Only a
     * category in MYSQL_REGULAR_OBJECT_WITH_COLUMNS_CATEGORIES makes it return true.
     */
    private boolean isUserModifiable() {
        return getCategory().is(MySqlEntityCategories.MYSQL_REGULAR_OBJECT_WITH_COLUMNS_CATEGORIES);
    }
}
