package com.quabevel.pro.platform.commonapi.dbtree;

import com.quabevel.pro.common.connectedproduct.ConnectedProduct;
import com.quabevel.pro.platform.commonapi.dbtree.tag.Tag;

import java.util.Collection;

/**
 * The tags the nodes of a tree refer to, and the product the tree was read from.
 */
public record DbTreeMetadata(Collection<Tag> tags, ConnectedProduct connectedProduct) {
}
