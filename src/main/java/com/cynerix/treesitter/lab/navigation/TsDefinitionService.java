package com.cynerix.treesitter.lab.navigation;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.CslParser;
import com.cynerix.treesitter.csl.SqlDialect;
import com.cynerix.treesitter.lab.autocomplete.AbstractAcslDboProvider;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.AcslDboColumn;
import com.cynerix.treesitter.lab.autocomplete.AcslDboTable;
import com.cynerix.treesitter.lab.autocomplete.AcslQuerySemantics;
import com.cynerix.treesitter.lab.autocomplete.AcslUtils;
import com.cynerix.treesitter.lab.ontology.OntoAssetFile;
import com.cynerix.treesitter.lab.ontology.OntoCslIndex;
import com.cynerix.treesitter.lab.ontology.OntoCslUtils;
import com.cynerix.treesitter.lab.sql.SqlIdentifierSemantics;

import java.util.List;

/**
 * High-level navigation service: parses one source file, finds the node at a cursor position,
 * and delegates to the definition rules.
 *
 * <p>The caller may supply a live {@link AbstractAcslDboProvider} via the overload that accepts
 * one; otherwise a no-op provider is used and resolution is based on the supplied
 * {@link OntoCslIndex}.
 */
public class TsDefinitionService {
  /**
   * Fixed for the life of the service; every call parses with this dialect.
   */
  private final SqlDialect sqlDialect;

  public TsDefinitionService(final SqlDialect sqlDialect) {
    this.sqlDialect = sqlDialect;
  }

  public SqlDialect getSqlDialect() {
    return this.sqlDialect;
  }

  /**
   * Resolves the definition of the identifier at {@code cursorPosition} in {@code src}.
   *
   * @param thisCatalogId the catalog-entity ID of the file being edited. This ID is unique in the
   *     index (physical file id).
   * @param assetName the asset name of the file being edited. This is a logical name that has
   *     potential conflicts (if the file is CSL-based then it will be the name of a src/test/macro
   *     defined in the file, i.e. only in case of ".csl" extension)
   * @param src the full source text of the file being edited
   * @param cursorPosition the position of the cursor within {@code src}
   * @param semIndex the semantic index built from the catalog
   * @return the definition location, or {@code null} if none was found
   */
  public TsCodePosition getDefinition(
      final String thisCatalogId,
      final String assetName,
      final String src,
      final int cursorPosition,
      final OntoCslIndex semIndex) {
    // The default identifier semantics come from the service's own dialect.
    return getDefinition(
        thisCatalogId,
        assetName,
        src,
        cursorPosition,
        semIndex,
        com.cynerix.treesitter.lab.sql.SqlIdentifierSemantics.forDialect(sqlDialect));
  }

  /** Same as {@link #getDefinition(String, String, String, int, OntoCslIndex)} but uses the given
   * platform semantics for SQL identifier normalisation. */
  public TsCodePosition getDefinition(
      final String thisCatalogId,
      final String assetName,
      final String src,
      final int cursorPosition,
      final OntoCslIndex semIndex,
      final com.cynerix.treesitter.lab.sql.SqlIdentifierSemantics platformSemantics) {
    // With no live provider and a null connection database and schema, column lookups get empty
    // table and column lists.
    return getDefinition(
        thisCatalogId, assetName, src, cursorPosition, semIndex,
        emptyDbObjectProvider(), null, null, platformSemantics);
  }

  /**
   * Resolves the definition of the identifier at {@code cursorPosition} using a provided database
   * object provider (for column-level resolution) and an explicit connected
   * {@code connectionDatabase}/{@code connectionSchema}. The connection is passed per call and
   * never stored in the service.
   *
   * @param thisCatalogId the catalog-entity ID of the file being edited. This ID is unique in the
   *     index (physical file id).
   * @param assetName the asset name of the file being edited. This is a logical name that has
   *     potential conflicts (if the file is CSL-based then it will be the name of a src/test/macro
   *     defined in the file, i.e. only in case of ".csl" extension)
   * @param src the full source text of the file being edited
   * @param cursorPosition the position of the cursor within {@code src}
   * @param semIndex the semantic index built from the catalog
   * @param dbObjectProvider provider of live database objects (may be a no-op)
   * @return the definition location, or {@code null} if none was found
   */
  public TsCodePosition getDefinition(
      final String thisCatalogId,
      final String assetName,
      final String src,
      final int cursorPosition,
      final OntoCslIndex semIndex,
      final AbstractAcslDboProvider dbObjectProvider,
      final String connectionDatabase,
      final String connectionSchema,
      final com.cynerix.treesitter.lab.sql.SqlIdentifierSemantics platformSemantics) {
    // The parser is closed when this block exits, so every node lookup and the rule evaluation
    // must finish inside it.
    try (final CslParser parser = new CslParser()) {
      parser.incrementalParse(src, null, sqlDialect);
      final CslNode root = parser.getCurrentCslRootNode();
      // Parent links are filled before anything else because the rules walk upward with getParent
      // and findParentOfType; the local block rule calls getParent without a null check.
      AcslUtils.fillParents(root);
      final OntoAssetFile thisFile = new OntoAssetFile(thisCatalogId, assetName);

      // The edited file is analysed from the live src text, not from the index.
      OntoCslUtils.understandCodeFile(src, root, thisFile);

      final CslNode cursorNode = AcslUtils.findNodeAt(root, cursorPosition);
      final AcslContext context = buildContext(
          thisCatalogId, src, semIndex, cursorNode, thisFile, root, dbObjectProvider,
          connectionDatabase, connectionSchema, platformSemantics);
      return new TsGotoDefinitionAll().getDefinitionLocation(context, cursorNode);
    }
  }

  /**
   * Builds the resolution context for the query around the cursor.
   */
  private AcslContext buildContext(
      final String thisCatalogId,
      final String src,
      final OntoCslIndex semIndex,
      final CslNode cursorNode,
      final OntoAssetFile thisFile,
      final CslNode root,
      final AbstractAcslDboProvider dbObjectProvider,
      final String connectionDatabase,
      final String connectionSchema,
      final com.cynerix.treesitter.lab.sql.SqlIdentifierSemantics platformSemantics) {
    final CslNode queryNode = AcslUtils.findQueryNode(cursorNode);
    final AcslContext context = new AcslContext(src, dbObjectProvider, semIndex, sqlDialect,
        platformSemantics, connectionDatabase, connectionSchema);
    context.thisFile = thisFile;
    context.thisFileCslNode = root;
    // A file that is not in the index yet gets a null project and a null parent dir.
    final OntoAssetFile catalogVersion = semIndex.getFileOrNull(thisCatalogId);
    context.thisFile.setProject(catalogVersion == null ? null : catalogVersion.getProject());
    context.thisFile.setParendDirId(catalogVersion == null ? null : catalogVersion.getParendDirId());
    // Runs last because it receives the whole context, including thisFile and the root node set
    // above.
    context.semantics = AcslQuerySemantics.understand(queryNode, context);
    return context;
  }

  /**
   * Both lookups always return an empty list, never null.
   */
  private static AbstractAcslDboProvider emptyDbObjectProvider() {
    return new AbstractAcslDboProvider() {
      @Override
      public List<AcslDboTable> getTableNamesImpl() {
        return List.of();
      }

      @Override
      public List<AcslDboColumn> getColumnsForTableImpl(final String tableName) {
        return List.of();
      }
    };
  }
}
