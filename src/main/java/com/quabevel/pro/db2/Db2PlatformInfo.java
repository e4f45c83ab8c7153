package com.quabevel.pro.db2;

import com.quabevel.pro.platform.commonapi.RootEntityCategory;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

/**
 * The Db2 object levels: a connection goes to one database, whose schemas are the root of its objects.
 */
public final class Db2PlatformInfo {
    public static final RootEntityCategory ROOT_ENTITY_CATEGORY = new RootEntityCategory(EntityCategory.SCHEMAS, "schema");

    private Db2PlatformInfo() {
    }
}
