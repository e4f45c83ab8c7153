/*
 * Holds the source, table provider, ontology index, dialect and identifier rules for one analysis,
 * and decides whether stored tables, columns and identifiers match names written in queries. Table
 * matching aligns the query's parts with the trailing parts of the stored database.schema.table
 * name, then uses the connection's default database and schema to narrow partly qualified names.
 * Identifier comparison goes to the dialect's SqlIdentifierSemantics, with raw and
 * case-insensitive fallbacks. semantics, thisFile and thisFileCslNode are set by callers, and
 * resolveFile needs thisFile.
 */
package com.cynerix.treesitter.lab.autocomplete;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.SqlDialect;
import com.cynerix.treesitter.lab.ontology.OntoAssetFile;
import com.cynerix.treesitter.lab.ontology.OntoCslIndex;
import com.cynerix.treesitter.lab.sql.SqlIdentifierKind;
import com.cynerix.treesitter.lab.sql.SqlIdentifierPart;
import com.cynerix.treesitter.lab.sql.SqlIdentifierSemantics;

import java.util.List;
import java.util.Objects;

/**
 * Context for analyzing source code and building query {@link QuerySemantics}.
 */
public class AcslContext
{
    public final String src;
    public QuerySemantics semantics;
    public OntoAssetFile thisFile;
    public CslNode thisFileCslNode;

    public final OntoCslIndex ontoCslIndex;
    public final AbstractAcslDboProvider dbObjectProvider;
    public final SqlDialect dialect;
    public final SqlIdentifierSemantics platformSemantics;
    public final String connectionDb;
    public final String connectionSchema;

    public AcslContext(
            String src,
            AbstractAcslDboProvider dbObjectProvider,
            OntoCslIndex ontoCslIndex,
            SqlDialect dialect,
            String connectionDb,
            String connectionSchema)
    {
        // Derives identifier rules from the dialect.
        this(src, dbObjectProvider, ontoCslIndex, dialect, SqlIdentifierSemantics.forDialect(dialect), connectionDb, connectionSchema);
    }

    public AcslContext(
            String src,
            AbstractAcslDboProvider dbObjectProvider,
            OntoCslIndex ontoCslIndex,
            SqlDialect dialect,
            SqlIdentifierSemantics platformSemantics,
            String connectionDb,
            String connectionSchema)
    {
        // Only the connection database and schema may be null, which means there is no default to
        // narrow by.
        this.src = Objects.requireNonNull(src);
        this.dbObjectProvider = Objects.requireNonNull(dbObjectProvider);
        this.ontoCslIndex = Objects.requireNonNull(ontoCslIndex);
        this.dialect = Objects.requireNonNull(dialect);
        this.platformSemantics = Objects.requireNonNull(platformSemantics);
        this.connectionDb = connectionDb;
        this.connectionSchema = connectionSchema;
    }

    public List<AcslDboTable> getAvailableDbTables() {
        return dbObjectProvider.getTableNames();
    }

    /**
     * Returns a table only when exactly one matches; no match or an ambiguous name gives null.
     */
    public AcslDboTable findDbTable(String name) {
        List<AcslDboTable> tables = findDbTables(TsFqn.ofBare(name));
        return tables.size() == 1 ? tables.get(0) : null;
    }

    public AcslDboTable findDbTable(TsFqn fqn) {
        List<AcslDboTable> tables = findDbTables(fqn);
        return tables.size() == 1 ? tables.get(0) : null;
    }

    public List<AcslDboTable> findDbTables(TsFqn fqn) {
        return this.dbObjectProvider.getTables(fqn, this);
    }

    /**
     * A null or empty query matches every table. Example with stored db1.s1.orders: query orders
     * must match the table part, and then the database and schema must equal the connection
     * defaults when those are set. Query s1.orders checks only the database, and a three-part
     * query needs no default check.
     */
    public boolean tableMatches(AcslDboTable table, TsFqn query) {
        if (query == null || query.size() == 0) {
            return true;
        }

        TsFqn stored = TsFqn.ofBare(table.dataBase(), table.schema(), table.name());
        if (!matchesTrailingTableFqn(stored, query)) {
            return false;
        }

        if (query.size() >= 3) {
            return true;
        }
        if (query.size() == 2) {
            // When connectionDb is set, a table with a null database fails here, because
            // defaultMatches returns false on null.
            return connectionDb == null || defaultMatches(table.dataBase(), connectionDb);
        }
        return defaultMatchesIfPresent(table.dataBase(), this.connectionDb)
                && defaultMatchesIfPresent(table.schema(), this.connectionSchema);
    }

    public boolean columnMatches(AcslDboColumn column, TsFqn.IdentifierPart query) {
        return identifierMatches(column.name(), query, SqlIdentifierKind.COLUMN);
    }

    public boolean identifierMatches(String stored, TsFqn.IdentifierPart query) {
        return identifierMatches(stored, query, SqlIdentifierKind.GENERAL);
    }

    public boolean identifierMatches(String stored, TsFqn.IdentifierPart query, SqlIdentifierKind kind) {
        return platformSemantics.identifierMatches(stored, toSqlIdentifierPart(query), kind);
    }

    private static SqlIdentifierPart toSqlIdentifierPart(TsFqn.IdentifierPart query) {
        return query == null ? null : new SqlIdentifierPart(query.text(), query.quoted());
    }

    /**
     * Aligns the query with the end of the stored name. For stored size 3 and query size 2, the
     * offset is 1: query part 0 is compared with stored part 1 as SCHEMA, and query part 1 with
     * stored part 2 as TABLE. A longer query never matches.
     */
    public boolean matchesTrailingTableFqn(TsFqn stored, TsFqn query) {
        if (query.size() > stored.size()) {
            return false;
        }
        int offset = stored.size() - query.size();
        for (int i = 0; i < query.size(); i++) {
            if (!identifierMatches(stored.parts().get(offset + i).text(), query.parts().get(i), tableFqnKind(offset + i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The kind depends on the position in the stored name; any index of 2 or more counts as TABLE.
     */
    private static SqlIdentifierKind tableFqnKind(int storedPartIndex) {
        return switch (storedPartIndex) {
            case 0 -> SqlIdentifierKind.DATABASE;
            case 1 -> SqlIdentifierKind.SCHEMA;
            default -> SqlIdentifierKind.TABLE;
        };
    }

    /**
     * Exact, case-sensitive comparison against the stored string as written, or against the text
     * IdentifierPart.of extracts from it.
     */
    public boolean identifierMatchesRaw(String stored, TsFqn.IdentifierPart query) {
        if (stored == null || query == null) {
            return false;
        }
        TsFqn.IdentifierPart storedPart = TsFqn.IdentifierPart.of(stored);
        return stored.equals(query.text()) || storedPart.text().equals(query.text());
    }

    /**
     * Tries the platform rule, then the raw match, and finally a case-insensitive match on the
     * parsed stored text. A quoted query never gets the last fallback.
     */
    public boolean identifierMatchesLoose(String stored, TsFqn.IdentifierPart query) {
        if (identifierMatches(stored, query) || identifierMatchesRaw(stored, query)) {
            return true;
        }
        if (stored == null || query == null || query.quoted()) {
            return false;
        }
        return TsFqn.IdentifierPart.of(stored).text().equalsIgnoreCase(query.text());
    }

    private boolean defaultMatchesIfPresent(String stored, String connectionValue) {
        return connectionValue == null || defaultMatches(stored, connectionValue);
    }

    /**
     * Folds the connection value with the platform rules for a GENERAL identifier, keeping its
     * quoting, and compares it exactly with the stored name; a null on either side gives false.
     */
    public boolean defaultMatches(String stored, String connectionValue) {
        if (stored == null || connectionValue == null) {
            return false;
        }
        TsFqn.IdentifierPart connectionPart = TsFqn.IdentifierPart.of(connectionValue);
        return stored.equals(platformSemantics.foldIdentifier(
                connectionPart.text(),
                connectionPart.quoted(),
                SqlIdentifierKind.GENERAL
        ));
    }

    /**
     * Needs thisFile to be set; ids other than this file's are looked up in the ontology index.
     */
    public OntoAssetFile resolveFile(String fileId) {
        if (fileId.equals(thisFile.getCatalogEnitiyId())) {
            return thisFile;
        }
        return ontoCslIndex.getFile(fileId);
    }
}
