/*
 * Immutable pair of a category and its override key; DATABASE pairs the databases category with
 * the key "database".
 */
package com.quabevel.pro.platform.commonapi;

import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import lombok.Value;

/**
 * A category whose selected object is a connection setting (for example the database), stored in the connection
 * parameters and overrides under {@code overrideName}.
 */
@Value
public class RootEntityCategory {
    public static final RootEntityCategory DATABASE = new RootEntityCategory(EntityCategory.DATABASES, "database");

    EntityCategory entityCategory;
    String overrideName;
}
