package com.quabevel.pro.lsp.core;

import static com.quabevel.pro.lsp.core.LspTestClient.labels;
import static com.quabevel.pro.lsp.core.LspTestClient.position;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.amppersonal.rest.ProApp;
import com.quabevel.amppersonal.rest.config.ProAppConfiguration;
import com.quabevel.pro.catalog.api.CatalogApplicationService;
import com.quabevel.pro.catalog.api.CatalogFolderApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnRequest;
import com.quabevel.pro.catalog.api.commands.FolderCommand;
import com.quabevel.pro.catalog.api.commands.SqlEntityCommand;
import com.quabevel.pro.catalog.api.representations.AssetType;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoApplicationService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.dbbrowser.core.domain.model.SessionService;
import com.quabevel.pro.user.core.application.ProUserClientService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;

import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;


import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;
import org.eclipse.lsp4j.services.LanguageServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The language server jobs of the started program, through an LSP client on the {@code /lsp} websocket, on CSL
 * documents of the local user's catalog: a package lib/utils with a block Base in a folder of the personal space.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class LspJobsTest {
    static final DropwizardAppExtension<ProAppConfiguration> APP =
            new DropwizardAppExtension<>(ProApp.class, ResourceHelpers.resourceFilePath("test-config.yml"));
    /**
     * A fresh root name per run keeps this run's folders apart from any left in the catalog by
     * earlier runs.
     */
    private static final String ROOT = "lsp-" + UUID.randomUUID();
    private static final String DATABASE = env("MYSQL_TEST_DATABASE", "quabevel_test");
    private static final String USER = env("MYSQL_TEST_USER", "quabevel");
    private static final String PASSWORD = env("MYSQL_TEST_PASSWORD", "quabevel");
    private static final String BASE = """
            #+src sql hidden()
            #+begin
            select 2
            #+end
            #+meta {:doc "Base rows"}
            #+src sql Base(since): recordset
            #+begin
            select 1 as one
            #+end
            """;

    private static CatalogApplicationService catalog;
    private static String rootId;
    private static String baseId;

    /**
     * JUnit makes a new test instance per test, so each test gets its own client and connection.
     */
    private final LspTestClient client = new LspTestClient();
    private LanguageServer server;

    @BeforeAll
    static void createPackage() {
        // The running app's injector hands out the same services the language server uses.
        final Injector injector = ((ProApp) APP.getApplication()).getInjector();
        catalog = injector.getInstance(CatalogApplicationService.class);
        // The local user's home must exist before the @Personal path can be resolved.
        injector.getInstance(CatalogFolderApplicationService.class)
                .initializeUserHomeFolderIfMissing(ProUserClientService.LOCAL_USER_ID, ProUserClientService.LOCAL_USERNAME);
        final String personal = injector.getInstance(CatalogFqnApplicationService.class)
                .getCatalogNodeByFqn(CatalogFqnRequest.fqn("@Personal")).getId();
        rootId = folder(personal, ROOT, FolderType.REGULAR);
        // base.sql lands in ROOT/lib/utils, the path the test documents import.
        baseId = asset(folder(folder(rootId, "lib", FolderType.REGULAR), "utils", FolderType.REGULAR), "base.sql", BASE);
    }

    @BeforeEach
    void connect() throws Exception {
        // Connects to the port the started app actually listens on.
        server = client.connect(APP.getLocalPort());
    }

    @AfterEach
    void disconnect() throws Exception {
        client.close();
    }

    @Test
    void openingACatalogScriptLintsItsText() throws Exception {
        final String text = """
                #+src sql Orders()
                #+begin
                select 1 as one
                #+end
                #+src sql Broken(
                """;
        final String uri = open(rootId, "open.sql", text);

        final List<Diagnostic> diagnostics = client.diagnostics(uri, d -> !d.isEmpty());
        assertTrue(diagnostics.stream().allMatch(d -> d.getRange().getStart().getLine() == 4), diagnostics.toString());
    }

    @Test
    void completionOffersTablesColumnsOfAJoinedTableImportedBlocksAndAutoImports() throws Exception {
        // Imports lib/utils as u and has three blocks: one joining a and b, one reading c, one
        // calling u.Base.
        final String text = """
                #+import "%s/lib/utils" as u
                #+src sql Orders()
                #+begin
                with a as (select 1 as id), b as (select 1 as id, 'x' as label)
                select b.label from a join b on a.id = b.id
                #+end
                #+src sql Rows()
                #+begin
                with c as (select 1 as id)
                select c.id from c
                #+end
                #+src sql Called()
                #+begin
                select * from {{ u.Base(1) }}
                #+end
                """.formatted(ROOT);
        final String uri = open(folder(rootId, "complete", FolderType.REGULAR), "complete.sql", text);

        // A cursor 10 characters into "c.id from c" sits on the final c, where the table c must be
        // offered.
        assertTrue(labels(client.complete(uri, text, "c.id from c", 10)).contains("c"));
        // After "b." the columns of the joined table b are offered; they are sorted because their
        // order is not fixed.
        assertEquals(List.of("id", "label"), labels(client.complete(uri, text, "b.label", 2)).stream().sorted().toList());
        // After "u." the imported block is offered with its parameter list.
        assertEquals(List.of("Base(since)"), labels(client.complete(uri, text, "u.Base", 2)));

        final String other = """
                #+src sql Other()
                #+begin
                select * from {{ utils.Base(1) }}
                #+end
                """;
        final String otherUri = open(folder(rootId, "auto-import", FolderType.REGULAR), "other.sql", other);
        // Without an import, completing utils.Base carries one extra edit that inserts the import
        // line at the top.
        assertEquals(List.of("#+import \"%s/lib/utils\"\n".formatted(ROOT)), client.complete(otherUri, other, "utils.Base", 6)
                .stream().flatMap(item -> item.getAdditionalTextEdits().stream()).map(TextEdit::getNewText).toList());
    }

    @Test
    void hoverOverATableListsItsColumnsAndOverAnImportedBlockShowsItsDoc() throws Exception {
        // Creates the table directly in MySQL, so the server can read its columns only through the
        // session made below.
        try (var maria = DriverManager.getConnection("jdbc:mysql://%s:%s/%s?sslMode=DISABLED".formatted(
                env("MYSQL_TEST_HOST", "localhost"), env("MYSQL_TEST_PORT", "3306"), DATABASE), USER, PASSWORD)) {
            maria.createStatement().execute("DROP TABLE IF EXISTS lsp_orders");
            maria.createStatement().execute("CREATE TABLE lsp_orders (id INT, total DECIMAL(10,2))");
        }
        final Injector injector = ((ProApp) APP.getApplication()).getInjector();
        // Turns a plain map into DatabaseConnectionInfoRepresentation with the app's mapper and
        // saves it; the random name avoids clashes with earlier runs.
        final String connectionId = injector.getInstance(DatabaseConnectionInfoApplicationService.class)
                .createConnection(injector.getInstance(ObjectMapper.class).convertValue(Map.of("name", "maria-" + UUID.randomUUID(),
                        "platform", "MySQL", "connectionProperties", Map.of("host", env("MYSQL_TEST_HOST", "localhost"),
                                "port", env("MYSQL_TEST_PORT", "3306"), "user", USER, "password", PASSWORD,
                                "database", DATABASE, "ssl_mode", "DISABLED")), DatabaseConnectionInfoRepresentation.class))
                .getId();
        // The session is opened on that connection and then tied to the document by the
        // SET_SESSION command.
        final String sessionId = injector.getInstance(SessionService.class).create(connectionId, Map.of()).getId();
        final String folder = folder(rootId, "hover", FolderType.REGULAR);
        final String sql = "select o.total from lsp_orders o\n";
        final String sqlUri = open(folder, "tables.sql", sql);
        server.getWorkspaceService().executeCommand(new ExecuteCommandParams(ProWorkspaceService.SET_SESSION,
                List.of(sqlUri, sessionId))).get(10, TimeUnit.SECONDS);
        // An unknown session fails the command's future; its cause is a ResponseErrorException
        // with code InvalidParams and a fixed message.
        final var unknown = assertThrows(ExecutionException.class, () -> server.getWorkspaceService().executeCommand(
                new ExecuteCommandParams(ProWorkspaceService.SET_SESSION, List.of(sqlUri, "no-such-session")))
                .get(10, TimeUnit.SECONDS));
        final var error = ((ResponseErrorException) unknown.getCause()).getResponseError();
        assertEquals(ResponseErrorCode.InvalidParams.getValue(), error.getCode());
        assertEquals("Session 'no-such-session' not found", error.getMessage());

        // the MySQL platform has no language tools, so the lexer finds the table and the connection its columns
        assertEquals("""
                ```none
                %s.lsp_orders
                ```
                |           |         |
                | --------- | ------- |
                | **id**    | INT     |
                | **total** | DECIMAL |""".formatted(DATABASE), hover(sqlUri, sql, "lsp_orders", 1).replace("\r", ""));
        // an alias stands for its table
        assertEquals(hover(sqlUri, sql, "lsp_orders", 1), hover(sqlUri, sql, "lsp_orders o", 11));

        final String text = """
                #+import "%s/lib/utils" as u
                #+src sql Rows()
                #+begin
                select * from {{ u.Base(1) }}
                #+end
                """.formatted(ROOT);
        // The imported block's hover text includes the doc from its #+meta line.
        assertTrue(hover(open(folder, "hover.sql", text), text, "Base(1)", 1).contains("Base rows"));
    }

    @Test
    void definitionOfABlockInAnotherAssetIsItsCatalogLocation() throws Exception {
        final String text = """
                #+import "%s/lib/utils" as u
                #+src sql Rows()
                #+begin
                select * from {{ u.Base(1) }}
                #+end
                """.formatted(ROOT);
        // The document sits in its own folder and imports Base from ROOT/lib/utils.
        final String uri = open(folder(rootId, "definition", FolderType.REGULAR), "definition.sql", text);

        // The reply is an Either; its left side holds the list of locations.
        final List<? extends Location> locations = server.getTextDocumentService()
                .definition(new DefinitionParams(new TextDocumentIdentifier(uri), position(text, "Base(1)", 1)))
                .get(10, TimeUnit.SECONDS).getLeft();
        assertEquals(1, locations.size());
        assertEquals("catalog://" + baseId, locations.get(0).getUri());
        // the declaration starts with its #+meta line
        assertEquals(4, locations.get(0).getRange().getStart().getLine());
    }

    @Test
    void unusedImportAndAliasingAreReportedAndTheImportIsRemovedByItsQuickFix() throws Exception {
        // Each folder created here scopes its own linter configuration.
        final String folder = folder(rootId, "lint", FolderType.REGULAR);
        // unused imports are reported once a configuration turns the rule on
        asset(folder, "linter.toml", """
                [linter.csl.imports]
                unused.enabled = true
                """);
        final String text = """
                #+import "%s/lib/utils" as u
                #+src sql Orders()
                #+begin
                select o.id from orders o
                #+end
                """.formatted(ROOT);
        final String uri = open(folder, "lint.sql", text);

        // Waits until the unused-import diagnostic is published, then finds both rules.
        final List<Diagnostic> diagnostics = client.diagnostics(uri, d -> d.stream().anyMatch(x -> rule(x, "imports.unused")));
        final Diagnostic unusedImport = diagnostic(diagnostics, "imports.unused");
        assertEquals(0, unusedImport.getRange().getStart().getLine());
        assertEquals(3, diagnostic(diagnostics, "aliasing.type").getRange().getStart().getLine());

        // Asks for fixes for the unused import and takes the workspace edit for this document from
        // the first code action.
        final List<TextEdit> edits = server.getTextDocumentService().codeAction(new CodeActionParams(
                        new TextDocumentIdentifier(uri), unusedImport.getRange(), new CodeActionContext(List.of(unusedImport))))
                .get(10, TimeUnit.SECONDS).stream()
                .map(action -> action.getRight().getEdit().getChanges().get(uri))
                .findFirst().orElseThrow();
        // Applying the edit to the text removes the import line, so the first block becomes the
        // first line.
        assertTrue(apply(text, edits).startsWith("#+src sql Orders()"), apply(text, edits));

        // the client applies the fix as an edit of the open document, which is linted again
        server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(uri, 2),
                edits.stream().map(edit -> new TextDocumentContentChangeEvent(edit.getRange(), edit.getNewText())).toList()));
        assertEquals(2, diagnostic(client.diagnostics(uri, d -> d.stream().noneMatch(x -> rule(x, "imports.unused"))),
                "aliasing.type").getRange().getStart().getLine());
    }

    @Test
    void aLinterTomlInTheProjectTurnsARuleOff() throws Exception {
        // A PROJECT folder, whose linter.toml applies to documents in its subfolders.
        final String project = folder(rootId, "project", FolderType.PROJECT);
        // Created with AssetType.SQL directly, not through the asset helper, and kept so it can be
        // removed by id and revision.
        final SqlEntityRepresentation linterToml = catalog.createAsset(new SqlEntityCommand(project, "linter.toml", """
                [linter.sql.aliasing]
                type.enabled = false
                """, AssetType.SQL, null));
        final String text = """
                #+src sql Orders()
                #+begin
                select * from orders o
                #+end
                """;
        // The document sits in a subfolder of the project, so the project's configuration reaches
        // it.
        final String uri = open(folder(project, "sub", FolderType.REGULAR), "configured.sql", text);

        // the other rules stay on
        client.diagnostics(uri, d -> !d.isEmpty() && d.stream().noneMatch(x -> rule(x, "aliasing.type")));

        // without it the default applies again
        catalog.removeEntity(linterToml.getId(), linterToml.getRevisionId());
        // With the file removed, the default applies again and aliasing.type must reappear.
        client.diagnostics(uri, d -> d.stream().anyMatch(x -> rule(x, "aliasing.type")));
    }

    /**
     * Creates a folder of the given type under parentId and returns its id.
     */
    private static String folder(final String parentId, final String name, final FolderType type) {
        return catalog.createFolder(new FolderCommand(parentId, name, type)).getId();
    }

    /**
     * Every asset made here is of type CSL, whatever its name.
     */
    private static String asset(final String folderId, final String name, final String content) {
        final SqlEntityRepresentation asset = catalog.createAsset(
                new SqlEntityCommand(folderId, name, content, AssetType.CSL, null));
        return asset.getId();
    }

    /**
     * The asset is saved before didOpen, so the catalog URI names stored content; the document
     * opens at version 1 with language id "csl".
     */
    private String open(final String folderId, final String name, final String text) {
        final String uri = "catalog://" + asset(folderId, name, text);
        server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "csl", 1, text)));
        return uri;
    }

    /**
     * The cursor is the anchor's position plus the shift; the reply's right side is markup whose
     * text is returned.
     */
    private String hover(final String uri, final String text, final String anchor, final int shift) throws Exception {
        return server.getTextDocumentService()
                .hover(new HoverParams(new TextDocumentIdentifier(uri), position(text, anchor, shift)))
                .get(10, TimeUnit.SECONDS).getContents().getRight().getValue();
    }

    /**
     * A diagnostic whose code is a number has no left side, and then this returns false.
     */
    private static boolean rule(final Diagnostic diagnostic, final String rule) {
        return rule.equals(diagnostic.getCode().getLeft());
    }

    /**
     * Fails with an AssertionError listing every diagnostic, so a missing rule shows what was
     * actually reported.
     */
    private static Diagnostic diagnostic(final List<Diagnostic> diagnostics, final String rule) {
        return diagnostics.stream().filter(d -> rule(d, rule)).findFirst()
                .orElseThrow(() -> new AssertionError(rule + " not in " + diagnostics));
    }

    /**
     * Falls back when the variable is unset or blank.
     */
    private static String env(final String name, final String fallback) {
        final String value = System.getenv(name);
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Edits are applied from the last start offset to the first, so each replacement leaves the
     * offsets of the ones still to come valid; all offsets are taken from the original text.
     */
    private static String apply(final String text, final List<TextEdit> edits) {
        final StringBuilder result = new StringBuilder(text);
        edits.stream().sorted((a, b) -> offset(text, b.getRange().getStart()) - offset(text, a.getRange().getStart()))
                .forEach(edit -> result.replace(offset(text, edit.getRange().getStart()),
                        offset(text, edit.getRange().getEnd()), edit.getNewText()));
        return result.toString();
    }

    private static int offset(final String text, final Position position) {
        int offset = 0;
        for (int line = 0; line < position.getLine(); line++) {
            offset = text.indexOf('\n', offset) + 1;
        }
        return offset + position.getCharacter();
    }
}
