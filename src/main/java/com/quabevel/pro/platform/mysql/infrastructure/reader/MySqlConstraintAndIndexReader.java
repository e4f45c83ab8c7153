/*
 * Reads MySQL keys, indexes, foreign keys, incoming references and check constraints from
 * information_schema and turns them into model objects owned by one or more tables. Every path
 * first builds a MySqlFqnList for the table's database and then issues up to four queries. The
 * queries are the statistics query for primary keys, unique keys and indexes, a key_column_usage
 * and referential_constraints join used in both directions, and a table_constraints and
 * check_constraints join. Each query's WHERE clause comes from appendWhere. readByFqns serves
 * batch lookups by object FQN. readForTable loads everything for one table, and
 * readForeignKeysForTables loads only foreign keys for several tables in one query.
 */
package com.quabevel.pro.platform.mysql.infrastructure.reader;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.DbObjectComparator;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.metadatareader.ScriptBuilder;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.model.OrderType;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderResultSet;
import com.quabevel.pro.platform.mysql.core.model.MySqlDatabase;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlTable;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlTableConstraintsAndIndexes;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.MySqlCheckConstraint;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.MySqlForeignKey;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.MySqlPrimaryKey;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.MySqlReferencedBy;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.MySqlUniqueKey;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.property.MySqlCheckConstraintProperties;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.property.MySqlForeignKeyProperties;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.index.MySqlIndex;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.index.MySqlIndexColumn;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.index.property.MySqlIndexProperties;
import com.quabevel.pro.platform.mysql.core.sql.MySqlScriptBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import static com.quabevel.pro.platform.api.infrastructure.reader.Messages.getUnsupportedCategoryOnReadingObjectsInBatchMessage;
import static com.quabevel.pro.platform.api.infrastructure.reader.ProviderResultRowUtil.readInt;
import static com.quabevel.pro.platform.api.infrastructure.reader.ProviderResultRowUtil.readIntOrThrow;
import static com.quabevel.pro.platform.api.model.DbObjectComparator.DB_OBJECT_COMPARATOR;
import static com.quabevel.pro.platform.api.sql.sqlgenerator.MetadataSqlUtil.appendNameFilter;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.CHECK_CONSTRAINTS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.FOREIGN_KEYS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.INDEXES;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.PRIMARY_KEYS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.REFERENCED_BY;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.UNIQUE_KEYS;
import static com.quabevel.pro.platform.mysql.core.MySqlEntityCategories.MYSQL_CONSTRAINT_AND_INDEX_CATEGORIES;
import static com.quabevel.pro.platform.mysql.infrastructure.reader.MySqlMetadataReaderUtil.readMySqlStringBoolean;
import static java.util.Comparator.comparingInt;
import static java.util.function.Function.identity;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

public final class MySqlConstraintAndIndexReader {
    /**
     * MySQL reports a table's primary key in information_schema.statistics as an index with this
     * fixed name, so the name is how primary keys are told apart from other unique indexes.
     */
    private static final String PRIMARY_KEY_INDEX_NAME = "PRIMARY";

    /**
     * The categories whose objects all come from the single information_schema.statistics query
     * rather than from the constraint queries.
     */
    private static final EntityCategory[] STATISTICS_CATEGORIES = {
            PRIMARY_KEYS, UNIQUE_KEYS, INDEXES
    };

    /**
     * Set form of the array above, used for membership tests and to ask readKeysAndIndexes for all
     * three kinds at once.
     */
    private static final Set<EntityCategory> STATISTICS_CATEGORY_SET = Set.of(STATISTICS_CATEGORIES);

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private MySqlConstraintAndIndexReader() {
    }

    /**
     * Returns the requested objects in the order of the input list. FQNs that match nothing are
     * dropped, and an FQN listed twice yields the same object twice, because the lookup is made
     * per input element.
     */
    public static List<DbObject> readByFqns(List<DbObjectFqn> fqns, MetadataReaderContext context) {
        // Every FQN is checked before any query runs, so one out-of-scope category fails the whole
        // batch without touching the database.
        fqns.forEach(MySqlConstraintAndIndexReader::verifyInScope);

        // Grouping by parent table FQN makes one round of queries per table instead of one per
        // object; the LinkedHashMap keeps tables in first-seen order.
        Map<DbObjectFqn, DbObject> childByFqn = fqns.stream()
                .collect(groupingBy(DbObjectFqn::getParentFqnOrThrow, LinkedHashMap::new, toSet()))
                .entrySet().stream()
                .flatMap(entry -> readRequestedForTable(entry.getKey(), entry.getValue(), context))
                .collect(toMap(DbObject::getFqn, identity()));

        // Maps back through the input list so callers get results aligned with their request, not
        // with query or grouping order.
        return fqns.stream()
                .map(childByFqn::get)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Throws for any FQN whose category is outside the MySQL constraint and index categories,
     * naming the offending category in the message.
     */
    private static void verifyInScope(DbObjectFqn fqn) {
        if (fqn.isObject(MYSQL_CONSTRAINT_AND_INDEX_CATEGORIES)) {
            return;
        }
        throw new QuabevelRuntimeException(getUnsupportedCategoryOnReadingObjectsInBatchMessage(fqn.getCategoryOrThrow()));
    }

    /**
     * Runs only the queries needed for the categories requested on this table. For example, one
     * foreign key plus one plain index means a statistics query limited to non-unique indexes and
     * a foreign key query, but no referenced-by or check query. Each query returns every object of
     * its kinds on the table, so the final filter keeps only the requested FQNs.
     */
    private static Stream<DbObject> readRequestedForTable(DbObjectFqn tableFqn, Set<DbObjectFqn> requestedFqns,
                                                          MetadataReaderContext context) {
        // The table FQN's parent is its database, which appendWhere uses as the schema filter.
        MySqlFqnList fqnList = new MySqlFqnList(tableFqn.getParentFqnOrThrow(), tableFqn);
        Set<EntityCategory> kinds = requestedFqns.stream()
                .map(DbObjectFqn::getCategoryOrThrow)
                .collect(toSet());

        // Only these kinds go to the statistics query, where they narrow its WHERE clause; the
        // other kinds each have their own query.
        Set<EntityCategory> statisticsKinds = kinds.stream()
                .filter(STATISTICS_CATEGORY_SET::contains)
                .collect(toSet());

        ArrayList<DbObject> children = new ArrayList<>();
        // Skipped when no statistics kind is requested, which also keeps
        // appendStatisticsKindFilter from ever receiving an empty set on this path.
        if (!statisticsKinds.isEmpty()) {
            children.addAll(readKeysAndIndexes(fqnList, tableFqn, statisticsKinds, context).all());
        }
        if (kinds.contains(FOREIGN_KEYS)) {
            children.addAll(readForeignKeys(fqnList, tableFqn, context));
        }
        if (kinds.contains(REFERENCED_BY)) {
            children.addAll(readReferencedBys(fqnList, tableFqn, context));
        }
        if (kinds.contains(CHECK_CONSTRAINTS)) {
            children.addAll(readCheckConstraints(fqnList, tableFqn, context));
        }

        // Objects of a requested kind that were not themselves requested are discarded here.
        return children.stream()
                .filter(child -> requestedFqns.contains(child.getFqn()));
    }

    /**
     * Loads every constraint and index kind for one table, using four queries in all. The primary
     * key in the result may be null when the table has none.
     */
    public static MySqlTableConstraintsAndIndexes readForTable(DbObjectFqn tableFqn,
                                                               MetadataReaderContext context) {
        MySqlFqnList fqnList = new MySqlFqnList(tableFqn.getParentFqnOrThrow(), tableFqn);

        // Passing all three statistics kinds makes appendStatisticsKindFilter add no extra
        // condition, so every index row of the table is read.
        KeysAndIndexes keysAndIndexes = readKeysAndIndexes(fqnList, tableFqn, STATISTICS_CATEGORY_SET, context);

        return new MySqlTableConstraintsAndIndexes(
                keysAndIndexes.primaryKey(),
                keysAndIndexes.uniqueKeys(),
                keysAndIndexes.indexes(),
                readForeignKeys(fqnList, tableFqn, context),
                readReferencedBys(fqnList, tableFqn, context),
                readCheckConstraints(fqnList, tableFqn, context)
        );
    }

    /**
     * Result of one statistics read. primaryKey is null when the table has no primary key or when
     * PRIMARY_KEYS was not among the requested kinds.
     */
    private record KeysAndIndexes(MySqlPrimaryKey primaryKey,
                                  List<MySqlUniqueKey> uniqueKeys,
                                  List<MySqlIndex> indexes) {
        /**
         * Flattens the three parts into one list, primary key first, leaving out a null primary
         * key.
         */
        private List<DbObject> all() {
            ArrayList<DbObject> all = new ArrayList<>();
            if (primaryKey != null) {
                all.add(primaryKey);
            }
            all.addAll(uniqueKeys);
            all.addAll(indexes);
            return all;
        }
    }

    /**
     * Turns statistics rows into keys and indexes. Rows are grouped by raw index name, one group
     * per index with one row per key part. Each group's key parts are ordered by seq_in_index, and
     * the first part supplies the name, comment, type and visibility. For example, rows for a
     * two-column UNIQUE index uq_email with seq_in_index 1 and 2 become one unique key with two
     * columns.
     */
    private static KeysAndIndexes readKeysAndIndexes(MySqlFqnList fqnList, DbObjectFqn tableFqn, Set<EntityCategory> kinds,
                                                     MetadataReaderContext context) {
        List<IndexRow> rows = context.getProvider().getSingleResultRows(
                        getStatisticsQuery(sb -> {
                            appendWhere(sb, fqnList, "s.table_schema", "s.table_name");
                            appendStatisticsKindFilter(sb, kinds);
                        }, context.getEscapeValue()),
                        context.getAbortedSource())
                .stream()
                .map(row -> toIndexRow(row, context.getQuoter()))
                .toList();

        // Groups on the raw name string from the result set rather than the quoted DbObjectName,
        // so the comparison with the fixed primary key name works on what the server returned.
        Map<String, List<IndexRow>> groupsByIndexName = rows.stream()
                .collect(groupingBy(IndexRow::rawIndexName, LinkedHashMap::new, toList()));

        MySqlPrimaryKey primaryKey = null;
        ArrayList<MySqlUniqueKey> uniqueKeys = new ArrayList<>();
        ArrayList<MySqlIndex> indexes = new ArrayList<>();

        for (List<IndexRow> group : groupsByIndexName.values()) {
            // groupingBy never produces an empty group, so get(0) below always has a row. The
            // query already orders by seq_in_index; sorting again makes column order independent
            // of row order.
            List<IndexRow> keyParts = group.stream()
                    .sorted(comparingInt(IndexRow::seqInIndex))
                    .toList();
            IndexRow leading = keyParts.get(0);

            // The name test comes first because the primary key index is also unique (non_unique =
            // 0) and would otherwise land among the unique keys.
            if (PRIMARY_KEY_INDEX_NAME.equals(leading.rawIndexName())) {
                primaryKey = new MySqlPrimaryKey(MySqlPrimaryKey.fqn(tableFqn, leading.name()),
                        leading.indexComment(), toIndexColumns(keyParts), indexProperties(leading));
            } else if (leading.unique()) {
                uniqueKeys.add(new MySqlUniqueKey(MySqlUniqueKey.fqn(tableFqn, leading.name()),
                        leading.indexComment(), toIndexColumns(keyParts), indexProperties(leading)));
            } else {
                indexes.add(new MySqlIndex(MySqlIndex.fqn(tableFqn, leading.name()),
                        leading.indexComment(), toIndexColumns(keyParts), indexProperties(leading)));
            }
        }

        // Unique keys and indexes are returned in comparator order, not in the query's index-name
        // order.
        return new KeysAndIndexes(primaryKey,
                uniqueKeys.stream().sorted(DbObjectComparator.DB_OBJECT_COMPARATOR).toList(),
                indexes.stream().sorted(DbObjectComparator.DB_OBJECT_COMPARATOR).toList());
    }

    /**
     * Adds conditions that limit statistics rows to the requested kinds, relying on the primary
     * key being the unique index named PRIMARY. All three kinds need no filter. For example,
     * PRIMARY_KEYS with INDEXES gives the PRIMARY index or non-unique ones, and UNIQUE_KEYS alone
     * gives unique indexes other than PRIMARY. An empty set falls to the last branch and selects
     * plain indexes only.
     */
    private static void appendStatisticsKindFilter(ScriptBuilder sb, Set<EntityCategory> kinds) {
        boolean primaryKey = kinds.contains(PRIMARY_KEYS);
        boolean uniqueKeys = kinds.contains(UNIQUE_KEYS);
        boolean indexes = kinds.contains(INDEXES);

        if (primaryKey && uniqueKeys && indexes) {
            return;
        }

        // Primary and unique keys together are exactly the unique indexes, since PRIMARY is itself
        // unique.
        if (primaryKey && uniqueKeys) {
            sb.nwLine("    AND s.non_unique = 0");
        } else if (uniqueKeys && indexes) {
            sb.nwLine("    AND s.index_name <> ").literal(PRIMARY_KEY_INDEX_NAME);
        } else if (primaryKey && indexes) {
            // The OR is parenthesised so it combines with the schema and table conditions already
            // in the WHERE clause as one condition.
            sb.nwLine("    AND (s.index_name = ").literal(PRIMARY_KEY_INDEX_NAME)
                    .append(" OR s.non_unique = 1)");
        } else if (primaryKey) {
            sb.nwLine("    AND s.index_name = ").literal(PRIMARY_KEY_INDEX_NAME);
        } else if (uniqueKeys) {
            sb.nwLine("    AND s.non_unique = 0")
                    .nwLine("    AND s.index_name <> ").literal(PRIMARY_KEY_INDEX_NAME);
        } else {
            sb.nwLine("    AND s.non_unique = 1");
        }
    }

    /**
     * Keeps the order of keyParts, which the caller has sorted by seq_in_index.
     */
    private static List<MySqlIndexColumn> toIndexColumns(List<IndexRow> keyParts) {
        return keyParts.stream()
                .map(MySqlConstraintAndIndexReader::toIndexColumn)
                .toList();
    }

    /**
     * columnName is null for key parts defined by an expression, in which case expression carries
     * the definition; prefixLength is the sub_part value and is null when the whole column is
     * indexed.
     */
    private static MySqlIndexColumn toIndexColumn(IndexRow part) {
        return new MySqlIndexColumn(part.columnName(),
                part.seqInIndex(),
                part.expression(),
                toOrderType(part.collation()),
                part.prefixLength());
    }

    /**
     * Maps the statistics collation code to a sort order: A gives ascending, D descending. Any
     * other value, including null, gives null.
     */
    private static @Nullable OrderType toOrderType(@Nullable String collation) {
        if ("A".equals(collation)) {
            return OrderType.ASC;
        }
        if ("D".equals(collation)) {
            return OrderType.DESC;
        }
        return null;
    }

    /**
     * Only the index type and visibility go into the properties; the comment is passed to the
     * model object separately.
     */
    private static MySqlIndexProperties indexProperties(IndexRow row) {
        return MySqlIndexProperties.builder()
                .withIndexType(row.indexType())
                .withVisible(row.visible())
                .build();
    }

    /**
     * One row of information_schema.statistics, that is, one key part of one index. rawIndexName
     * keeps the server's string for grouping and the primary key test, while name is the same
     * value read through the quoter for use in FQNs.
     */
    private record IndexRow(String rawIndexName,
                            DbObjectName name,
                            boolean unique,
                            int seqInIndex,
                            @Nullable DbObjectName columnName,
                            @Nullable String expression,
                            @Nullable String collation,
                            @Nullable Integer prefixLength,
                            String indexType,
                            String indexComment,
                            boolean visible) {
    }

    /**
     * unique is true when non_unique is 0. seq_in_index must be present, while sub_part is read as
     * a nullable Integer.
     */
    private static IndexRow toIndexRow(ProviderResultSet.ProviderResultRow row, SqlQuoter quoter) {
        return new IndexRow(
                (String) row.getByName("index_name"),
                DbObjectNameUtil.readDbObjectNameOrThrow(row, "index_name", quoter),
                readIntOrThrow(row, "non_unique") == 0,
                readIntOrThrow(row, "seq_in_index"),
                DbObjectNameUtil.readDbObjectNameOrNull(row, "column_name", quoter),
                (String) row.getByName("expression"),
                (String) row.getByName("collation"),
                readInt(row, "sub_part"),
                (String) row.getByName("index_type"),
                (String) row.getByName("index_comment"),
                readMySqlStringBoolean(row, "is_visible")
        );
    }

    /**
     * Builds the statistics query. whereSupplier writes the first condition without a leading AND,
     * and any further conditions must start with AND, as appendWhere and
     * appendStatisticsKindFilter do. Rows come back ordered by index name and then key part
     * position.
     */
    private static String getStatisticsQuery(Consumer<ScriptBuilder> whereSupplier,
                                             UnaryOperator<String> escapeValue) {
        return new MySqlScriptBuilder(escapeValue)
                .append("SELECT").nwLine("    s.index_name")
                .nwLine("    , s.non_unique").nwLine("    , s.seq_in_index")
                .nwLine("    , s.column_name").nwLine("    , s.expression")
                .nwLine("    , s.collation").nwLine("    , s.sub_part")
                .nwLine("    , s.index_type").nwLine("    , s.index_comment")
                .nwLine("    , s.is_visible")
                .nwLine("FROM").nwLine("    information_schema.statistics s")
                .nwLine("WHERE").nwLine(whereSupplier)
                .nwLine("ORDER BY").nwLine("    s.index_name").nwLine("    , s.seq_in_index")
                .toString();
    }

    /**
     * Reads the outgoing foreign keys of one table, one model object per constraint group, in
     * comparator order.
     */
    private static List<MySqlForeignKey> readForeignKeys(MySqlFqnList fqnList, DbObjectFqn tableFqn,
                                                         MetadataReaderContext context) {
        return readForeignKeyGroups(fqnList, context).stream()
                .map(group -> toForeignKey(group, tableFqn))
                .sorted(DB_OBJECT_COMPARATOR)
                .toList();
    }

    /**
     * Reads outgoing foreign keys for several tables with one query and returns them keyed by
     * child table FQN. Tables without foreign keys have no entry in the map. Only the first
     * table's database goes into the schema filter, so all tables are expected to share it.
     */
    public static Map<DbObjectFqn, List<MySqlForeignKey>> readForeignKeysForTables(List<DbObjectFqn> tableFqns,
                                                                                   MetadataReaderContext context) {
        // Returns early because the first element is read just below.
        if (tableFqns.isEmpty()) {
            return Map.of();
        }
        DbObjectFqn databaseFqn = tableFqns.get(0).getParentFqnOrThrow();
        MySqlFqnList fqnList = new MySqlFqnList(databaseFqn,
                tableFqns.size() > 1 ? null : tableFqns.get(0).getLastComponentOrThrow(), tableFqns);

        // The child table FQN is rebuilt from each group's own this_table column, because one
        // result set can hold rows for several tables.
        return readForeignKeyGroups(fqnList, context).stream()
                .map(group -> toForeignKey(group, MySqlTable.fqn(databaseFqn, group.get(0).thisTable())))
                .sorted(DB_OBJECT_COMPARATOR)
                .collect(groupingBy(fk -> fk.getFqn().getParentFqnOrThrow(), LinkedHashMap::new, toList()));
    }

    /**
     * In the foreign key direction, this is the referencing table and other is the referenced one.
     * key_column_usage also lists primary and unique key columns with a null
     * referenced_table_name, so the extra condition keeps only foreign key columns.
     */
    private static List<List<RiRow>> readForeignKeyGroups(MySqlFqnList fqnList, MetadataReaderContext context) {
        return readRiGroups("kcu.table_name", "kcu.column_name",
                "kcu.referenced_table_schema", "kcu.referenced_table_name", "kcu.referenced_column_name",
                sb -> {
                    appendWhere(sb, fqnList, "kcu.table_schema", "kcu.table_name");
                    sb.nwLine("    AND kcu.referenced_table_name IS NOT NULL");
                }, context);
    }

    /**
     * The group's first row supplies the constraint name, the referenced table and the update and
     * delete rules, which are the same on every row of one constraint. The column lists come from
     * all rows in ordinal position order.
     */
    private static MySqlForeignKey toForeignKey(List<RiRow> group, DbObjectFqn childTableFqn) {
        RiRow first = group.get(0);
        DbObjectFqn referencedTableFqn = otherTableFqn(first);
        return new MySqlForeignKey(MySqlForeignKey.fqn(childTableFqn, first.name(), referencedTableFqn),
                referencedTableFqn, keyColumns(group), otherKeyColumns(group), foreignKeyProperties(first));
    }

    /**
     * Reads foreign keys of other tables that point at this table. The same grouped query is used
     * with the column roles swapped, so this is the referenced table and other is the referencing
     * one, and the filter is on the referenced schema and table.
     */
    private static List<MySqlReferencedBy> readReferencedBys(MySqlFqnList fqnList, DbObjectFqn tableFqn,
                                                             MetadataReaderContext context) {
        ArrayList<MySqlReferencedBy> result = new ArrayList<>();
        for (List<RiRow> group : readRiGroups("kcu.referenced_table_name", "kcu.referenced_column_name",
                "kcu.table_schema", "kcu.table_name", "kcu.column_name",
                sb -> appendWhere(sb, fqnList, "kcu.referenced_table_schema", "kcu.referenced_table_name"),
                context)) {
            RiRow first = group.get(0);
            DbObjectFqn referencedByTableFqn = otherTableFqn(first);
            // Each incoming reference is keyed under this table's FQN, with the referencing table
            // stored as the other side.
            result.add(new MySqlReferencedBy(MySqlReferencedBy.fqn(tableFqn, first.name(), referencedByTableFqn),
                    referencedByTableFqn, keyColumns(group), otherKeyColumns(group), foreignKeyProperties(first)));
        }
        return result.stream().sorted(DB_OBJECT_COMPARATOR).toList();
    }

    private static MySqlForeignKeyProperties foreignKeyProperties(RiRow row) {
        return MySqlForeignKeyProperties.builder()
                .withUpdateRule(row.updateRule())
                .withDeleteRule(row.deleteRule())
                .build();
    }

    /**
     * Builds the other table's FQN from the row's own database column, so references across
     * databases resolve to the correct schema.
     */
    private static DbObjectFqn otherTableFqn(RiRow row) {
        return MySqlTable.fqn(MySqlDatabase.fqn(row.otherDatabase()), row.otherTable());
    }

    /**
     * Relies on group rows already being in ordinal position order, which the query's ORDER BY
     * guarantees; no sort happens here.
     */
    private static List<DbObjectName> keyColumns(List<RiRow> group) {
        return group.stream().map(RiRow::keyColumn).toList();
    }

    private static List<DbObjectName> otherKeyColumns(List<RiRow> group) {
        return group.stream().map(RiRow::otherKeyColumn).toList();
    }

    /**
     * Runs the referential query with the given column roles and splits its rows into one group
     * per constraint. The key includes this table, other database and other table besides the
     * name, because in the referenced-by direction two tables in different databases can both have
     * a constraint named, say, fk_customer pointing at the same table, and those must stay two
     * groups.
     */
    private static List<List<RiRow>> readRiGroups(String thisTableColumn, String keyColumn,
                                                  String otherDatabaseColumn, String otherTableColumn,
                                                  String otherKeyColumn, Consumer<ScriptBuilder> whereSupplier,
                                                  MetadataReaderContext context) {
        List<RiRow> rows = context.getProvider().getSingleResultRows(
                        getRiQuery(thisTableColumn, keyColumn, otherDatabaseColumn, otherTableColumn, otherKeyColumn,
                                whereSupplier, context.getEscapeValue()),
                        context.getAbortedSource())
                .stream()
                .map(row -> toRiRow(row, context.getQuoter()))
                .toList();

        // LinkedHashMap keeps groups in query order. List.copyOf returns an unmodifiable list, and
        // it never contains an empty group.
        return List.copyOf(rows.stream()
                .collect(groupingBy(row -> new RiGroupKey(row.rawThisTable(), row.rawOtherDatabase(), row.rawOtherTable(),
                        row.rawName()), LinkedHashMap::new, toList()))
                .values());
    }

    /**
     * One key_column_usage row joined with its referential rule, already turned to the caller's
     * direction. Raw strings serve for grouping and DbObjectNames for building FQNs.
     */
    private record RiRow(String rawName, DbObjectName name,
                         String rawThisTable, DbObjectName thisTable,
                         DbObjectName keyColumn, DbObjectName otherKeyColumn,
                         String rawOtherDatabase, DbObjectName otherDatabase,
                         String rawOtherTable, DbObjectName otherTable,
                         String updateRule, String deleteRule) {
    }

    private record RiGroupKey(String thisTable, String otherDatabase, String otherTable, String name) {
    }

    /**
     * Reads through the column aliases set in getRiQuery, so the same code handles both
     * directions.
     */
    private static RiRow toRiRow(ProviderResultSet.ProviderResultRow row, SqlQuoter quoter) {
        return new RiRow(
                (String) row.getByName("constraint_name"),
                DbObjectNameUtil.readDbObjectNameOrThrow(row, "constraint_name", quoter),
                (String) row.getByName("this_table"),
                DbObjectNameUtil.readDbObjectNameOrThrow(row, "this_table", quoter),
                DbObjectNameUtil.readDbObjectNameOrThrow(row, "key_column", quoter),
                DbObjectNameUtil.readDbObjectNameOrThrow(row, "other_key_column", quoter),
                (String) row.getByName("other_database"),
                DbObjectNameUtil.readDbObjectNameOrThrow(row, "other_database", quoter),
                (String) row.getByName("other_table"),
                DbObjectNameUtil.readDbObjectNameOrThrow(row, "other_table", quoter),
                (String) row.getByName("update_rule"),
                (String) row.getByName("delete_rule")
        );
    }

    /**
     * Builds the referential query. The five column arguments are spliced in as SQL text and
     * aliased to fixed names, which is how one query serves both foreign keys and incoming
     * references. The join on schema, constraint name and table name adds the update and delete
     * rules. Ordering by table, constraint name and ordinal_position keeps each constraint's rows
     * together and in column order.
     */
    private static String getRiQuery(String thisTableColumn, String keyColumn,
                                     String otherDatabaseColumn, String otherTableColumn, String otherKeyColumn,
                                     Consumer<ScriptBuilder> whereSupplier,
                                     UnaryOperator<String> escapeValue) {
        return new MySqlScriptBuilder(escapeValue)
                .append("SELECT").nwLine("    kcu.constraint_name")
                .nwLine("    , " + thisTableColumn).as("this_table")
                .nwLine("    , " + keyColumn).as("key_column")
                .nwLine("    , " + otherDatabaseColumn).as("other_database")
                .nwLine("    , " + otherTableColumn).as("other_table")
                .nwLine("    , " + otherKeyColumn).as("other_key_column")
                .nwLine("    , rc.update_rule").nwLine("    , rc.delete_rule")
                .nwLine("FROM").nwLine("    information_schema.key_column_usage kcu")
                .nwLine("    JOIN information_schema.referential_constraints rc")
                .nwLine("        ON rc.constraint_schema = kcu.constraint_schema")
                .nwLine("        AND rc.constraint_name = kcu.constraint_name")
                .nwLine("        AND rc.table_name = kcu.table_name")
                .nwLine("WHERE").nwLine(whereSupplier)
                .nwLine("ORDER BY").nwLine("    " + thisTableColumn)
                .nwLine("    , kcu.constraint_name").nwLine("    , kcu.ordinal_position")
                .toString();
    }

    /**
     * Reads the check constraints of one table, one result row per constraint, in comparator
     * order.
     */
    private static List<MySqlCheckConstraint> readCheckConstraints(MySqlFqnList fqnList, DbObjectFqn tableFqn,
                                                                   MetadataReaderContext context) {
        return context.getProvider().getSingleResultRows(
                        getCheckConstraintsQuery(sb -> appendWhere(sb, fqnList, "tc.table_schema", "tc.table_name"),
                                context.getEscapeValue()),
                        context.getAbortedSource())
                .stream()
                .map(row -> toCheckConstraint(row, tableFqn, context.getQuoter()))
                .sorted(DB_OBJECT_COMPARATOR)
                .toList();
    }

    /**
     * The check clause is kept as text in the properties; enforced is read from the server's
     * string flag.
     */
    private static MySqlCheckConstraint toCheckConstraint(ProviderResultSet.ProviderResultRow row, DbObjectFqn tableFqn,
                                                          SqlQuoter quoter) {
        return new MySqlCheckConstraint(
                MySqlCheckConstraint.fqn(tableFqn, DbObjectNameUtil.readDbObjectNameOrThrow(row, "constraint_name", quoter)),
                MySqlCheckConstraintProperties.builder()
                        .withDefinition((String) row.getByName("check_clause"))
                        .withEnforced(readMySqlStringBoolean(row, "enforced"))
                        .build()
        );
    }

    /**
     * information_schema.check_constraints has no table column, so it is joined to
     * table_constraints on schema and constraint name. The table filter comes from
     * table_constraints, and constraint_type limits the rows to CHECK constraints.
     */
    private static String getCheckConstraintsQuery(Consumer<ScriptBuilder> whereSupplier,
                                                   UnaryOperator<String> escapeValue) {
        return new MySqlScriptBuilder(escapeValue)
                .append("SELECT").nwLine("    tc.constraint_name").nwLine("    , cc.check_clause")
                .nwLine("    , tc.enforced")
                .nwLine("FROM").nwLine("    information_schema.table_constraints tc")
                .nwLine("    JOIN information_schema.check_constraints cc")
                .nwLine("        ON cc.constraint_schema = tc.constraint_schema")
                .nwLine("        AND cc.constraint_name = tc.constraint_name")
                .nwLine("WHERE").nwLine(whereSupplier)
                .nwLine("    AND tc.constraint_type = ").literal("CHECK")
                .nwLine("ORDER BY").nwLine("    tc.constraint_name")
                .toString();
    }

    /**
     * Writes the first WHERE condition: an equality on the database column, plus a table name
     * filter when fqnList carries object FQNs. Without them the query covers the whole database.
     */
    private static void appendWhere(ScriptBuilder sb, MySqlFqnList fqnList, String databaseColumn, String tableColumn) {
        sb.append("    " + databaseColumn + " = ").literal(fqnList.getDatabaseFqn());
        if (fqnList.hasFqns()) {
            sb.nwLine(innerSb -> appendNameFilter(innerSb, "    AND " + tableColumn, fqnList.getObjectNames()));
        }
    }
}
