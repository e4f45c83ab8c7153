/*
 * Resolves go-to-definition for a cursor position in a SQL document into an LSP Location. The
 * document's SQL processor supplies a tree-sitter definition service, which is given the source,
 * the cursor offset, the user's ontology index, a database object provider and identifier
 * semantics. It returns the target as a file id plus a character offset. That result is turned
 * back into a line and column, using either this document's text or the catalog asset's content.
 * The URI is either this document's own URI or a catalog URI.
 */
package com.quabevel.pro.lsp.core.textservice.definitions;

import com.quabevel.amp.platformplugin.parsing.TsCompletePrompter;
import com.quabevel.pro.common.utils.StringPositionsUtils;
import com.quabevel.pro.lsp.core.CatalogService;
import com.quabevel.pro.lsp.core.DbObjectsService;
import com.quabevel.pro.lsp.core.SqlToolsProvider;
import com.quabevel.pro.lsp.core.documentservice.Document;
import com.quabevel.pro.lsp.core.documentservice.DocumentService;
import com.quabevel.pro.lsp.core.textservice.completions.OntoCslAnalyzer;
import com.quabevel.pro.lsp.core.textservice.completions.dbobjects.DbObjectFilterFactory;
import com.quabevel.pro.lsp.core.utils.DbProviderUtils;
import com.quabevel.pro.lsp.core.utils.TextUtils;
import com.quabevel.pro.platform.commonapi.sql.parsing.PlatformDbObjectProvider;
import com.cynerix.treesitter.lab.navigation.TsCodePosition;
import com.cynerix.treesitter.lab.navigation.TsDefinitionService;
import com.cynerix.treesitter.lab.ontology.OntoCslIndex;
import com.cynerix.treesitter.lab.sql.SqlIdentifierSemantics;

import jakarta.inject.Inject;

import java.util.Optional;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

public class DefinitionService {

    private final CatalogService catalogService;
    private final SqlToolsProvider sqlToolsProvider;
    private final OntoCslAnalyzer ontoCslAnalyzer;
    private final DbObjectsService dbObjectsService;
    private final DbObjectFilterFactory dbObjectFilterFactory;

    @Inject
    public DefinitionService(
            CatalogService catalogService,
            SqlToolsProvider sqlToolsProvider,
            OntoCslAnalyzer ontoCslAnalyzer,
            DbObjectsService dbObjectsService,
            DbObjectFilterFactory dbObjectFilterFactory) {
        this.catalogService = catalogService;
        this.sqlToolsProvider = sqlToolsProvider;
        this.ontoCslAnalyzer = ontoCslAnalyzer;
        this.dbObjectsService = dbObjectsService;
        this.dbObjectFilterFactory = dbObjectFilterFactory;
    }

    public Optional<Location> getDefinition(Document document, Position position) {
        // Some processors have no definition service; in that case there is nothing to resolve and
        // no location is returned.
        TsDefinitionService definitionService = sqlToolsProvider.getSqlProcessor(document).getDefinitionService();
        if (definitionService == null) return Optional.empty();

        // Catalog id of the current document; it is compared with the id of the resolved file
        // below to tell local from cross-file targets.
        String thisCatalogId = DocumentService.extractEntityIdFromUri(document.getUri());
        String src = document.getContent().toString();
        // The definition service works on a character offset into the source, not on an LSP
        // line/character pair.
        int cursorPosition = TextUtils.getOffset(document.getContent(), position);
        OntoCslIndex semIndex = ontoCslAnalyzer.getIndex(document.getUserId());

        Optional<SqlIdentifierSemantics> platformSemantics = sqlToolsProvider.getSqlIdentifierSemantics(document);

        // Without identifier semantics no provider can be built and the definition call cannot be
        // made, so the lookup stops here.
        if (platformSemantics.isEmpty()) return Optional.empty();

        SqlIdentifierSemantics semantics = platformSemantics.get();

        // One provider serves two roles: it is adapted for the prompter as the object source, and
        // it supplies the connection's current database and schema as defaults for unqualified
        // names.
        PlatformDbObjectProvider platformDbObjectProvider = DbProviderUtils.getDbObjectProvider(
                document,
                dbObjectFilterFactory,
                dbObjectsService,
                semantics
        );

        TsCodePosition codePosition = definitionService.getDefinition(
                thisCatalogId,
                document.getAssetName(),
                src,
                cursorPosition,
                semIndex,
                TsCompletePrompter.toAcslDbObjectProvider(platformDbObjectProvider),
                platformDbObjectProvider.getConnectionDatabase(),
                platformDbObjectProvider.getConnectionSchema(),
                semantics
        );

        // A null result means no definition was found at the cursor.
        if (codePosition == null) return Optional.empty();

        String content;
        // For a local target the in-memory source is reused, so the offset is converted against
        // the same text the service analyzed rather than the catalog copy.
        if (codePosition.fileId.equals(thisCatalogId)) {
            content = src;
        } else {
            content = catalogService.getAssetContent(codePosition.fileId);
        }

        Position pos;
        // A missing asset or a non-positive offset falls back to the start of the file (0, 0)
        // instead of failing the request.
        if (content == null || codePosition.cursorPosition <= 0) {
            pos = new Position(0, 0);
        } else {
            // Element 0 is used as the line and element 1 as the column of the LSP position.
            int[] lineAndColumn = StringPositionsUtils.getLineAndColumn(content, codePosition.cursorPosition);
            pos = new Position(lineAndColumn[0], lineAndColumn[1]);
        }

        String targetUri;
        if (codePosition.fileId.equals(thisCatalogId)) {
            // Target file is the same as the current document.
            targetUri = document.getUri();
        } else {
            // Target file is some other file in the catalog.
            targetUri = "catalog://" + codePosition.fileId;
        }

        // Start and end are the same point, so the result is a zero-width range that places the
        // cursor without a selection.
        return Optional.of(new Location(targetUri, new Range(pos, pos)));
    }
}
