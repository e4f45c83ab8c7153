/*
 * Adapts the generic data-insert flow of AbstractDataInsert to Teradata. It resolves target and
 * auxiliary table names, either as temporary names or inside the database taken from the
 * connection overrides. It checks whether a name is free by querying the object kind code, and it
 * rejects names held by non-table objects. It then describes the table to create as an in-memory
 * model: a primary index read from numbered advanced-configuration keys, plus one column per
 * schema field, with pseudo type names split into base type, character set and storage format. All
 * SQL text comes from one generator, built once per instance with the connection charset.
 */
package com.quabevel.pro.platform.teradata.core.dataimport.datainsert;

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
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.teradata.core.TeradataPlatformInfo;
import com.quabevel.pro.platform.teradata.core.TeradataPlatformInstance;
import com.quabevel.pro.platform.teradata.core.dataimport.datainsert.sqlgenerator.TeradataDataInsertSqlGenerator;
import com.quabevel.pro.platform.teradata.core.datatype.TeradataDataTypes;
import com.quabevel.pro.platform.teradata.core.datatype.TeradataPseudoDataTypes;
import com.quabevel.pro.platform.teradata.core.identifier.TeradataIdentifierUtil;
import com.quabevel.pro.platform.teradata.core.identifier.TeradataUserInputSqlQuoter;
import com.quabevel.pro.platform.teradata.core.model.TeradataDatabase;
import com.quabevel.pro.platform.teradata.core.model.TeradataObjectKind;
import com.quabevel.pro.platform.teradata.core.model.objectwithcolumns.TeradataColumn;
import com.quabevel.pro.platform.teradata.core.model.objectwithcolumns.TeradataTable;
import com.quabevel.pro.platform.teradata.core.model.objectwithcolumns.property.TeradataTableProperties;
import com.quabevel.pro.platform.teradata.infrastructure.inmemory.TeradataInMemoryMetadataReader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class TeradataDataInsert extends AbstractDataInsert {
    /**
     * Upper bound on primary-index slots: only keys primary_index_1 through primary_index_6 are
     * read, and any higher-numbered key is ignored.
     */
    private static final int MAX_PRIMARY_INDEX_COLUMNS = 6;
    private static final String PRIMARY_INDEX_KEY_PREFIX = "primary_index_";

    private final TeradataDataInsertSqlGenerator sqlGenerator;

    public TeradataDataInsert(
            @Nonnull TeradataPlatformInstance platformInstance,
            @Nonnull IdGenerator idGenerator,
            @Nullable AbortTracker cancelTracker) {
        super(platformInstance, idGenerator, cancelTracker);
        // The charset comes from connection info created with empty overrides, and
        // getDataInsertSqlGenerator reuses this single generator for every statement.
        this.sqlGenerator = new TeradataDataInsertSqlGenerator(platformInstance.createConnectionInfo(Map.of()).getCharset());
    }

    @Override
    protected DataInsertSqlGenerator getDataInsertSqlGenerator() {
        return sqlGenerator;
    }

    @Override
    protected DbObjectFqn getTargetTableFqn(final String tableName, final DataInsertParams params) {
        final DbObjectName tableDbObjectName =
                DbObjectNameUtil.fromUserInput(tableName, TeradataUserInputSqlQuoter.TERADATA_INPUT_SQL_QUOTER);
        // Temporary tables get an fqn built from the name alone, so the database override is not
        // consulted for them.
        if (params.isTemporary()) {
            return TeradataTable.tempFqn(tableDbObjectName);
        }
        return TeradataTable.fqn(TeradataDatabase.fqn(getDatabaseName(params)), tableDbObjectName);
    }

    @Override
    protected DbObjectFqn getAuxTableFqn(final String tableName, final DataInsertParams params) {
        // Auxiliary tables resolve exactly like targets, so they land in the same database, or in
        // the temporary space when params are temporary.
        return getTargetTableFqn(tableName, params);
    }

    @Override
    protected boolean isInsertable(final DbObjectFqn targetTableFqn, final DataProvider provider) {
        // No Teradata-specific check is made, so every target is reported as insertable.
        return true;
    }

    @Override
    protected boolean tableExists(final DbObjectFqn tableFqn, final DataProvider provider, final AbortedSource abortedSource) {
        // The generated query yields at most one value, the object kind code; an empty result
        // means no object has that name.
        final Optional<String> tableKind = provider.getSingleValue(
                getDataInsertSqlGenerator().generateTableExists(tableFqn, provider.getOrCreateAndCacheSqlQuoter()), abortedSource);
        if (tableKind.isEmpty()) {
            return false;
        }

        // Trimmed so that a blank-padded code such as "T " still matches the one-letter codes in
        // TeradataObjectKind.
        final String kindCode = tableKind.get().trim();
        if (TeradataObjectKind.isTableKind(kindCode)) {
            return true;
        }
        // An existing view, macro or other non-table kind, or an unrecognised code, fails the
        // insert instead of being treated as a free name; unknown codes appear in the message as
        // the raw code.
        throw new DataInsertException(Messages.getNonTableObjectExistsMessage(tableFqn, TeradataObjectKind.getDisplayName(kindCode)));
    }

    @Override
    protected MetadataReader getTableMetadataReader(
            final DbObjectFqn tableFqn,
            final DataInsertParams params,
            final DateTimeOptions dateTimeOptions) {
        // The table model carries only the fqn and the primary index here; the columns are added
        // to the reader afterwards.
        TeradataInMemoryMetadataReader metadataReader = new TeradataInMemoryMetadataReader(TeradataTable.builder()
                        .withFqn(tableFqn)
                        .withProperties(TeradataTableProperties.builder()
                                .primaryIndex(readPrimaryIndex(
                                        params.advancedTableConfiguration(),
                                        params.schema()))
                                .build())
                        .build());

        final List<PlatformFieldRepresentation> schema = params.schema();
        // Column positions are 1-based: the first schema field gets position 1.
        for (int i = 0; i < schema.size(); i++) {
            metadataReader.add(createColumn(tableFqn, i + 1, schema.get(i)));
        }

        return metadataReader;
    }

    /**
     * Returns an empty index when no advanced configuration is given; otherwise it returns the
     * configured columns in slot order.
     */
    static List<DbObjectName> readPrimaryIndex(
            final Map<String, Object> advancedTableConfiguration,
            final List<PlatformFieldRepresentation> schema) {
        if (advancedTableConfiguration == null) {
            return List.of();
        }

        // Collectors.toMap throws IllegalStateException if two schema fields normalize to the same
        // name, so such a schema fails here whenever a configuration map is present.
        final Map<String, PlatformFieldRepresentation> columnByName = schema.stream()
                .collect(Collectors.toMap(
                        c -> TeradataIdentifierUtil.normalizeTeradataIdentifierToCompare(c.name),
                        c -> c));
        final ArrayList<DbObjectName> primaryIndex = new ArrayList<>();
        final HashSet<String> seen = new HashSet<>();

        // Example: {primary_index_1: "id", primary_index_3: "Region"} yields [id, Region]; the
        // empty slot 2 is simply skipped.
        for (int slot = 1; slot <= MAX_PRIMARY_INDEX_COLUMNS; slot++) {
            final Object raw = advancedTableConfiguration.get(PRIMARY_INDEX_KEY_PREFIX + slot);
            // Non-string values and blank strings count as empty slots rather than errors.
            if (!(raw instanceof String columnName) || StringUtils.isBlank(columnName)) {
                continue;
            }
            final String normalizedColumnName = TeradataIdentifierUtil.normalizeTeradataIdentifierToCompare(columnName);
            // Matching uses the normalized form on both sides, so the configured spelling only
            // needs to match a schema field after normalization.
            if (!columnByName.containsKey(normalizedColumnName)) {
                throw new DataInsertException(
                        com.quabevel.pro.platform.teradata.core.Messages
                                .getPrimaryIndexColumnNotInSchemaMessage(columnName));
            }
            // seen holds normalized names, so two slots naming the same column fail instead of
            // producing a repeated index column.
            if (!seen.add(normalizedColumnName)) {
                throw new DataInsertException(
                        com.quabevel.pro.platform.teradata.core.Messages
                                .getDuplicatePrimaryIndexColumnMessage(columnName));
            }
            // The index entry is built from the configured spelling, not from the schema field's
            // own name.
            primaryIndex.add(DbObjectNameUtil.fromUserInput(columnName, TeradataUserInputSqlQuoter.TERADATA_INPUT_SQL_QUOTER));
        }
        return primaryIndex;
    }

    @Override
    protected DataInsertParams fixOverridesAndExtraProperties(DataInsertParams params) {
        return fixOverridesAndExtraProperties(
                params, List.of(TeradataPlatformInfo.ROOT_ENTITY_CATEGORY.getOverrideName()), List.of());
    }

    private static DbObjectName getDatabaseName(DataInsertParams params) {
        // The database comes from the connection overrides under the root-entity category and is
        // used only for non-temporary names.
        return DataInsertUtils.getExistingDbObjectName(params.connectionOverrides(), TeradataPlatformInfo.ROOT_ENTITY_CATEGORY, TeradataUserInputSqlQuoter.TERADATA_INPUT_SQL_QUOTER);
    }

    private static TeradataColumn createColumn(
            DbObjectFqn tableFqn,
            int position,
            PlatformFieldRepresentation column) {
        // A field without a type aborts the whole metadata build with a QuabevelRuntimeException.
        if (column.type == null) {
            throw new QuabevelRuntimeException(Messages.getDataTypeIsNotSpecifiedForColumnMessage(column.name));
        }
        // The pseudo type name is split so that only the base name is checked against the
        // primitive types, while the character set and storage format go straight onto the column.
        TeradataPseudoDataTypes.Decomposed decomposed = TeradataPseudoDataTypes.decompose(column.type.name);
        return new TeradataColumn(
                TeradataColumn.fqn(tableFqn, DbObjectNameUtil.fromUserInput(column.name, TeradataUserInputSqlQuoter.TERADATA_INPUT_SQL_QUOTER)),
                null,
                position,
                buildNewDataType(decomposed.baseTypeName(), column.getPrecision(), column.getScale()),
                column.nullable,
                null,
                decomposed.characterSet(),
                decomposed.storageFormat()
        );
    }

    private static BaseDataType buildNewDataType(final String type, final Long precision, final Integer scale) {
        // The type name is matched case-insensitively against each primitive type and its aliases,
        // and the first match wins; a name that matches none throws.
        final DataTypeDescription description = TeradataDataTypes.PRIMITIVE_DATA_TYPES.stream()
                .filter(primitiveDataType -> DataTypeUtils.expandWithAliases(List.of(primitiveDataType)).stream().anyMatch(type::equalsIgnoreCase))
                .findFirst()
                .orElseThrow(() -> new QuabevelRuntimeException(Messages.getDataTypeIsNotSupportedMessage(type)));

        // The name is kept exactly as given. Precision and scale are dropped when the matched type
        // does not support them; for example, a precision of 10 on a type without precision
        // support becomes null.
        return new BaseDataType(
                type,
                description.isPrecisionSupported() ? precision : null,
                description.isScaleSupported() ? scale : null
        );
    }
}
