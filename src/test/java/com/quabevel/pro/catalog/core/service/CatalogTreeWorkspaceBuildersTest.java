/*
 * Builds a small catalog as a map of linked folder nodes and checks which subtree the shared and
 * the personal workspace builders cut out of it for the local user. The folder helper stores each
 * node by id and hangs it under its parent only if that parent is already in the map, so every
 * test creates parents before children. Child names are sorted before comparing, so the assertions
 * do not depend on the order in which a builder returns children.
 */
package com.quabevel.pro.catalog.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation.NodeEntityType;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation.NodeFolderType;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.user.core.application.ProUserClientService;
import com.quabevel.team.user.core.domain.model.AuthContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Workspace trees cut out of the linked nodes of the whole catalog, as CatalogTreeBuilder hands them over. */
class CatalogTreeWorkspaceBuildersTest {

    /**
     * Local user id, used as the owner of folders that count as the current user's own.
     */
    private static final String ME = ProUserClientService.LOCAL_USER_ID;
    private static final String ROOT = Folder.ROOT_FOLDER_ENTITY_ID.getUuid();
    private static final String USERS = Folder.USERS_FOLDER_ENTITY_ID.getUuid();
    private static final String HUB = Folder.PROJECT_HUB_FOLDER_ENTITY_ID.getUuid();
    /**
     * Both builders get this client service; it is built on a fresh AuthContext.
     */
    private final ProUserClientService users = new ProUserClientService(new AuthContext());
    /**
     * Every node created by folder, keyed by id; this is the whole catalog the builders receive.
     */
    private final Map<String, CatalogNodeRepresentation> nodes = new HashMap<>();

    @Test
    void sharedTreeHoldsTheOutermostProjectsOfOthersOutsideTheHub() {
        folder(USERS, ROOT, "Users", NodeFolderType.REGULAR, "system");
        folder("bob", USERS, "bob", NodeFolderType.USER_HOME, "u-bob");
        folder("sales", "bob", "sales", NodeFolderType.PROJECT, "u-bob");
        folder("inner", "sales", "inner", NodeFolderType.PROJECT, "u-bob");
        // Owned by ME while lying in another user's home, so it is not one of the others'
        // projects.
        folder("mine", "bob", "mine", NodeFolderType.PROJECT, ME);
        folder(HUB, ROOT, "Project Hub", NodeFolderType.REGULAR, "system");
        // Lies under the Project Hub, so neither it nor the project v1 inside it belongs to the
        // shared tree.
        folder("pkg", HUB, "pkg", NodeFolderType.PUBLISHED_PROJECT, "u-bob");
        folder("v1", "pkg", "1.0", NodeFolderType.PROJECT, "u-bob");

        CatalogNodeRepresentation shared = new SharedCatalogTreeWorkspaceBuilder(users).buildWorkspaceTree(nodes);

        // Only sales stays on top: mine has ME as owner, v1 is under the hub, and inner is nested
        // in sales, so it is not outermost.
        assertEquals(List.of("sales"), names(shared));
        // The nested project stays attached below its outer project instead of being dropped.
        assertEquals(List.of("inner"), names(shared.getChildren().get(0)));
    }

    @Test
    void personalTreeIsTheUsersHomeWithScheduledEventsOnlyAmongHiddenItems() {
        folder(USERS, ROOT, "Users", NodeFolderType.REGULAR, "system");
        folder("home", USERS, ProUserClientService.LOCAL_USERNAME, NodeFolderType.USER_HOME, ME);
        folder("events", "home", "Scheduled Events", NodeFolderType.SCHEDULED_EVENTS, ME);
        folder("reports", "home", "reports", NodeFolderType.REGULAR, ME);
        // Another user's home, which never appears in the personal tree.
        folder("other", USERS, "bob", NodeFolderType.USER_HOME, "u-bob");
        PersonalCatalogTreeWorkspaceBuilder builder = new PersonalCatalogTreeWorkspaceBuilder(users);

        // The SCHEDULED_EVENTS folder is left out by default and returned only by the hidden-items
        // variant.
        assertEquals(List.of("reports"), names(builder.buildWorkspaceTree(nodes)));
        assertEquals(List.of("Scheduled Events", "reports"), names(builder.buildWorkspaceTreeHiddenItemsIncluded(nodes)));
        // The tree's root is the user's own home node itself, not a copy under a new root.
        assertEquals("home", builder.buildWorkspaceTree(nodes).getId());
    }

    /**
     * A child passed before its parent is stored but never linked, so call order matters.
     */
    private void folder(String id, String parentId, String name, NodeFolderType type, String owner) {
        CatalogNodeRepresentation node = new CatalogNodeRepresentation(id, parentId, name, NodeEntityType.FOLDER,
                null, type, owner, new ArrayList<>(), 1);
        nodes.put(id, node);
        CatalogNodeRepresentation parent = nodes.get(parentId);
        if (parent != null) {
            parent.add(node);
        }
    }

    private static List<String> names(CatalogNodeRepresentation node) {
        // Sorted so the result does not depend on the order in which children were added.
        return node.getChildren().stream().map(CatalogNodeRepresentation::getName).sorted().toList();
    }
}
