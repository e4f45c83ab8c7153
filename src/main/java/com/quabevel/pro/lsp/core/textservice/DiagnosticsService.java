/*
 * Lints open documents and sends the findings to the client that opened them. A lint request goes
 * through the debouncer, runs as the document's user and token, and works on a snapshot of the
 * text. A document that was closed or replaced in the meantime is skipped. Semantic models take
 * the SMDL linter of SemanticModelService; other documents take a TsLinterService built from their
 * platform's dialect. Each diagnostic carries the report id, so a later code-action request can
 * find its fix through getQuickFix. An update of the linter configuration relints the affected
 * documents.
 */
package com.quabevel.pro.lsp.core.textservice;

import com.quabevel.amp.platformplugin.parsing.TsCompletePrompter;
import com.quabevel.pro.event.api.Subscriber;
import com.quabevel.pro.event.api.SubscriptionType;
import com.quabevel.pro.lsp.core.SqlToolsProvider;
import com.quabevel.pro.lsp.core.documentservice.Document;
import com.quabevel.pro.lsp.core.documentservice.DocumentService;
import com.quabevel.pro.lsp.core.textservice.completions.OntoCslAnalyzer;
import com.quabevel.pro.lsp.core.textservice.linter.LinterConfigTree;
import com.quabevel.pro.lsp.core.textservice.linter.LinterConfigTreeStore;
import com.quabevel.pro.lsp.core.textservice.linter.LinterConfigTreeUpdatedEvent;
import com.quabevel.pro.lsp.core.utils.Debouncer;
import com.quabevel.pro.user.api.UserClientService;
import com.cynerix.treesitter.jni.TSPoint;
import com.cynerix.treesitter.lab.linter.TsLinterFix;
import com.cynerix.treesitter.lab.linter.TsLinterReport;
import com.cynerix.treesitter.lab.linter.TsLinterService;
import com.cynerix.treesitter.lab.linter.TsLinterSeverity;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;

/**
 * Lints open documents with the linter of their platform's language tools and publishes the findings to the
 * document's client. Each diagnostic carries its report id, by which the quick fix is found again. Documents of
 * a platform without language tools, and linter.toml files, get none; semantic models (.smdl) get the SMDL lint.
 */
@Singleton
public class DiagnosticsService {
    private static final String SOURCE = "linter";

    private final Debouncer debouncer;
    private final DocumentService documentService;
    private final SqlToolsProvider sqlToolsProvider;
    private final LinterConfigTreeStore linterConfigTreeStore;
    private final OntoCslAnalyzer ontoCslAnalyzer;
    private final UserClientService userService;
    private final SemanticModelService semanticModelService;

    @Inject
    public DiagnosticsService(final Debouncer debouncer, final DocumentService documentService,
                              final SqlToolsProvider sqlToolsProvider, final LinterConfigTreeStore linterConfigTreeStore,
                              final OntoCslAnalyzer ontoCslAnalyzer, final UserClientService userService,
                              final SemanticModelService semanticModelService) {
        this.debouncer = debouncer;
        this.documentService = documentService;
        this.sqlToolsProvider = sqlToolsProvider;
        this.linterConfigTreeStore = linterConfigTreeStore;
        this.ontoCslAnalyzer = ontoCslAnalyzer;
        this.userService = userService;
        this.semanticModelService = semanticModelService;
    }

    /** Lints the document's text as it is when the run starts, as the document's user. */
    public void validateDocument(final Document document) {
        // The task goes to the debouncer under the document's unique id and runs later, so it
        // wraps itself in doAs to make the document's user and token current again.
        debouncer.submit(document.getUniqueId(), () -> userService.doAs(document.getUserId(), document.getToken(),
                () -> {
                    // The document may have been closed or reopened since the submit; only the
                    // instance still registered is linted and published.
                    if (documentService.isOpen(document)) {
                        final List<Diagnostic> diagnostics = lint(document);
                        documentService.getClient(document).ifPresent(client -> client.publishDiagnostics(
                                new PublishDiagnosticsParams(document.getUri(), diagnostics)));
                    }
                }));
    }

    @Nullable
    public TsLinterFix getQuickFix(final Document document, final Object diagnosticData) {
        // A new TsLinterService is built for the document's dialect. The fix is looked up by the
        // document's unique id, which lint also passes, and by the report id that toDiagnostic
        // stored as data. The result is null when the platform has no linter.
        return linterService(document).map(linter -> linter.getQuickFixesFor(document.getUniqueId(), diagnosticData))
                .orElse(null);
    }

    @Subscriber(type = SubscriptionType.BROADCAST, name = "DiagnosticsService#LinterConfigTreeUpdated")
    void onLinterConfigTreeUpdated(final LinterConfigTreeUpdatedEvent event) {
        // An event with a null user id relints every open document; otherwise only that user's
        // documents are relinted.
        documentService.allDocumentsStream()
                .filter(doc -> event.getUserId() == null || event.getUserId().equals(doc.getUserId()))
                .forEach(this::validateDocument);
    }

    private List<Diagnostic> lint(final Document document) {
        final String src;
        // The text is copied under the document's lock so a running change batch is never seen
        // half applied; the linting itself works on the copy without the lock.
        synchronized (document) {
            src = document.getContent().toString();
        }
        // Checked before the linter lookup, so models are linted even on a platform without
        // language tools.
        if (SemanticModelService.isSemanticModel(document)) {
            return semanticModelService.lint(document, src).stream().map(DiagnosticsService::toDiagnostic).toList();
        }
        final Optional<TsLinterService> linterService = linterService(document);
        final String assetName = document.getAssetName();
        // An asset whose name LinterConfigTree.isLinterToml accepts gets an empty list; once
        // published, it clears any markers the editor still shows.
        if (linterService.isEmpty() || assetName != null && LinterConfigTree.isLinterToml(assetName)) {
            return List.of();
        }
        // The linter configuration comes from the store for this document and the index from the
        // document's user. The entity id is null for a URI that is not from the catalog.
        final List<TsLinterReport> reports = linterService.get().lint(document.getUniqueId(),
                linterConfigTreeStore.getLinter(document), src, src, ontoCslAnalyzer.getIndex(document.getUserId()),
                DocumentService.extractEntityIdFromUri(document.getUri()));
        return reports.stream().map(DiagnosticsService::toDiagnostic).toList();
    }

    private Optional<TsLinterService> linterService(final Document document) {
        return sqlToolsProvider.getSqlProcessor(document).getCompletePrompter()
                .map(TsCompletePrompter::getSqlDialect)
                .map(TsLinterService::new);
    }

    private static Diagnostic toDiagnostic(final TsLinterReport report) {
        // ERROR becomes Error and every other severity becomes Warning; the rule name becomes the
        // diagnostic code and "linter" the source.
        final Diagnostic diagnostic = new Diagnostic(
                new Range(toPosition(report.getRange().start_point), toPosition(report.getRange().end_point)),
                report.getMessage(),
                report.getSeverity() == TsLinterSeverity.ERROR ? DiagnosticSeverity.Error : DiagnosticSeverity.Warning,
                SOURCE,
                report.getRuleName());
        diagnostic.setData(report.getReportId());
        return diagnostic;
    }

    /** Tree points count UTF-16 bytes in a line, two per character. */
    public static Position toPosition(final TSPoint point) {
        // Example: column 14 in a tree point becomes character 7 in the LSP position, and the row
        // passes through unchanged.
        return new Position(point.row, point.column / 2);
    }
}
