/*
 * Parses a query with the CSL tree-sitter parser and answers completion and hover requests at a
 * cursor offset. getCompletionResult and getHover take the same path: parse, fill parent links,
 * record the query into a fresh OntoAssetFile, find the node at the cursor, then build an
 * AcslContext in getContext before handing off to AcslAllRules or TsHoverAllRules.
 * toAcslDbObjectProvider adapts the platform's database object provider, so table and column
 * lookups made during rule evaluation reach the platform. Each call opens and closes its own
 * parser, and the only state kept between calls is the dialect fixed at construction.
 */
package com.quabevel.amp.platformplugin.parsing;

import com.quabevel.pro.platform.commonapi.sql.parsing.PlatformDbObject;
import com.quabevel.pro.platform.commonapi.sql.parsing.PlatformDbObjectProvider;
import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.CslParser;
import com.cynerix.treesitter.csl.SqlDialect;
import com.cynerix.treesitter.lab.autocomplete.AbstractAcslDboProvider;
import com.cynerix.treesitter.lab.autocomplete.AcslAllRules;
import com.cynerix.treesitter.lab.autocomplete.AcslCompletionItem;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.AcslDboColumn;
import com.cynerix.treesitter.lab.autocomplete.AcslDboTable;
import com.cynerix.treesitter.lab.autocomplete.AcslQuerySemantics;
import com.cynerix.treesitter.lab.autocomplete.AcslUtils;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.hover.TsHoverAllRules;
import com.cynerix.treesitter.lab.ontology.OntoAssetFile;
import com.cynerix.treesitter.lab.ontology.OntoCslIndex;
import com.cynerix.treesitter.lab.ontology.OntoCslUtils;
import com.cynerix.treesitter.lab.sql.SqlIdentifierSemantics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TsCompletePrompter {
    /**
     * Used both for parsing and for the default identifier semantics, so one instance always
     * serves a single dialect.
     */
    private final SqlDialect sqlDialect;

    /**
     * allowLegacyFallback is true when no node lies at the cursor, or when the cursor node has a
     * notCslSentence ancestor; otherwise it is false.
     */
    public record CompletionResult(List<AcslCompletionItem> items, boolean allowLegacyFallback) {
    }

    public TsCompletePrompter(SqlDialect sqlDialect) {
        this.sqlDialect = sqlDialect;
    }

    public SqlDialect getSqlDialect() {
        return sqlDialect;
    }

    /**
     * Overload that drops the fallback flag and keeps only the items, using semantics derived from
     * the dialect.
     */
    public List<AcslCompletionItem> getCompletions(String thisCatalogId, String query, int cursorPosition, PlatformDbObjectProvider dbObjectProvider, OntoCslIndex semIndex) {
        return getCompletionResult(thisCatalogId, query, cursorPosition, dbObjectProvider, semIndex).items();
    }

    public List<AcslCompletionItem> getCompletions(String thisCatalogId, String query, int cursorPosition, PlatformDbObjectProvider dbObjectProvider, OntoCslIndex semIndex, SqlIdentifierSemantics platformSemantics) {
        return getCompletionResult(thisCatalogId, query, cursorPosition, dbObjectProvider, semIndex, platformSemantics).items();
    }

    /**
     * When the caller gives no identifier semantics, they are derived from the dialect passed to
     * the constructor.
     */
    public CompletionResult getCompletionResult(String thisCatalogId, String query, int cursorPosition, PlatformDbObjectProvider dbObjectProvider, OntoCslIndex semIndex) {
        return getCompletionResult(thisCatalogId, query, cursorPosition, dbObjectProvider, semIndex, SqlIdentifierSemantics.forDialect(sqlDialect));
    }

    public CompletionResult getCompletionResult(String thisCatalogId, String query, int cursorPosition, PlatformDbObjectProvider dbObjectProvider, OntoCslIndex semIndex, SqlIdentifierSemantics platformSemantics) {
        // A new parser is made for every call and closed when the method returns, so the whole
        // query text is parsed each time.
        try (var parser = new CslParser()) {
            parser.incrementalParse(query, null, sqlDialect);
            var root = parser.getCurrentCslRootNode();
            // Parent links are filled first because later steps, such as findParentOfType, start
            // at the cursor node and look at its ancestors.
            AcslUtils.fillParents(root);
            // A fresh in-memory file for this catalog id, with no project or parent directory yet;
            // understandCodeFile records what the query declares into it, and getContext fills the
            // rest.
            var thisOntoFile = new OntoAssetFile(thisCatalogId, null);
            OntoCslUtils.understandCodeFile(query, root, thisOntoFile);
            var cursorNode = AcslUtils.findNodeAt(root, cursorPosition);
            // No node at the offset gives an empty item list with fallback allowed, and the rules
            // are never consulted.
            if (cursorNode == null) {
                return new CompletionResult(List.of(), true);
            }
            var context = getContext(thisCatalogId, query, dbObjectProvider, semIndex, cursorNode, thisOntoFile, root, platformSemantics);
            // The cursor node's text is read from context.src, so this must follow getContext; it
            // is stored on the node under the CURSOR key before the rules run.
            cursorNode.putData("CURSOR", cursorNode.getText(context.src));

            var rules = new AcslAllRules(true);
            // Each call attaches its own empty debug list, so nothing collected there is shared
            // between requests.
            rules.setDbgData(new ArrayList<>());
            var allowLegacyFallback = TreeNavigator.findParentOfType(cursorNode, "notCslSentence") != null;
            return new CompletionResult(rules.getItems(context, cursorNode, cursorPosition), allowLegacyFallback);
        }
    }

    public String getHover(String thisCatalogId, String query, int cursorPosition, PlatformDbObjectProvider dbObjectProvider, OntoCslIndex semIndex) {
        return getHover(thisCatalogId, query, cursorPosition, dbObjectProvider, semIndex, SqlIdentifierSemantics.forDialect(sqlDialect));
    }

    public String getHover(String thisCatalogId, String query, int cursorPosition, PlatformDbObjectProvider dbObjectProvider, OntoCslIndex semIndex, SqlIdentifierSemantics platformSemantics) {
        try (var parser = new CslParser()) {
            parser.incrementalParse(query, null, sqlDialect);
            var root = parser.getCurrentCslRootNode();
            AcslUtils.fillParents(root);
            var thisFile = new OntoAssetFile(thisCatalogId, null);
            OntoCslUtils.understandCodeFile(query, root, thisFile);
            var cursorNode = AcslUtils.findNodeAt(root, cursorPosition);
            // Hover returns null, not an empty string, when nothing lies at the offset.
            if (cursorNode == null) return null;
            var context = getContext(thisCatalogId, query, dbObjectProvider, semIndex, cursorNode, thisFile, root, platformSemantics);
            return TsHoverAllRules.findHoverInfo(context, cursorNode);
        }
    }

    /**
     * Builds the rule context: wraps the platform provider, passes the connection's database and
     * schema, attaches the parsed file and its root, then copies project and parent directory from
     * the index entry for thisCatalogId. Both become null when the index has no such entry. Query
     * semantics run last because AcslQuerySemantics.understand receives this partly filled
     * context.
     */
    private AcslContext getContext(String thisCatalogId, String query, PlatformDbObjectProvider dbObjectProvider, OntoCslIndex semIndex, CslNode cursorNode, OntoAssetFile thisFile, CslNode root, SqlIdentifierSemantics platformSemantics) {
        var queryNode = AcslUtils.findQueryNode(cursorNode);
        // dbObjectProvider is used directly here, so it must not be null; the same holds for
        // semIndex below.
        var result = new AcslContext(query, toAcslDbObjectProvider(dbObjectProvider), semIndex, sqlDialect, platformSemantics, dbObjectProvider.getConnectionDatabase(), dbObjectProvider.getConnectionSchema());
        result.thisFile = thisFile;
        result.thisFileCslNode = root;
        var catalogVersion = semIndex.getFileOrNull(thisCatalogId);
        result.thisFile.setProject(catalogVersion == null ? null : catalogVersion.getProject());
        result.thisFile.setParendDirId(catalogVersion == null ? null : catalogVersion.getParendDirId());

        result.semantics = AcslQuerySemantics.understand(queryNode, result);
        return result;
    }

    /**
     * Adapts the platform provider to the Acsl provider base class; each Impl method asks the
     * platform provider when it is called.
     */
    public static AbstractAcslDboProvider toAcslDbObjectProvider(PlatformDbObjectProvider platformDbObjectProvider) {
       return new AbstractAcslDboProvider() {
            @Override
            public List<AcslDboTable> getTableNamesImpl() {
                var tables = platformDbObjectProvider.getTables();
                // Each platform table becomes an Acsl table with its name, schema and database;
                // the fourth argument is always null here.
                return tables.stream().map(pt -> new AcslDboTable(pt.name(), pt.schema(), pt.database(), null)).toList();
            }

            @Override
            public List<AcslDboColumn> getColumnsForTableImpl(String tableName) {
                // Columns are sorted by ordinal position so they keep table order, e.g. positions
                // 3, 1, 2 come out as 1, 2, 3; each column points at the table that getTable
                // returns for the name.
                return platformDbObjectProvider.getColumns(tableName).stream()
                        .sorted(Comparator.comparingInt(PlatformDbObject::position))
                        .map(o -> AcslDboColumn.dbColumn(getTable(tableName), o.name(), o.type())).toList();
            }

           @Override
           protected List<AcslDboColumn> getColumnsForTableImpl(AcslDboTable table) {
               // An aliased table is resolved first, so the lookup uses the real database, schema
               // and name, while the columns built below still point at the table as passed, alias
               // included.
               var resolved = table.resolveAlias();
               return platformDbObjectProvider.getColumns(resolved.dataBase(), resolved.schema(), resolved.name()).stream()
                       .sorted(Comparator.comparingInt(PlatformDbObject::position))
                       .map(o -> AcslDboColumn.dbColumn(table, o.name(), o.type())).toList();
           }
       };
    }

}
