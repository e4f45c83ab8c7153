/*
 * A mutable record of one query's scope: public lists that a builder fills with CTEs, FROM tables,
 * sub-queries and columns, plus a name, an alias and a link to the enclosing query. Only type and
 * node are fixed at construction. The rest is set afterwards, so its getters return null until
 * then. findTable and getHoverInfo read this state for completion and hover.
 */
package com.cynerix.treesitter.lab.autocomplete;

import com.cynerix.treesitter.csl.CslNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * What one query (statement, CTE, sub-query or LLM relation) declares and sees; filled by
 * {@link AcslQuerySemantics}.
 */
public class QuerySemantics
{
    public final List<QuerySemantics> previousCte = new ArrayList<>();
    public final List<QuerySemantics> localCte = new ArrayList<>();
    public final List<AcslDboTable> fromTables = new ArrayList<>();
    public final List<QuerySemantics> fromSubQueries = new ArrayList<>();
    public final List<AcslDboColumn> availableColumns = new ArrayList<>();
    public final List<AcslDboColumn> selectedColumns = new ArrayList<>();

    private final String type;
    private final CslNode node;
    private String name;
    private String alias;
    private QuerySemantics parentQuery;

    /**
     * @param type null for a top-level query, else "CTE", {@link AcslQuerySemantics#SUB_QUERY} or
     *     {@link AcslQuerySemantics#LLM_RELATION}
     */
    public QuerySemantics(String type, CslNode node)
    {
        this.type = type;
        this.node = node;
    }

    public String getType()
    {
        return type;
    }

    public CslNode getNode()
    {
        return node;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public QuerySemantics getParentQuery()
    {
        return parentQuery;
    }

    public void setParentQuery(QuerySemantics parentQuery)
    {
        this.parentQuery = parentQuery;
    }

    /**
     * The FROM table of this query with that name (unquoted text), or null.
     */
    public AcslDboTable findTable(String tableName)
    {
        // The first FROM table wins whose name, reduced by TsFqn.IdentifierPart.of(...).text(),
        // equals tableName exactly. tableName itself is not reduced, so callers must pass it
        // already unquoted.
        return fromTables.stream()
                .filter(t -> TsFqn.IdentifierPart.of(t.name()).text().equals(tableName))
                .findFirst()
                .orElse(null);
    }

    /**
     * Title of the query in a hover: its type, name and alias, e.g. "LLM Summaries s".
     */
    public String getHoverInfo()
    {
        // Null and blank parts are dropped, so a top-level query named orders with no alias gives
        // just "orders".
        return Stream.of(type, name, alias)
                .filter(Objects::nonNull)
                .filter(s -> !s.isBlank())
                .collect(Collectors.joining(" "));
    }
}
