package com.quabevel.core.assistantai.core.context.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quabevel.core.assistantai.core.context.model.MetadataNode;
import com.quabevel.core.assistantai.core.context.model.MetadataNodeSearchContext;
import com.quabevel.core.assistantai.core.filter.FilterEntryDescriptor;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.dbbrowser.api.DbTreeApplicationService;
import com.quabevel.pro.dbbrowser.api.representations.DbTreeNodeRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.DbTreeRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.GeneratedScriptRepresentation;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeType;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ConnectionContextSupplierTest {

    private static DbTreeNodeRepresentation node(long id, String label, String extra, boolean category, boolean lazy,
                                                 DbTreeNodeRepresentation... children) {
        return new DbTreeNodeRepresentation(id, label, extra, category, lazy, List.of(children));
    }

    /** Two databases; the orders table is lazy and loads its columns on refresh. */
    private static final class Tree implements DbTreeApplicationService {
        @Override
        public DbTreeRepresentation getDbTree(String connectionId, DbTreeType type, String sessionId) {
            return new DbTreeRepresentation(node(0, connectionId, null, false, false,
                    node(1, "shop", null, false, false,
                            node(2, "Tables", null, true, false, node(3, "orders", null, false, true))),
                    node(4, "hr", null, false, false, node(5, "people", null, false, false))), null);
        }

        @Override
        public DbTreeNodeRepresentation refreshCatalog(String connectionId, DbTreeType type, long nodeId, boolean lazy) {
            return nodeId == 3 ? node(3, "orders", null, false, false,
                    node(6, "Columns", null, true, false, node(7, "id", "int", false, false))) : null;
        }

        @Override
        public DbTreeRepresentation navigateToObject(String connectionId, List<String> names) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object executeCommand(DatabaseConnectionInfoRepresentation connectionForm, String commandKey) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<GeneratedScriptRepresentation> generateScripts(String connectionId, List<Long> nodeIds, String command) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void indexConnection(String connectionId) {
            throw new UnsupportedOperationException();
        }
    }

    private static String outline(MetadataNode node) {
        String own = node.getType() == null ? node.getName() : node.getName() + ":" + node.getType();
        return node.getChildren().isEmpty() ? own
                : own + node.getChildren().stream().map(ConnectionContextSupplierTest::outline)
                .collect(Collectors.joining(",", "(", ")"));
    }

    private static MetadataNode schemaOf(FilterEntryDescriptor filter) {
        var root = new MetadataNode("Connections");
        root.getChildren().add(new MetadataNode("Local", null, "mysql", new MetadataNodeSearchContext(1, "c1", null, filter)));
        new ConnectionContextSupplier(new Tree()).supply(root);
        return root;
    }

    @Test
    void fillsTheConnectionWithObjectsUnderCategoriesAndLoadsLazyNodes() {
        assertEquals("Connections(Local(shop(orders(id:int)),hr(people)))", outline(schemaOf(null)));
    }

    @Test
    void theAppliedFilterKeepsOnlyTheChosenObjects() {
        var onlyShop = new FilterEntryDescriptor("c1", List.of(new FilterEntryDescriptor("shop", List.of())));
        assertEquals("Connections(Local(shop(orders(id:int))))", outline(schemaOf(onlyShop)));
    }
}
