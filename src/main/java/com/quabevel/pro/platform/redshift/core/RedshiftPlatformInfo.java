package com.quabevel.pro.platform.redshift.core;

import com.quabevel.pro.platform.commonapi.RootEntityCategory;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

/**
 * The Redshift object levels: a database holds schemas, a schema holds tables and views.
 */
public final class RedshiftPlatformInfo {
    public static final RootEntityCategory ROOT_ENTITY_CATEGORY = RootEntityCategory.DATABASE;
    public static final RootEntityCategory NEXT_TO_ROOT_ENTITY_CATEGORY =
            new RootEntityCategory(EntityCategory.SCHEMAS, "schema");

    private RedshiftPlatformInfo() {
    }
}
