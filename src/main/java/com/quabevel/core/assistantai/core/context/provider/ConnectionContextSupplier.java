package com.quabevel.core.assistantai.core.context.provider;

import com.quabevel.core.assistantai.core.context.model.MetadataNode;
import com.quabevel.core.assistantai.core.context.model.MetadataNodeSearchContext;
import com.quabevel.core.assistantai.core.filter.FilterEntryDescriptor;
import com.quabevel.pro.dbbrowser.api.DbTreeApplicationService;
import com.quabevel.pro.dbbrowser.api.representations.DbTreeNodeRepresentation;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeType;

import jakarta.inject.Inject;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Fills connection nodes with the objects the platform's metadata reader knows of (databases,
 * schemas, tables, columns), as the database tree shows them, limited by the applied filter.
 */
public class ConnectionContextSupplier {

    /** Databases, schemas, tables and their columns: deeper levels are left out. */
    static final int MAX_LEVEL = 5;

    private final DbTreeApplicationService dbTreeService;

    @Inject
    public ConnectionContextSupplier(DbTreeApplicationService dbTreeService) {
        this.dbTreeService = dbTreeService;
    }

    /** Expands every node under {@code root} that carries a search context. */
    public void supply(MetadataNode root) {
        for (MetadataNode node : root.getChildren()) {
            MetadataNodeSearchContext context = node.getSearchContext();
            if (context == null) {
                supply(node);
                continue;
            }
            List<DbTreeNodeRepresentation> top = dbTreeService
                    .getDbTree(context.connectionId(), DbTreeType.BROWSER, null).getTree().getChildren();
            addChildren(node, top, context.connectionId(), context.level() + 1, context.filterEntry());
        }
    }

    private void addChildren(MetadataNode parent, List<DbTreeNodeRepresentation> treeNodes, String connectionId,
                             int level, @Nullable FilterEntryDescriptor filter) {
        if (level > MAX_LEVEL || treeNodes == null) {
            return;
        }
        for (DbTreeNodeRepresentation treeNode : treeNodes) {
            List<DbTreeNodeRepresentation> children = treeNode.isLazy() ? expand(connectionId, treeNode) : treeNode.getChildren();
            // Categories ("Tables", "Columns") only group objects: their objects belong to the parent.
            if (treeNode.isCategory()) {
                addChildren(parent, children, connectionId, level, filter);
                continue;
            }
            FilterEntryDescriptor entry = filterEntry(filter, treeNode.getLabel());
            if (filter != null && !filter.getChildren().isEmpty() && entry == null) {
                continue;
            }
            MetadataNode node = new MetadataNode(treeNode.getLabel(), treeNode.getExtraText(), null,
                    new MetadataNodeSearchContext(level, connectionId, treeNode.getId(), entry));
            parent.getChildren().add(node);
            addChildren(node, children, connectionId, level + 1, entry);
        }
    }

    private List<DbTreeNodeRepresentation> expand(String connectionId, DbTreeNodeRepresentation treeNode) {
        DbTreeNodeRepresentation loaded = dbTreeService.refreshCatalog(connectionId, DbTreeType.BROWSER, treeNode.getId(), true);
        return loaded == null ? List.of() : loaded.getChildren();
    }

    private static @Nullable FilterEntryDescriptor filterEntry(@Nullable FilterEntryDescriptor filter, String title) {
        if (filter == null) {
            return null;
        }
        return filter.getChildren().stream().filter(c -> title.equals(c.getTitle())).findFirst().orElse(null);
    }
}
