/*
 * Adapts the generic data-insert flow of AbstractDataInsert to MySQL. Target and auxiliary tables
 * are resolved inside the database named by the root-category connection override. Whether a table
 * exists is decided by asking the server for the type of the named object. An in-memory table
 * model is built from the import schema so the SQL generator can write DDL from it. The user-input
 * quoter is read from the platform instance through one supplier, and the same supplier is handed
 * to the SQL generator, so both parse and quote names alike. A schema field whose type is missing
 * or matches no MySQL primitive type or alias throws an exception.
 */
package com.quabevel.pro.platform.mysql.core.dataimport.datainsert;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.platform.api.dataimport.datainsert.AbstractDataInsert;
import com.quabevel.pro.platform.api.dataimport.datainsert.DataInsertException;
import com.quabevel.pro.platform.api.dataimport.datainsert.DataInsertParams;
import com.quabevel.pro.platform.api.dataimport.datainsert.DataInsertUtils;
import com.quabevel.pro.platform.api.dataimport.datainsert.Messages;
import com.quabevel.pro.platform.api.dataimport.datainsert.sqlgenerator.DataInsertSqlGenerator;
import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.abort.AbortTracker;
import com.quabevel.pro.platform.commonapi.abort.AbortedSource;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator.option.DateTimeOptions;
import com.quabevel.pro.platform.commonapi.datatype.BaseDataType;
import com.quabevel.pro.platform.commonapi.datatype.DataTypeDescription;
import com.quabevel.pro.platform.commonapi.datatype.DataTypeUtils;
import com.quabevel.pro.platform.commonapi.datatype.descriptor.PlatformFieldRepresentation;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.mysql.core.MySqlPlatformInfo;
import com.quabevel.pro.platform.mysql.core.MySqlPlatformInstance;
import com.quabevel.pro.platform.mysql.core.dataimport.datainsert.sqlgenerator.MySqlDataInsertSqlGenerator;
import com.quabevel.pro.platform.mysql.core.datatype.MySqlDataTypes;
import com.quabevel.pro.platform.mysql.core.model.MySqlDatabase;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlColumn;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlTable;
import com.quabevel.pro.platform.mysql.infrastructure.inmemory.MySqlInMemoryMetadataReader;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MySqlDataInsert extends AbstractDataInsert {
    /**
     * Type value the existence query yields for an ordinary table; any other non-empty value means
     * some other kind of object holds the name.
     */
    private static final String TABLE_TYPE_TABLE = "BASE TABLE";

    private final Supplier<SqlQuoter> userInputSqlQuoterSupplier;
    private final MySqlDataInsertSqlGenerator sqlGenerator;

    public MySqlDataInsert(
            @Nonnull MySqlPlatformInstance platformInstance,
            @Nonnull IdGenerator idGenerator,
            @Nullable AbortTracker abortTracker) {
        super(platformInstance, idGenerator, abortTracker);

        // A method reference rather than a stored quoter, so each use reads whatever quoter the
        // platform instance returns at that moment.
        this.userInputSqlQuoterSupplier = platformInstance::getUserInputSqlQuoter;
        this.sqlGenerator = new MySqlDataInsertSqlGenerator(userInputSqlQuoterSupplier);
    }

    @Override
    protected DataInsertSqlGenerator getDataInsertSqlGenerator() {
        return sqlGenerator;
    }

    @Override
    protected DbObjectFqn getTargetTableFqn(String tableName, DataInsertParams params) {
        SqlQuoter userInputSqlQuoter = userInputSqlQuoterSupplier.get();

        // The database part comes from the connection overrides, and the table name is parsed with
        // the same user-input quoter, giving a database-qualified table FQN.
        return MySqlTable.fqn(MySqlDatabase.fqn(getDatabaseName(params, userInputSqlQuoter)),
                DbObjectNameUtil.fromUserInput(tableName, userInputSqlQuoter));
    }

    @Override
    protected DbObjectFqn getAuxTableFqn(String tableName, DataInsertParams params) {
        // Auxiliary tables resolve exactly like targets, so they land in the same database as the
        // target.
        return getTargetTableFqn(tableName, params);
    }

    @Override
    protected boolean isInsertable(DbObjectFqn targetTableFqn, DataProvider provider) {
        // No extra check is made for MySQL; every resolved table counts as insertable.
        return true;
    }

    @Override
    protected boolean tableExists(DbObjectFqn tableFqn, DataProvider provider, AbortedSource abortedSource) {
        // The generated query returns the object's type for this FQN, or no value when nothing has
        // that name; it is quoted with the provider's own connection quoter.
        Optional<String> tableType = provider.getSingleValue(
                getDataInsertSqlGenerator().generateTableExists(tableFqn, provider.getOrCreateAndCacheSqlQuoter()),
                abortedSource);

        if (tableType.isEmpty()) {
            return false;
        }

        // Trimmed before the comparison so surrounding whitespace in the returned value cannot
        // make a base table fail the match.
        String type = tableType.get().trim();
        if (TABLE_TYPE_TABLE.equals(type)) {
            return true;
        }

        // A name held by something other than a base table stops the import with a message that
        // names the object and the type found, instead of answering true or false.
        throw new DataInsertException(Messages.getNonTableObjectExistsMessage(tableFqn, type));
    }

    @Override
    protected MetadataReader getTableMetadataReader(
            DbObjectFqn tableFqn,
            DataInsertParams params,
            DateTimeOptions dateTimeOptions) {
        // The table model starts with only its FQN; the loop below adds the columns.
        MySqlInMemoryMetadataReader metadataReader =
                new MySqlInMemoryMetadataReader(MySqlTable.builder().withFqn(tableFqn).build());

        List<PlatformFieldRepresentation> schema = params.schema();
        for (int i = 0; i < schema.size(); i++) {
            // Positions are 1-based, so schema index 0 becomes position 1 and index 2 becomes
            // position 3; the quoter is fetched again for each column.
            metadataReader.add(
                    createColumn(
                            tableFqn, i + 1,
                            schema.get(i),
                            userInputSqlQuoterSupplier.get()));
        }

        return metadataReader;
    }

    @Override
    protected DataInsertParams fixOverridesAndExtraProperties(DataInsertParams params) {
        // Only the root entity category's override name is passed as allowed, with an empty second
        // list, to the base class's filtering.
        return fixOverridesAndExtraProperties(
                params,
                List.of(MySqlPlatformInfo.ROOT_ENTITY_CATEGORY.getOverrideName()),
                List.of());
    }

    private static DbObjectName getDatabaseName(DataInsertParams params, SqlQuoter userInputSqlQuoter) {
        // Reads the database name from the connection overrides under the root entity category,
        // parsed with the given quoter.
        return DataInsertUtils.getExistingDbObjectName(
                params.connectionOverrides(),
                MySqlPlatformInfo.ROOT_ENTITY_CATEGORY,
                userInputSqlQuoter);
    }

    private static MySqlColumn createColumn(
            DbObjectFqn tableFqn,
            int position,
            PlatformFieldRepresentation column,
            SqlQuoter userInputSqlQuoter) {
        // A field with no type cannot become a column, so this throws with the field's name before
        // any column is built.
        if ( column.type == null ) {
            throw new QuabevelRuntimeException(Messages.getDataTypeIsNotSpecifiedForColumnMessage(column.name));
        }

        return MySqlColumn.builder()
                .withFqn(MySqlColumn.fqn(tableFqn, DbObjectNameUtil.fromUserInput(column.name, userInputSqlQuoter)))
                .withPosition(position)
                .withDataType(buildNewDataType(column.type.name, column.getPrecision(), column.getScale()))
                .withNullable(column.nullable)
                .build();
    }

    private static BaseDataType buildNewDataType(String type, Long precision, Integer scale) {
        // Compares the requested name case-insensitively with each primitive type and its aliases
        // and takes the first primitive whose expanded list matches; for example "varchar" and
        // "VARCHAR" find the same entry, and a name matching nothing throws.
        DataTypeDescription description = MySqlDataTypes.PRIMITIVE_DATA_TYPES.stream()
                .filter(primitiveDataType -> DataTypeUtils.expandWithAliases(List.of(primitiveDataType)).stream()
                        .anyMatch(type::equalsIgnoreCase))
                .findFirst()
                .orElseThrow(() -> new QuabevelRuntimeException(Messages.getDataTypeIsNotSupportedMessage(type)));

        // The name is kept as the caller wrote it, and precision and scale are each set to null
        // when the matched type does not support them; for example, a precision of 10 given for a
        // type without precision support is stored as null.
        return new BaseDataType(
                type,
                description.isPrecisionSupported() ? precision : null,
                description.isScaleSupported() ? scale : null);
    }
}
