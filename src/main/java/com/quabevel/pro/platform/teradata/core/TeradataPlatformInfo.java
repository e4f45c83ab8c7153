package com.quabevel.pro.platform.teradata.core;

import com.quabevel.pro.platform.commonapi.RootEntityCategory;

/**
 * The Teradata object levels: a database (or user) holds tables and views directly.
 */
public final class TeradataPlatformInfo {
    public static final RootEntityCategory ROOT_ENTITY_CATEGORY = RootEntityCategory.DATABASE;

    private TeradataPlatformInfo() {
    }
}
