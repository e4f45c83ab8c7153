/*
 * Declares the Redshift read contract on top of MetadataReader. It covers the server and
 * databases, schemas, entity sizes, external tables and partitions, tables and views with columns
 * and constraints, routines, shared objects, libraries, users, user groups, and data shares with
 * their consumers, grants and schema objects. The single default method routes a component request
 * for table columns to readObjectColumns and rejects every other category. Many lookups take the
 * DbObjectFqn of a parent database, schema, table or data share. Many groups pair a count method,
 * often returning per-category numbers, with list methods that return full models.
 */
package com.quabevel.pro.platform.redshift.infrastructure.redshift.reader;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.api.infrastructure.reader.Messages;
import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.ColumnUtil;
import com.quabevel.pro.platform.api.model.ComponentDbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.redshift.core.model.RedshiftDatabase;
import com.quabevel.pro.platform.redshift.core.model.RedshiftLibrary;
import com.quabevel.pro.platform.redshift.core.model.datashare.DbObjectNameWithCount;
import com.quabevel.pro.platform.redshift.core.model.datashare.RedshiftInboundDataShare;
import com.quabevel.pro.platform.redshift.core.model.datashare.RedshiftOutboundDataShare;
import com.quabevel.pro.platform.redshift.core.model.datashare.consumer.RedshiftDataShareConsumer;
import com.quabevel.pro.platform.redshift.core.model.datashare.consumer.RedshiftDataShareConsumerKind;
import com.quabevel.pro.platform.redshift.core.model.datashare.grant.RedshiftDataShareGrant;
import com.quabevel.pro.platform.redshift.core.model.datashare.grant.RedshiftGranteeKind;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.RedshiftColumn;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.external.RedshiftExternalTable;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.external.RedshiftExternalTablePartitionValue;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftMaterializedView;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftTable;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftView;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.constraint.constraint.RedshiftForeignKey;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.constraint.constraint.RedshiftTableConstraints;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.shared.RedshiftSharedTable;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.shared.RedshiftSharedView;
import com.quabevel.pro.platform.redshift.core.model.routine.regular.RedshiftAggregateFunction;
import com.quabevel.pro.platform.redshift.core.model.routine.regular.RedshiftScalarFunction;
import com.quabevel.pro.platform.redshift.core.model.routine.regular.RedshiftStoredProcedure;
import com.quabevel.pro.platform.redshift.core.model.routine.regular.RedshiftTableFunction;
import com.quabevel.pro.platform.redshift.core.model.routine.shared.RedshiftSharedScalarFunction;
import com.quabevel.pro.platform.redshift.core.model.schema.RedshiftSchema;
import com.quabevel.pro.platform.redshift.core.model.security.RedshiftUser;
import com.quabevel.pro.platform.redshift.core.model.security.RedshiftUserGroup;
import com.quabevel.pro.platform.redshift.core.model.server.RedshiftServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The suppression covers the inspection that would flag how many Redshift model types this
 * contract references.
 */
@SuppressWarnings("OverlyCoupledClass")
public interface RedshiftMetadataReader extends MetadataReader {

    /**
     * Only TABLE_COLUMNS is served. It copies readObjectColumns(parentFqn) into a new ArrayList,
     * which widens the element type from RedshiftColumn to ComponentDbObject and gives the caller
     * its own list. Any other category, including null, reaches the throw below.
     */
    @Override
    default List<ComponentDbObject> readComponentsByFqn(DbObjectFqn parentFqn, EntityCategory componentCategory) {
        if (componentCategory == EntityCategory.TABLE_COLUMNS) {
            return new ArrayList<>(readObjectColumns(parentFqn));
        }

        // Throwing rather than returning an empty list lets callers tell an unsupported category
        // apart from a parent that simply has no columns.
        throw new QuabevelRuntimeException(Messages.getUnsupportedComponentCategoryMessage(componentCategory));
    }

    // =================================================================================================================
    // SERVER
    // =================================================================================================================

    RedshiftServer readServer();

    /**
     * Like readServer, this takes no FQN; it reads the top level, while readSchemas below needs a
     * database FQN.
     */
    List<RedshiftDatabase> readDatabases();

    // =================================================================================================================
    // SCHEMA
    // =================================================================================================================

    List<RedshiftSchema> readSchemas(DbObjectFqn databaseFqn);

    // =================================================================================================================
    // ENTITY SIZE
    // =================================================================================================================

    Optional<Map<DbObjectName, Long>> readDatabaseSizes();

    /**
     * Single-database form of readDatabaseSizes: one byte count for databaseFqn instead of a map
     * keyed by name.
     */
    Optional<Long> readDatabaseSize(DbObjectFqn databaseFqn);

    /**
     * The size methods parallel the seven static RedshiftEntitySizeReader methods one for one, but
     * wrap results in Optional. Callers must therefore handle an absent result as well as an empty
     * map.
     */
    Optional<Map<DbObjectName, Long>> readSchemaSizes();

    /**
     * Gives one byte count for the schema named by schemaFqn rather than a map over all schemas.
     */
    Optional<Long> readSchemaSize(DbObjectFqn schemaFqn);

    /**
     * Sizes every table-like object in one schema, keyed by object name.
     */
    Optional<Map<DbObjectName, Long>> readObjectSizes(DbObjectFqn schemaFqn);

    /**
     * Restricts the size lookup to the given object names inside schemaFqn; readObjectSize covers
     * the one-name case through an object FQN.
     */
    Optional<Map<DbObjectName, Long>> readObjectSizes(DbObjectFqn schemaFqn, List<DbObjectName> objectNames);

    /**
     * Takes the FQN of the object itself, not of its schema.
     */
    Optional<Long> readObjectSize(DbObjectFqn objectFqn);

    // =================================================================================================================
    // EXTERNAL OBJECT
    // =================================================================================================================

    List<RedshiftExternalTable> readExternalTables(DbObjectFqn schemaFqn);

    /**
     * Count and list forms for the partitions of one external table, addressed by the table's FQN
     * rather than its schema's.
     */
    Integer readExternalTablePartitionCount(DbObjectFqn tableFqn);

    /**
     * Returns the partition values themselves, while readExternalTablePartitionCount gives only
     * their number.
     */
    List<RedshiftExternalTablePartitionValue> readExternalTablePartitions(DbObjectFqn tableFqn);

    // =================================================================================================================
    // OBJECT WITH COLUMNS
    // =================================================================================================================

    Map<EntityCategory, Integer> readObjectWithColumnsCount(DbObjectFqn schemaFqn);

    /**
     * Tables, views and materialized views each have their own per-schema reader.
     * readObjectWithColumnsCount returns their numbers keyed by EntityCategory.
     */
    List<RedshiftTable> readTablesForSchema(DbObjectFqn schemaFqn);

    /**
     * Views of the schema, separate from materialized views.
     */
    List<RedshiftView> readViewsForSchema(DbObjectFqn schemaFqn);

    /**
     * Materialized views of the schema, separate from plain views.
     */
    List<RedshiftMaterializedView> readMaterializedViewsForSchema(DbObjectFqn schemaFqn);

    /**
     * Columns of one table-like object, addressed by that object's FQN. The default
     * readComponentsByFqn depends on this method for TABLE_COLUMNS.
     */
    List<RedshiftColumn> readObjectColumns(DbObjectFqn parentFqn);

    /**
     * Batch form of readObjectColumns, returning a map from each requested object FQN to its
     * column list.
     */
    Map<DbObjectFqn, List<RedshiftColumn>> readColumnsForObjectsWithColumns(List<DbObjectFqn> objectFqns);

    /**
     * The four constraint readers differ along two axes: one object versus a list, and with versus
     * without the referenced-by relations. Each takes a ColumnUtil.GetColumnNameForPosition
     * alongside the FQNs.
     */
    RedshiftTableConstraints readConstraintsForObjectWithColumnsWithReferencedBy(DbObjectFqn objectFqn,
            ColumnUtil.GetColumnNameForPosition getColumnNameForPosition);

    /**
     * Batch form without referenced-by relations, returning a map from each object FQN to its
     * constraints.
     */
    Map<DbObjectFqn, RedshiftTableConstraints> readConstraintsForObjectsWithColumnsWithoutReferencedBys(
            List<DbObjectFqn> objectFqns,
            ColumnUtil.GetColumnNameForPosition getColumnNameForPosition);

    /**
     * Batch form that also carries referenced-by relations, returning a map from each object FQN
     * to its constraints.
     */
    Map<DbObjectFqn, RedshiftTableConstraints> readConstraintsForObjectsWithColumnsWithReferencedBys(
            List<DbObjectFqn> objectFqns,
            ColumnUtil.GetColumnNameForPosition getColumnNameForPosition);

    /**
     * Single-object form without referenced-by relations.
     */
    RedshiftTableConstraints readConstraintsForObjectWithColumnsWithoutReferencedBy(DbObjectFqn objectFqn,
            ColumnUtil.GetColumnNameForPosition getColumnNameForPosition);

    /**
     * Foreign keys only, for a list of tables, keyed by table FQN and taking the same
     * position-to-name type as the constraint readers.
     */
    Map<DbObjectFqn, List<RedshiftForeignKey>> readForeignKeysForTables(List<DbObjectFqn> tableFqns,
            ColumnUtil.GetColumnNameForPosition getColumnNameForPosition);

    // =================================================================================================================
    // ROUTINE
    // =================================================================================================================

    Map<EntityCategory, Integer> readRoutineCount(DbObjectFqn schemaFqn);

    /**
     * Routines are read per schema and per kind. readRoutineCount returns their numbers keyed by
     * EntityCategory.
     */
    List<RedshiftStoredProcedure> readStoredProceduresForSchema(DbObjectFqn schemaFqn);

    /**
     * Scalar functions of the schema, kept apart from table and aggregate functions.
     */
    List<RedshiftScalarFunction> readScalarFunctionsForSchema(DbObjectFqn schemaFqn);

    /**
     * Table functions of the schema.
     */
    List<RedshiftTableFunction> readTableFunctionsForSchema(DbObjectFqn schemaFqn);

    /**
     * Aggregate functions of the schema.
     */
    List<RedshiftAggregateFunction> readAggregateFunctionsForSchema(DbObjectFqn schemaFqn);

    // =================================================================================================================
    // SHARED OBJECT
    // =================================================================================================================

    Map<EntityCategory, Integer> readSharedSchemaObjectCount(DbObjectFqn schemaFqn);

    /**
     * Shared tables, views and scalar functions each have a per-schema reader, with
     * readSharedSchemaObjectCount giving their numbers by category.
     */
    List<RedshiftSharedTable> readSharedTables(DbObjectFqn schemaFqn);

    /**
     * Shared views of the schema.
     */
    List<RedshiftSharedView> readSharedViews(DbObjectFqn schemaFqn);

    /**
     * Shared scalar functions of the schema.
     */
    List<RedshiftSharedScalarFunction> readSharedScalarFunctions(DbObjectFqn schemaFqn);

    // =================================================================================================================
    // LIBRARY
    // =================================================================================================================

    Integer readLibraryCount();

    /**
     * Full library list, paired with readLibraryCount, which returns only the number.
     */
    List<RedshiftLibrary> readLibraries();

    // =================================================================================================================
    // USER
    // =================================================================================================================

    Integer readUserCount();

    /**
     * Full user list, paired with readUserCount.
     */
    List<RedshiftUser> readUsers();

    // =================================================================================================================
    // USER GROUP
    // =================================================================================================================

    Integer readUserGroupCount();

    /**
     * Full user-group list, paired with readUserGroupCount.
     */
    List<RedshiftUserGroup> readUserGroups();

    // =================================================================================================================
    // DATA SHARE
    // =================================================================================================================

    Map<EntityCategory, Integer> readDataShareCount();

    /**
     * Outbound and inbound shares are listed separately. readDataShareCount gives their numbers
     * keyed by EntityCategory rather than one total.
     */
    List<RedshiftOutboundDataShare> readOutboundShares();

    /**
     * Inbound shares, returned as their own model type distinct from outbound ones.
     */
    List<RedshiftInboundDataShare> readInboundShares();

    // =================================================================================================================
    // DATA SHARE - CONSUMER
    // =================================================================================================================

    Map<RedshiftDataShareConsumerKind, Integer> readDataShareConsumerCount(DbObjectFqn dataShareFqn);

    /**
     * Consumers are split by kind into account and cluster lists. readDataShareConsumerCount
     * returns their numbers keyed by RedshiftDataShareConsumerKind.
     */
    List<RedshiftDataShareConsumer> readDataShareAccountConsumers(DbObjectFqn dataShareFqn);

    /**
     * Cluster consumers of the data share named by dataShareFqn.
     */
    List<RedshiftDataShareConsumer> readDataShareClusterConsumers(DbObjectFqn dataShareFqn);

    // =================================================================================================================
    // DATA SHARE - GRANT
    // =================================================================================================================

    Map<RedshiftGranteeKind, Map<DbObjectName, List<RedshiftDataShareGrant>>> readDataShareGrants(
            DbObjectFqn dataShareFqn);

    // =================================================================================================================
    // DATA SHARE - SCHEMA
    // =================================================================================================================

    Integer readDataShareSchemaCount(DbObjectFqn dataShareFqn);

    /**
     * Returns only schema names, not schema models, paired with readDataShareSchemaCount for the
     * number.
     */
    List<DbObjectName> readDataShareSchemas(DbObjectFqn dataShareFqn);

    // =================================================================================================================
    // DATA SHARE - SCHEMA - OBJECTS
    // =================================================================================================================

    Map<EntityCategory, Integer> readDataShareSchemaObjectCount(DbObjectFqn dataShareSchemaFqn);

    /**
     * Lists the objects of one category in a data-share schema as DbObjectNameWithCount values.
     * readDataShareSchemaObjectCount gives the numbers for every category at once.
     */
    List<DbObjectNameWithCount> readDataShareSchemaObjects(DbObjectFqn dataShareSchemaFqn,
            EntityCategory objectCategory);
}
