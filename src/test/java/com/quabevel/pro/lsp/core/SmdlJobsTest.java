/*
 * Starts the application once for the class through the Dropwizard extension and checks the
 * diagnostics and completions its language server gives for SMDL models, over a fresh LSP
 * websocket session per test. Before all tests, the catalog service and the personal space id are
 * looked up through the application's Guice injector. Each test then calls open, which stores the
 * model text as an asset in a new project inside that space, beside a customers.smdl model, and
 * tells the server the document was opened. Results are read through LspTestClient: diagnostics
 * waits for a matching publication, and complete asks for completions at a spot given by an anchor
 * string and a shift.
 */
package com.quabevel.pro.lsp.core;

import static com.quabevel.pro.lsp.core.LspTestClient.labels;
import static com.quabevel.pro.lsp.core.LspTestClient.position;
import static org.junit.jupiter.api.Assertions.assertEquals;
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
import com.quabevel.pro.user.core.application.ProUserClientService;
import com.google.inject.Injector;

import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;


import java.util.List;
import java.util.UUID;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.services.LanguageServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The SMDL jobs of the language server, through an LSP client on the {@code /lsp} websocket, on semantic models in
 * catalog projects of the local user, each of which also holds a model declaring the entity customers.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class SmdlJobsTest {
    /**
     * Static, so the extension support starts the app once before the class and stops it
     * afterwards.
     */
    static final DropwizardAppExtension<ProAppConfiguration> APP =
            new DropwizardAppExtension<>(ProApp.class, ResourceHelpers.resourceFilePath("test-config.yml"));
    /**
     * Refers to customers in the relationship expression and in the domain without declaring it;
     * the customers.smdl that open adds to every project supplies it. Tests derive broken or
     * incomplete variants by string replacement, so each replace target must appear here exactly
     * as written.
     */
    private static final String MODEL = """
            entity "orders" {
              label = "Orders"
              table_name = "orders"
              dimension "id" {
                type = "number"
                expr = "id"
              }
              measure "revenue" {
                type = "decimal"
                aggregation_type = "sum"
                expr = "amount"
              }
              relationship "buyer" {
                type = "many_to_one"
                expr = "${orders.customer_id} = ${customers.id}"
              }
            }
            entity "items" {
              query = "select * from items"
              dimension "sku" {
                type = "text"
                expr = "sku"
              }
            }
            domain "sales" {
              label = "Sales"
              entity "orders" {
                include = ["id", "revenue"]
              }
              entity "customers" {}
            }
            """;

    private static CatalogApplicationService catalog;
    private static String personalId;

    /**
     * JUnit creates a new test instance per method by default, so every test starts with an empty
     * publication queue.
     */
    private final LspTestClient client = new LspTestClient();
    private LanguageServer server;

    @BeforeAll
    static void findPersonalSpace() {
        final Injector injector = ((ProApp) APP.getApplication()).getInjector();
        catalog = injector.getInstance(CatalogApplicationService.class);
        // Runs before the @Personal lookup below, so the local user's home folder exists when it
        // is resolved.
        injector.getInstance(CatalogFolderApplicationService.class)
                .initializeUserHomeFolderIfMissing(ProUserClientService.LOCAL_USER_ID, ProUserClientService.LOCAL_USERNAME);
        personalId = injector.getInstance(CatalogFqnApplicationService.class)
                .getCatalogNodeByFqn(CatalogFqnRequest.fqn("@Personal")).getId();
    }

    @BeforeEach
    void connect() throws Exception {
        // Opens a new session per test against the app's local port; disconnect closes it.
        server = client.connect(APP.getLocalPort());
    }

    @AfterEach
    void disconnect() throws Exception {
        client.close();
    }

    @Test
    void aModelWithADomainTwoEntitiesAndTheirAttributesOpensWithoutDiagnostics() throws Exception {
        // the relationship and the domain reach customers, which another model of the project declares
        final String uri = open("sales.smdl", MODEL);

        // The predicate accepts the first publication for this uri, so the very first diagnostics
        // must already be empty.
        assertEquals(List.of(), client.diagnostics(uri, d -> true));
    }

    @Test
    void completionInABlockOffersItsMissingAttributesAndInAnEnumAttributeItsValues() throws Exception {
        // Empties the aggregation_type value and adds a new line of four spaces inside the measure
        // block.
        final String text = MODEL.replace("aggregation_type = \"sum\"", "aggregation_type = \"\"\n    ");
        final String uri = open("complete.smdl", text);

        // The anchor is the two quotes, the newline and four spaces. Shift 6 lands two past the
        // newline, giving character 6 - 2 - 1 = 3 on the blank line inside the measure, where
        // type, aggregation_type and expr are already present.
        final List<String> attributes = labels(client.complete(uri, text, "\"\"\n    ", 6));
        assertTrue(attributes.containsAll(List.of("label", "description", "hidden", "filter", "synonyms")), attributes.toString());
        assertTrue(attributes.stream().noneMatch(List.of("type", "aggregation_type", "expr", "dimension")::contains),
                attributes.toString());
        // Shift 1 puts the cursor between the empty quotes of aggregation_type, where the enum
        // values are expected in exactly this order.
        assertEquals(List.of("avg", "count", "count_distinct", "custom", "max", "median", "min", "sum"),
                labels(client.complete(uri, text, "\"\"\n    ", 1)));
    }

    @Test
    void aDuplicateAttributeAnUnknownEntityAndAnUnknownFieldAreReported() throws Exception {
        // Makes three edits: the relationship takes the measure's name revenue, the domain names
        // the undeclared entity payments, and an owner field goes on a new line in the domain,
        // which pushes every later line down by one.
        final String text = MODEL
                .replace("relationship \"buyer\"", "relationship \"revenue\"")
                .replace("entity \"customers\" {}", "entity \"payments\" {}")
                .replace("label = \"Sales\"", "label = \"Sales\"\n  owner = \"finance\"");
        final String uri = open("broken.smdl", text);

        // Waits for a publication with at least three diagnostics, skipping any earlier ones with
        // fewer.
        final List<Diagnostic> diagnostics = client.diagnostics(uri, d -> d.size() >= 3);
        assertEquals(List.of("12: Duplicate entity attribute: revenue (relationship and measure)",
                        "26: Unknown field: owner (domain)", "30: Unknown entity: payments"),
                diagnostics.stream().map(d -> d.getRange().getStart().getLine() + ": " + d.getMessage()).sorted().toList());
        assertTrue(diagnostics.stream().allMatch(d -> d.getSeverity() == DiagnosticSeverity.Warning));
    }

    @Test
    void aTemplatePlaceholderThatNoParameterDeclaresIsReported() throws Exception {
        final String text = """
                domain_template "regional" {
                  parameter "region" {
                    type = "text"
                  }
                  entity "customers" {}
                  filter "local" {
                    expr = "region = '${region}' and country = '${country}'"
                  }
                }
                """;
        final String uri = open("template.smdl", text);

        final Diagnostic diagnostic = client.diagnostics(uri, d -> !d.isEmpty()).getFirst();
        assertEquals("domain_template 'regional' filter 'local': unknown placeholder 'country'", diagnostic.getMessage());
        assertEquals(position(text, "${country}", 0), diagnostic.getRange().getStart());
    }

    @Test
    void aValueOrHeaderLeftOpenIsCompletedWithTheProjectsNamesAndTheClosingQuote() throws Exception {
        final String template = """
                domain_template "regional" {
                  parameter "region" {
                    type = "text"
                  }
                  entity "customers" {}
                }
                domain "sales" {
                  template = "
                }
                """;
        final List<CompletionItem> templates = client.complete(open("template-value.smdl", template), template, "= \"\n", 3);
        assertEquals(List.of("regional\""), templates.stream().map(CompletionItem::getInsertText).toList());

        final String header = """
                domain "sales" {
                  entity "cu
                }
                """;
        // Shift 3 puts the cursor after cu. The insert text is the whole name customers, declared
        // in the project's customers.smdl, plus the closing quote, not only the missing suffix.
        final List<CompletionItem> entities = client.complete(open("entity-header.smdl", header), header, "\"cu", 3);
        assertEquals(List.of("customers\""), entities.stream().map(CompletionItem::getInsertText).toList());
    }

    @Test
    void syntaxErrorsAreReportedWhereTheyAreAndTheRestIsStillChecked() throws Exception {
        final String text = """
                entity "orders" {
                  table_name = "orders"
                  = "x"
                  colour = "red"
                  dimension "id" {
                    type = "number"
                    expr = "id"
                """;
        final String uri = open("unfinished.smdl", text);

        assertEquals(List.of("2: Syntax error", "3: Unknown field: colour (entity)", "7: Syntax error: missing block_end"),
                client.diagnostics(uri, d -> !d.isEmpty()).stream()
                        .map(d -> d.getRange().getStart().getLine() + ": " + d.getMessage()).sorted().toList());
    }

    /** Opens the text as a model in a new catalog project, beside a model that declares customers. */
    private String open(final String name, final String text) {
        // Creates a fresh project with a random name on each call, so models opened by different
        // tests, or twice in one test, never share a project.
        final String projectId = catalog.createFolder(
                new FolderCommand(personalId, "smdl-" + UUID.randomUUID(), FolderType.PROJECT)).getId();
        catalog.createAsset(new SqlEntityCommand(projectId, "customers.smdl", """
                entity "customers" {
                  table_name = "customers"
                  dimension "id" {
                    type = "number"
                    expr = "id"
                  }
                }
                """, AssetType.SQL, null));
        final String uri = "catalog://" + catalog.createAsset(
                new SqlEntityCommand(projectId, name, text, AssetType.SQL, null)).getId();
        // Announced as version 1 with language id smdl. didOpen is a notification with no reply,
        // so diagnostics arrive later through publishDiagnostics.
        server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "smdl", 1, text)));
        return uri;
    }

}
