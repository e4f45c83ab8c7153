/*
 * Builds the string id of the tag for a group shown inside an object of another category.
 */
package com.quabevel.pro.platform.commonapi.dbtree.tag.key;

import com.quabevel.pro.platform.commonapi.model.EntityCategory;

/**
 * Key of the tag of a group inside an object of another category, for example the columns of a
 * table; the group is a category or a label such as "Characteristics".
 */
public record CategoryInCategoryTagKey(Object group, EntityCategory parentCategory) {

    /**
     * The parts are joined with "@", and the group goes in through its toString: group
     * TABLE_COLUMNS in parent TABLES gives "TABLE_COLUMNS@TABLES".
     */
    public String id() {
        return "%s@%s".formatted(group, parentCategory.getId());
    }
}
