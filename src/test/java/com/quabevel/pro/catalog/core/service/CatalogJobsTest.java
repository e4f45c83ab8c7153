package com.quabevel.pro.catalog.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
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
import com.quabevel.pro.catalog.api.exception.CatalogItemAlreadyExistsException;
import com.quabevel.pro.catalog.api.exception.PathNotFoundException;
import com.quabevel.pro.catalog.api.representations.AssetType;
import com.quabevel.pro.catalog.api.representations.CatalogFlatNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogOperationType;
import com.quabevel.pro.catalog.api.representations.CopyEntityRequest;
import com.quabevel.pro.catalog.api.representations.EntityHistoryEntryRepresentation;
import com.quabevel.pro.catalog.api.representations.FolderRepresentation;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.common.exceptions.BusinessRuleViolatedException;
import com.quabevel.pro.user.core.application.ProUserClientService;

import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The catalog jobs of the started program, called through the services the MCP catalog tools and
 * the agent call, as the local user, in that user's personal workspace.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class CatalogJobsTest {
    static final DropwizardAppExtension<ProAppConfiguration> APP =
            new DropwizardAppExtension<>(ProApp.class, ResourceHelpers.resourceFilePath("test-config.yml"));

    private CatalogApplicationService catalog;
    private CatalogFqnApplicationService fqns;
    private String folderName;
    private FolderRepresentation folder;

    @BeforeEach
    void createFolderInPersonalWorkspace() {
        var injector = ((ProApp) APP.getApplication()).getInjector();
        catalog = injector.getInstance(CatalogApplicationService.class);
        fqns = injector.getInstance(CatalogFqnApplicationService.class);
        injector.getInstance(CatalogFolderApplicationService.class)
                .initializeUserHomeFolderIfMissing(ProUserClientService.LOCAL_USER_ID, ProUserClientService.LOCAL_USERNAME);
        folderName = "reports-" + UUID.randomUUID();
        folder = catalog.createFolder(new FolderCommand(node("@Personal").getId(), folderName, FolderType.REGULAR));
    }

    @Test
    void createsFolderAndSqlAssetInPersonalWorkspace() {
        SqlEntityRepresentation asset = createAsset("q.sql", "select 1");

        assertEquals(folder.getId(), node("@Personal/" + folderName).getId());
        assertEquals(asset.getId(), node("@Personal/" + folderName + "/q.sql").getId());
        assertEquals("@Personal/" + folderName + "/q.sql", fqns.getPersonalizedFqnById(asset.getId()).orElseThrow());
        assertThrows(CatalogItemAlreadyExistsException.class, () -> createAsset("q.sql", "select 2"));
    }

    @Test
    void readsAssetByFqn() {
        createAsset("q.sql", "select 1");

        SqlEntityRepresentation read = fqns.getAssetByFqn(CatalogFqnRequest.fqn("@Personal/" + folderName + "/q.sql"));

        assertEquals("select 1", read.getContent());
        assertEquals(AssetType.SQL, read.getAssetType());
        assertThrows(PathNotFoundException.class, () -> node("@Personal/" + folderName + "/missing.sql"));
    }

    @Test
    void updatesWithCurrentRevisionAndRefusesStaleRevision() {
        SqlEntityRepresentation asset = createAsset("q.sql", "select 1");

        SqlEntityRepresentation updated = catalog.updateAsset(asset.getId(), asset.getRevisionId(),
                new SqlEntityCommand(folder.getId(), "q.sql", "select 2", AssetType.SQL, null));

        assertNotEquals(asset.getRevisionId(), updated.getRevisionId());
        assertEquals("select 2", ((SqlEntityRepresentation) catalog.getAssetById(asset.getId())).getContent());
        assertThrows(ConcurrentModificationException.class, () -> catalog.updateAsset(asset.getId(),
                asset.getRevisionId(), new SqlEntityCommand(folder.getId(), "q.sql", "select 3", AssetType.SQL, null)));
        assertEquals("select 2", ((SqlEntityRepresentation) catalog.getAssetById(asset.getId())).getContent());
    }

    @Test
    void movesAndCopiesAsset() {
        SqlEntityRepresentation asset = createAsset("q.sql", "select 1");
        FolderRepresentation target = catalog.createFolder(new FolderCommand(folder.getId(), "archive", FolderType.REGULAR));

        catalog.moveEntity(asset.getId(), target.getId(), false);
        var copy = catalog.copyEntity(new CopyEntityRequest(asset.getId(), folder.getId(), false)).entity();

        assertEquals(asset.getId(), node("@Personal/" + folderName + "/archive/q.sql").getId());
        assertEquals(copy.getId(), node("@Personal/" + folderName + "/q.sql").getId());
        assertNotEquals(asset.getId(), copy.getId());
        assertEquals("select 1", ((SqlEntityRepresentation) catalog.getAssetById(copy.getId())).getContent());
        // a folder can't go below itself
        assertThrows(BusinessRuleViolatedException.class, () -> catalog.moveEntity(folder.getId(), target.getId(), false));
    }

    @Test
    void listsFolder() {
        createAsset("b.sql", "select 1");
        catalog.createFolder(new FolderCommand(folder.getId(), "a", FolderType.REGULAR));

        List<String> names = fqns.getDirectChildNodesByFqn(CatalogFqnRequest.fqn("@Personal/" + folderName)).stream()
                .map(CatalogFlatNodeRepresentation::getName)
                .toList();

        assertEquals(List.of("a", "b.sql"), names);
    }

    @Test
    void showsHistoryAndRevertsToEarlierRevision() {
        SqlEntityRepresentation asset = createAsset("q.sql", "select 1");
        catalog.updateSqlAssetContent(asset.getId(), asset.getRevisionId(), "select 2", List.of(), CatalogOperationType.USER);

        List<EntityHistoryEntryRepresentation> history = catalog.getEntityHistory(asset.getId());
        assertEquals(List.of(2L, 1L), history.stream().map(EntityHistoryEntryRepresentation::version).toList());

        catalog.revertAssetToRevision(asset.getId(), asset.getRevisionId());

        assertEquals("select 1", ((SqlEntityRepresentation) catalog.getAssetById(asset.getId())).getContent());
        assertEquals(3, catalog.latestVersionNumber(asset.getId()));
    }

    @Test
    void deletesAsset() {
        SqlEntityRepresentation asset = createAsset("q.sql", "select 1");

        assertThrows(ConcurrentModificationException.class, () -> catalog.removeEntity(asset.getId(), asset.getRevisionId() - 1));
        catalog.removeEntity(asset.getId(), asset.getRevisionId());

        assertFalse(catalog.entityExistsById(asset.getId()));
        assertThrows(PathNotFoundException.class, () -> node("@Personal/" + folderName + "/q.sql"));
        assertTrue(fqns.getDirectChildNodesByFqn(CatalogFqnRequest.fqn("@Personal/" + folderName)).isEmpty());
    }

    private SqlEntityRepresentation createAsset(String name, String content) {
        return catalog.createAsset(new SqlEntityCommand(folder.getId(), name, content, AssetType.SQL, null));
    }

    private CatalogFlatNodeRepresentation node(String fqn) {
        return fqns.getCatalogNodeByFqn(CatalogFqnRequest.fqn(fqn));
    }
}
