/*
 * An immutable table name for completion, with helpers that walk alias chains and build dotted
 * names from whichever parts are known.
 */
package com.cynerix.treesitter.lab.autocomplete;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A table seen by completion: a database table, a CTE (schema {@code "CTE"}) or an alias (aliasTo set, only the
 * name filled).
 */
public record AcslDboTable(
        String name,
        String schema,
        String dataBase,
        AcslDboTable aliasTo)
{
    /**
     * Follows aliasTo links until it reaches a table without one.
     */
    public AcslDboTable resolveAlias() {
        // For alias a pointing to alias b pointing to table orders, a.resolveAlias() returns
        // orders.
        return aliasTo == null ? this : aliasTo.resolveAlias();
    }

    /**
     * database.schema.name, without the parts that are not known.
     */
    public String getFqn() {
        return join(dataBase, schema, name);
    }

    /**
     * database.schema, shown as the details of a table completion.
     */
    public String getTablePrefix() {
        return join(dataBase, schema);
    }

    private static String join(String... parts) {
        // Null parts are skipped, so dataBase null, schema dbo and name t give dbo.t.
        return Stream.of(parts).filter(Objects::nonNull).collect(Collectors.joining("."));
    }
}
