/*
 * Builds hover text for a table reference under the cursor. When the document's processor has a
 * tree-sitter prompter and identifier semantics are available, the prompter's markdown string is
 * returned as it is. Otherwise a lexer-based path runs. It finds the token at the cursor, resolves
 * it to a table reference, and gathers column objects from the reference's column providers. It
 * then renders one markdown section per parent table, each with a title code block and a
 * name/extra-text table.
 */
package com.quabevel.pro.lsp.core.textservice.hovers;

import com.quabevel.amp.platformplugin.parsing.TsCompletePrompter;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.lsp.core.DbObject;
import com.quabevel.pro.lsp.core.DbObjectsService;
import com.quabevel.pro.lsp.core.SqlToolsProvider;
import com.quabevel.pro.lsp.core.documentservice.Document;
import com.quabevel.pro.lsp.core.documentservice.DocumentService;
import com.quabevel.pro.lsp.core.textservice.completions.OntoCslAnalyzer;
import com.quabevel.pro.lsp.core.textservice.completions.TableReferenceResolver;
import com.quabevel.pro.lsp.core.textservice.completions.dbobjects.DbObjectFilterFactory;
import com.quabevel.pro.lsp.core.utils.DbProviderUtils;
import com.quabevel.pro.lsp.core.utils.MarkupContentUtils;
import com.quabevel.pro.lsp.core.utils.TextUtils;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.commonapi.sql.parsing.Lexer;
import com.quabevel.pro.platform.commonapi.sql.parsing.PlatformDbObjectProvider;
import com.cynerix.treesitter.lab.ontology.OntoCslIndex;
import com.cynerix.treesitter.lab.sql.SqlIdentifierSemantics;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.steppschuh.markdowngenerator.table.Table;
import net.steppschuh.markdowngenerator.text.code.CodeBlock;
import net.steppschuh.markdowngenerator.text.emphasis.BoldText;

import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.Position;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide hover information for table references. If the TokenOnCursor is recognize as a table reference, the columns of the table will be provided.
 */
public class TableHoverProvider implements HoverProvider {
    private static final Logger log = LoggerFactory.getLogger(TableHoverProvider.class);
    /**
     * Language tag for the title code blocks, so table names render as unhighlighted code.
     */
    private static final String LANGUAGE_NONE = "none";

    private final SqlToolsProvider sqlToolsProvider;
    private final DbObjectsService dbObjectsService;
    private final DbObjectFilterFactory dbObjectsFilterFactory;
    private final TableReferenceResolver referenceResolver;
    private final PlatformRegistry platformRegistry;
    private final OntoCslAnalyzer ontoCslAnalyzer;

    @Inject
    public TableHoverProvider(final SqlToolsProvider sqlToolsProvider,
                              final DbObjectsService dbObjectsService,
                              final DbObjectFilterFactory dbObjectsFilterFactory,
                              final TableReferenceResolver referenceResolver,
                              final PlatformRegistry platformRegistry,
                              OntoCslAnalyzer ontoCslAnalyzer
    ) {
        this.sqlToolsProvider = sqlToolsProvider;
        this.dbObjectsService = dbObjectsService;
        this.dbObjectsFilterFactory = dbObjectsFilterFactory;
        this.referenceResolver = referenceResolver;
        this.platformRegistry = platformRegistry;
        this.ontoCslAnalyzer = ontoCslAnalyzer;
    }

    @Override
    public Optional<Hover> provideHover(final Document document, final Position position) {
        Optional<TsCompletePrompter> prompter = sqlToolsProvider.getSqlProcessor(document).getCompletePrompter();
        if (prompter.isPresent()) {
            // Tree-sitter.
            Optional<SqlIdentifierSemantics> platformSemantics = sqlToolsProvider.getSqlIdentifierSemantics(document);
            // If the prompter exists but semantics are missing, control drops through to the lexer
            // path below.
            if (platformSemantics.isPresent()) {
                SqlIdentifierSemantics semantics = platformSemantics.get();
                int cursorPosition = TextUtils.getOffset(document.getContent(), position);
                String src = document.getContent().toString();
                OntoCslIndex index = ontoCslAnalyzer.getIndex(document.getUserId());
                PlatformDbObjectProvider dbObjectProvider = DbProviderUtils.getDbObjectProvider(
                        document,
                        dbObjectsFilterFactory,
                        dbObjectsService,
                        semantics
                );
                // The file id comes from the document URI, as in definition lookup; the prompter
                // returns ready-made markdown or null.
                String result = prompter.get().getHover(
                        DocumentService.extractEntityIdFromUri(document.getUri()), src, cursorPosition, dbObjectProvider,
                        index, semantics);
                // A null result ends the request with no hover; the lexer path is not tried on
                // this branch.
                if (result != null) {
                    return Optional.of(toLspHover(result));
                } else {
                    return Optional.empty();
                }
            }
        }
        // Fall back on Platform.
        Lexer lexer = sqlToolsProvider.createLexer(document);
        // Each step yields an Optional, and any empty one (no token, no table reference, no filter
        // builder, no column providers) gives no hover. The column objects of every provider are
        // flattened into one stream.
        return lexer.atOffset(TextUtils.getOffset(document.getContent(), position))
                .flatMap(tk -> referenceResolver.resolveTableReference(tk, document))
                .flatMap(
                        tr -> dbObjectsFilterFactory.filterBuilder(document).flatMap(filterBuilder -> tr.getColumnProviders().map(
                                cps -> cps.stream().flatMap(
                                        cp -> cp.provideColumnObjects(platformRegistry, document, dbObjectsService, filterBuilder)))))
                .flatMap(stream -> {
                    // The stream is collected once so it can be tested for emptiness and then
                    // grouped; an empty result gives no hover rather than an empty table.
                    List<DbObject> dbObjects = stream.toList();
                    if (dbObjects.isEmpty()) {
                        return Optional.empty();
                    }
                    // Columns are grouped by their parent's fully qualified name so each table
                    // gets its own section; sections are ordered by that name using
                    // compareCaseInsensitiveThenSensitive.
                    List<String> tables = dbObjects
                            .stream().collect(Collectors.groupingBy(DbObject::getParentFqn)).entrySet().stream().sorted(
                                    (p1, p2) -> CommonStringUtils.compareCaseInsensitiveThenSensitive(p1.getKey(),
                                            p2.getKey())).map(p -> {
                                String title = p.getKey();
                                // The markdown table's first row acts as its header; it is left
                                // blank so only column rows carry content.
                                Table.Builder table = new Table.Builder().addRow("", "");
                                // Columns with a position come first, ordered by position; the
                                // rest follow, ordered by unquoted name.
                                p.getValue().stream().sorted(
                                        (a, b) -> a.getPosition() != null && b.getPosition() != null
                                                ? a.getPosition().compareTo(b.getPosition())
                                                : a.getPosition() != null ? -1
                                                : b.getPosition() != null ? 1
                                                : CommonStringUtils.compareCaseInsensitiveThenSensitive(a.getUnquotedName(),
                                                        b.getUnquotedName())).forEach(dbObject ->
                                        table.addRow(
                                                new BoldText(MarkupContentUtils.escapeMarkdownSpecialCharacters(dbObject.getName())),
                                                MarkupContentUtils.escapeMarkdownSpecialCharacters(dbObject.getExtraText())
                                        ));
                                // Each section is the title code block, a line break, then the
                                // built table.
                                return String.format("%s%n", new CodeBlock(title, LANGUAGE_NONE)) + table.build();
                            }).collect(Collectors.toList());
                    // Sections are separated by an empty code block surrounded by blank lines;
                    // with one table no separator appears.
                    MarkupContent markupContent = new MarkupContent("markdown", String.join(String.format("%n%n%s%n", new CodeBlock("")), tables));
                    return Optional.of(new Hover(markupContent));
                });
    }

    @Override
    public Integer getPriority() {
        return 2;
    }

    /**
     * Wraps the prompter's string as markdown content without further processing.
     */
    private static Hover toLspHover(String input) {
        return new Hover(new MarkupContent("markdown", input));
    }
}
