/*
 * Fixes the order of an import and leaves the platform-specific parts to subclasses through the
 * abstract hooks. It narrows the params, opens a data provider, checks whether the target exists,
 * applies the existing-table action, creates the table from the schema and streams the rows
 * through the generator's INSERT statements. Appending fills an auxiliary table named after the
 * target plus a short id, copies it into the target with one INSERT ... SELECT and always drops
 * it. Every statement goes through execute, so each receives the abort tracker when there is one.
 */
package com.quabevel.pro.platform.api.dataimport.datainsert;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.platform.api.dataimport.datainsert.sqlgenerator.DataInsertSqlGenerator;
import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.Column;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.CommonPlatformInstance;
import com.quabevel.pro.platform.commonapi.abort.AbortTracker;
import com.quabevel.pro.platform.commonapi.abort.AbortedSource;
import com.quabevel.pro.platform.commonapi.dataimport.ExistingTableAction;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator.option.AdvancedQueryGeneratorOptions;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator.option.DateTimeOptions;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderCreationOptions;
import com.quabevel.pro.platform.commonapi.query.execution.QueryExecutionOptions;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports rows through a platform's statements: the target table is created from the params'
 * schema, or the existing one is dropped, renamed, appended to or left with an error, then the
 * rows go in with multi-row INSERTs. Appended rows are loaded into an auxiliary table first, so a
 * failing row leaves the target as it was.
 */
public abstract class AbstractDataInsert implements DataInsert {
    private static final Logger log = LoggerFactory.getLogger(AbstractDataInsert.class);

    /**
     * The instance whose database receives the import; each insert opens its own data provider
     * from it.
     */
    protected final CommonPlatformInstance platformInstance;
    /**
     * Supplies the short ids that make rename and auxiliary table names unique.
     */
    protected final IdGenerator idGenerator;
    /**
     * When null, row statements run without abort checks; it is still passed to tableExists and to
     * every statement.
     */
    @Nullable
    protected final AbortTracker abortTracker;

    protected AbstractDataInsert(CommonPlatformInstance platformInstance, IdGenerator idGenerator,
            @Nullable AbortTracker abortTracker) {
        this.platformInstance = platformInstance;
        this.idGenerator = idGenerator;
        this.abortTracker = abortTracker;
    }

    protected abstract DataInsertSqlGenerator getDataInsertSqlGenerator();

    /**
     * Where the table of this name goes for these params; consulted once per import.
     */
    protected abstract DbObjectFqn getTargetTableFqn(String tableName, DataInsertParams params);

    /**
     * Receives the already unique auxiliary name built from the target's name.
     */
    protected abstract DbObjectFqn getAuxTableFqn(String tableName, DataInsertParams params);

    /**
     * Asked only for APPEND, before anything is created.
     */
    protected abstract boolean isInsertable(DbObjectFqn targetTableFqn, DataProvider provider);

    /**
     * Asked only for non-temporary imports; a temporary import always creates its table.
     */
    protected abstract boolean tableExists(DbObjectFqn tableFqn, DataProvider provider, AbortedSource abortedSource);

    /** A reader that holds the table and its columns as the params' schema describes them. */
    protected abstract MetadataReader getTableMetadataReader(DbObjectFqn tableFqn, DataInsertParams params,
            DateTimeOptions dateTimeOptions);

    /** Keeps of the params only the overrides and extra properties the platform uses. */
    protected abstract DataInsertParams fixOverridesAndExtraProperties(DataInsertParams params);

    /**
     * Helper for subclasses that copies every field and keeps only the listed names of the two
     * maps: overrides {a: 1, b: 2} with names [a] become {a: 1}.
     */
    protected DataInsertParams fixOverridesAndExtraProperties(DataInsertParams params, List<String> overrideNames,
            List<String> extraPropertyNames) {
        return new DataInsertParams(params.tableName(), retain(params.connectionOverrides(), overrideNames),
                params.schema(), params.isTemporary(), params.existingTableAction(), params.dateTimeOptions(),
                params.advancedTableConfiguration(), retain(params.extraProperties(), extraPropertyNames));
    }

    @Override
    public long insert(DataInsertParams requestedParams, Iterator<? extends List<String>> rows) {
        // Narrowed first, so the overrides used for the provider below carry only what the
        // platform accepts.
        DataInsertParams params = fixOverridesAndExtraProperties(requestedParams);
        // Absent options become an instance with both parts null, so the generators always receive
        // a non-null DateTimeOptions.
        DateTimeOptions dateTimeOptions = Objects.requireNonNullElse(params.dateTimeOptions(),
                new DateTimeOptions(null, null));
        // a temporary table is seen only by its session, so it goes where the user's queries run
        DataProviderCreationOptions options = params.isTemporary()
                ? DataProviderCreationOptions.USE_CACHED_CONNECTIONS
                : DataProviderCreationOptions.RUN_SCRIPT_WITH_ABORT_WITH_QUERY;
        // The provider is closed when the import returns or fails, after any auxiliary table has
        // been dropped.
        try (DataProvider provider = platformInstance.createDataProvider(params.connectionOverrides(), options)) {
            DbObjectFqn target = getTargetTableFqn(params.tableName(), params);
            DataInsertSqlGenerator generator = getDataInsertSqlGenerator();
            // Temporary imports skip the check and go straight to creating their table.
            if (!params.isTemporary() && tableExists(target, provider, abortTracker)) {
                // A missing action counts as ABORT, so an existing table is never changed unless
                // the params ask for it.
                switch (Objects.requireNonNullElse(params.existingTableAction(), ExistingTableAction.ABORT)) {
                    case ABORT -> throw new DataInsertException(Messages.getTableAlreadyExistsMessage(target));
                    case APPEND -> {
                        // APPEND returns here and never reaches the table creation below.
                        return append(target, params, dateTimeOptions, provider, rows);
                    }
                    // RECREATE and RENAME both fall through to creating the table afresh.
                    case RECREATE -> execute(provider, generator.generateDropTable(target));
                    // RENAME moves the old table to its name plus an underscore and a short id,
                    // for example sales_ followed by the id, which frees the target name.
                    case RENAME -> execute(provider, generator.generateRenameWithNewName(target, uniqueName(target)));
                }
            }
            // The new table's columns come from the params' schema, not from any earlier table.
            MetadataReader reader = getTableMetadataReader(target, params, dateTimeOptions);
            execute(provider, generator.generateTableDdl(target, reader, params.isTemporary()));
            return insertRows(target, reader, dateTimeOptions, provider, rows);
        } catch (SQLException e) {
            // A checked SQLException from the provider is rethrown unchecked with its message.
            throw new QuabevelRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Only the single INSERT ... SELECT touches the target, so rows that fail to load into the
     * auxiliary table leave the target unchanged.
     */
    private long append(DbObjectFqn target, DataInsertParams params, DateTimeOptions dateTimeOptions,
            DataProvider provider, Iterator<? extends List<String>> rows) {
        // Checked before the auxiliary table exists, so a refusal leaves nothing to clean up.
        if (!isInsertable(target, provider)) {
            throw new DataInsertException(Messages.getTableIsNotInsertableMessage(target));
        }
        DataInsertSqlGenerator generator = getDataInsertSqlGenerator();
        DbObjectFqn aux = getAuxTableFqn(uniqueName(target), params);
        MetadataReader auxReader = getTableMetadataReader(aux, params, dateTimeOptions);
        // Uses the two-argument DDL, unlike the target's creation, which passes isTemporary.
        execute(provider, generator.generateTableDdl(aux, auxReader));
        try {
            // Counts the rows fed to the auxiliary table; the copy below moves those same rows.
            long count = insertRows(aux, auxReader, dateTimeOptions, provider, rows);
            // The columns come from the auxiliary reader, so the SELECT lists the auxiliary
            // table's columns.
            execute(provider, generator.generateInsertIntoSelectFrom(target, aux, readColumns(aux, auxReader),
                    dateTimeOptions));
            return count;
        } finally {
            // Runs on success and on failure; a failing drop is only logged, so it cannot replace
            // the import's own exception or lose its count.
            try {
                execute(provider, generator.generateDropTable(aux));
            } catch (RuntimeException e) {
                log.warn("Could not drop the auxiliary import table", e);
            }
        }
    }

    private long insertRows(DbObjectFqn table, MetadataReader reader, DateTimeOptions dateTimeOptions,
            DataProvider provider, Iterator<? extends List<String>> rows) {
        // An array because the anonymous iterator cannot assign to a local variable.
        long[] count = {0};
        Iterator<List<String>> countingRows = new Iterator<>() {
            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public List<String> next() {
                // Counts each row the generator pulls, so the total is the rows consumed whatever
                // number each statement holds: 2500 rows give 2500.
                count[0]++;
                return rows.next();
            }
        };
        getDataInsertSqlGenerator()
                .getInsertIntoTableGenerator(table, readColumns(table, reader),
                        new AdvancedQueryGeneratorOptions(dateTimeOptions))
                .generate(countingRows, statement -> {
                    // Checked before each statement, so an abort takes effect between statements.
                    if (abortTracker != null) {
                        abortTracker.checkAborted();
                    }
                    execute(provider, statement);
                });
        return count[0];
    }

    private void execute(DataProvider provider, String sql) {
        // The results are not used; each statement receives the abort tracker, which may be null.
        provider.getProviderResults(sql, abortTracker, QueryExecutionOptions.EMPTY);
    }

    private String uniqueName(DbObjectFqn table) {
        // Appends an underscore and a generated short id to the unquoted table name.
        return table.getUnquotedNameOrThrow() + "_" + idGenerator.generateShort();
    }

    private static List<Column> readColumns(DbObjectFqn table, MetadataReader reader) {
        // Each TABLE_COLUMNS component is cast to Column; a component of any other kind would
        // throw ClassCastException.
        return reader.readComponentsByFqn(table, EntityCategory.TABLE_COLUMNS).stream()
                .map(Column.class::cast)
                .toList();
    }

    /**
     * Returns a new map in the iteration order of values; a null map gives an empty one, and a
     * listed name missing from values is skipped.
     */
    private static Map<String, Object> retain(@Nullable Map<String, Object> values, List<String> names) {
        Map<String, Object> retained = new LinkedHashMap<>();
        if (values != null) {
            values.forEach((name, value) -> {
                if (names.contains(name)) {
                    retained.put(name, value);
                }
            });
        }
        return retained;
    }
}
