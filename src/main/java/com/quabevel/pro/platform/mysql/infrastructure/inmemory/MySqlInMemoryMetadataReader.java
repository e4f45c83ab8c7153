/*
 * Serves MySQL metadata from memory, with no server queries, to code that depends on
 * MySqlMetadataReader. Objects given to the constructor go to the base class, whose child, object
 * and count lookups answer most read methods. Constraints and indexes, the current database, the
 * quoter and the server properties are held here and set through the public setters. Which child
 * category is read for a database depends on whether its fqn is in the SYSTEM_DATABASES category.
 */
package com.quabevel.pro.platform.mysql.infrastructure.inmemory;

import com.quabevel.pro.platform.api.model.ComponentDbObject;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.infrastructure.inmemory.AbstractInMemoryMetadataReader;
import com.quabevel.pro.platform.mysql.core.MySqlEntityCategories;
import com.quabevel.pro.platform.mysql.core.identifier.MySqlSqlQuoter;
import com.quabevel.pro.platform.mysql.core.model.MySqlDatabase;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlColumn;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlTable;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlTableConstraintsAndIndexes;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlView;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.MySqlForeignKey;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.trigger.MySqlTrigger;
import com.quabevel.pro.platform.mysql.core.model.property.MySqlServerProperties;
import com.quabevel.pro.platform.mysql.infrastructure.reader.MySqlMetadataReader;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class MySqlInMemoryMetadataReader extends AbstractInMemoryMetadataReader implements MySqlMetadataReader {
	/**
	 * Constraint and index data per table, filled only by addConstraintsAndIndexes. A later call
	 * for the same table replaces the earlier entry.
	 */
	private final Map<DbObjectFqn, MySqlTableConstraintsAndIndexes> constraintsAndIndexesByTable =
		new HashMap<>();
	/**
	 * Stays null until setCurrentDatabase is called, and readCurrentDatabase reports that null as
	 * an empty Optional.
	 */
	private DbObjectName currentDatabase;
	private SqlQuoter connectionSqlQuoter = new MySqlSqlQuoter();
	/**
	 * Defaults to properties built with no builder settings, until setServerProperties replaces
	 * them.
	 */
	private MySqlServerProperties serverProperties = MySqlServerProperties.builder().build();

	public MySqlInMemoryMetadataReader(DbObject... objects) {
		super(objects);
	}

	public void addConstraintsAndIndexes(DbObjectFqn tableFqn, MySqlTableConstraintsAndIndexes constraintsAndIndexes) {
		constraintsAndIndexesByTable.put(tableFqn, constraintsAndIndexes);
	}

	public void setCurrentDatabase(DbObjectName currentDatabase) {
		this.currentDatabase = currentDatabase;
	}

	@Override
	public Optional<DbObjectName> readCurrentDatabase() {
		return Optional.ofNullable(currentDatabase);
	}

	@Override
	public SqlQuoter getConnectionSqlQuoter() {
		return connectionSqlQuoter;
	}

	@Override
	public MySqlServerProperties readServerProperties() {
		return serverProperties;
	}

	@Override
	public List<ComponentDbObject> readComponentsByFqn(DbObjectFqn fqn, EntityCategory componentCategory) {
		return getChildren(fqn, componentCategory);
	}

	@Override
	public List<MySqlDatabase> readDatabases() {
		return getObjects(MySqlEntityCategories.MYSQL_DATABASE_CATEGORIES);
	}

	@Override
	public List<MySqlTable> readTablesForDatabase(DbObjectFqn databaseFqn) {
		// A database fqn whose category is SYSTEM_DATABASES reads SYSTEM_TABLES children. Every
		// other database reads TABLES.
		EntityCategory tableCategory = databaseFqn.getCategoryOrThrow().is(EntityCategory.SYSTEM_DATABASES)
			? EntityCategory.SYSTEM_TABLES
			: EntityCategory.TABLES;
		return getChildren(databaseFqn, tableCategory);
	}

	@Override
	public List<MySqlView> readViewsForDatabase(DbObjectFqn databaseFqn) {
		EntityCategory viewCategory = databaseFqn.getCategoryOrThrow().is(EntityCategory.SYSTEM_DATABASES)
			? EntityCategory.SYSTEM_VIEWS
			: EntityCategory.VIEWS;
		return getChildren(databaseFqn, viewCategory);
	}

	@Override
	public List<MySqlColumn> readObjectColumns(DbObjectFqn objectFqn) {
		// Columns are the object's TABLE_COLUMNS children, the same category the batch variant
		// below uses.
		return getChildren(objectFqn, EntityCategory.TABLE_COLUMNS);
	}

	@Override
	public Map<DbObjectFqn, List<MySqlColumn>> readColumnsForObjectsWithColumns(List<DbObjectFqn> objectFqns) {
		return getChildren(objectFqns, EntityCategory.TABLE_COLUMNS);
	}

	@Override
	public MySqlTableConstraintsAndIndexes readConstraintsAndIndexes(DbObjectFqn tableFqn) {
		// A table never registered through addConstraintsAndIndexes gets
		// MySqlTableConstraintsAndIndexes.EMPTY rather than null.
		return constraintsAndIndexesByTable.getOrDefault(tableFqn, MySqlTableConstraintsAndIndexes.EMPTY);
	}

	@Override
	public List<MySqlTrigger> readTriggersForTable(DbObjectFqn tableFqn) {
		return getChildren(tableFqn, EntityCategory.TRIGGERS);
	}

	@Override
	public Map<DbObjectFqn, List<MySqlForeignKey>> readForeignKeysForTables(List<DbObjectFqn> tableFqns) {
		// The LinkedHashMap keeps the order of the requested tables. Each lookup goes through
		// readConstraintsAndIndexes, so unregistered tables fall back to EMPTY.
		LinkedHashMap<DbObjectFqn, List<MySqlForeignKey>> foreignKeysByTable = new LinkedHashMap<>();
		for (DbObjectFqn tableFqn : tableFqns) {
			List<MySqlForeignKey> foreignKeys = readConstraintsAndIndexes(tableFqn).foreignKeys();
			// Tables with no foreign keys are left out of the result instead of mapping to an
			// empty list. A repeated table fqn just rewrites its own entry.
			if (!foreignKeys.isEmpty()) {
				foreignKeysByTable.put(tableFqn, foreignKeys);
			}
		}
		return foreignKeysByTable;
	}

	@Override
	public Map<EntityCategory, Integer> readObjectCountForDatabase(DbObjectFqn databaseFqn) {
		// Counts the child categories that fit the kind of database: the system list for
		// SYSTEM_DATABASES fqns, the regular list otherwise.
		EntityCategory[] childCategories = databaseFqn.getCategoryOrThrow().is(EntityCategory.SYSTEM_DATABASES)
			? MySqlEntityCategories.MYSQL_SYSTEM_DATABASE_CHILD_CATEGORIES
			: MySqlEntityCategories.MYSQL_REGULAR_DATABASE_CHILD_CATEGORIES;
		return getCount(databaseFqn, childCategories);
	}

	public void setConnectionSqlQuoter(final SqlQuoter connectionSqlQuoter) {
		this.connectionSqlQuoter = connectionSqlQuoter;
	}

	public void setServerProperties(final MySqlServerProperties serverProperties) {
		this.serverProperties = serverProperties;
	}
}
