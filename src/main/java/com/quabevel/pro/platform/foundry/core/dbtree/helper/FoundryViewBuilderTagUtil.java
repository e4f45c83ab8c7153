/*
 * Supplies the Foundry tag sets for the tree. No categories nest inside other categories, and the
 * custom tags are the category tags for the supported Foundry categories.
 */
package com.quabevel.pro.platform.foundry.core.dbtree.helper;

import com.quabevel.pro.platform.commonapi.dbtree.tag.BaseDbTreeTagManager;
import com.quabevel.pro.platform.commonapi.dbtree.tag.Tag;
import com.quabevel.pro.platform.commonapi.dbtree.tag.key.CategoryInCategoryTagKey;
import com.quabevel.pro.platform.foundry.core.FoundryEntityCategories;

import java.util.Collection;
import java.util.List;

public final class FoundryViewBuilderTagUtil {
    private FoundryViewBuilderTagUtil() { }

    /**
     * An immutable empty list, so no category-in-category tag keys are registered.
     */
    public static Collection<CategoryInCategoryTagKey> getFoundryCategoryInCategoryTagKeys() {
        return List.of();
    }

    public static Collection<Tag> getFoundryCustomTags() {
        return BaseDbTreeTagManager.getCategoryTags(FoundryEntityCategories.SUPPORTED_CATEGORIES);
    }

}
