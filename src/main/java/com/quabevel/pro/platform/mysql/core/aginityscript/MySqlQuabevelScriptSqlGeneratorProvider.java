package com.quabevel.pro.platform.mysql.core.aginityscript;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.CommentStatementQueryTagSqlGenerator;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.CreateTableSqlGenerator;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.DeleteUsingUniqueKeysSqlGenerator;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.RenameTableWithNewNameSqlGenerator;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.RenameViewWithNewNameSqlGenerator;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.StatementQueryTagSqlGenerator;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.UpdateFromUsingUniqueKeysSqlGenerator;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.provider.QuabevelScriptSqlGeneratorProvider;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.provider.DeleteUsingUniqueKeysSqlGeneratorProvider;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.provider.StatementQueryTagSqlGeneratorProvider;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoterContainer;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.sql.SqlPathSource;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.TableExistsSqlGenerator;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.TransactionSqlGenerator;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.provider.TransactionSqlGeneratorProvider;
import com.quabevel.pro.platform.mysql.core.identifier.MySqlUserInputSqlQuoter;
import com.quabevel.pro.platform.mysql.core.model.MySqlDatabase;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlTable;
import com.quabevel.pro.platform.mysql.core.sql.MySqlRenameSqlGenerator;
import com.quabevel.pro.platform.mysql.core.sql.MySqlTransactionSqlGenerator;
import com.quabevel.pro.platform.mysql.core.sql.sqlgenerator.aginityscript.MySqlCreateTableSqlGenerator;
import com.quabevel.pro.platform.mysql.core.sql.sqlgenerator.aginityscript.MySqlDeleteUsingUniqueKeysSqlGenerator;
import com.quabevel.pro.platform.mysql.core.sql.sqlgenerator.aginityscript.MySqlUpdateFromUsingUniqueKeysSqlGenerator;
import com.quabevel.pro.platform.mysql.core.sql.sqlgenerator.datainsert.MySqlObjectWithColumnsExistsGenerator;

import java.util.List;
import java.util.Map;

/**
 * {@link QuabevelScriptSqlGeneratorProvider} implementation for MySQL, used when rendering Quabevel
 * Script DDL/DML for MySQL targets.
 * 
 * <p>Generates SQL tailored to MySQL syntax and objects:
 * <ul>
 *   <li>Statement-level query tags rendered as SQL comments (see
 *       {@link CommentStatementQueryTagSqlGenerator}).
 *   <li>Transaction statements ({@link MySqlTransactionSqlGenerator}).
 *   <li>Unique-key driven incremental delete/update generators.
 * </ul>
 *
 * <p>Centralizing these choices here keeps the Quabevel Script layer dialect-agnostic: callers request
 * generators from this provider without needing to know how MySQL implements each construct.
 */
public class MySqlQuabevelScriptSqlGeneratorProvider implements QuabevelScriptSqlGeneratorProvider,
    StatementQueryTagSqlGeneratorProvider,
    TransactionSqlGeneratorProvider,
    DeleteUsingUniqueKeysSqlGeneratorProvider {

  /**
   * MySQL's primary schema-like container is a database.
   */
  @Override
  public EntityCategory schemaLikeCategory() {
    return EntityCategory.DATABASES;
  }

  /**
   * A new generator is returned on every call, so callers never share generator state.
   */
  @Override
  public CreateTableSqlGenerator getCreateTableSqlGenerator() {
    return new MySqlCreateTableSqlGenerator();
  }

  /**
   * Renames the table at its existing SQL path; the new name is qualified with the table's own
   * SQL prefix so the table stays in the same database.
   */
  @Override
  public RenameTableWithNewNameSqlGenerator getRenameTableWithNewNameSqlGenerator(
      SqlPathSource table) {
    // The lambda reads the table's SQL path and prefix when it is called, not when the generator
    // is created, so each rename sees the path the table reports at that moment.
    return newName -> MySqlRenameSqlGenerator.generateRenameSql(
        table.getSqlPath(),
        qualifyNewName(table, newName));
  }

  /**
   * Views use the same MySQL rename SQL as tables; only the source object differs.
   */
  @Override
  public RenameViewWithNewNameSqlGenerator getRenameViewWithNewNameSqlGenerator(SqlPathSource view) {
    return newName -> MySqlRenameSqlGenerator.generateRenameSql(
        view.getSqlPath(),
        qualifyNewName(view, newName));
  }

  /**
   * Creates the right side for {@code RENAME TABLE/VIEW}. The parent prefix is taken from the
   * existing object so the rename stays in the same database; the new name is quoted unless it
   * already is.
   */
  private static String qualifyNewName(SqlPathSource source, String newName) {
    // When the source's SQL prefix is blank, joinIfNotBlank drops it and returns only the quoted
    // new name, so an unqualified object gets an unqualified new name. A non-blank prefix is
    // joined with "." in front of the name.
    return CommonStringUtils.joinIfNotBlank(".", source.getSqlPrefix(),
        MySqlUserInputSqlQuoter.withoutServerState().quoteIdentifierIfNotQuoted(newName));
  }

  /**
   * Builds an existence probe scoped to the parent database: the object's fully-qualified name
   * is {@code database.table}. User-input quoting is derived from the platform quoter via
   * {@link MySqlUserInputSqlQuoter#fromConnectionQuoter(SqlQuoter)}.
   */
  @Override
  public TableExistsSqlGenerator getTableExistsGenerator(DbObjectName tableName,
      Map<EntityCategory, DbObjectName> parentNames, SqlQuoter platformSqlQuoter) {
    // The driverVersion argument is not used. A fresh probe is built each time the generator is
    // called. Only the DATABASES entry of parentNames is used and other categories are ignored.
    // The container pairs the user-input quoter with the connection quoter it was derived from.
    return driverVersion -> new MySqlObjectWithColumnsExistsGenerator(
        MySqlTable.fqn(
            MySqlDatabase.fqn(parentNames.get(EntityCategory.DATABASES)),
            tableName),
        new SqlQuoterContainer(
            MySqlUserInputSqlQuoter.fromConnectionQuoter(platformSqlQuoter),
            platformSqlQuoter))
        .generateExists();
  }

  /**
   * Renders Quabevel Script query tags as SQL comments.
   */
  @Override
  public StatementQueryTagSqlGenerator getStatementQueryTagSqlGenerator() {
    return new CommentStatementQueryTagSqlGenerator();
  }

  /**
   * Returns MySQL's transaction statement generator.
   */
  @Override
  public TransactionSqlGenerator getTransactionSqlGenerator() {
    return new MySqlTransactionSqlGenerator();
  }

  /**
   * Argument order here is (uniqueKeys, updateOnChangesIn), while the update generator below takes
   * (setColumns, uniqueKeys). All of these are List<String>, so swapping them still compiles but
   * produces the wrong SQL.
   */
  @Override
  public DeleteUsingUniqueKeysSqlGenerator getDeleteUsingUniqueKeysSqlGenerator(
      SqlPathSource target, SqlPathSource source,
      List<String> uniqueKeys, List<String> updateOnChangesIn, SqlQuoter quoter) {
    return new MySqlDeleteUsingUniqueKeysSqlGenerator(target, source,
        uniqueKeys, updateOnChangesIn, quoter);
  }

  /**
   * This generator does not receive updateOnChangesIn. Only the delete side is given it.
   */
  @Override
  public UpdateFromUsingUniqueKeysSqlGenerator getUpdateFromUsingUniqueKeysSqlGenerator(
      SqlPathSource target, SqlPathSource source,
      List<String> setColumns, List<String> uniqueKeys,
      SqlQuoter quoter) {
    return new MySqlUpdateFromUsingUniqueKeysSqlGenerator(target, source,
        setColumns, uniqueKeys, quoter);
  }

}
