/*
 * Suggests table names while the cursor sits on a table name in a FROM clause, and returns nothing
 * for any other position. getOptions first confirms through tree navigation that the identifier is
 * the table_name of a from_item_table inside a from_clause, then splits the dotted name into its
 * parts. A name with more than one part is completed part by part from the catalog in
 * fqnPartCompletions. A bare name gets the catalog tables of the connection's database and schema,
 * plus CTEs and aliases visible from the query semantics; these are deduplicated, pruned of tables
 * already in FROM, and sorted. Names pass through the platform's formatIdentifierForCompletion, so
 * inserted text follows its quoting rules.
 */
package com.cynerix.treesitter.lab.autocomplete;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.sql.SqlIdentifierKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.Words.UP;
import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.Words.assertType;
import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.Words.isField;

public class AcslRuleTableNameInFrom implements AcslRule {

  @Override
  public List<AcslCompletionItem> getOptions(AcslContext context, CslNode node, int pos) {
    // detect if is under object_identifier > from_clause
    var objectIdentifier = TreeNavigator.navigate(
        node,
        assertType("simple_identifier"),
        UP,
        assertType("object_identifier")
    );
    // The cursor part is either the last identifier directly under object_identifier or a
    // qualifier wrapped in a dotted_prefix, so both shapes are tried.
    if (objectIdentifier == null) {
      objectIdentifier = TreeNavigator.navigate(
          node,
          assertType("simple_identifier"),
          UP,
          assertType("dotted_prefix"),
          UP,
          assertType("object_identifier")
      );
    }
    var fromClause = TreeNavigator.navigate(
        objectIdentifier,
        assertType("object_identifier"),
        isField("table_name"),
        UP,
        assertType("from_item_table"),
        UP,
        assertType("from_item"),
        UP,
        assertType("from_clause")
    );
    if (fromClause == null) {
      return Collections.emptyList();
    }
    // where in the fqn is the cursor?
    var fqnChildren = getIdentifierParts(objectIdentifier);
    // pos0 counts from the leftmost qualifier. A lone name such as orders gives a one-element list
    // and takes the simple branch, as does a node not found among the parts (-1).
    int pos0 = fqnChildren.indexOf(node);
    if (pos0 >= 0 && (pos0 < fqnChildren.size() - 1 || fqnChildren.size() > 1) ) {
      // this is database.schema.table, or dot, or schema.table or dot
      return fqnPartCompletions(context, fqnChildren, pos0);
    } else {
      // this is a simple table name
      var tables = rootCompletionTables(context);
      var tableNameCounts = tableNameCounts(context, tables);
      // Identity keys tie each item instance to the catalog table it was built from, so items
      // added later by collectFrom look up as null.
      Map<AcslCompletionItem, AcslDboTable> catalogTableByCompletion = new IdentityHashMap<>();
      List<AcslCompletionItem> availableItems = new ArrayList<>();
      for (var table : tables) {
        // A name used by one table in scope is inserted bare; a name shared by several, e.g. two
        // tables formatted as orders, counts 2 and is inserted qualified by fqnInsertText.
        var insertText = rootInsertText(context, table, tableNameCounts);
        var item = new AcslCompletionItem(
            insertText,
            table.name(),
            AcslCompletionItem.Kind.TABLE,
            table.aliasTo() == null ? table.getTablePrefix() : "alias"
        );
        availableItems.add(item);
        catalogTableByCompletion.put(item, table);
      }
      // CTE and alias items are appended after the catalog items, which decides which item the
      // dedupe keeps.
      collectFrom(context, List.of(), availableItems, context.semantics);
      availableItems = dedupeByInsertText(availableItems);
      // Runs after the dedupe, so a CTE that replaced a same-named catalog table is judged as a
      // CTE, not as that table.
      removeAlreadyDefinedTables(context, availableItems, catalogTableByCompletion);
      availableItems.sort(Comparator.comparing(AcslCompletionItem::insertText));
      return availableItems;
    }
  }

  /**
   * Drops catalog items whose table already appears in this query's FROM list, and CTE items whose
   * CTE is already listed there.
   */
  private static void removeAlreadyDefinedTables(
      AcslContext context,
      List<AcslCompletionItem> completions,
      Map<AcslCompletionItem, AcslDboTable> catalogTableByCompletion
  ) {
    completions.removeIf(item ->
        isAlreadyDefinedCatalogTable(context, catalogTableByCompletion.get(item))
            || isAlreadyDefinedCte(context, item)
    );
  }

  private static boolean isAlreadyDefinedCatalogTable(
      AcslContext context,
      AcslDboTable candidate
  ) {
    // Items added by collectFrom have no catalog table, so candidate is null for them.
    if (context.semantics == null || candidate == null) {
      return false;
    }
    for (AcslDboTable fromTable : context.semantics.fromTables) {
      // resolveAlias lets an aliased FROM entry count as the table it stands for.
      if (sameCatalogTable(candidate, fromTable.resolveAlias())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Exact Objects.equals on database, schema and name, unlike the platform-aware identifierMatches
   * used for CTEs; aliases and CTE entries never count as catalog tables.
   */
  private static boolean sameCatalogTable(AcslDboTable left, AcslDboTable right) {
    return isCatalogTable(left)
        && isCatalogTable(right)
        && Objects.equals(left.dataBase(), right.dataBase())
        && Objects.equals(left.schema(), right.schema())
        && Objects.equals(left.name(), right.name());
  }

  private static boolean isCatalogTable(AcslDboTable table) {
    return table != null && table.aliasTo() == null && !"CTE".equals(table.schema());
  }

  private static boolean isAlreadyDefinedCte(
      AcslContext context,
      AcslCompletionItem item
  ) {
    if (context.semantics == null || !"CTE".equals(item.details())) {
      return false;
    }
    // Matching goes through identifierMatches, so the platform's identifier rules apply when
    // comparing the label with FROM entries.
    var completionName = TsFqn.IdentifierPart.of(item.label());
    for (AcslDboTable fromTable : context.semantics.fromTables) {
      if ("CTE".equals(fromTable.schema())
          && context.identifierMatches(fromTable.name(), completionName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Keeps one item per insert text in first-seen order. A later item replaces the kept one only
   * when it comes from the query (CTE, alias or sub-query) and the kept one does not, so a CTE
   * named like a catalog table wins; between two catalog or two semantic items the first stays.
   */
  private static List<AcslCompletionItem> dedupeByInsertText(List<AcslCompletionItem> items) {
    Map<String, AcslCompletionItem> result = new java.util.LinkedHashMap<>();
    for (AcslCompletionItem item : items) {
      var existing = result.get(item.insertText());
      if (existing == null || shadowsCatalog(existing, item)) {
        result.put(item.insertText(), item);
      }
    }
    return new ArrayList<>(result.values());
  }

  private static boolean shadowsCatalog(AcslCompletionItem existing, AcslCompletionItem candidate) {
    return !isSemanticSource(existing) && isSemanticSource(candidate);
  }

  private static boolean isSemanticSource(AcslCompletionItem item) {
    return "CTE".equals(item.details()) || "alias".equals(item.details()) || "sub-query".equals(item.details());
  }

  /**
   * A null connection database or schema disables that filter, so with neither set every available
   * table is offered.
   */
  private static List<AcslDboTable> rootCompletionTables(AcslContext context) {
    return context.getAvailableDbTables().stream()
        .filter(t -> context.connectionDb == null || context.defaultMatches(t.dataBase(), context.connectionDb))
        .filter(t -> context.connectionSchema == null || context.defaultMatches(t.schema(), context.connectionSchema))
        .toList();
  }

  /**
   * Counts on the formatted name, so two names that format to the same text count as one name used
   * twice.
   */
  private static java.util.Map<String, Long> tableNameCounts(
      AcslContext context,
      List<AcslDboTable> tables
  ) {
    java.util.Map<String, Long> result = new java.util.HashMap<>();
    for (var table : tables) {
      result.compute(
          tableKey(context, table.name()),
          (ignored, count) -> count == null ? 1L : count + 1
      );
    }
    return result;
  }

  private static String rootInsertText(
      AcslContext context,
      AcslDboTable table,
      java.util.Map<String, Long> tableNameCounts
  ) {
    if (tableNameCounts.getOrDefault(tableKey(context, table.name()), 0L) <= 1L) {
      return context.platformSemantics.formatIdentifierForCompletion(
          table.name(),
          SqlIdentifierKind.TABLE
      );
    }
    return fqnInsertText(context, table);
  }

  /**
   * Builds database.schema.table, leaving out blank qualifiers. The database appears only when the
   * platform allows cross-database references and it differs from the connection database. The
   * table name is always the last part.
   */
  private static String fqnInsertText(AcslContext context, AcslDboTable table) {
    List<String> parts = new ArrayList<>();
    if (context.platformSemantics.supportsCrossDatabaseReferences()
        && table.dataBase() != null
        && !table.dataBase().isBlank()
        && !context.defaultMatches(table.dataBase(), context.connectionDb)) {
      parts.add(context.platformSemantics.formatIdentifierForCompletion(
          table.dataBase(),
          SqlIdentifierKind.DATABASE
      ));
    }
    if (table.schema() != null && !table.schema().isBlank() && !canOmitSchema(context, table)) {
      parts.add(context.platformSemantics.formatIdentifierForCompletion(
          table.schema(),
          SqlIdentifierKind.SCHEMA
      ));
    }
    parts.add(context.platformSemantics.formatIdentifierForCompletion(
        table.name(),
        SqlIdentifierKind.TABLE
    ));
    return String.join(".", parts);
  }

  /**
   * The schema can be left out only when a connection database is set and the table's schema
   * matches the connection schema.
   */
  private static boolean canOmitSchema(AcslContext context, AcslDboTable table) {
    return context.connectionDb != null && context.defaultMatches(table.schema(), context.connectionSchema);
  }

  private static String tableKey(AcslContext context, String name) {
    return context.platformSemantics.formatIdentifierForCompletion(name, SqlIdentifierKind.TABLE);
  }

  private static List<AcslCompletionItem> fqnPartCompletions(
      AcslContext context,
      List<CslNode> fqn,
      int pos0
  ) {
    // Many tables share a database or schema, so the set keeps each name once, in first-seen
    // order.
    Set<String> parts = new LinkedHashSet<>();
    // Cursor on the first part: offer the database names the platform lets the name reach, and
    // the schema names of the connection's database too when the name has two parts, as it may be
    // schema.table (resolved there, as AcslContext.tableMatches does).
    if (pos0 == 0) {
      context.getAvailableDbTables().stream()
          .filter(t -> context.platformSemantics.supportsCrossDatabaseReferences()
              || context.defaultMatches(t.dataBase(), context.connectionDb))
          .forEach(t -> parts.add(t.dataBase()));
      List<AcslCompletionItem> result = new ArrayList<>(toSortedNameCompletions(context, parts, SqlIdentifierKind.DATABASE));
      // With two parts the first may instead be a schema, so schemas of the connection's database
      // follow the database names, each group sorted on its own.
      if (fqn.size() == 2) {
        Set<String> schemas = new LinkedHashSet<>();
        context.getAvailableDbTables().stream()
            .filter(t -> context.connectionDb == null || context.defaultMatches(t.dataBase(), context.connectionDb))
            .forEach(t -> schemas.add(t.schema()));
        result.addAll(toSortedNameCompletions(context, schemas, SqlIdentifierKind.SCHEMA));
      }
      return result;
    }

    String db = fqn.get(0).getText(context.src);
    var dbPart = TsFqn.IdentifierPart.of(db);
    // Decides whether the first part names a known database; if not, the name is read as
    // schema.table.
    boolean ifFirstIsDb = context.getAvailableDbTables().stream()
        .anyMatch(t -> context.identifierMatches(t.dataBase(), dbPart));
    // Without cross-database support, a known database other than the connection's yields no
    // completions, as does any known database when no connection database is set.
    if (!context.platformSemantics.supportsCrossDatabaseReferences()
        && ifFirstIsDb
        && (context.connectionDb == null || !context.defaultMatches(dbPart.text(), context.connectionDb))) {
      return Collections.emptyList();
    }

    // Cursor on the second part of a name whose first part is a database: offer that database's
    // schemas.
    if (pos0 == 1 && ifFirstIsDb) {
      context.getAvailableDbTables().stream()
          .filter(t -> context.identifierMatches(t.dataBase(), dbPart))
          .forEach(t -> parts.add(t.schema()));
      return toSortedNameCompletions(context, parts, SqlIdentifierKind.SCHEMA);
    }

    // The remaining case completes the table part. With three or more parts the schema is the
    // second part and the database filter applies, e.g. sales.public.x lists tables of schema
    // public in sales; with two parts, public.x lists tables of schema public in any database.
    var schemaFqnPos = fqn.size() > 2 ? 1 : 0;

    var schema = fqn.get(schemaFqnPos).getText(context.src);
    var schemaPart = TsFqn.IdentifierPart.of(schema);
    final TsFqn.IdentifierPart finalDb = fqn.size() > 2 ? dbPart : null;
    var tables = context.getAvailableDbTables().stream()
        .filter(t -> finalDb == null || context.identifierMatches(t.dataBase(), finalDb))
        .filter(t -> context.identifierMatches(t.schema(), schemaPart))
        .toList();
    tables.forEach(t -> parts.add(t.name()));

    return toSortedTableCompletions(context, parts, tables);
  }

  /**
   * Null or blank names are skipped. Insert text is formatted for kind while the label keeps the
   * raw name, and sorting is by label.
   */
  private static List<AcslCompletionItem> toSortedNameCompletions(
      AcslContext context,
      Set<String> names,
      SqlIdentifierKind kind
  ) {
    return names.stream()
        .filter(n -> n != null && !n.isBlank())
        .map(n -> new AcslCompletionItem(
            context.platformSemantics.formatIdentifierForCompletion(n, kind),
            n,
            AcslCompletionItem.Kind.TABLE,
            null
        ))
        .sorted(Comparator.comparing(AcslCompletionItem::label))
        .toList();
  }

  /**
   * Same as toSortedNameCompletions, but sorted by insert text and with details taken from
   * detailsForName.
   */
  private static List<AcslCompletionItem> toSortedTableCompletions(
      AcslContext context,
      Set<String> names,
      List<AcslDboTable> tables
  ) {
    return names.stream()
        .filter(n -> n != null && !n.isBlank())
        .map(n -> new AcslCompletionItem(
            context.platformSemantics.formatIdentifierForCompletion(n, SqlIdentifierKind.TABLE),
            n,
            AcslCompletionItem.Kind.TABLE,
            detailsForName(tables, n)
        ))
        .sorted(Comparator.comparing(AcslCompletionItem::insertText))
        .toList();
  }

  /**
   * Takes the prefix of the first table whose name equals n exactly, or null when none does.
   */
  private static String detailsForName(List<AcslDboTable> tables, String n) {
    return tables.stream()
        .filter(t -> t.name().equals(n))
        .map(AcslDboTable::getTablePrefix)
        .findFirst()
        .orElse(null);
  }

  /**
   * Returns the qualifier parts in child order followed by the final part, e.g. db.schema.tbl
   * gives [db, schema, tbl]; a dotted_prefix without a simple_identifier adds nothing.
   */
  private static List<CslNode> getIdentifierParts(CslNode identifier) {
    List<CslNode> result = new ArrayList<>();
    for (var child : identifier.getAllChildren()) {
      if (child.isType("dotted_prefix")) {
        var part = child.getFirstChildByType("simple_identifier");
        if (part != null) {
          result.add(part);
        }
      }
    }
    var leaf = identifier.getFirstChildByType("simple_identifier");
    if (leaf != null) {
      result.add(leaf);
    }
    return result;
  }

  /**
   * identities is only tested for emptiness. Each query level adds its local CTEs, then its
   * previous CTEs, then one item per aliased FROM entry, and the walk repeats for each parent
   * query until there is none.
   */
  private static void collectFrom(
      AcslContext context,
      List<CslNode> identities,
      List<AcslCompletionItem> availableItems,
      QuerySemantics semantics
  ) {
    if (identities.isEmpty()) {
      Set<String> cteNames = new LinkedHashSet<>();
      for (var cte : semantics.localCte) {
        addCteCompletion(availableItems, cteNames, cte);
      }
      for (var cte : semantics.previousCte) {
        addCteCompletion(availableItems, cteNames, cte);
      }
    }
    for (var table : semantics.fromTables) {
      if (table.aliasTo() != null) {
        availableItems.add(
            AcslRuleTableNameAnywhere.toCompletionItem(context, table)
        );
      }
    }
    if (semantics.getParentQuery() != null) {
      collectFrom(context, identities, availableItems, semantics.getParentQuery());
    }
  }

  private static void addCteCompletion(
      List<AcslCompletionItem> availableItems,
      Set<String> cteNames,
      QuerySemantics cte
  ) {
    // Set.add returns false for a name already seen at this level, so a repeated CTE name is added
    // once.
    if (cteNames.add(cte.getName())) {
      availableItems.add(
          new AcslCompletionItem(
              cte.getName(),
              AcslCompletionItem.Kind.TABLE,
              "CTE"
          )
      );
    }
  }

}
