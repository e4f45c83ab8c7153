/*
 * Offers column-name completions when the cursor is on an identifier that is not a FROM-clause
 * table name or an alias being typed. With a dotted qualifier such as `t.|`, only columns of the
 * from-tables or sub-queries whose name or alias matches `t` are offered, searching outward
 * through parent queries. Without a qualifier, every column visible in the current scope and its
 * parent scopes is gathered, grouped by folded name, and a name found under several qualifiers is
 * offered once per source in qualified form. The exception is a name listed in a USING clause,
 * which is offered once, unqualified. Items are then boosted when the cursor is one side of an `=`
 * in a join condition and a name resembles the other side.
 */
package com.cynerix.treesitter.lab.autocomplete;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslCompletionItem.Kind;
import com.cynerix.treesitter.lab.format.CslPrinter;
import com.cynerix.treesitter.lab.sql.SqlIdentifierKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.Words.UP;
import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.Words.assertType;
import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.Words.branch;
import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.Words.childAtField;
import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.Words.isField;
import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.Words.out;
import static java.util.Comparator.comparingInt;
import static java.util.Locale.ENGLISH;

public class AcslRuleColumnName implements AcslRule {

    /**
     * Added once for each direction of an affix match in prioritization, so a suggestion that both
     * contains and is contained by the other side's name scores 20.
     */
    public static final int SOME_PRIORITY = 10;
    /**
     * Case-insensitive; group 1 captures the text inside the parentheses after USING, e.g. `using
     * (id, org_id)` yields `id, org_id`.
     */
    private static final Pattern USING_PATTERN = Pattern.compile("(?i)\\busing\\s*\\(([^)]*)\\)");

    @Override
    public List<AcslCompletionItem> getOptions(AcslContext context, CslNode node, int pos) {
        // Completion applies only when the cursor sits on a simple_identifier whose parent is an
        // object_identifier; that parent is kept for qualifier lookup and prioritization.
        CslNode identifierNode = TreeNavigator.navigate(node, assertType("simple_identifier"), UP, assertType("object_identifier"));
        if (identifierNode == null) {
            return Collections.emptyList();
        }

        // A table name inside a FROM item is not a column position, so nothing is offered there.
        if (TreeNavigator.navigate(node, assertType("simple_identifier"), UP, assertType("object_identifier"), isField("table_name"), UP, assertType("from_item_table"), UP, assertType("from_item")) != null) {
            return Collections.emptyList();
        }

        // Likewise an identifier being typed as an alias gets no column suggestions.
        if (TreeNavigator.navigate(node, assertType("simple_identifier"), UP, assertType("object_identifier"), UP, assertType("as_alias")) != null) {
            return Collections.emptyList();
        }

        // dotted_prefix children hold the qualifiers written before the cursor, e.g. `t.` in
        // `t.|`.
        List<CslNode> dots = identifierNode.getChildrenByType("dotted_prefix");

        final List<AcslCompletionItem> result = CslPrinter.al();

        // Only the last prefix counts: for `s.t.|` the qualifier is `t`.
        if (dots != null && !dots.isEmpty()) {
            // suggest only from column from the table
            String lastDotText = dots.get(dots.size() - 1).getFirstChildByType("simple_identifier").getText(context.src);
            collectFrom(context, lastDotText, result, context.semantics);
        } else {
            // collect all from the query
            collectFrom(context, result, context.semantics);
        }

        // Any ordering boost is applied after all candidates are collected, so both the qualified
        // and unqualified paths get it.
        return prioritization(identifierNode, context.src, result);
    }

    /**
     * Unlike the qualified path, this gathers columns from all scopes at once, so ambiguity
     * between an inner and an outer table is detected too.
     */
    private static void collectFrom(AcslContext context, List<AcslCompletionItem> result, QuerySemantics semantics) {
        result.addAll(toVisibleColumnItems(context, semantics, gatherVisibleColumns(context, semantics)));
    }

    /**
     * Recurses into the parent query, so inside a correlated sub-query a qualifier naming an outer
     * table still yields that table's columns.
     */
    private static void collectFrom(AcslContext context, String lastDotText, List<AcslCompletionItem> result,
                                    QuerySemantics semantics) {
        TsFqn.IdentifierPart qualifierPart = TsFqn.IdentifierPart.of(lastDotText);
        for (AcslDboTable t : semantics.fromTables) {
            if (qualifierMatches(context, t, qualifierPart)) {
                result.addAll(AcslQuerySemantics.toCompletionItem(context, gatherColumnsForResolvedFromTable(context, semantics, t)));
            }
        }

        for (QuerySemantics s : semantics.fromSubQueries) {
            if (AcslQuerySemantics.semanticAliasMatches(context, s.getAlias(), qualifierPart)) {
                result.addAll(AcslQuerySemantics.toCompletionItem(context, s.selectedColumns));
            }
        }

        if (semantics.getParentQuery() != null) {
            collectFrom(context, lastDotText, result, semantics.getParentQuery());
        }

    }

    /**
     * An aliased table matches only by its alias name; a CTE reference matches by its own name;
     * otherwise the resolved table name is compared through the context's identifier rules.
     */
    private static boolean qualifierMatches(AcslContext context, AcslDboTable table, TsFqn.IdentifierPart qualifierPart) {
        AcslDboTable resolvedTable = table.resolveAlias();
        if (table.aliasTo() != null) {
            return AcslQuerySemantics.semanticAliasMatches(context, table.name(), qualifierPart);
        }
        if ("CTE".equals(resolvedTable.schema())) {
            return AcslQuerySemantics.semanticIdentifierMatches(context, table.name(), qualifierPart);
        }
        return context.identifierMatches(resolvedTable.name(), qualifierPart);
    }

    /**
     * CTE columns come from the query semantics because the CTE exists only in the statement;
     * catalog tables come from the provider, ordered by column position.
     */
    private static List<AcslDboColumn> gatherColumnsForResolvedFromTable(AcslContext context,
                                                                QuerySemantics semantics,
                                                                AcslDboTable table) {
        AcslDboTable resolvedTable = table.resolveAlias();
        if ("CTE".equals(resolvedTable.schema())) {
            return AcslQuerySemantics.gatherColumns(context, semantics, TsFqn.ofBare(resolvedTable.name()), null);
        }
        return context.dbObjectProvider.getColumnsForTable(resolvedTable).stream()
                .sorted(comparingInt(AcslDboColumn::position))
                .toList();
    }

    /**
     * Scopes are appended innermost first, so the grouping that follows keeps inner columns ahead
     * of outer ones.
     */
    private static List<VisibleColumn> gatherVisibleColumns(AcslContext context, QuerySemantics semantics) {
        List<VisibleColumn> result = new ArrayList<>();
        QuerySemantics current = semantics;
        while (current != null) {
            result.addAll(gatherVisibleColumnsOneScope(context, current));
            current = current.getParentQuery();
        }
        return result;
    }

    private static List<VisibleColumn> gatherVisibleColumnsOneScope(AcslContext context,
                                                                    QuerySemantics semantics) {
        List<VisibleColumn> result = new ArrayList<>();

        for (AcslDboTable table : semantics.fromTables) {
            AcslDboTable resolvedTable = table.resolveAlias();
            // The qualifier is the alias when one is declared, the bare name for a CTE, and
            // otherwise the table name formatted for insertion.
            String qualifier = table.aliasTo() == null
                    ? ("CTE".equals(resolvedTable.schema())
                    ? resolvedTable.name()
                    : context.platformSemantics.formatIdentifierForCompletion(resolvedTable.name(), SqlIdentifierKind.TABLE))
                    : table.name();

            if ("CTE".equals(resolvedTable.schema())) {
                // A CTE reference is matched against this scope's local CTEs by name; unnamed
                // selected columns are skipped because they cannot be typed.
                for (QuerySemantics c : semantics.localCte) {
                    if (AcslQuerySemantics.semanticIdentifierMatches(context,
                            c.getName(),
                            TsFqn.IdentifierPart.of(resolvedTable.name()))) {
                        c.selectedColumns.stream()
                                .filter(col -> col.name() != null)
                                .forEach(col -> result.add(new VisibleColumn(qualifier, col)));
                    }
                }
            } else {
                context.dbObjectProvider.getColumnsForTable(resolvedTable).stream()
                        .sorted(comparingInt(AcslDboColumn::position))
                        .forEach(col -> result.add(new VisibleColumn(qualifier, col)));
            }
        }

        // A sub-query's alias may be null; such columns later count as unqualified and are
        // inserted without a prefix.
        for (QuerySemantics subQuery : semantics.fromSubQueries) {
            subQuery.selectedColumns.stream()
                    .filter(col -> col.name() != null)
                    .forEach(col -> result.add(new VisibleColumn(subQuery.getAlias(), col)));
        }
        return result;
    }

    private static List<AcslCompletionItem> toVisibleColumnItems(AcslContext context,
                                                                 QuerySemantics semantics,
                                                                 List<VisibleColumn> columns) {
        // Groups by the platform-folded name, so `ID` and `id` fall into the same group where the
        // platform folds case.
        Map<String, List<VisibleColumn>> byName = new LinkedHashMap<>();
        for (VisibleColumn column : columns) {
            byName.computeIfAbsent(columnKey(context, column.column().name()), ignored -> new ArrayList<>())
                    .add(column);
        }
        Set<String> emittedAmbiguousGroups = new LinkedHashSet<>();
        // USING columns are matched by the same folded key, so `using (ID)` covers a column named
        // `id`.
        Set<String> usingColumns = usingColumns(context, semantics);

        List<AcslCompletionItem> result = new ArrayList<>();
        for (VisibleColumn column : columns) {
            String key = columnKey(context, column.column().name());
            List<VisibleColumn> group = byName.getOrDefault(key, List.of());
            // Example: tables a and b both have `id`, so the `id` group has qualifiers {a, b} and
            // is ambiguous; a column found only in a is emitted plain.
            if (!hasAmbiguousQualifiedSources(group)) {
                result.add(toColumnItem(context, column, false));
                continue;
            }
            // A column with no qualifier cannot be written in qualified form, so it is emitted
            // plain even inside an ambiguous group.
            if (column.qualifier() == null || column.qualifier().isBlank()) {
                result.add(toColumnItem(context, column, false));
                continue;
            }
            // A USING column may be written unqualified even though both sides have it, so only
            // the first occurrence is emitted, once.
            if (usingColumns.contains(key)) {
                if (emittedAmbiguousGroups.add(key)) {
                    result.add(toColumnItem(context, column, false));
                }
                continue;
            }
            // The first member of an ambiguous group emits `a.id` and `b.id` together; later
            // members find the key already recorded and add nothing.
            if (emittedAmbiguousGroups.add(key)) {
                for (VisibleColumn ambiguous : group) {
                    if (ambiguous.qualifier() != null && !ambiguous.qualifier().isBlank()) {
                        result.add(toColumnItem(context, ambiguous, true));
                    }
                }
            }
        }
        return result;
    }

    private static AcslCompletionItem toColumnItem(AcslContext context,
                                                   VisibleColumn visible,
                                                   boolean qualify) {
        AcslDboColumn column = visible.column();
        String columnInsert = AcslQuerySemantics.completionInsertText(context, column);
        // The qualifier is joined as-is, without re-quoting, in front of the column's own
        // completion text.
        String insertText = qualify && visible.qualifier() != null && !visible.qualifier().isBlank()
                ? visible.qualifier() + "." + columnInsert
                : columnInsert;
        return new AcslCompletionItem(insertText, column.name(), Kind.COLUMN, column.getDetails());
    }

    private static Set<String> usingColumns(AcslContext context, QuerySemantics semantics) {
        Set<String> result = new LinkedHashSet<>();
        // Scans only the text of this query's node, so USING clauses elsewhere in the source are
        // ignored.
        String text = queryText(context, semantics);
        Matcher matcher = USING_PATTERN.matcher(text);
        while (matcher.find()) {
            for (String part : matcher.group(1).split(",")) {
                TsFqn.IdentifierPart identifierPart = TsFqn.IdentifierPart.of(part.trim());
                if (!identifierPart.text().isBlank()) {
                    result.add(columnKey(context, identifierPart.text()));
                }
            }
        }
        return result;
    }

    private static String queryText(AcslContext context, QuerySemantics semantics) {
        if (semantics == null || semantics.getNode() == null) {
            return context.src;
        }
        // Byte offsets are halved to get string indices, i.e. each character is taken as two
        // bytes.
        int start = semantics.getNode().getStartByte() / 2;
        int end = semantics.getNode().getEndByte() / 2;
        // If the halved range is empty or falls outside the source, the whole source is scanned
        // instead.
        if (start >= 0 && end <= context.src.length() && start < end) {
            return context.src.substring(start, end);
        }
        return context.src;
    }

    private static String columnKey(AcslContext context, String name) {
        return context.platformSemantics.foldIdentifier(name, false, SqlIdentifierKind.COLUMN);
    }

    /**
     * Qualifiers are compared case-insensitively and blank ones ignored; the same table under one
     * qualifier twice is not ambiguous.
     */
    private static boolean hasAmbiguousQualifiedSources(List<VisibleColumn> columns) {
        Set<String> qualifiers = new LinkedHashSet<>();
        for (VisibleColumn column : columns) {
            if (column.qualifier() != null && !column.qualifier().isBlank()) {
                qualifiers.add(column.qualifier().toLowerCase(ENGLISH));
            }
        }
        return qualifiers.size() > 1;
    }

    private record VisibleColumn(String qualifier, AcslDboColumn column) {
    }

    private static List<AcslCompletionItem> prioritization(CslNode identifierNode, String src, List<AcslCompletionItem> result) {
        TreeNavigator.Output o = new TreeNavigator.Output();
        TreeNavigator.Output r = new TreeNavigator.Output();
        // Matches only `left = right` where both sides are plain object identifiers and the
        // comparison sits directly in a join condition.
        if (TreeNavigator.navigate(identifierNode,
                assertType("object_identifier"),
                UP, assertType("binary_expression"),
                branch(TreeNavigator.Words.childAtField("operator"), assertType("=")),
                branch(childAtField("left"), assertType("object_identifier"), out(o)),
                branch(childAtField("right"), assertType("object_identifier"), out(r)),
                UP, assertType("join_condition")) != null) {
            // Picks whichever operand is not the cursor's identifier.
            CslNode otherArg = o.t == identifierNode ? r.t : o.t;
            // Uses the other operand's simple_identifier child; e.g. for `o.cust_id = c.|` this
            // yields `cust_id`.
            String other = otherArg.getFirstChildByType("simple_identifier").getText(src).toLowerCase(ENGLISH);
            return result.stream().map(a -> {
                int priority = 0;

                String suggested = a.insertText().toLowerCase(ENGLISH);
                // E.g. suggestion `cust_id` against `cust_id` scores 10 here and 10 more below;
                // `c.cust_id` scores 10 here only via endsWith.
                if (suggested.startsWith(other) || suggested.endsWith(other)) {
                    priority += SOME_PRIORITY;
                }
                // E.g. suggestion `id` against `cust_id` scores 10 because `cust_id` ends with
                // `id`.
                if (other.startsWith(suggested) || other.endsWith(suggested)) {
                    priority += SOME_PRIORITY;
                }

                // Unboosted items are returned unchanged, keeping their original priority.
                if (priority == 0) {
                    return a;
                }
                return new AcslCompletionItem(a.insertText(), a.label(), a.kind(), a.details(), priority);
            }).toList();
        }
        return result;
    }

}
