/*
 * Publishes version 1.9 of a new personal project before each test, using services from the
 * program's Guice injector, then reads it back from the project hub by path and version. A path
 * under "@Project Hub" plus a version picks a published version. Without a version, the latest one
 * is read. Asset, published and packageName carry the set-up state into each test, which may
 * publish further versions on top.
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
import com.quabevel.pro.catalog.api.exception.ProjectVersionNotFoundException;
import com.quabevel.pro.catalog.api.model.CatalogTreeWorkspace;
import com.quabevel.pro.catalog.api.representations.AssetType;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogOperationType;
import com.quabevel.pro.catalog.api.representations.FolderRepresentation;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.catalog.api.representations.projecthub.PublishProjectRequest;
import com.quabevel.pro.catalog.api.representations.projecthub.PublishedProjectRepresentation;
import com.quabevel.pro.user.core.application.ProUserClientService;
import com.google.inject.Injector;

import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Publishing a project of the personal workspace to the project hub of the started program, and reading it back. */
@ExtendWith(DropwizardExtensionsSupport.class)
class CatalogProjectHubJobsTest {
    /**
     * Started once for the class from test-config.yml.
     */
    static final DropwizardAppExtension<ProAppConfiguration> APP =
            new DropwizardAppExtension<>(ProApp.class, ResourceHelpers.resourceFilePath("test-config.yml"));

    private CatalogApplicationService catalog;
    private CatalogFqnApplicationService fqns;
    private CatalogProjectHubApplicationService hub;
    private String packageName;
    private SqlEntityRepresentation asset;
    private PublishedProjectRepresentation published;

    @BeforeEach
    void publishVersionOfProject() {
        Injector injector = ((ProApp) APP.getApplication()).getInjector();
        catalog = injector.getInstance(CatalogApplicationService.class);
        fqns = injector.getInstance(CatalogFqnApplicationService.class);
        hub = injector.getInstance(CatalogProjectHubApplicationService.class);
        // Must run before the "@Personal" lookup below, which needs the local user's home folder
        // to exist.
        injector.getInstance(CatalogFolderApplicationService.class)
                .initializeUserHomeFolderIfMissing(ProUserClientService.LOCAL_USER_ID, ProUserClientService.LOCAL_USERNAME);
        // A random package name keeps each test's hub entry apart in the shared store.
        packageName = "sales-" + UUID.randomUUID();
        FolderRepresentation project = catalog.createFolder(new FolderCommand(
                fqns.getCatalogNodeByFqn(CatalogFqnRequest.fqn("@Personal")).getId(), packageName, FolderType.PROJECT));
        asset = catalog.createAsset(new SqlEntityCommand(project.getId(), "main.sql", "select 1", AssetType.SQL, null));
        // Publishes the current content, "select 1", as version "1.9" with the note "first".
        published = hub.publishProject(new PublishProjectRequest(project.getId(), "1.9", "first", true));
    }

    @Test
    void publishesProjectAndReadsPackageVersion() {
        // The second argument picks the published version, here "1.9".
        SqlEntityRepresentation read = fqns.getAssetByFqn(
                new CatalogFqnRequest("@Project Hub/" + packageName + "/main.sql", "1.9", null));

        assertEquals("select 1", read.getContent());
        assertEquals(packageName, published.packageName());
        assertEquals("1.9", hub.getPublishedProjectByPackageName(packageName).orElseThrow().latestVersion());
        // A hub asset's personalized path is the package name and file, without "@Project Hub" or
        // the version.
        assertEquals(packageName + "/main.sql", fqns.getPersonalizedFqnById(read.getId()).orElseThrow());
    }

    @Test
    void laterVersionBecomesLatestWhileEarlierStaysReadable() {
        // Changes only the workspace asset. The published 1.9 keeps "select 1" until 1.10 is
        // published from the parent project.
        catalog.updateSqlAssetContent(asset.getId(), asset.getRevisionId(), "select 2", List.of(), CatalogOperationType.USER);
        hub.publishProject(new PublishProjectRequest(asset.getParentFolderId(), "1.10", "second", true));

        // No version given, so the latest published version is read.
        SqlEntityRepresentation latest = fqns.getAssetByFqn(CatalogFqnRequest.fqn("@Project Hub/" + packageName + "/main.sql"));
        SqlEntityRepresentation earlier = fqns.getAssetByFqn(
                new CatalogFqnRequest("@Project Hub/" + packageName + "/main.sql", "1.9", null));
        assertEquals("select 2", latest.getContent());
        assertEquals("select 1", earlier.getContent());
        // The earlier version's id maps to the id of the same asset in the latest version.
        assertEquals(latest.getId(), hub.findLatestProjectHubEntityVersion(earlier.getId()).orElseThrow());
        // an earlier version keeps its catalog path, which search hits address through @Legacy
        String earlierPath = fqns.getPersonalizedFqnById(earlier.getId()).orElseThrow();
        // The earlier path starts with a slash and carries the version as a folder.
        assertEquals("/Project Hub/" + packageName + "/1.9/main.sql", earlierPath);
        assertEquals(earlier.getId(), fqns.getCatalogNodeByFqn(CatalogFqnRequest.fqn("@Legacy" + earlierPath)).getId());
        // 1.10 is the newer one, though "1.10" sorts before "1.9" as text
        assertEquals(List.of("1.10: second", "1.9: first"),
                hub.getPublishedProjectReleaseNotes(published.id(), "1.10").releaseNotes());
        // Notes asked for at 1.9 include only 1.9, so a list runs from the given version down to
        // the oldest.
        assertEquals(List.of("1.9: first"), hub.getPublishedProjectReleaseNotes(published.id(), "1.9").releaseNotes());
        // An unpublished version throws ProjectVersionNotFoundException rather than falling back
        // to the latest version.
        assertThrows(ProjectVersionNotFoundException.class, () -> fqns.getAssetByFqn(
                new CatalogFqnRequest("@Project Hub/" + packageName + "/main.sql", "2.0", null)));

        // In the PROJECT_HUB tree, the package node has the published id and one child per
        // version.
        CatalogNodeRepresentation packageNode = catalog.listWorkspaceTree(CatalogTreeWorkspace.PROJECT_HUB).getChildren()
                .stream().filter(node -> node.getId().equals(published.id())).findFirst().orElseThrow();
        // The names are sorted as text here, so the order the tree returns is not checked.
        assertEquals(List.of("1.10", "1.9"), packageNode.getChildren().stream()
                .map(CatalogNodeRepresentation::getName).sorted().toList());
        assertTrue(hub.listViewablePublishedProjects().stream().anyMatch(p -> p.id().equals(published.id())));
    }
}
