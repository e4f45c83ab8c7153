/*
 * Implements the table, view, temporary, ephemeral, append and data-table operations by asking the
 * provider's generators for SQL and running each statement through the caller's service; mergeTo
 * is left to subclasses. Names typed by the user become DbObjectNames through the session's
 * quoter, and RelationPath joins them with their database and schema parents. Before a table or
 * view is created or appended to, the existence checker decides the path: a missing target is
 * created directly, while an existing one goes through createOrReplace or an INSERT.
 */
package com.quabevel.pro.platform.commonapi.aginityscript;

import com.quabevel.pro.platform.api.dataimport.datainsert.SqlGenerationResult;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.CreateDbObject;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.QueryRange;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.provider.QuabevelScriptSqlGeneratorProvider;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.drop.DefaultDropSqlGenerator;

import java.util.List;
import java.util.Map;

/**
 * Publishes through the platform's SQL generators. An existing table or view is replaced by
 * building the new one beside it and swapping the names, so a failing query leaves the old one.
 */
public abstract class AbstractEntityCreator<P extends QuabevelScriptSqlGeneratorProvider> implements EntityCreator {
    protected final P sqlGeneratorProvider;
    protected final EntityExistsChecker entityExistsChecker;

    protected AbstractEntityCreator(P sqlGeneratorProvider) {
        this.sqlGeneratorProvider = sqlGeneratorProvider;
        // The checker gets the same provider, so existence queries come from the same platform
        // generators as the create statements.
        this.entityExistsChecker = new EntityExistsChecker(sqlGeneratorProvider);
    }

    @Override
    public <T, E extends Exception> T createTableAs(Map<EntityCategory, DbObjectName> parentNames, String tableName,
            String sourceQuery, RelationProperties properties, EntityCreatorService<E> service) throws E {
        // Tables and views share createOrReplace; createViewAs below differs only by passing true
        // for the view flag.
        return createOrReplace(parentNames, tableName, sourceQuery, properties, false, service);
    }

    @Override
    public <T, E extends Exception> T createViewAs(Map<EntityCategory, DbObjectName> parentNames, String viewName,
            String sourceQuery, RelationProperties properties, EntityCreatorService<E> service) throws E {
        return createOrReplace(parentNames, viewName, sourceQuery, properties, true, service);
    }

    @Override
    public <E extends Exception> String createTempTableAs(String tableName, String sourceQuery,
            EntityCreatorService<E> service) throws E {
        // Temporary tables get only a name and no parents, and no existence check is made before
        // the create statement runs.
        CreateDbObject create = sqlGeneratorProvider.getCreateTableSqlGenerator()
                .generateTempTable(DbObjectNameUtil.fromUserInput(tableName, service.getSqlQuoter()), sourceQuery);
        service.execute(create.query(), create.range());
        return create.sqlPath();
    }

    @Override
    public <E extends Exception> String createEphemeralTableAs(String tableName, String sourceQuery,
            EntityCreatorService<E> service) throws E {
        // No database or schema and only empty properties are passed, and no existing table is
        // replaced; the generator's SQL path is returned.
        CreateDbObject create = createTable(Map.of(), tableName, sourceQuery, service.getSqlQuoter());
        service.execute(create.query(), create.range());
        return create.sqlPath();
    }

    @Override
    public <T, E extends Exception> T appendTo(Map<EntityCategory, DbObjectName> parentNames, String tableName,
            String sourceQuery, RelationProperties properties, EntityCreatorService<E> service) throws E {
        DbObjectName name = DbObjectNameUtil.fromUserInput(tableName, service.getSqlQuoter());
        // A missing table is created instead, so the first append creates it with the given
        // properties; on later appends the properties are not used.
        if (!entityExistsChecker.exists(parentNames, name, service)) {
            return createTableAs(parentNames, tableName, sourceQuery, properties, service);
        }
        // Example: parents database d and schema s with table t give "INSERT INTO d.s.t" followed
        // by a newline and the source query, and the range marks where that query sits in the
        // statement.
        String insert = "INSERT INTO " + RelationPath.of(parentNames, name).getSqlPath() + "\n" + sourceQuery;
        return service.execute(insert, QueryRange.of(insert, sourceQuery));
    }

    @Override
    public <E extends Exception> SqlGenerationResult createTableFromData(TableDataParams params,
            EntityCreatorService<E> service) throws E {
        // Neither existence nor properties are checked here; the result pairs the created path
        // with the single statement that ran.
        CreateDbObject create = createTable(params.parentNames(), params.tableName(), params.dataQuery(),
                service.getSqlQuoter());
        service.execute(create.query(), create.range());
        return new SqlGenerationResult(create.sqlPath(), List.of(create.query()));
    }

    private CreateDbObject createTable(Map<EntityCategory, DbObjectName> parentNames, String tableName,
            String sourceQuery, SqlQuoter quoter) {
        DbObjectName name = DbObjectNameUtil.fromUserInput(tableName, quoter);
        return sqlGeneratorProvider.getCreateTableSqlGenerator()
                .generateTable(RelationPath.of(parentNames, name), RelationProperties.EMPTY, sourceQuery);
    }

    /**
     * Trace for an existing t: t_new_<8 hex> is filled from the source query, t is renamed to
     * t_old_<8 hex>, the new copy is renamed to t, and the old copy is dropped. The old object is
     * moved aside before the new copy takes its name because both cannot hold it at once. The
     * returned value comes from the create statement, not from the renames or the drop.
     */
    private <T, E extends Exception> T createOrReplace(Map<EntityCategory, DbObjectName> parentNames, String name,
            String sourceQuery, RelationProperties properties, boolean view, EntityCreatorService<E> service) throws E {
        DbObjectName objectName = DbObjectNameUtil.fromUserInput(name, service.getSqlQuoter());
        RelationPath target = RelationPath.of(parentNames, objectName);
        if (!entityExistsChecker.exists(parentNames, objectName, service)) {
            return create(target, sourceQuery, properties, view, service);
        }
        // Each helperName call draws its own random suffix, so the new and old helpers never share
        // a name.
        DbObjectName newName = RelationPath.helperName(objectName, "new", service.getSqlQuoter());
        DbObjectName oldName = RelationPath.helperName(objectName, "old", service.getSqlQuoter());
        RelationPath newObject = RelationPath.of(parentNames, newName);
        T result = create(newObject, sourceQuery, properties, view, service);
        // The renames and the drop carry a null range because no script query appears inside them.
        service.execute(rename(target, oldName, view), null);
        service.execute(rename(newObject, objectName, view), null);
        service.execute(DefaultDropSqlGenerator.generateDrop(view ? "VIEW" : "TABLE",
                RelationPath.of(parentNames, oldName).getSqlPath()), null);
        return result;
    }

    private <T, E extends Exception> T create(RelationPath path, String sourceQuery, RelationProperties properties,
            boolean view, EntityCreatorService<E> service) throws E {
        // Views are written inline as CREATE VIEW, so their properties are not used; tables go
        // through the generator, which receives the properties.
        if (view) {
            String createView = "CREATE VIEW " + path.getSqlPath() + " AS\n" + sourceQuery;
            return service.execute(createView, QueryRange.of(createView, sourceQuery));
        }
        CreateDbObject create = sqlGeneratorProvider.getCreateTableSqlGenerator()
                .generateTable(path, properties, sourceQuery);
        return service.execute(create.query(), create.range());
    }

    private String rename(RelationPath path, DbObjectName newName, boolean view) {
        // The rename generator is built for the current path and receives only the new bare name,
        // without parents.
        return view
                ? sqlGeneratorProvider.getRenameViewWithNewNameSqlGenerator(path).generateRename(newName.getName())
                : sqlGeneratorProvider.getRenameTableWithNewNameSqlGenerator(path).generateRename(newName.getName());
    }
}
