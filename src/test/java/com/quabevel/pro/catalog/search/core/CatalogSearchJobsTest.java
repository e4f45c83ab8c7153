/*
 * Starts the whole program from test-config.yml once for the class and takes its catalog, search
 * and agent services from the program's Guice injector. Before each test, the local user's home is
 * ensured and a new uniquely named folder is created under @Personal; tests then create SQL assets
 * holding random words and poll search until the expected hit count shows up, because indexing
 * runs after the catalog change. The tests cover the fields of a hit, re-indexing after a content
 * change, removal, the document-type filter and the agent's search path.
 */
package com.quabevel.pro.catalog.search.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quabevel.amppersonal.rest.ProApp;
import com.quabevel.amppersonal.rest.config.ProAppConfiguration;
import com.quabevel.pro.catalog.api.CatalogApplicationService;
import com.quabevel.pro.catalog.api.CatalogFolderApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnRequest;
import com.quabevel.pro.catalog.api.commands.FolderCommand;
import com.quabevel.pro.catalog.api.commands.SqlEntityCommand;
import com.quabevel.pro.catalog.api.representations.AssetType;
import com.quabevel.pro.catalog.api.representations.CatalogOperationType;
import com.quabevel.pro.catalog.api.representations.FolderRepresentation;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.catalog.core.agent.CatalogWorkspaceConfig;
import com.quabevel.pro.catalog.core.agent.services.AgentCatalogService;
import com.quabevel.pro.search.api.SearchParams;
import com.quabevel.pro.search.api.SearchProvider;
import com.quabevel.pro.search.api.SearchService;
import com.quabevel.pro.search.api.representation.SearchResultEntry;
import com.quabevel.pro.user.core.application.ProUserClientService;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Search over the catalog of the started program, as the MCP search tool and the agent call it. */
@ExtendWith(DropwizardExtensionsSupport.class)
class CatalogSearchJobsTest {
    /**
     * Static, so the program is started once and shared by every test here; tests stay apart
     * through unique folder names and words.
     */
    static final DropwizardAppExtension<ProAppConfiguration> APP =
            new DropwizardAppExtension<>(ProApp.class, ResourceHelpers.resourceFilePath("test-config.yml"));

    private CatalogApplicationService catalog;
    private SearchService search;
    /**
     * The catalog's own search provider, used to check how entity ids map to tool paths.
     */
    private SearchProvider catalogProvider;
    private String folderName;
    private FolderRepresentation folder;

    @BeforeEach
    void setUp() {
        Injector injector = ((ProApp) APP.getApplication()).getInjector();
        catalog = injector.getInstance(CatalogApplicationService.class);
        search = injector.getInstance(SearchService.class);
        // Providers are bound as a map keyed by provider id, and the catalog's entry is picked out
        // by its id.
        catalogProvider = injector.getInstance(Key.get(new TypeLiteral<Map<String, SearchProvider>>() { }))
                .get(CatalogSearchProvider.PROVIDER_ID);
        // Run first so that resolving @Personal below finds the local user's home folder.
        injector.getInstance(CatalogFolderApplicationService.class)
                .initializeUserHomeFolderIfMissing(ProUserClientService.LOCAL_USER_ID, ProUserClientService.LOCAL_USERNAME);
        // A random name keeps this test's assets apart from those of earlier tests in the same
        // running program.
        folderName = "search-" + UUID.randomUUID();
        String personalRoot = injector.getInstance(CatalogFqnApplicationService.class)
                .getCatalogNodeByFqn(CatalogFqnRequest.fqn("@Personal")).getId();
        folder = catalog.createFolder(new FolderCommand(personalRoot, folderName, FolderType.REGULAR));
    }

    @Test
    void findsAssetByWordInItsContent() throws Exception {
        // A word found nowhere else, so the hit count reflects only assets made in this test.
        String word = word();
        SqlEntityRepresentation asset = createAsset("churn.sql", "select " + word + " from metrics");

        // awaitHits gives up after about five seconds and returns whatever it has, so get(0) fails
        // if indexing never caught up.
        SearchResultEntry hit = awaitHits(word, 1).get(0);

        assertEquals(asset.getId(), hit.getEntityId());
        assertEquals("catalog", hit.getDocumentType());
        assertEquals("churn.sql", hit.getTitle());
        // The asset type travels in the hit's additional properties as the enum's name.
        assertEquals("SQL", hit.getAdditionalProperties().get("asset_type"));
        // The tool path is the asset's full name under @Personal, built from the folder chain.
        assertEquals(Map.of(asset.getId(), "@Personal/" + folderName + "/churn.sql"),
                catalogProvider.toolPaths(List.of(asset.getId())));
    }

    @Test
    void indexFollowsContentChangesRemovalsAndTheTypeFilter() throws Exception {
        String oldWord = word();
        String newWord = word();
        SqlEntityRepresentation asset = createAsset("a.sql", "select " + oldWord);
        // Holds the word twice but is one asset, so it adds one hit, not two.
        createAsset("b.sql", "select " + oldWord + ", " + oldWord);
        assertEquals(2, awaitHits(oldWord, 2).size());
        // The same word under the query_history document type finds nothing, so the type filter
        // really restricts results.
        assertEquals(List.of(), search.search(SearchParams.discoverySearch(oldWord, "query_history", null, null, null))
                .getEntries());

        // The revision from creation is passed because the update comes before any other change to
        // the asset.
        catalog.updateSqlAssetContent(asset.getId(), asset.getRevisionId(), "select " + newWord, List.of(),
                CatalogOperationType.USER);
        assertEquals(asset.getId(), awaitHits(newWord, 1).get(0).getEntityId());
        // The old word now survives only in b.sql, so its count drops from 2 to 1.
        assertEquals(1, awaitHits(oldWord, 1).size());

        // The revision is read again instead of reusing asset.getRevisionId(), because the content
        // update came in between.
        catalog.removeEntity(asset.getId(), catalog.getAssetById(asset.getId()).getRevisionId());
        // Waiting for zero hits shows the removed asset has left the index.
        assertEquals(List.of(), awaitHits(newWord, 0));
    }

    @Test
    void agentSearchFindsAssetOfAProjectInsideAFolder() throws Exception {
        String word = word();
        // A project folder inside the test's regular folder: the agent's search must still reach
        // assets nested this way.
        FolderRepresentation project = catalog.createFolder(new FolderCommand(folder.getId(), "sales", FolderType.PROJECT));
        catalog.createAsset(new SqlEntityCommand(project.getId(), "q.sql", "select " + word, AssetType.SQL, null));
        // Waits for the index first; the agent search reads the same index and would otherwise
        // race it.
        awaitHits(word, 1);

        var found = ((ProApp) APP.getApplication()).getInjector().getInstance(AgentCatalogService.class)
                .search(word, 10, List.of(), new CatalogWorkspaceConfig(true, true));

        // The agent reports the full name through the folder and the project down to the asset.
        assertEquals(List.of("@Personal/" + folderName + "/sales/q.sql"),
                found.stream().map(AgentCatalogService.CatalogSearchResult::fqn).toList());
    }

    private SqlEntityRepresentation createAsset(String name, String content) {
        return catalog.createAsset(new SqlEntityCommand(folder.getId(), name, content, AssetType.SQL, null));
    }

    private static String word() {
        // UUID hex with hyphens removed and a leading letter, giving one 33-character word without
        // separators that is new on each call.
        return "w" + UUID.randomUUID().toString().replace("-", "");
    }

    // Catalog changes reach the index through events delivered after their transaction, so a search right after
    // a change may still see the state before it.
    private List<SearchResultEntry> awaitHits(String word, int expected) throws InterruptedException {
        Supplier<List<SearchResultEntry>> hits = () -> search.search(
                SearchParams.discoverySearch(word, "catalog", null, null, null)).getEntries();
        // Up to 100 tries 50 ms apart, about five seconds, stopping as soon as the count matches;
        // each hits.get() runs a new search.
        for (int i = 0; i < 100 && hits.get().size() != expected; i++) {
            Thread.sleep(50);
        }
        // Searched once more and returned even if the count never matched, so the caller's
        // assertion shows the actual hits.
        return hits.get();
    }
}
