/*
 * Expands a metadata tree in place. supply walks the tree, and every node that has a search
 * context is filled from the browser database tree of its connection, opened as a platform
 * instance for the current user. addChildren turns each object node into a MetadataNode and loads
 * lazy children when it needs them. It passes through schema categories, drops all other
 * categories, and narrows the matching filter entry one level at a time. A platform instance is
 * created and its tree read in full for each node that has a context.
 */
package com.quabevel.core.assistantai.core.context.provider;

import com.quabevel.core.assistantai.core.context.model.MetadataNode;
import com.quabevel.core.assistantai.core.context.model.MetadataNodeSearchContext;
import com.quabevel.core.assistantai.core.filter.FilterEntryDescriptor;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoApplicationService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.api.dbtree.ViewBuilderPreferences;
import com.quabevel.pro.platform.commonapi.PlatformInstance;
import com.quabevel.pro.platform.commonapi.connection.BaseConnectionParameters;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeType;
import com.quabevel.pro.platform.commonapi.dbtree.schemaviewmodel.TreeEntityView;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.tree.TreeNodeView;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Fills connection nodes with the databases, schemas, tables, views and columns the platform's
 * metadata reader knows, read from the connection's database tree. Only the categories the
 * metadata index covers are followed; server settings, object properties, keys, indexes and the
 * system databases are left out. The applied filter limits what is shown.
 */
public class ConnectionContextSupplier {

    /**
     * A category tag is compared only by its part before any '@', so TABLE_COLUMNS@TABLES counts
     * as TABLE_COLUMNS.
     */
    private static final Set<String> SCHEMA_CATEGORIES = Stream.of(EntityCategory.DATABASES, EntityCategory.SCHEMAS,
                    EntityCategory.TABLES, EntityCategory.VIEWS, EntityCategory.MATERIALIZED_VIEWS, EntityCategory.TABLE_COLUMNS)
            .map(EntityCategory::getId)
            .collect(Collectors.toUnmodifiableSet());

    private final DatabaseConnectionInfoApplicationService connectionInfoService;
    private final PlatformRegistry platformRegistry;
    private final UserClientService userClientService;

    @Inject
    public ConnectionContextSupplier(DatabaseConnectionInfoApplicationService connectionInfoService,
                                     PlatformRegistry platformRegistry, UserClientService userClientService) {
        this.connectionInfoService = connectionInfoService;
        this.platformRegistry = platformRegistry;
        this.userClientService = userClientService;
    }

    /** Expands every node under {@code root} that carries a search context. */
    public void supply(MetadataNode root) {
        for (MetadataNode node : root.getChildren()) {
            MetadataNodeSearchContext context = node.getSearchContext();
            // A node without a context is only a container, so its own children are searched
            // instead, at any depth.
            if (context == null) {
                supply(node);
                continue;
            }
            PlatformInstance instance = instance(context.connectionId());
            // Every expansion starts at the top of the connection's browser tree with default view
            // preferences.
            List<TreeNodeView<TreeEntityView, Long>> top =
                    instance.getDbTreeView(ViewBuilderPreferences.builder().build(), DbTreeType.BROWSER).nodes();
            // Children sit one level below the node; for example, a connection at level 1 gets its
            // databases at level 2, and the context's filter entry limits them.
            addChildren(node, top, instance, context.connectionId(), context.level() + 1, context.filterEntry());
        }
    }

    private void addChildren(MetadataNode parent, List<TreeNodeView<TreeEntityView, Long>> treeNodes,
                             PlatformInstance instance, String connectionId, int level,
                             @Nullable FilterEntryDescriptor filter) {
        for (TreeNodeView<TreeEntityView, Long> treeNode : treeNodes) {
            TreeEntityView view = treeNode.getValue();
            // A category only groups objects: the ones kept belong to the parent.
            if (view.isCategory()) {
                // A category adds no level: the children it keeps join the same parent at the same
                // level. Any other category is dropped together with its whole subtree.
                if (isSchemaCategory(view)) {
                    addChildren(parent, children(instance, treeNode), instance, connectionId, level, filter);
                }
                continue;
            }
            FilterEntryDescriptor entry = filterEntry(filter, view.getLabel());
            // An object is skipped only when a filter that has chosen children lacks its label. A
            // null filter, or one with no children, lets everything through; for example, a filter
            // holding just "orders" keeps table orders and skips customers.
            if (filter != null && !filter.getChildren().isEmpty() && entry == null) {
                continue;
            }
            // The node keeps its tree id and the matched entry in its search context, and its
            // platform field stays null.
            MetadataNode node = new MetadataNode(view.getLabel(), view.getExtraText(), null,
                    new MetadataNodeSearchContext(level, connectionId, treeNode.getId(), entry));
            parent.getChildren().add(node);
            // Recursion uses the matched entry. Under an entry with no chosen children the lookup
            // returns null, which lifts the limit; for example, a table chosen without columns
            // keeps all its columns.
            addChildren(node, children(instance, treeNode), instance, connectionId, level + 1, entry);
        }
    }

    /** A category's tags name its entity category, e.g. TABLES or TABLE_COLUMNS@TABLES. */
    private static boolean isSchemaCategory(TreeEntityView view) {
        // A null tag list counts as no match.
        return view.getTagIds() != null && view.getTagIds().stream()
                .map(tag -> tag.contains("@") ? tag.substring(0, tag.indexOf('@')) : tag)
                .anyMatch(SCHEMA_CATEGORIES::contains);
    }

    private static List<TreeNodeView<TreeEntityView, Long>> children(PlatformInstance instance,
                                                                     TreeNodeView<TreeEntityView, Long> treeNode) {
        // A node that is not lazy already carries its children. A lazy node is refreshed, and a
        // null refresh result counts as no children.
        if (!treeNode.getValue().isLazy()) {
            return treeNode.getChildren();
        }
        TreeNodeView<TreeEntityView, Long> loaded =
                instance.refreshNode(treeNode.getId(), ViewBuilderPreferences.builder().build(), true, DbTreeType.BROWSER);
        return loaded == null ? List.of() : loaded.getChildren();
    }

    private PlatformInstance instance(String connectionId) {
        // Builds connection parameters from the stored connection's name, driver, properties,
        // advanced properties and script. The platform registered under the connection's platform
        // id then creates an instance for the current user.
        DatabaseConnectionInfoRepresentation connection = connectionInfoService.getExistingById(connectionId);
        BaseConnectionParameters params = new BaseConnectionParameters(
                connection.getName(),
                connection.getDriverId(),
                connection.getConnectionProperties(),
                connection.getAdvancedConnectionProperties(),
                connection.getScript());
        // Every platform plug-in's instance has the database tree.
        return (PlatformInstance) platformRegistry.getExistingById(connection.getPlatform())
                .createPlatformInstance(connection.getId(), userClientService.existingCurrentUserId(), params);
    }

    /**
     * Looks up a direct child of the filter by exact title, and the first match wins when titles
     * repeat. Null means either that there is no filter or that nothing matched.
     */
    private static @Nullable FilterEntryDescriptor filterEntry(@Nullable FilterEntryDescriptor filter, String title) {
        if (filter == null) {
            return null;
        }
        return filter.getChildren().stream().filter(c -> title.equals(c.getTitle())).findFirst().orElse(null);
    }
}
