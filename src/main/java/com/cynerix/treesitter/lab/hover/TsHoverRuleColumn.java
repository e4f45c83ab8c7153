/*
 * Builds markdown hover text for a column reference in a SQL select, resolving it against the
 * query semantics held in the context. getHoverInfo uses the tree shape to tell an alias after AS,
 * a column in the select list, and a bare identifier elsewhere apart. It then splits the object
 * identifier into a leaf column name and an optional qualifier. Lookup goes through
 * gatherColumnsLoose: one match is formatted by genColumnInfo, and several become a candidate list
 * unless a USING clause names the column. genColumnInfo follows alias and base-column links until
 * it reaches a table column, a function-declared column or a bare type.
 */
package com.cynerix.treesitter.lab.hover;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.SemanticUtils;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.AcslDboColumn;
import com.cynerix.treesitter.lab.autocomplete.AcslDboTable;
import com.cynerix.treesitter.lab.autocomplete.AcslQuerySemantics;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.autocomplete.TsFqn;

import java.util.List;
import java.util.regex.Pattern;

public class TsHoverRuleColumn implements TsHoverRule {
    @Override
    public String getHoverInfo(AcslContext context, CslNode currentNode) {
        // check table
        var nodeTable = TreeNavigator.navigate(currentNode,
                TreeNavigator.Words.assertType("simple_identifier"),
                TreeNavigator.Words.UP,
                TreeNavigator.Words.assertType("object_identifier"),
                TreeNavigator.Words.isField("table_name"),
                TreeNavigator.Words.UP,
                TreeNavigator.Words.assertType("from_item_table")
        );
        if (nodeTable != null) {
            // hovering over the table name handled in TsHoverRuleTable
            return null;
        }

        // check scalar select
        {
            CslNode selectExpressionNode;
            String alias;
            // select `some_table`.`some_column` as `xxx`
            alias = null;
            // Cursor on an alias name: a simple identifier under as_alias under
            // select_list_element. In that case the aliased expression is used only when it is a
            // lone object identifier.
            selectExpressionNode = TreeNavigator.navigate(currentNode,
                    TreeNavigator.Words.assertType("simple_identifier"),
                    TreeNavigator.Words.UP, // as_alias
                    TreeNavigator.Words.assertType("as_alias"),
                    TreeNavigator.Words.UP, // select exp node
                    TreeNavigator.Words.assertType("select_list_element")
            );
            CslNode identifierNode;
            if (selectExpressionNode != null) {
                // found alias, we do not use scalar_function_argument - if we can't find a simple form
                alias = currentNode.getText(context.src);
                if (alias == null) {
                    return null;
                }
                // When this finds no object identifier, for example because the expression is a
                // function call, identifierNode stays null and the alias is matched against the
                // selected columns instead.
                identifierNode = TreeNavigator.navigate(selectExpressionNode,
                        TreeNavigator.Words.theOnlyChildOfType("object_identifier")
                );
            } else {

                // usual identifier - not alias
                identifierNode = TreeNavigator.navigate(currentNode,
                        TreeNavigator.Words.assertType("simple_identifier"),
                        TreeNavigator.Words.UP, // object_identifier
                        TreeNavigator.Words.assertType("object_identifier")
                );


                // check is scalar expressions - like `some_table`.`some_column` or `some_column` but not `some_table`.`*`
                selectExpressionNode = TreeNavigator.navigate(currentNode,
                        TreeNavigator.Words.assertType("simple_identifier"),
                        TreeNavigator.Words.UP, // object_identifier
                        TreeNavigator.Words.assertType("object_identifier"),
                        TreeNavigator.Words.UP, // select exp node
                        TreeNavigator.Words.assertType("select_list_element")
                );


                if (identifierNode == null) {
                    // some implicitly scalar function
                    return null;
                }
            }

            if (identifierNode != null) {
                var identifier = TsFqn.fromObjectIdentifier(identifierNode, context.src);
                // An identifier with no parts gives no hover.
                if (identifier.size() == 0) {
                    return null;
                }
                var columnName = identifier.leaf();
                // For `t`.`c` the leaf is c and the prefix is t; for a plain `c` the prefix is
                // null.
                var prefix = identifier.size() > 1 ? identifier.parent() : null;
                // A bare name outside the select list may mean a select alias as well as a source
                // column, so it takes the dedicated path.
                if (selectExpressionNode == null && prefix == null) {
                    return genUnqualifiedColumnInfo(context, currentNode, columnName);
                }

                // this SELECT a from something
                if (!columnName.quoted() && "from".equalsIgnoreCase(columnName.text())) {
                    return null;
                }

                // The qualifier supplies the table display only when it has two or more parts;
                // otherwise genColumnInfo derives the table name from the resolved column.
                var simpleForm = genSimpleFormInfo(context, prefix, columnName, columnName.text(), sourceTableDisplay(prefix));
                if (alias != null) {
                    // If the source column can't be resolved, the alias hover still names the raw
                    // column text.
                    if (simpleForm != null) {
                        return "**%s** column alias to\\\n%s".formatted(SemanticUtils.escapeBackQuotes(alias), simpleForm);
                    }
                    return "**%s** column alias to\\\n**%s**".formatted(SemanticUtils.escapeBackQuotes(alias),
                            SemanticUtils.escapeBackQuotes(columnName.text())
                    );
                } else {
                    return simpleForm;
                }
            } else {
                if (alias != null) {
                    // The alias stands over a non-identifier expression: the first selected column
                    // whose name loosely matches the alias is shown.
                    for (var c : context.semantics.selectedColumns) {
                        if (context.identifierMatchesLoose(c.name(), TsFqn.IdentifierPart.of(alias))) {
                            return genColumnInfo(context, c);
                        }
                    }
                }
                return null;
            }
        }
    }

    /**
     * Resolves a bare name that may be a select alias or a source column. With no matching alias
     * the source info is returned. Inside GROUP BY, HAVING or QUALIFY, a source column that
     * resolves wins. Otherwise the alias column is shown under the hovered text. E.g. in `select
     * x+1 as a from t group by a`, hovering the last a shows t's column a if t has one.
     */
    private static String genUnqualifiedColumnInfo(AcslContext context, CslNode currentNode, TsFqn.IdentifierPart columnName) {
        AcslDboColumn aliasColumn = null;
        for (var c : context.semantics.selectedColumns) {
            if (context.identifierMatchesLoose(c.name(), columnName)) {
                aliasColumn = c;
                break;
            }
        }
        String dbInfo = genSimpleFormInfo(context, null, columnName, columnName.text(), null);
        if (aliasColumn == null) {
            return dbInfo;
        }
        if (dbInfo != null && isColumnWinsClause(currentNode)) {
            return dbInfo;
        }
        return genColumnInfo(context, aliasColumn, columnName.text());
    }

    /**
     * Collects the columns that match the optional prefix and the name. Several matches become a
     * "Matching columns" list of per-candidate lines with blank lines dropped. The exception is
     * when the query names the column in USING(...): the join merges the candidates, so a single
     * table-backed column is shown. Zero matches give null through genColumnInfo.
     */
    private static String genSimpleFormInfo(AcslContext context, TsFqn prefix, TsFqn.IdentifierPart columnName,
                                            String sourceColumnDisplay, String sourceTableDisplay) {
        // its is probably a simple form
        // `some_table`.`some_column` as xx
        // `some_column` as xx

        AcslDboColumn column = null;
        var found = AcslQuerySemantics.gatherColumnsLoose(context, context.semantics, prefix, columnName);
        if (found.size() > 1) {
            if (isUsingColumn(context, columnName)) {
                return genColumnInfo(context, usingColumnDisplaySource(found), sourceColumnDisplay, sourceTableDisplay);
            }
            return TsHoverRuleTableFrom.formatCandidateList(
                    "**Matching columns**",
                    found.stream().map(f -> genColumnCandidateInfo(context, f)).filter(s -> s != null && !s.isBlank()).toList()
            );
        } else if (!found.isEmpty()) {
            column = found.get(0);
        }
        return genColumnInfo(context, column, sourceColumnDisplay, sourceTableDisplay);
    }

    /**
     * Picks the first candidate that traces back to a table through its base columns, and
     * otherwise the first candidate. Callers pass lists of more than one element.
     */
    private static AcslDboColumn usingColumnDisplaySource(List<AcslDboColumn> columns) {
        for (var column : columns) {
            var dbColumn = dbBackedColumn(column);
            if (dbColumn != null) {
                return dbColumn;
            }
        }
        return columns.get(0);
    }

    /**
     * Follows baseColumn links until it reaches a column with a table; returns null when the chain
     * ends without one.
     */
    private static AcslDboColumn dbBackedColumn(AcslDboColumn column) {
        if (column == null) {
            return null;
        }
        if (column.table() != null) {
            return column;
        }
        return dbBackedColumn(column.baseColumn());
    }

    private static String genColumnInfo(AcslContext context, AcslDboColumn column) {
        return genColumnInfo(context, column, column == null ? null : column.name());
    }

    private static String genColumnInfo(AcslContext context, AcslDboColumn column, String columnDisplayName) {
        return genColumnInfo(context, column, columnDisplayName, null);
    }

    /**
     * Null in gives null out. A non-alias column using LLM schema identifier rules shows its
     * stored name rather than the hovered text. Branch order fixes the format: alias (recursing
     * into its target), table column as name, type and (table), function-declared column, base
     * column, name only, function summary, and finally a bare type.
     */
    private static String genColumnInfo(AcslContext context, AcslDboColumn column, String columnDisplayName, String sourceTableDisplay) {
        if (column == null) {
            return null;
        }
        var displayName = column.aliasTo() == null && column.usesLlmSchemaIdentifierSemantics()
                ? column.name()
                : columnDisplayName;
        var description = column.resolveAlias().description();
        // A backslash before the newline is a markdown hard line break, so the description shows
        // on its own line. A null or blank description adds nothing.
        var descriptionSuffix = description == null || description.isBlank() ? "" : "\\\n" + description;
        if (column.aliasTo() != null) {
            return "**%s** column alias to\\\n%s".formatted(
                    SemanticUtils.escapeBackQuotes(displayName),
                    genColumnInfo(context, column.aliasTo())
            );
        } else if (column.table() != null) {
            return String.format(
                    "**%s** %s (%s)%s",
                    SemanticUtils.escapeBackQuotes(displayName),
                    column.type() == null ? "" : column.type(),
                    sourceTableDisplay == null ? displayTableName(context, column.table()) : sourceTableDisplay,
                    descriptionSuffix
            );
        } else if (column.declaredIn() != null && column.declaredIn().getType() != null) {
            // scalar function
            if (column.functionSummary() != null) {
                return String.format(
                        "%s%s (%s)%s",
                        column.functionSummary(),
                        column.resolveAlias().type() == null ? "" : " " + column.resolveAlias().type(),
                        column.declaredIn().getHoverInfo(),
                        descriptionSuffix
                );
            } else {
                return String.format(
                        "**%s**%s (%s)%s",
                        SemanticUtils.escapeBackQuotes(displayName),
                        column.resolveAlias().type() == null ? "" : " " + column.resolveAlias().type(),
                        column.declaredIn().getHoverInfo(),
                        descriptionSuffix
                );
            }
        } else if (column.baseColumn() != null) {
            // The base column is formatted under its own name; the display name and table display
            // passed in are dropped.
            return genColumnInfo(context, column.baseColumn());
        } else if (column.name() != null) {
            return String.format(
                    "**%s** %s%s",
                    SemanticUtils.escapeBackQuotes(displayName),
                    column.type() == null ? "" : column.type(),
                    descriptionSuffix
            );
        } else if (column.functionSummary() != null) {
            return String.format(
                    "%s%s",
                    column.functionSummary(),
                    column.type() == null ? "" : " " + column.type()
            );
        } else if (column.type() != null) {
            return column.type();
        } else {
            return null;
        }  // its unexpected usually
    }

    /**
     * Only qualifiers of two or more parts, such as schema.table, get an explicit display. A
     * one-part table or alias prefix returns null, so the table name comes from the resolved
     * column.
     */
    private static String sourceTableDisplay(TsFqn prefix) {
        if (prefix == null || prefix.size() <= 1) {
            return null;
        }
        return TsHoverRuleTableFrom.sourceDisplay(prefix);
    }

    /**
     * One line per candidate in an ambiguity list, each naming its source: the table's full name,
     * or the declaring object's name for function-declared columns. The fallback passes a null
     * context, so displayTableName would return the full name.
     */
    private static String genColumnCandidateInfo(AcslContext context, AcslDboColumn column) {
        if (column == null) {
            return null;
        }
        var resolved = column.resolveAlias();
        if (resolved.table() != null) {
            return genColumnInfo(context, resolved, resolved.name(), resolved.table().getFqn());
        }
        if (resolved.declaredIn() != null && resolved.declaredIn().getName() != null && resolved.name() != null) {
            return genColumnInfo(context, resolved, resolved.name(), resolved.declaredIn().getName());
        }
        return genColumnInfo(null, column);
    }

    /**
     * Shows only the leaf name when exactly one available db table has that name and the name
     * differs from the table's database and schema. Otherwise it shows the full name. E.g. a table
     * orders unique among the tables shows orders, while two orders tables in different schemas
     * show their full names.
     */
    private static String displayTableName(AcslContext context, AcslDboTable table) {
        if (context == null) {
            return table.getFqn();
        }
        var sameLeafCount = context.getAvailableDbTables().stream()
                .filter(t -> table.name().equals(t.name()))
                .count();
        if (table.name() != null && (table.name().equals(table.dataBase()) || table.name().equals(table.schema()))) {
            return table.getFqn();
        }
        return sameLeafCount == 1 ? TsFqn.IdentifierPart.of(table.name()).text() : table.getFqn();
    }

    /**
     * True when the node lies anywhere inside GROUP BY, HAVING or QUALIFY, where a source column
     * beats a select alias of the same name.
     */
    private static boolean isColumnWinsClause(CslNode node) {
        return TreeNavigator.findParentOfType(node, "group_by_clause") != null
                || TreeNavigator.findParentOfType(node, "having_clause") != null
                || TreeNavigator.findParentOfType(node, "qualify_clause") != null;
    }

    private static boolean isUsingColumn(AcslContext context, TsFqn.IdentifierPart columnName) {
        if (context == null || columnName == null) {
            return false;
        }
        // Case-insensitive, dot-all search for `using (` followed by the column name as a whole
        // word before the closing parenthesis. The name is quoted, so regex characters in it match
        // literally. E.g. `join b using (id, x)` matches for both id and x.
        var pattern = Pattern.compile("(?is)\\busing\\s*\\([^)]*\\b" + Pattern.quote(columnName.text()) + "\\b");
        return pattern.matcher(queryText(context)).find();
    }

    private static String queryText(AcslContext context) {
        if (context.semantics == null || context.semantics.getNode() == null) {
            return context.src;
        }
        // Halving the node offsets treats the source as two bytes per Java char, as when it is
        // parsed as UTF-16. An out-of-range or empty span falls back to the whole source text.
        int start = context.semantics.getNode().getStartByte() / 2;
        int end = context.semantics.getNode().getEndByte() / 2;
        if (start < 0 || end > context.src.length() || start >= end) {
            return context.src;
        }
        return context.src.substring(start, end);
    }
}
