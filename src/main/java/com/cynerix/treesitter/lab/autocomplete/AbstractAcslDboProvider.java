/*
 * Base for supplying database tables and columns to autocomplete: subclasses implement the Impl
 * lookups, and the final methods cache their results. The table list is fetched once and kept as
 * an immutable copy, and columns are cached per table name or FQN in a single map.
 */
package com.cynerix.treesitter.lab.autocomplete;

import com.cynerix.treesitter.lab.SemanticUtils;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractAcslDboProvider
{
    /**
     * Stays null until the first getTableNames call, after which the provider is never asked
     * again.
     */
    private ImmutableList<AcslDboTable> allTables;
    private final Map<String, List<AcslDboColumn>> columnsByTable = new HashMap<>();

    public abstract List<AcslDboTable> getTableNamesImpl();
    public abstract List<AcslDboColumn> getColumnsForTableImpl(String tableName);

    /**
     * Column lookup for a table object. By default delegates to the lookup by table name;
     * implementations may override it.
     */
    protected List<AcslDboColumn> getColumnsForTableImpl(AcslDboTable table) {
        return getColumnsForTableImpl(table.name());
    }

    /**
     * Strips one quote layer, then matches names exactly with case; the first match or null.
     */
    public final AcslDboTable getTable(String tableName) {
        String openedTableName = SemanticUtils.openBackQuotes(tableName);
        return getTableNames().stream()
            .filter(t -> t.name().equals(openedTableName)).findFirst().orElse(null);
    }

    /**
     * Which tables match is decided entirely by the context's tableMatches.
     */
    public final List<AcslDboTable> getTables(TsFqn fqn, AcslContext context) {
        return getTableNames().stream()
                .filter(t -> context.tableMatches(t, fqn))
                .toList();
    }

    public final ImmutableList<AcslDboTable> getTableNames() {
        if (allTables == null) {
            allTables = ImmutableList.copyOf(getTableNamesImpl());
        }

        return allTables;
    }

    public final List<AcslDboColumn> getColumnsForTable(String tableName) {
        tableName = SemanticUtils.openBackQuotes(tableName);
        // Names and FQNs share one map, so a bare name equal to an FQN string would share an
        // entry. A null result from the Impl is not stored, so it is requested again next time.
        return columnsByTable.computeIfAbsent(tableName, this::getColumnsForTableImpl);
    }

    public final List<AcslDboColumn> getColumnsForTable(AcslDboTable table) {
        return columnsByTable.computeIfAbsent(table.getFqn(), ignored -> getColumnsForTableImpl(table));
    }
}
