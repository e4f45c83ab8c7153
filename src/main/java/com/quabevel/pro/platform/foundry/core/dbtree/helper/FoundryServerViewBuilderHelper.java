/*
 * Builds the Servers group node for the Foundry tree from two metadata reads through the context's
 * reader. The Version entry comes from the connected product and is added first. The Engine entry
 * comes from the server properties and is appended afterwards.
 */
package com.quabevel.pro.platform.foundry.core.dbtree.helper;

import com.quabevel.pro.common.connectedproduct.ConnectedProduct;
import com.quabevel.pro.platform.api.dbtree.EvalContext;
import com.quabevel.pro.platform.api.dbtree.node.GroupNode;
import com.quabevel.pro.platform.api.dbtree.node.KeyValueNode;
import com.quabevel.pro.platform.api.dbtree.node.NodeBuilder;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.foundry.core.FoundryPlatformInstance;
import com.quabevel.pro.platform.foundry.core.dbtree.treeview.FoundryExtraTextGenerator;
import com.quabevel.pro.platform.foundry.core.model.property.FoundryServerProperties;
import com.quabevel.pro.platform.foundry.infrastructure.reader.FoundryMetadataReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tree-node builder for the Foundry Server node.
 */
public final class FoundryServerViewBuilderHelper {

    private static final Logger log = LoggerFactory.getLogger(FoundryServerViewBuilderHelper.class);

    private FoundryServerViewBuilderHelper() { }

    public static NodeBuilder serverNode(EvalContext<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator> ctx) {
        ConnectedProduct product = ctx.getReader().getConnectedProduct();
        // The group is built without a count, and the Version entry is its first child.
        final GroupNode serverNode = GroupNode.withoutCount(EntityCategory.SERVERS, KeyValueNode.kv("Version", product.getDatabaseProductVersion()));
        // The properties are added after the node is created, so a failure while reading them
        // still leaves a usable node.
        addServerProperties(serverNode, ctx);

        return serverNode;
    }

    /**
     * Appends the Engine entry to the given group node.
     */
    private static void addServerProperties(GroupNode serverNode, EvalContext<FoundryPlatformInstance, FoundryMetadataReader,
            FoundryExtraTextGenerator> ctx) {
        final FoundryServerProperties props;
        // Any exception from the read is caught and logged as a warning, and the method returns,
        // so the node keeps only its Version entry.
        try {
            props = ctx.getReader().readServerProperties();
        } catch (Exception e) {
            log.warn("Failed to read the Foundry server properties for the server node", e);
            return;
        }

        serverNode.add(KeyValueNode.kv("Engine", props.getDatabaseProductName()));
    }
}
