/*
 * Builds a QuerySemantics model of a parsed SQL query for autocompletion. The model records which
 * CTEs, FROM tables and subqueries are in scope, and which columns are available and selected.
 * understand walks the tree in a fixed order: earlier sibling CTEs, the WITH clause, FROM, SELECT,
 * then the enclosing query. The SELECT step reads the fromTables and fromSubQueries that the FROM
 * step filled. The model is cached on the node under "semantics". The public gatherColumns and
 * findColumn helpers look up columns by an optional table and column name, with strict or loose
 * matching. The toCompletionItem helpers turn the found columns into completion items.
 */
package com.cynerix.treesitter.lab.autocomplete;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.SqlDialect;
import com.cynerix.treesitter.lab.SemanticUtils;
import com.cynerix.treesitter.lab.sql.SqlIdentifierKind;
import com.cynerix.treesitter.lab.sql.SqlIdentifierSemantics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.Words.assertType;
import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.Words.childAtField;
import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.Words.childOfType;
import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.Words.theOnlyChildOfType;
import static java.util.Comparator.comparingInt;

public final class AcslQuerySemantics {

    /**
     * Type tag given to understand for subqueries found in a FROM item.
     */
    public static final String SUB_QUERY = "sub-query";
    public static final String LLM_RELATION = "LLM";

    private AcslQuerySemantics() {
    }

    /**
     * Entry point with no type tag; it starts with no previously declared CTEs.
     */
    public static QuerySemantics understand(CslNode query, AcslContext context) {
        return understand(null, query, context);
    }

    public static QuerySemantics understand(String type, CslNode query, AcslContext context) {
        return understand(type, query, context, List.of());
    }

    /**
     * previousCte lists the CTEs declared before this query in the same WITH, and they are copied
     * into the result. A null query yields an empty model that is not cached.
     */
    private static QuerySemantics understand(String type, CslNode query, AcslContext context, List<QuerySemantics> previousCte) {
        QuerySemantics result = new QuerySemantics(type, query);
        if (query == null) {
            return result;
        }
        // A cached model is returned unchanged, so the type and previousCte of a later call are
        // ignored for that node.
        if (query.getData("semantics") != null) {
            return (QuerySemantics) query.getData("semantics");
        }
        // The model is stored before any visiting starts. A subquery asks for its parent query,
        // and the parent's FROM visit reaches the subquery again. That second call then gets the
        // half-built object instead of recursing without end.
        query.putData("semantics", result);
        result.previousCte.addAll(previousCte);

        // Order matters. CTE names must be in localCte before FROM resolves table names through
        // findTables, and FROM must fill fromTables and fromSubQueries before SELECT expands stars
        // or resolves column references.
        visitAllPreviousCte(query, context, result);
        visitCteClause(query, context, result);
        visitFromClause(query, context, result);
        visitSelectClause(query, context, result);
        visitParentQuery(query, context, result);
        return result;
    }
    /**
     * Only subquery_expression nodes get a parent. The search starts at the node's parent, so the
     * subquery itself is never matched, and the nearest enclosing query_statement or
     * subquery_expression is understood with no type.
     */
    private static void visitParentQuery(CslNode query, AcslContext context, QuerySemantics result){
        if ("subquery_expression".equals(query.getType())){
            CslNode parentExpr = TreeNavigator.findParentOfType(query.getParent(),"query_statement", "subquery_expression");
            if (parentExpr == null){ return; }
            result.setParentQuery(understand(null,parentExpr, context));
        }
    }
    /**
     * The normal path reads select_expr/with_clause. When the tree is broken and the query itself
     * is an ERROR node holding a kw_with token, the cte_entry nodes are its direct children and
     * are read from there.
     */
    private static void visitCteClause(CslNode query, AcslContext context, QuerySemantics result) {
        CslNode cteClause = TreeNavigator.navigate(query
                , theOnlyChildOfType("select_expr")
                , theOnlyChildOfType("with_clause")
        );
        if (cteClause != null) {
            for (CslNode cte : cteClause.getChildrenByType("cte_entry")) {
                visitCte(context, result, cte);
            }
        } else if (query.isType("ERROR") && query.getFirstChildByType("kw_with") != null) {
            for (CslNode cte : query.getChildrenByType("cte_entry")) {
                visitCte(context, result, cte);
            }
        }
    }

    /**
     * The CTE name is the text of the entry's single simple_identifier. It is empty when that text
     * holds the marker checked in extractText.
     */
    private static void visitCte(AcslContext context, QuerySemantics result, CslNode cte) {
        visitCteQueryExpr(
                context
                , result
                , extractText(
                        TreeNavigator.navigate(cte
                                , theOnlyChildOfType("simple_identifier")
                        )
                        , context.src
                )
                , cte
        );
    }

    /**
     * Each CTE is understood with the current localCte as its previous CTEs, so it sees the ones
     * declared before it but not itself or later ones. It is appended afterwards, which keeps
     * localCte in declaration order.
     */
    private static void visitCteQueryExpr(AcslContext context, QuerySemantics result, String name, CslNode queryExpr) {
        QuerySemantics cteSemantics = understand("CTE", queryExpr, context, result.localCte);
        cteSemantics.setName(name);
        result.localCte.add(cteSemantics);
    }

    /**
     * Each from_item child is visited in order. availableColumns then gets every column of every
     * FROM table and subquery, because a null column name means no filter.
     */
    private static void visitFromClause(CslNode query, AcslContext context, QuerySemantics result) {
        CslNode fromClause = TreeNavigator.navigate(query
                , theOnlyChildOfType("select_expr")
                , theOnlyChildOfType("from_clause")
        );
        if (fromClause == null) { return; }
        for (CslNode fromItem : fromClause.getAllChildren()) {
            if (fromItem.isType("from_item")) {
                visitFromItem(context, result, fromItem);
            }
        }
        result.availableColumns.addAll(gatherColumns(context, result, (String) null));
    }


    /**
     * Handles a query that sits inside a WITH, including a broken one under an ERROR node.
     * query.getParent() is read without a null check, so the query is expected to have a parent.
     * Every cte_entry before this query is visited into its localCte. A preceding
     * object_identifier is kept as a fallback name.
     */
    private static void visitAllPreviousCte(CslNode query, AcslContext context, QuerySemantics semantics) {
        if (query == null) { return; }
        List<CslNode> siblingQueries;
        int thisQueryIndex;
        // Case where the query is the body of a cte_entry. The siblings are the entries of the
        // WITH, and the query takes the entry's identifier as its name.
        if (query.getParent().isType("cte_entry")
                && query.getParent().getParent() != null
                && (query.getParent().getParent().isType("ERROR")
                    || query.getParent().getParent().isType("with_clause"))) {
            CslNode cteEntry = query.getParent();
            siblingQueries = cteEntry.getParent().getAllChildren();
            thisQueryIndex = siblingQueries.indexOf(cteEntry);
            semantics.setName(extractText(
                    TreeNavigator.navigate(cteEntry
                            , theOnlyChildOfType("simple_identifier")
                    )
                    , context.src
            ));
        } else if (query.getParent().isType("ERROR")
                || query.getParent().isType("with_clause")) {
            siblingQueries = query.getParent().getAllChildren();
            thisQueryIndex = siblingQueries.indexOf(query);
        } else {
            return;
        }
        // A later cte_entry resets the remembered identifier, so only an identifier with no
        // complete CTE after it names the query. For example, children [kw_with, cte_entry a,
        // object_identifier b, query] give localCte [a] and the name "b".
        String lastIdentifier = null;
        for (int i = 0; i < thisQueryIndex; i++) {
            CslNode sibling = siblingQueries.get(i);
            if (sibling.isType("object_identifier")){
                lastIdentifier= extractText(sibling, context.src);
            } else if (sibling.isType("cte_entry")){
                visitCte(context, semantics, sibling);
                lastIdentifier = null;
            }
        }
        if (semantics.getName() == null){
            semantics.setName(lastIdentifier);
        }

    }

    /**
     * A null item ends the recursion from visitFromJoin. An LLM relation call replaces the
     * table-name path, while the subquery and join paths are always tried.
     */
    private static void visitFromItem(AcslContext context, QuerySemantics result, CslNode fromItem) {
        if (fromItem == null) { return; }
        if (!visitFromLlmRelation(context, result, fromItem)) {
            visitFromTableName(context, result, fromItem);
        }
        visitFromSubQuery(context, result, fromItem);
        visitFromJoin(context, result, fromItem);
    }

    /**
     * For a set operation, the select list of the nested query_statement is used, recursively down
     * the chain. Its columns are attached to this query's model.
     */
    private static void visitSelectClause(CslNode query, AcslContext context, QuerySemantics semantics) {
        CslNode setQuery = TreeNavigator.navigate(query
                , theOnlyChildOfType("set_operation")
                , theOnlyChildOfType("query_statement")
        );
        if (setQuery != null) {
            visitSelectClause(setQuery, context, semantics);
            return;
        }

        CslNode selectList = TreeNavigator.navigate(query
                , theOnlyChildOfType("select_expr")
                , theOnlyChildOfType("select_list")
        );
        if (selectList == null) {
            return;
        }
        // A star in the select list expands to the columns of the FROM sources before the
        // individual elements are processed.
        CslNode selectAll = TreeNavigator.navigate(selectList
                , childOfType("select_list_element")
                , theOnlyChildOfType("asterisk_expression")
        );
        if (selectAll != null) {
            CslNode selectAllExcept = TreeNavigator.navigate(selectAll
                    , theOnlyChildOfType("select_all_except")
                    , theOnlyChildOfType("objects")
            );
            // SELECT * EXCEPT(...): each excluded identifier becomes a prefix/name pair. An
            // exception without a prefix removes that column from every source, and one with a
            // prefix removes it only from the source with that name.
            if (selectAllExcept != null) {
                List<PrefixedName> exceptions = new ArrayList<>();
                for (CslNode exceptNode : selectAllExcept.getChildrenByType("object_identifier")) {
                    exceptions.add(toPrefixedName(context.src, exceptNode));
                }
                List<AcslDboColumn> columns = new ArrayList<>();
                for (AcslDboTable table : semantics.fromTables) {
                    // An aliased table is filtered and looked up under its alias. An unaliased one
                    // uses its resolved table name.
                    TsFqn starTableName = table.aliasTo() == null
                            ? TsFqn.ofBare(table.resolveAlias().name())
                            : TsFqn.ofBare(table.name());
                    columns.addAll(
                            gatherColumns(context, semantics, starTableName, null).stream()
                                    .filter(c -> !matches(exceptions, table.name(), c))
                                    .toList()
                    );
                }
                // Subquery columns are filtered against the subquery's alias.
                columns.addAll(
                        semantics.fromSubQueries.stream()
                                .flatMap(sq -> sq.selectedColumns.stream()
                                        .filter(c -> !matches(exceptions, sq.getAlias(), c))
                                ).toList()
                );

                // Each expanded column is wrapped as a column of this query, so outer queries see
                // it as coming from here.
                semantics.selectedColumns.addAll(
                        columns.stream()
                                .map(c -> AcslDboColumn.semanticColumn(semantics, c))
                                .toList()
                );

            } else {
                // Plain star: all columns of all FROM tables and subqueries, with no exceptions.
                semantics.selectedColumns.addAll(
                        gatherColumns(context, semantics, (String) null).stream()
                                .map(c -> AcslDboColumn.semanticColumn(semantics, c))
                                .toList()
                );
            }
        }

        // Each element is tried in turn as a column reference, a function call and then a struct
        // literal, and the first non-null result wins.
        for (CslNode selectExpression : selectList.getChildrenByType("select_list_element")) {
            AcslDboColumn column = visitSelectColumnName(context, semantics, selectExpression);
            if (column == null) { column = visitSelectFunction(context, semantics, selectExpression); }
            if (column == null) { column = visitSelectStruct(semantics, selectExpression); }
            if (column != null) {
                // An element that resolves to a column named "from" (any case) ends the loop.
                // Later elements, and this one, are not added.
                if ("from".equalsIgnoreCase(column.name())) {
                    return;
                }
            }
            CslNode alias = selectExpression.getFirstChildByType("as_alias");
            if (alias != null) {
                // The alias text goes through IdentifierPart. An empty result keeps the unaliased
                // column. column may still be null when passed to alias.
                String aliasText = TsFqn.IdentifierPart.of(extractText(alias.getField("alias_name"), context.src)).text();
                if (!aliasText.isEmpty()){
                    column = AcslDboColumn.alias(aliasText, column, semantics);
                }
            }
            if (column != null){
                semantics.selectedColumns.add(column);
            }
        }
    }

    /**
     * A reference a.b.c gives the table a.b and the column c, and a single part has no table. A
     * leaf with empty text is passed as null, so findColumn returns the first column gathered for
     * that table. A name that cannot be resolved still yields a column carrying its text.
     */
    private static AcslDboColumn visitSelectColumnName(AcslContext context, QuerySemantics semantics, CslNode selectExpression) {
        CslNode identifier = TreeNavigator.navigate(selectExpression
                , theOnlyChildOfType("object_identifier"));
        if (identifier == null) { return null; }
        TsFqn columnFqn = TsFqn.fromObjectIdentifier(identifier, context.src);
        if (columnFqn.size() == 0){  return null; }
        TsFqn tableName = columnFqn.size() > 1 ? columnFqn.parent() : null;
        TsFqn.IdentifierPart columnName = columnFqn.leaf();
        AcslDboColumn column = findColumn(context, semantics, tableName,
                "".equals(columnName.text()) ? null : columnName);
        if (column == null) {
            column = AcslDboColumn.semanticColumn(semantics, columnName.text());
        } else {
            column = AcslDboColumn.semanticColumn(semantics, column);
        }
        return column;
    }

    /**
     * The name must sit in the call's function field and be an object_identifier. Without an
     * argument field the label is "NOW()" style, and otherwise "COUNT(...)" style.
     */
    private static AcslDboColumn visitSelectFunction(AcslContext context, QuerySemantics semantics, CslNode selectNode) {
        CslNode functionName = selectNode.navigate(
                theOnlyChildOfType("function_call_expression")
                , theOnlyChildOfType("function_call")
                , childAtField("function")
                , assertType("object_identifier"));
        CslNode functionCall = selectNode.navigate(
                theOnlyChildOfType("function_call_expression")
                , theOnlyChildOfType("function_call"));


        if (functionCall != null && functionName != null) {
            boolean noArgs = !functionCall.containsField("argument");
            return AcslDboColumn.function(semantics,
                    (noArgs ? "%s()" : "%s(...)")
                            .formatted(functionName.getText(context.src)));
        } else {
            return null;
        }
    }

    /**
     * Any struct_literal child gives a struct column built with a null second argument and
     * "STRUCT" as its third.
     */
    private static AcslDboColumn visitSelectStruct(QuerySemantics semantics, CslNode selectExpressionNode) {
        if (selectExpressionNode.getFirstChildByType("struct_literal") != null) {
            return AcslDboColumn.struct(semantics, null, "STRUCT");
        } else {
            return null;
        }
    }

    /**
     * Every findColumn variant returns the first gathered match or null. Order follows
     * gatherColumns: FROM tables in order, then subqueries.
     */
    public static AcslDboColumn findColumn(
            AcslContext context
            , QuerySemantics semantics
            , String columnName
    ) {
        List<AcslDboColumn> found = gatherColumns(context, semantics,
                columnName == null ? null : TsFqn.IdentifierPart.of(columnName));
        if (!found.isEmpty()) {
            return found.get(0);
        } else {
            return null;
        }
    }

    /**
     * String names are wrapped as unquoted-parsed parts. A null table searches all sources, and a
     * null column returns the first column found.
     */
    public static AcslDboColumn findColumn(
            AcslContext context
            , QuerySemantics semantics
            , String tableName
            , String columnName
    ) {
        List<AcslDboColumn> found =  gatherColumns(context, semantics,
                tableName == null ? null : TsFqn.ofBare(tableName),
                columnName == null ? null : TsFqn.IdentifierPart.of(columnName));
        if (!found.isEmpty()) {
            return found.get(0);
        } else {
            return null;
        }
    }

    public static AcslDboColumn findColumn(
            AcslContext context
            , QuerySemantics semantics
            , TsFqn tableName
            , TsFqn.IdentifierPart columnName
    ) {
        List<AcslDboColumn> found = gatherColumns(context, semantics, tableName, columnName);
        if (!found.isEmpty()) {
            return found.get(0);
        } else {
            return null;
        }
    }

    /**
     * Label-only items: the column name is both shown and inserted.
     */
    public static List<AcslCompletionItem> toCompletionItem(List<AcslDboColumn> dboColumns) {
        return dboColumns.stream()
                .map(dbo -> new AcslCompletionItem(dbo.name(), AcslCompletionItem.Kind.COLUMN, dbo.getDetails()))
                .toList();
    }

    /**
     * Same as above, but the insert text is chosen per column by completionInsertText.
     */
    public static List<AcslCompletionItem> toCompletionItem(AcslContext context, List<AcslDboColumn> dboColumns) {
        return dboColumns.stream()
                .map(dbo -> new AcslCompletionItem(
                        completionInsertText(context, dbo),
                        dbo.name(),
                        AcslCompletionItem.Kind.COLUMN,
                        dbo.getDetails()
                ))
                .toList();
    }

    /**
     * Columns from an LLM relation follow their own quoting. A column with no table that has no
     * base column, is itself an alias or wraps an alias, is inserted verbatim. All other columns
     * are formatted by the platform as COLUMN identifiers.
     */
    static String completionInsertText(AcslContext context, AcslDboColumn column) {
        if (column.usesLlmSchemaIdentifierSemantics()) {
            return toLlmSchemaColumnInsertText(context.platformSemantics, column.name());
        }
        if (column.table() == null
                && (column.baseColumn() == null
                || column.aliasTo() != null
                || column.baseColumn().aliasTo() != null)) {
            return column.name();
        }
        return context.platformSemantics.formatIdentifierForCompletion(column.name(), SqlIdentifierKind.COLUMN);
    }

    /**
     * Locale.ENGLISH keeps lowercasing independent of the default locale. For example, "Score"
     * becomes "score" when the platform allows that bare, and is otherwise quoted from the
     * original "Score".
     */
    private static String toLlmSchemaColumnInsertText(SqlIdentifierSemantics identifierSemantics, String name) {
        String lowerName = name.toLowerCase(Locale.ENGLISH);
        if (identifierSemantics.canWriteBareIdentifier(lowerName, SqlIdentifierKind.COLUMN)) {
            return lowerName;
        }
        return identifierSemantics.quoteIdentifier(name);
    }

    public static List<AcslDboColumn> gatherColumns(AcslContext context, QuerySemantics semantics, String columnName) {
        return gatherColumns(context, semantics, columnName == null ? null : TsFqn.IdentifierPart.of(columnName));
    }

    public static List<AcslDboColumn> gatherColumns(AcslContext context, QuerySemantics semantics, TsFqn.IdentifierPart columnName) {
        return gatherColumns(context, semantics, columnName, false);
    }

    /**
     * Loose form of the table-qualified lookup, using the fallback matching tiers.
     */
    public static List<AcslDboColumn> gatherColumnsLoose(AcslContext context, QuerySemantics semantics, TsFqn tableName, TsFqn.IdentifierPart columnName) {
        return gatherColumns(context, semantics, tableName, columnName, true);
    }

    /**
     * Unqualified lookup. Each FROM table is resolved through its alias. The "CTE" schema marker
     * set by findTables routes to the local CTE's selected columns, and any other table goes to
     * the database provider. Columns of all subqueries are appended last.
     */
    private static List<AcslDboColumn> gatherColumns(AcslContext context, QuerySemantics semantics, TsFqn.IdentifierPart columnName, boolean loose) {
        List<AcslDboColumn> columns = new ArrayList<>();
        for (AcslDboTable table : semantics.fromTables) {
            AcslDboTable resolved = table.resolveAlias();
            if ("CTE".equals(resolved.schema())) {
                columns.addAll(gatherColumnsFromCte(context, semantics, TsFqn.ofBare(resolved.name()), columnName, loose));
            } else {
                columns.addAll(gatherColumnsFromDb(context, resolved, columnName, loose));
            }
        }
        columns.addAll(gatherColumnsFromSubQueries(context, semantics, null, columnName, loose));
        return columns;
    }

    public static List<AcslDboColumn> gatherColumns(AcslContext context, QuerySemantics semantics, String tableName, String columnName) {
        return gatherColumns(context, semantics,
                tableName == null ? null : TsFqn.ofBare(tableName),
                columnName == null ? null : TsFqn.IdentifierPart.of(columnName));
    }

    public static List<AcslDboColumn> gatherColumns(AcslContext context, QuerySemantics semantics, TsFqn tableName, TsFqn.IdentifierPart columnName) {
        return gatherColumns(context, semantics, tableName, columnName, false);
    }

    /**
     * Table-qualified lookup. FROM entries that match the reference are searched first. If they
     * give any column, the result stops there. Otherwise CTEs by name and subqueries by alias are
     * tried, so "x.id" still resolves when x is a subquery alias.
     */
    private static List<AcslDboColumn> gatherColumns(AcslContext context, QuerySemantics semantics, TsFqn tableName, TsFqn.IdentifierPart columnName, boolean loose) {
        if (tableName == null){
            return gatherColumns(context,semantics, columnName, loose);
        }
        List<AcslDboColumn> columns = new ArrayList<>();
        for (AcslDboTable fromTable : semantics.fromTables) {
            if (tableReferenceMatches(context, fromTable, tableName, loose)) {
                AcslDboTable resolved = fromTable.resolveAlias();
                if ("CTE".equals(resolved.schema())) {
                    columns.addAll(gatherColumnsFromCte(context, semantics, TsFqn.ofBare(resolved.name()), columnName, loose));
                } else {
                    columns.addAll(gatherColumnsFromDb(context, resolved, columnName, loose));
                }
            }
        }
        if (!columns.isEmpty()) { return columns; }
        columns.addAll(gatherColumnsFromCte(context, semantics, tableName, columnName, loose));
        columns.addAll(gatherColumnsFromSubQueries(context, semantics, tableName, columnName, loose));
        return columns;
    }

    /**
     * A null alias means every subquery. A multipart alias matches none, because subquery aliases
     * are single names.
     */
    private static List<AcslDboColumn> gatherColumnsFromSubQueries(AcslContext context, QuerySemantics semantics, TsFqn alias, TsFqn.IdentifierPart columnName, boolean loose) {
        return semantics.fromSubQueries.stream()
                .filter(sq -> alias == null
                        || (alias.size() == 1 && semanticAliasMatches(context, sq.getAlias(), alias.leaf(), loose))
                )
                .flatMap(sq ->
                        sq.selectedColumns.stream()
                                .filter(c -> columnName == null || semanticColumnMatches(context, c, columnName, loose)))
                .toList();
    }

    /**
     * Only a single-part name can name a CTE. tableName must be non-null here, because its size is
     * read.
     */
    private static List<AcslDboColumn> gatherColumnsFromCte(AcslContext context, QuerySemantics semantics, TsFqn tableName, TsFqn.IdentifierPart columnName, boolean loose) {
        return semantics.localCte.stream()
                .filter(cte -> tableName.size() == 1
                        && semanticTableMatches(context, cte.getName(), tableName.leaf(), loose))
                .flatMap(cte ->
                        cte.selectedColumns.stream()
                                .filter(c -> columnName == null || semanticColumnMatches(context, c, columnName, loose)))
                .toList();
    }

    /**
     * LLM-relation columns ignore the loose flag: a quoted query compares exactly and an unquoted
     * one ignores case. Otherwise strict mode delegates to the context. Loose mode tries the
     * context's loose rule, then the parsed stored text ignoring case, even when the query is
     * quoted.
     */
    private static boolean semanticColumnMatches(AcslContext context, AcslDboColumn column, TsFqn.IdentifierPart columnName, boolean loose) {
        if (column.usesLlmSchemaIdentifierSemantics()) {
            return columnName.quoted()
                    ? column.name().equals(columnName.text())
                    : column.name().equalsIgnoreCase(columnName.text());
        }
        if (!loose) {
            return context.columnMatches(column, columnName);
        }
        if (context.identifierMatchesLoose(column.name(), columnName)) {
            return true;
        }
        TsFqn.IdentifierPart stored = TsFqn.IdentifierPart.of(column.name());
        return stored.text().equalsIgnoreCase(columnName.text());
    }

    /**
     * Strict mode folds both sides by platform rules, and loose mode uses the context's loose
     * comparison.
     */
    private static boolean semanticTableMatches(AcslContext context, String stored, TsFqn.IdentifierPart query, boolean loose) {
        if (!loose){
            return semanticIdentifierMatches(context, stored, query);
        }
        return context.identifierMatchesLoose(stored, query);
    }

    /**
     * Both sides are folded as GENERAL identifiers with their own quoted flags, then compared
     * exactly. A null on either side is never a match.
     */
    public static boolean semanticIdentifierMatches(AcslContext context, String stored, TsFqn.IdentifierPart query) {
        if (stored == null || query == null) {
            return false;
        }
        TsFqn.IdentifierPart storedPart = TsFqn.IdentifierPart.of(stored);
        String foldedStored = context.platformSemantics.foldIdentifier(storedPart.text(), storedPart.quoted(), SqlIdentifierKind.GENERAL);
        String foldedQuery = context.platformSemantics.foldIdentifier(query.text(), query.quoted(), SqlIdentifierKind.GENERAL);
        return foldedStored.equals(foldedQuery);
    }

    /**
     * Provider columns are sorted by position, so results follow table order. A null name returns
     * them all.
     */
    private static List<AcslDboColumn> gatherColumnsFromDb(AcslContext context, AcslDboTable table, TsFqn.IdentifierPart columnName, boolean loose) {
        List<AcslDboColumn> candidates = context.dbObjectProvider.getColumnsForTable(table).stream()
                .sorted(comparingInt(AcslDboColumn::position))
                .toList();
        if (columnName == null){
            return  candidates;
        }
        if (loose){
            // Prefer strict matches, then raw stored-name matches, then case-insensitive matches.
            List<AcslDboColumn> strict = candidates.stream()
                    .filter(c -> context.columnMatches(c, columnName))
                    .toList();
            // The first non-empty tier wins, so weaker matches never mix with stronger ones.
            if (!strict.isEmpty()) {
                return strict;
            }
            List<AcslDboColumn> raw = candidates.stream()
                    .filter(c -> identifierMatchesRaw(c.name(), columnName))
                    .toList();
            if (!raw.isEmpty()) {
                return raw;
            }
            return candidates.stream()
                    .filter(c -> identifierMatchesIgnoreCase(c.name(), columnName))
                    .toList();
        }
        return candidates.stream()
                .filter(c -> context.columnMatches(c, columnName))
                .toList();
    }

    /**
     * Matches when either the raw stored string or its parsed text equals the query text exactly.
     */
    private static boolean identifierMatchesRaw(String stored, TsFqn.IdentifierPart query) {
        if (stored == null || query == null) {
            return false;
        }
        return stored.equals(query.text()) || TsFqn.IdentifierPart.of(stored).text().equals(query.text());
    }

    /**
     * Case-insensitive fallback applies only to unquoted queries, so a quoted query never matches
     * by case folding.
     */
    private static boolean identifierMatchesIgnoreCase(String stored, TsFqn.IdentifierPart query) {
        return stored != null
                && query != null
                && !query.quoted()
                && TsFqn.IdentifierPart.of(stored).text().equalsIgnoreCase(query.text());
    }

    /**
     * A name may resolve to several tables, and each is added. A name that resolves to nothing
     * adds nothing. With a non-empty alias, each table is wrapped in an alias entry whose aliasTo
     * is that table. The alias keeps its source quotes so later matching can see whether it was
     * quoted.
     */
    private static void visitFromTableName(AcslContext context, QuerySemantics result, CslNode fromItem) {
        CslNode tableNameNode = TreeNavigator.navigate(fromItem
                , theOnlyChildOfType("from_item_table")
                , theOnlyChildOfType("object_identifier")
        );
        if (tableNameNode == null) { return; }
        TsFqn tableName = TsFqn.fromObjectIdentifier(tableNameNode, context.src);
        CslNode aliasNode = TreeNavigator.navigate(fromItem
                , theOnlyChildOfType("from_item_table")
                , theOnlyChildOfType("as_alias")
                , childAtField("alias_name")
        );
        List<AcslDboTable> tables = findTables(context, result, tableName);
        if (aliasNode != null) {
            String alias = identifierSourceSpelling(aliasNode, tableNameNode, fromItem, context.src);
            if (!alias.isEmpty()) {
                for (AcslDboTable table : tables) {
                    result.fromTables.add(new AcslDboTable(alias, null, null, table));
                }
                return;
            }
        }
        result.fromTables.addAll(tables);
    }

    /**
     * Returns true whenever the table item is an LLM relation call, even if build gives null, so
     * visitFromItem skips the table-name path for it.
     */
    private static boolean visitFromLlmRelation(AcslContext context, QuerySemantics result, CslNode fromItem) {
        CslNode fromTable = TreeNavigator.navigate(fromItem,
                theOnlyChildOfType("from_item_table"));
        if (fromTable == null || AcslLlmRelationSemantics.findRelationCall(fromTable) == null) {
            return false;
        }
        QuerySemantics llmSemantics = AcslLlmRelationSemantics.build(context, fromItem);
        if (llmSemantics != null) {
            result.fromSubQueries.add(llmSemantics);
        }
        return true;
    }

    /**
     * A single-part name that matches a local CTE gives one placeholder table with schema "CTE",
     * which gatherColumns routes back to the CTE. Otherwise database tables are searched, then
     * local sources.
     */
    private static List<AcslDboTable> findTables(AcslContext context, QuerySemantics semantics, TsFqn tableName) {
        for (QuerySemantics cte : semantics.localCte) {
            if (tableName.size() == 1
                    && semanticIdentifierMatches(context, cte.getName(), tableName.leaf())) {
                return List.of(new AcslDboTable(cte.getName(), "CTE", null, null));
            }
        }

        List<AcslDboTable> tables = context.findDbTables(tableName);
        if (tables.isEmpty()){
            AcslDboTable table = findTablesLocally(semantics, tableName);
            return table == null? List.of() : List.of(table);
        } else {
            return tables;
        }
    }

    /**
     * For single-part names, the most recent previous CTE is searched first, then each FROM
     * subquery in order until one finds the table. Multipart names give null.
     */
    private static AcslDboTable findTablesLocally(QuerySemantics semantics, TsFqn tableName) {
        AcslDboTable table = null;
        if (!semantics.previousCte.isEmpty()){
            table = tableName.size() == 1
                    ? semantics.previousCte.get(semantics.previousCte.size() -1).findTable(tableName.leaf().text())
                    : null;
        }
        if (table == null) {
            for (QuerySemantics subQuery : semantics.fromSubQueries) {
                table = tableName.size() == 1 ? subQuery.findTable(tableName.leaf().text()) : null;
                if (table != null) {
                    break;
                }
            }
        }
        return table;
    }

    /**
     * An aliased entry can only be referenced by its alias, as a single part. An unaliased entry
     * compares its resolved database, schema and name with the query through the context's
     * trailing-name rule.
     */
    private static boolean tableReferenceMatches(AcslContext context, AcslDboTable fromTable, TsFqn query, boolean loose) {
        if (fromTable.aliasTo() != null) {
            return query.size() == 1 && semanticAliasMatches(context, fromTable.name(), query.leaf(), loose);
        }
        return context.matchesTrailingTableFqn(
                TsFqn.ofBare(fromTable.resolveAlias().dataBase(),
                        fromTable.resolveAlias().schema(),
                        fromTable.resolveAlias().name()),
                query);
    }

    /**
     * Node text containing the marker string is returned as empty. Callers then treat it as no
     * name: an empty CTE name, or a blank alias that is skipped.
     */
    private static String extractText(CslNode node, String src) {
        String text = node.getText(src);
        if (text.contains("CGNT_CRSR")) {
            return "";
        } else {
            return text;
        }
    }

    /**
     * The subquery is understood as SUB_QUERY and added even without an alias. A blank alias
     * leaves it unnamed, so only unqualified lookups reach its columns.
     */
    private static void visitFromSubQuery(AcslContext context, QuerySemantics result, CslNode fromItem) {
        CslNode subQuery = TreeNavigator.navigate(fromItem,
                theOnlyChildOfType("subquery_expression"));
        if (subQuery == null) { return; }
        QuerySemantics subSemantics = understand(SUB_QUERY, subQuery, context);

        CslNode aliasNode = TreeNavigator.navigate(fromItem,
                theOnlyChildOfType("as_alias"),
                childAtField("alias_name"));
        if (aliasNode != null) {
            String txt = extractText(aliasNode, context.src);
            if (!txt.isBlank()) { subSemantics.setAlias(txt); }
        }
        result.fromSubQueries.add(subSemantics);
    }

    /**
     * Both sides of a join are visited as from items, so nested joins recurse. A missing side is
     * null and visitFromItem ignores it.
     */
    private static void visitFromJoin(AcslContext context, QuerySemantics result, CslNode fromItem) {
        visitFromItem(context, result, TreeNavigator.navigate(fromItem, theOnlyChildOfType("from_item_join")
                , childAtField("left")));
        visitFromItem(context, result, TreeNavigator.navigate(fromItem, theOnlyChildOfType("from_item_join")
                , childAtField("right")));
    }

    /**
     * Only the last dotted_prefix is kept as prefix, so in a.b.c the prefix is b and the name is
     * c. A single part gives a null prefix.
     */
    public static PrefixedName toPrefixedName(String src, CslNode identifierNode) {
        String prefix = null;
        String name = extractText(identifierNode.getFirstChildByType("simple_identifier"), src);
        List<CslNode> dots = TreeNavigator.childrenByType("dotted_prefix", identifierNode);
        if (dots != null && !dots.isEmpty()) {
            prefix = dots.get(dots.size() - 1).getFirstChildByType("simple_identifier").getText(src);
        }
        return new PrefixedName(prefix, name);
    }

    /**
     * In BigQuery, aliases compare by parsed text: exactly when the query is quoted and ignoring
     * case otherwise. Other dialects use table matching.
     */
    public static boolean semanticAliasMatches(AcslContext context, String stored, TsFqn.IdentifierPart query, boolean loose) {
        if (context.dialect == SqlDialect.BIGQUERY && stored != null && query != null) {
            TsFqn.IdentifierPart storedPart = TsFqn.IdentifierPart.of(stored);
            if (query.quoted()) {
                return storedPart.text().equals(query.text());
            }
            return storedPart.text().equalsIgnoreCase(query.text());
        }
        return semanticTableMatches(context, stored, query, loose);
    }

    public static boolean semanticAliasMatches(AcslContext context, String stored, TsFqn.IdentifierPart query) {
        return semanticAliasMatches(context, stored, query, false);
    }

    /**
     * Returns the identifier with its surrounding quote characters when it was quoted in the
     * source. Offsets are halved to index src as characters. For example, FROM t AS `x` gives
     * "`x`" and AS x gives "x".
     */
    private static String identifierSourceSpelling(
            CslNode node,
            CslNode previousNode,
            CslNode container,
            String src
    ) {
        String text = node.getText(src);
        int start = node.getStartByte() / 2;
        int end = node.getEndByte() / 2;
        // The bounds check keeps both charAt calls inside src before testing the characters just
        // outside the node.
        if (start > 0 && end < src.length() && isMatchingQuote(src.charAt(start - 1), src.charAt(end))) {
            return src.substring(start - 1, end + 1);
        }

        // The search starts after previousNode, here the table name. A quoted table name with the
        // same text is then not taken as the alias's quoting.
        int containerStart = Math.max(previousNode.getEndByte(), container.getStartByte()) / 2;
        int containerEnd = container.getEndByte() / 2;
        String containerText = src.substring(containerStart, containerEnd);
        if (containerText.contains("\"" + text + "\"")) {
            return "\"" + text + "\"";
        }
        if (containerText.contains("`" + text + "`")) {
            return "`" + text + "`";
        }
        return text;
    }

    /**
     * Only a double quote or a backtick on both sides counts, and mixed pairs do not.
     */
    private static boolean isMatchingQuote(char left, char right) {
        return left == '"' && right == '"' || left == '`' && right == '`';
    }

    /**
     * True when any exception names this column. A null table name or a null exception prefix
     * matches any source. For example, with (t, id), column id of t is excluded, while (null, id)
     * excludes id everywhere.
     */
    public static boolean matches(
            List<PrefixedName> exceptions
            , String tableName
            , AcslDboColumn column) {
        return exceptions.stream().anyMatch(e -> {
            boolean samePrefix = tableName == null || e.prefix() == null
                    || SemanticUtils.sameIdentifier(tableName, e.prefix());
            boolean sameColumn = column.name() != null
                    && SemanticUtils.sameIdentifier(column.name(), e.name);
            return samePrefix && sameColumn;
        });
    }

    /**
     * Column reference split into its nearest qualifier (null when absent) and its name.
     */
    public record PrefixedName(String prefix, String name) {
    }
}
