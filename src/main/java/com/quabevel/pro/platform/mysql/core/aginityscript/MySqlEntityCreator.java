package com.quabevel.pro.platform.mysql.core.aginityscript;

import com.quabevel.pro.platform.commonapi.aginityscript.AbstractEntityCreator;
import com.quabevel.pro.platform.commonapi.aginityscript.EntityCreator;
import com.quabevel.pro.platform.commonapi.aginityscript.MergeIncrementalConditionalDeleteInsertStrategy;
import com.quabevel.pro.platform.commonapi.aginityscript.MergeIncrementalDeleteInsertStrategy;
import com.quabevel.pro.platform.commonapi.aginityscript.RelationProperties;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.List;
import java.util.Map;

/**
 * MySQL Quabevel Script entity creator: selects an incremental merge strategy, generating SQL
 * through {@link MySqlQuabevelScriptSqlGeneratorProvider}.
 *
 * <p>Incremental merge strategies:
 * <ul>
 *   <li><b>delete-insert</b> ({@link MergeIncrementalDeleteInsertStrategy}) — used when no
 *       {@code updateOnChangesIn} columns are given.
 *   <li><b>conditional delete-insert</b> ({@link MergeIncrementalConditionalDeleteInsertStrategy})
 *       — used when {@code updateOnChangesIn} columns are given.
 * </ul>
 */
public class MySqlEntityCreator extends AbstractEntityCreator<MySqlQuabevelScriptSqlGeneratorProvider> {

  public MySqlEntityCreator(MySqlQuabevelScriptSqlGeneratorProvider sqlGeneratorProvider) {
    super(sqlGeneratorProvider);
  }

  @Override
  public <T, E extends Exception> T mergeTo(Map<EntityCategory, DbObjectName> parentNames,
      String tableName, String sourceQuery, RelationProperties properties,
      List<String> uniqueKey,
      List<String> updateOnChangesIn, List<String> excludeColumns,
      EntityCreator.EntityCreatorService<E> service) throws E {
    // A null list and an empty list are treated the same way: both select the plain delete-insert
    // strategy. Any non-empty list selects the conditional strategy.
    if (updateOnChangesIn == null || updateOnChangesIn.isEmpty()) {
      return new MergeIncrementalDeleteInsertStrategy<>(sqlGeneratorProvider, entityExistsChecker)
          .deleteInsert(parentNames, tableName, sourceQuery, uniqueKey,
              excludeColumns, service);
    } else {
      // Only this branch passes updateOnChangesIn on. Both branches share the same provider and
      // existence checker, so the MySQL SQL generation is the same apart from the strategy.
      return new MergeIncrementalConditionalDeleteInsertStrategy<>(sqlGeneratorProvider,
          entityExistsChecker)
          .deleteInsert(parentNames, tableName, sourceQuery, uniqueKey,
              updateOnChangesIn, excludeColumns, service);
    }
  }
}
