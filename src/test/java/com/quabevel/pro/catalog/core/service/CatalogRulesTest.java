/*
 * Checks catalog rules by calling the application services in-process, with the repository read
 * directly to compare paging. Before each test, a fresh regular folder with a random name is made
 * under "@Personal", and root keeps its path for building paths below it. The program and store
 * are shared by every test, so counts are taken relative to what is already there.
 */
package com.quabevel.pro.catalog.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.amppersonal.rest.ProApp;
import com.quabevel.amppersonal.rest.config.ProAppConfiguration;
import com.quabevel.pro.catalog.api.CatalogApplicationService;
import com.quabevel.pro.catalog.api.CatalogFolderApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnRequest;
import com.quabevel.pro.catalog.api.CatalogProjectHubApplicationService;
import com.quabevel.pro.catalog.api.commands.FolderCommand;
import com.quabevel.pro.catalog.api.commands.SqlEntityCommand;
import com.quabevel.pro.catalog.api.representations.AssetType;
import com.quabevel.pro.catalog.api.representations.FolderRepresentation;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.catalog.api.representations.projecthub.PublishProjectRequest;
import com.quabevel.pro.catalog.api.representations.projecthub.RemoveFromProjectHubRequest;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.common.exceptions.BusinessRuleViolatedException;
import com.quabevel.pro.user.core.application.ProUserClientService;
import com.quabevel.pro.validation.ValidationException;

import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The rules the catalog jobs rest on: projects, import refactoring, paging, the project hub and revisions. */
@ExtendWith(DropwizardExtensionsSupport.class)
class CatalogRulesTest {
    /**
     * Started once for the class from test-config.yml.
     */
    static final DropwizardAppExtension<ProAppConfiguration> APP =
            new DropwizardAppExtension<>(ProApp.class, ResourceHelpers.resourceFilePath("test-config.yml"));

    private CatalogApplicationService catalog;
    private CatalogFqnApplicationService fqns;
    /**
     * Read directly so that its paging can be compared with the service's.
     */
    private CatalogRepository repository;
    private String root;
    private FolderRepresentation folder;

    @BeforeEach
    void createFolderInPersonalWorkspace() {
        var injector = ((ProApp) APP.getApplication()).getInjector();
        catalog = injector.getInstance(CatalogApplicationService.class);
        fqns = injector.getInstance(CatalogFqnApplicationService.class);
        repository = injector.getInstance(CatalogRepository.class);
        injector.getInstance(CatalogFolderApplicationService.class)
                .initializeUserHomeFolderIfMissing(ProUserClientService.LOCAL_USER_ID, ProUserClientService.LOCAL_USERNAME);
        String name = "rules-" + UUID.randomUUID();
        root = "@Personal/" + name;
        folder = catalog.createFolder(new FolderCommand(
                fqns.getCatalogNodeByFqn(CatalogFqnRequest.fqn("@Personal")).getId(), name, FolderType.REGULAR));
    }

    @Test
    void projectsGetManifestAndDontNest() {
        // Creating a PROJECT folder also gives it a manifest.
        FolderRepresentation project = catalog.createFolder(new FolderCommand(folder.getId(), "sales", FolderType.PROJECT));

        assertEquals("[dependencies]\n", fqns.getProjectByFqn(CatalogFqnRequest.fqn(root + "/sales")).manifest());
        // A project inside a project is refused.
        assertThrows(BusinessRuleViolatedException.class,
                () -> catalog.createFolder(new FolderCommand(project.getId(), "inner", FolderType.PROJECT)));
        // the folder holding the project becomes one only when its inner projects become folders
        assertThrows(BusinessRuleViolatedException.class,
                () -> catalog.convertToProject(folder.getId(), folder.getRevisionId(), false));
        // The true flag lets the conversion turn the inner project back into a regular folder. The
        // revision from creation still works, since adding children and the refused attempt left
        // it unchanged.
        catalog.convertToProject(folder.getId(), folder.getRevisionId(), true);
        assertEquals(FolderType.REGULAR, catalog.getFolderById(project.getId()).getFolderType());
        assertEquals(FolderType.PROJECT, catalog.getFolderById(folder.getId()).getFolderType());
    }

    @Test
    void renamingFolderRewritesImportsOfScripts() {
        FolderRepresentation library = catalog.createFolder(new FolderCommand(folder.getId(), "lib", FolderType.REGULAR));
        // A CSL script with one import below root's lib folder and one import elsewhere.
        SqlEntityRepresentation script = catalog.createAsset(new SqlEntityCommand(folder.getId(), "main.sql",
                "#+import \"" + root + "/lib/util\"\n#+import \"@Shared/other\"\nselect 1", AssetType.CSL, null));

        // Renames lib to common by updating it with the same parent and a new name.
        catalog.updateFolder(library.getId(), library.getRevisionId(),
                new FolderCommand(folder.getId(), "common", FolderType.REGULAR));

        // Only the import under the renamed folder is rewritten. The "@Shared" import stays as it
        // was.
        assertEquals("#+import \"" + root + "/common/util\"\n#+import \"@Shared/other\"\nselect 1",
                ((SqlEntityRepresentation) catalog.getAssetById(script.getId())).getContent());
    }

    @Test
    void pagingReadsLimitThenOffset() {
        for (String name : List.of("a.sql", "b.sql", "c.sql")) {
            catalog.createAsset(new SqlEntityCommand(folder.getId(), name, "select 1", AssetType.SQL, null));
        }
        // Taken after the three creates, so it also counts assets left by other tests.
        long all = catalog.numberOfSqlEntities();

        // The first argument is the limit: 2 rows, however many exist.
        assertEquals(2, catalog.allSqlEntities(2, 0).size());
        // The second is the offset: skipping 1 of all rows leaves all minus 1.
        assertEquals(all - 1, catalog.allSqlEntities(Integer.MAX_VALUE, 1).size());
        // The repository, asked for the "sql_entity" type with no real limit, returns the same
        // total.
        assertEquals(all, repository.getAllAssetsByType(List.of("sql_entity"), Integer.MAX_VALUE, 0).size());
    }

    @Test
    void removingVersionsFromHubMovesLatestAndLastRemovalDropsProject() {
        var hub = ((ProApp) APP.getApplication()).getInjector().getInstance(CatalogProjectHubApplicationService.class);
        String packageName = "hub-" + UUID.randomUUID();
        FolderRepresentation project = catalog.createFolder(new FolderCommand(folder.getId(), packageName, FolderType.PROJECT));
        // Publishes 1.0 and then 2.0. versionInfo maps each version to the folder that holds it.
        String id = hub.publishProject(new PublishProjectRequest(project.getId(), "1.0", "first", true)).id();
        String secondFolder = hub.publishProject(new PublishProjectRequest(project.getId(), "2.0", "second", true))
                .versionInfo().get("2.0").folderId();

        // Removing the latest version makes 1.0 the latest, and the 2.0 folder then cannot be
        // found, which throws ValidationException.
        hub.removeFromProjectHub(new RemoveFromProjectHubRequest(id, List.of("2.0")));
        assertEquals("1.0", hub.getPublishedProjectByPackageName(packageName).orElseThrow().latestVersion());
        assertThrows(ValidationException.class, () -> catalog.getFolderById(secondFolder));

        // An empty version list removes the whole project, so the package lookup is then empty.
        hub.removeFromProjectHub(new RemoveFromProjectHubRequest(id, List.of()));
        assertTrue(hub.getPublishedProjectByPackageName(packageName).isEmpty());
    }

    @Test
    void revertRefusesRevisionTheAssetNeverHad() {
        SqlEntityRepresentation asset = catalog.createAsset(
                new SqlEntityCommand(folder.getId(), "q.sql", "select 1", AssetType.SQL, null));

        // The folder's revisionId is one this asset never had, so the revert is refused and the
        // asset stays at version 1.
        assertThrows(BusinessRuleViolatedException.class, () -> catalog.revertAssetToRevision(asset.getId(), folder.getRevisionId()));
        assertEquals(1, catalog.latestVersionNumber(asset.getId()));
    }
}
