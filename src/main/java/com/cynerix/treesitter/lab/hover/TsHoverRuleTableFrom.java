/*
 * Builds markdown hover text that describes a table reference and its columns. The hover entry
 * point accepts an identifier only inside a from-clause table name and reads the full dotted name
 * from its object identifier. All public getTableInfo overloads converge on one private resolver.
 * That resolver sends multi-part names straight to the database catalog; single names are tried in
 * order against FROM tables, CTEs, FROM sub-queries and finally the catalog. Each hit is rendered
 * by generateInfo as a fenced title above a column table, while several matches produce a
 * candidate list instead.
 */
package com.cynerix.treesitter.lab.hover;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.AcslDboColumn;
import com.cynerix.treesitter.lab.autocomplete.AcslDboTable;
import com.cynerix.treesitter.lab.autocomplete.AcslQuerySemantics;
import com.cynerix.treesitter.lab.autocomplete.QuerySemantics;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.autocomplete.TsFqn;
import com.cynerix.treesitter.lab.autocomplete.TsFqn.IdentifierPart;

import java.util.List;
import java.util.stream.Collectors;

import static com.cynerix.treesitter.lab.SemanticUtils.escapeBackQuotes;
import static com.cynerix.treesitter.lab.SemanticUtils.sameIdentifier;
import static com.cynerix.treesitter.lab.ontology.OntoCslHoverUtils.escapeMarkdownTableCell;
import static com.cynerix.treesitter.lab.ontology.OntoCslHoverUtils.formatFencedCodeBlock;

public class TsHoverRuleTableFrom implements TsHoverRule {

    @Override
    public String getHoverInfo(AcslContext context, CslNode node) {
        // The chain must hold at every step: simple_identifier, its parent object_identifier in
        // the table_name field, then from_item_table, from_item and from_clause. Any break returns
        // null.
        CslNode fromClause = TreeNavigator.navigate(node,
                TreeNavigator.Words.assertType("simple_identifier"),
                TreeNavigator.Words.UP,
                TreeNavigator.Words.assertType("object_identifier"),
                TreeNavigator.Words.isField("table_name"),
                TreeNavigator.Words.UP,
                TreeNavigator.Words.assertType("from_item_table"),
                TreeNavigator.Words.UP,
                TreeNavigator.Words.assertType("from_item"),
                TreeNavigator.Words.UP,
                TreeNavigator.Words.assertType("from_clause"));
        if (fromClause == null) {
            return null;
        }

        CslNode objectIdentifier = TreeNavigator.navigate(node,
                TreeNavigator.Words.assertType("simple_identifier"),
                TreeNavigator.Words.UP,
                TreeNavigator.Words.assertType("object_identifier"));
        if (objectIdentifier == null) {
            objectIdentifier = TreeNavigator.navigate(node,
                    TreeNavigator.Words.assertType("simple_identifier"),
                    TreeNavigator.Words.UP,
                    TreeNavigator.Words.assertType("dotted_prefix"),
                    TreeNavigator.Words.UP,
                    TreeNavigator.Words.assertType("object_identifier"));
        }
        if (objectIdentifier == null) {
            return null;
        }

        TsFqn tableName = TsFqn.fromObjectIdentifier(objectIdentifier, context.src);
        return getTableInfo(context, tableName, sourceDisplay(tableName));
    }

    public static String getTableInfo(AcslContext context, String tableName) {
        return getTableInfo(context, tableName, false);
    }

    /**
     * The string forms convert the text into a name first. With allowSourceName set, sub-queries
     * may also match by their source name even when they carry an alias.
     */
    public static String getTableInfo(AcslContext context, String tableName, boolean allowSourceName) {
        TsFqn fqn = tableNameAsSemanticName(tableName);
        return getTableInfo(context, fqn, sourceDisplay(fqn), allowSourceName);
    }

    /**
     * Treats a quoted name as a single part and any other name as bare text.
     */
    private static TsFqn tableNameAsSemanticName(String tableName) {
        return IdentifierPart.of(tableName).quoted()
                ? new TsFqn(List.of(IdentifierPart.of(tableName)))
                : TsFqn.ofBare(tableName);
    }

    public static String getTableInfo(AcslContext context, TsFqn tableName) {
        return getTableInfo(context, tableName, null);
    }

    /**
     * Part texts are joined with dots, so parts a and b display as "a.b"; this string is used as
     * the hover title when supplied.
     */
    static String sourceDisplay(TsFqn name) {
        return name.parts().stream()
                .map(IdentifierPart::text)
                .collect(Collectors.joining("."));
    }

    public static String getTableInfo(AcslContext context, TsFqn tableName, String sourceDisplay) {
        return getTableInfo(context, tableName, sourceDisplay, false);
    }

    private static String getTableInfo(AcslContext context, TsFqn tableName, String sourceDisplay,
            boolean allowSourceName) {
        // An empty name yields null. Because FROM tables are checked first, an alias or FROM entry
        // wins over a CTE or sub-query of the same name, and the catalog is consulted last.
        if (tableName.size() == 0) {
            return null;
        }
        if (tableName.size() > 1) {
            return getDbTableInfo(context, tableName, sourceDisplay);
        }
        String leafName = tableName.leaf().text();
        String result = getFromTableInfo(context, tableName, sourceDisplay);
        if (result == null) {
            result = getCteTableInfo(context, leafName, sourceDisplay);
        }
        if (result == null) {
            result = getSubqueryInfo(context, leafName, sourceDisplay, allowSourceName);
        }
        if (result == null) {
            result = getDbTableInfo(context, tableName, sourceDisplay);
        }
        return result;
    }

    private static String getSubqueryInfo(AcslContext context, String tableName,
            String sourceDisplay, boolean allowSourceName) {
        for (QuerySemantics subQuery : context.semantics.fromSubQueries) {
            // A sub-query always matches by alias. It matches by name only when source names are
            // allowed or it has no alias. Example: for alias x over source y, hovering y matches
            // only when allowSourceName is true.
            boolean canMatchSourceName = allowSourceName
                    || subQuery.getAlias() == null || subQuery.getAlias().isBlank();
            if (!sameIdentifier(tableName, subQuery.getAlias())
                    && (!canMatchSourceName || !sameIdentifier(tableName, subQuery.getName()))) {
                continue;
            }
            // LLM sub-queries supply their own hover text as the title; other sub-queries are
            // titled from the source display or their alias.
            String title = "LLM".equals(subQuery.getType())
                    ? subQuery.getHoverInfo()
                    : "sub-query " + displayOr(sourceDisplay, subQuery.getAlias());
            return generateInfo(title, subQuery.selectedColumns);
        }
        return null;
    }

    private static String getCteTableInfo(AcslContext context, String name, String sourceDisplay) {
        // The first CTE with the same identifier is used; later duplicates are ignored.
        for (QuerySemantics cte : context.semantics.localCte) {
            if (sameIdentifier(cte.getName(), name)) {
                return generateInfo("CTE " + displayOr(sourceDisplay, cte.getName()),
                        cte.selectedColumns);
            }
        }
        return null;
    }

    private static String getFromTableInfo(AcslContext context, TsFqn tableName,
            String sourceDisplay) {
        List<AcslDboTable> matches = context.semantics.fromTables.stream()
                .filter(fromTable -> fromTableMatches(context, fromTable, tableName))
                .toList();
        // Two or more matching FROM entries are listed by their resolved full names instead of
        // describing one.
        if (matches.size() > 1) {
            return formatCandidateList("**Matching tables**",
                    matches.stream().map(t -> t.resolveAlias().getFqn()).toList());
        }
        if (matches.size() == 1) {
            AcslDboTable fromTable = matches.get(0);
            AcslDboTable resolved = fromTable.resolveAlias();
            // An alias reference is a single-part name equal to the alias of an aliased entry. Its
            // title uses the real full name, and the output is prefixed with the alias line.
            boolean aliasReference = fromTable.aliasTo() != null && tableName.size() == 1
                    && aliasMatches(context, fromTable.name(), tableName.leaf());
            // Entries whose resolved schema is "CTE" are described from the local CTE list. For
            // alias references the source display is dropped so the CTE's own name shows.
            if ("CTE".equals(resolved.schema())) {
                return getCteTableInfo(context, resolved.name(), aliasReference ? null : sourceDisplay);
            }
            String dbInfo = generateInfo(
                    aliasReference ? resolved.getFqn() : tableDisplay(tableName, sourceDisplay, resolved),
                    context.dbObjectProvider.getColumnsForTable(resolved));
            if (aliasReference) {
                return "**%s** table alias to\n%s".formatted(
                        escapeBackQuotes(aliasDisplay(fromTable.name())), dbInfo);
            }
            if (dbInfo != null) {
                return dbInfo;
            }
            return getCteTableInfo(context, fromTable.resolveAlias().name(), sourceDisplay);
        }
        return null;
    }

    public static String getDbTableInfo(AcslContext context, TsFqn tableName) {
        return getDbTableInfo(context, tableName, null);
    }

    public static String getDbTableInfo(AcslContext context, TsFqn tableName, String sourceDisplay) {
        // Catalog lookup: several hits become a candidate list, one hit is described, and none
        // returns null.
        List<AcslDboTable> dbTables = context.findDbTables(tableName);
        if (dbTables.size() > 1) {
            return formatCandidateList("**Matching tables**",
                    dbTables.stream().map(AcslDboTable::getFqn).toList());
        }
        if (dbTables.size() == 1) {
            AcslDboTable dbTable = dbTables.get(0);
            return generateInfo(tableDisplay(tableName, sourceDisplay, dbTable),
                    context.dbObjectProvider.getColumnsForTable(dbTable));
        }
        return null;
    }

    /**
     * The text as typed is shown only when it has at least as many parts as the resolved name. For
     * example, orders resolving to db.s.orders shows db.s.orders, while a typed three-part name
     * shows as typed.
     */
    private static String tableDisplay(TsFqn sourceName, String sourceDisplay, AcslDboTable resolved) {
        if (sourceName.size() >= fqnSize(resolved)) {
            return displayOr(sourceDisplay, resolved.getFqn());
        }
        return resolved.getFqn();
    }

    /**
     * This counts the non-null parts among database, schema and name, from 0 to 3.
     */
    private static int fqnSize(AcslDboTable table) {
        int result = 0;
        if (table.dataBase() != null) {
            result++;
        }
        if (table.schema() != null) {
            result++;
        }
        if (table.name() != null) {
            result++;
        }
        return result;
    }

    /**
     * A null or blank source display falls back to the given name.
     */
    private static String displayOr(String sourceDisplay, String fallback) {
        return sourceDisplay == null || sourceDisplay.isBlank() ? fallback : sourceDisplay;
    }

    /**
     * Example: title T with candidates x and y yields "T", then "- x" and "- y" on separate lines.
     */
    static String formatCandidateList(String title, List<String> candidates) {
        return title + "\n"
                + candidates.stream()
                        .map(candidate -> "- " + candidate)
                        .collect(Collectors.joining("\n"));
    }

    private static boolean fromTableMatches(AcslContext context, AcslDboTable fromTable, TsFqn query) {
        // Aliased entries match only single-part queries equal to their alias. Other entries
        // compare their resolved database, schema and name against the query through the context's
        // trailing-part match.
        if (fromTable.aliasTo() != null) {
            return query.size() == 1
                    && aliasMatches(context, fromTable.name(), query.leaf());
        }
        return context.matchesTrailingTableFqn(
                TsFqn.ofBare(
                        fromTable.resolveAlias().dataBase(),
                        fromTable.resolveAlias().schema(),
                        fromTable.resolveAlias().name()),
                query);
    }

    private static boolean aliasMatches(AcslContext context, String stored, IdentifierPart query) {
        return AcslQuerySemantics.semanticAliasMatches(context, stored, query);
    }

    private static String aliasDisplay(String stored) {
        return IdentifierPart.of(stored).text();
    }

    /**
     * A third description column appears only when at least one column has a non-blank
     * description, and the header cells are left blank. A column's function summary takes
     * precedence over its type, and a null type shows as empty. Named columns are escaped and
     * bolded; unnamed columns get an empty first cell.
     */
    public static String generateInfo(String tableName, List<AcslDboColumn> columns) {
        boolean hasDescriptions = columns.stream()
                .map(column -> column.resolveAlias().description())
                .anyMatch(description -> description != null && !description.isBlank());
        return formatFencedCodeBlock(tableName, "none") + "\n"
                + (hasDescriptions ? "|     |     |     |\n" : "|     |     |\n")
                + (hasDescriptions ? "| --- | --- | --- |\n" : "| --- | --- |\n")
                + columns.stream()
                        .map(column -> {
                            var resolved = column.resolveAlias();
                            String columnInfo;
                            if (resolved.functionSummary() != null) {
                                columnInfo = resolved.functionSummary();
                            } else {
                                columnInfo = resolved.type() == null ? "" : resolved.type();
                            }
                            String columnName = "";
                            if (column.name() != null) {
                                columnName = "**" + escapeMarkdownTableCell(
                                        escapeBackQuotes(column.name())) + "**";
                            }
                            if (hasDescriptions) {
                                return String.format("| %s | %s | %s |",
                                        columnName,
                                        escapeMarkdownTableCell(columnInfo),
                                        escapeMarkdownTableCell(resolved.description()));
                            }
                            return String.format("| %s | %s |",
                                    columnName, escapeMarkdownTableCell(columnInfo));
                        })
                        .collect(Collectors.joining("\n"));
    }
}
