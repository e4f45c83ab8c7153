package com.quabevel.pro.platform.commonapi.dbtree.tag;

import com.quabevel.pro.platform.commonapi.dbtree.icons.IconSet;

import javax.annotation.Nullable;

/**
 * A mark nodes carry, by id: it gives them an icon and the actions registered for it.
 */
public record Tag(String id, @Nullable IconSet iconSet) {
}
