/*
 * Produces LSP completion items for a cursor position. A semantic model is sent to
 * SemanticModelService. Other documents use the tree-sitter prompter of their platform and get
 * nothing when the platform has none. The text is copied with a marker inserted at the cursor,
 * then passed with the document's database-object provider, the user's index and the identifier
 * semantics to the prompter. The resulting items are mapped to LSP items with their kind, a sort
 * key, documentation, snippet format and any import edit.
 */
package com.quabevel.pro.lsp.core.textservice.completions;

import com.quabevel.amp.platformplugin.parsing.TsCompletePrompter;
import com.quabevel.pro.lsp.core.DbObjectsService;
import com.quabevel.pro.lsp.core.SqlToolsProvider;
import com.quabevel.pro.lsp.core.documentservice.Document;
import com.quabevel.pro.lsp.core.documentservice.DocumentService;
import com.quabevel.pro.lsp.core.textservice.SemanticModelService;
import com.quabevel.pro.lsp.core.textservice.completions.dbobjects.DbObjectFilterFactory;
import com.quabevel.pro.lsp.core.utils.DbProviderUtils;
import com.quabevel.pro.lsp.core.utils.TextUtils;
import com.cynerix.treesitter.lab.autocomplete.AcslCompletionItem;
import com.cynerix.treesitter.lab.sql.SqlIdentifierSemantics;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.InsertTextFormat;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.MarkupKind;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Completion from the tree-sitter prompter of the document's platform; a platform without one completes
 * nothing, and a semantic model (.smdl) gets SMDL completion. An item that needs an import brings its
 * {@code #+import} line as an additional edit.
 */
public class CompletionService {
    /**
     * The prompter reads this marker as the empty identifier being typed. Put at the cursor, it makes the
     * cursor fall inside a node even at the end of a word or of the text, where node ends would exclude it.
     */
    private static final String CURSOR_MARKER = "CGNT_CRSR";

    private final SqlToolsProvider sqlToolsProvider;
    private final DbObjectsService dbObjectsService;
    private final DbObjectFilterFactory dbObjectFilterFactory;
    private final OntoCslAnalyzer ontoCslAnalyzer;
    private final SemanticModelService semanticModelService;

    @Inject
    public CompletionService(final SqlToolsProvider sqlToolsProvider, final DbObjectsService dbObjectsService,
                             final DbObjectFilterFactory dbObjectFilterFactory, final OntoCslAnalyzer ontoCslAnalyzer,
                             final SemanticModelService semanticModelService) {
        this.sqlToolsProvider = sqlToolsProvider;
        this.dbObjectsService = dbObjectsService;
        this.dbObjectFilterFactory = dbObjectFilterFactory;
        this.ontoCslAnalyzer = ontoCslAnalyzer;
        this.semanticModelService = semanticModelService;
    }

    public List<CompletionItem> complete(final Document document, final Position position) {
        // Checked before the prompter lookup, so models complete even on a platform without
        // language tools.
        if (SemanticModelService.isSemanticModel(document)) {
            return semanticModelService.complete(document, position).stream()
                    .map(CompletionService::toCompletionItem).toList();
        }
        final Optional<TsCompletePrompter> prompter = sqlToolsProvider.getSqlProcessor(document).getCompletePrompter();
        if (prompter.isEmpty()) {
            return List.of();
        }
        // The identifier semantics come from the document's tools when present; otherwise the
        // dialect's defaults are used.
        final SqlIdentifierSemantics semantics = sqlToolsProvider.getSqlIdentifierSemantics(document)
                .orElseGet(() -> SqlIdentifierSemantics.forDialect(prompter.get().getSqlDialect()));
        final String src;
        final int offset;
        // Offset and copy are taken under the document's lock, so the marker lands where the
        // cursor was in that exact text.
        synchronized (document) {
            offset = TextUtils.getOffset(document.getContent(), position);
            // The offset stays the marker's start. Example: in "SELECT a FROM " with the cursor at
            // the end, the offset is 14 and the marker follows the space.
            src = new StringBuilder(document.getContent()).insert(offset, CURSOR_MARKER).toString();
        }
        // A catalog document is identified by its entity id and any other document by its full
        // URI.
        final TsCompletePrompter.CompletionResult result = prompter.get().getCompletionResult(
                Objects.requireNonNullElse(DocumentService.extractEntityIdFromUri(document.getUri()), document.getUri()),
                src, offset,
                DbProviderUtils.getDbObjectProvider(document, dbObjectFilterFactory, dbObjectsService, semantics),
                ontoCslAnalyzer.getIndex(document.getUserId()), semantics);
        return result.items().stream().map(CompletionService::toCompletionItem).toList();
    }

    private static CompletionItem toCompletionItem(final AcslCompletionItem item) {
        final CompletionItem result = new CompletionItem(item.label());
        result.setInsertText(item.insertText());
        // A switch expression over the enum has no default, so a new kind fails to compile until
        // it is mapped here.
        result.setKind(switch (item.kind()) {
            case COLUMN -> CompletionItemKind.Field;
            case TABLE -> CompletionItemKind.Class;
            case KEYWORD -> CompletionItemKind.Keyword;
            case CSL_BLOCK, CSL_PUBLICATION_BLOCK, CSL_TEST_BLOCK -> CompletionItemKind.Function;
            case CSL_CONSTANT -> CompletionItemKind.Constant;
            case CSL_PACKAGE -> CompletionItemKind.Module;
        });
        result.setDetail(item.details());
        // a higher priority sorts first
        result.setSortText("%010d%s".formatted(Integer.MAX_VALUE - item.priority(), item.label()));
        if (item.documentation() != null) {
            result.setDocumentation(Either.forRight(new MarkupContent(MarkupKind.MARKDOWN, item.documentation())));
        }
        if (item.snippet()) {
            result.setInsertTextFormat(InsertTextFormat.Snippet);
        }
        if (item.importAction() != null) {
            // An empty range at the given line and column inserts the directive and a line break
            // there without replacing any text.
            final Position at = new Position(item.importAction().line(), item.importAction().column());
            result.setAdditionalTextEdits(List.of(new TextEdit(new Range(at, at), item.importAction().directive() + "\n")));
        }
        return result;
    }
}
