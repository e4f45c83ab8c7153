/*
 * Declares the MySQL-specific reads on top of the generic MetadataReader: databases, tables and
 * views per database, columns, constraints and indexes, triggers, foreign keys, object counts and
 * server properties. Batch variants take a list of fqns and return results keyed by the owning
 * object's fqn. The connection quoter is exposed so callers can quote identifiers the way the
 * current connection expects.
 */
package com.quabevel.pro.platform.mysql.infrastructure.reader;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.mysql.core.model.MySqlDatabase;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlColumn;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlTable;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlTableConstraintsAndIndexes;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlView;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.MySqlForeignKey;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.trigger.MySqlTrigger;
import com.quabevel.pro.platform.mysql.core.model.property.MySqlServerProperties;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface MySqlMetadataReader extends MetadataReader {
    List<MySqlDatabase> readDatabases();

    /**
     * In the implementation below this is empty when SELECT DATABASE() returns no value or a blank
     * name, which is the case when no default database is selected.
     */
    Optional<DbObjectName> readCurrentDatabase();

    List<MySqlTable> readTablesForDatabase(DbObjectFqn databaseFqn);

    List<MySqlView> readViewsForDatabase(DbObjectFqn databaseFqn);

    List<MySqlColumn> readObjectColumns(DbObjectFqn objectFqn);

    /**
     * The returned map is keyed by each object's fqn, so one call covers many tables or views.
     */
    Map<DbObjectFqn, List<MySqlColumn>> readColumnsForObjectsWithColumns(List<DbObjectFqn> objectFqns);

    MySqlTableConstraintsAndIndexes readConstraintsAndIndexes(DbObjectFqn tableFqn);

    List<MySqlTrigger> readTriggersForTable(DbObjectFqn tableFqn);

    Map<DbObjectFqn, List<MySqlForeignKey>> readForeignKeysForTables(List<DbObjectFqn> tableFqns);

    /**
     * Counts are grouped by entity category for the given database.
     */
    Map<EntityCategory, Integer> readObjectCountForDatabase(DbObjectFqn databaseFqn);

    MySqlServerProperties readServerProperties();

    SqlQuoter getConnectionSqlQuoter();
}
