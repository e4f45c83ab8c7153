/*
 * Fills one map of tags keyed by id, in a fixed order, in the constructor and never changes it
 * afterwards; lookups turn any supported key into its id through keyId. Building the manager also
 * registers every action group with the given action manager, which changes that manager. Because
 * later puts replace earlier ones with the same id, the built-in column and action tags win over
 * custom tags that share their ids.
 */
package com.quabevel.pro.platform.commonapi.dbtree.tag;

import com.quabevel.pro.platform.commonapi.dbtree.action.DbTreeNodeActionManager;
import com.quabevel.pro.platform.commonapi.dbtree.action.NodeActionGroup;
import com.quabevel.pro.platform.commonapi.dbtree.icons.IconManager;
import com.quabevel.pro.platform.commonapi.dbtree.icons.key.ColumnIconKey;
import com.quabevel.pro.platform.commonapi.dbtree.tag.key.CategoryInCategoryTagKey;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * All tags of a platform's tree, created up front so that the metadata sent with the initial tree
 * knows every tag a later refresh may use. Tags are found by key: an entity category, a
 * {@link CategoryInCategoryTagKey}, a {@link ColumnIconKey} or a {@link NodeActionGroup}.
 */
public class BaseDbTreeTagManager {
    /**
     * LinkedHashMap keeps first-insertion order, which getAllTags reports; a replaced tag keeps
     * its original position.
     */
    private final Map<String, Tag> tagsById = new LinkedHashMap<>();

    /**
     * @param partitionColumnTags whether column icon tags also come in a partition-key variant
     * @param extraTagKeys further keys that get a tag without icon
     */
    public BaseDbTreeTagManager(boolean partitionColumnTags, DbTreeNodeActionManager actionManager,
            Set<Object> extraTagKeys, Collection<CategoryInCategoryTagKey> categoryInCategoryTagKeys,
            Collection<Tag> customTags) {
        customTags.forEach(tag -> tagsById.put(tag.id(), tag));
        // When the key's group is an EntityCategory, the tag takes its icon; otherwise it has
        // none.
        categoryInCategoryTagKeys.forEach(key -> tagsById.put(key.id(), new Tag(key.id(),
                key.group() instanceof EntityCategory category ? category.getIconSet() : null)));
        // The bits of the loop index are the flags: 16 variants cover pk, fk, index and unique,
        // and 32 add the partition bit. Variant 5 (binary 00101) is pk plus index, giving
        // "column:P-I--" with the key icon.
        for (int variant = 0; variant < (partitionColumnTags ? 32 : 16); variant++) {
            var key = new ColumnIconKey((variant & 1) != 0, (variant & 2) != 0, (variant & 4) != 0, (variant & 8) != 0,
                    (variant & 16) != 0);
            tagsById.put(key.id(), new Tag(key.id(), IconManager.getColumnIconSet(key)));
        }
        // Each group gets a tag without an icon, such as "action:DROPPABLE", and one registration;
        // a manager shared by two tag managers ends up with duplicate actions.
        for (NodeActionGroup group : NodeActionGroup.values()) {
            String id = keyId(group);
            tagsById.put(id, new Tag(id, null));
            actionManager.register(id, group);
        }
        // A String key's id is the string itself, through toString.
        extraTagKeys.forEach(key -> tagsById.put(keyId(key), new Tag(keyId(key), null)));
    }

    public static Collection<CategoryInCategoryTagKey> getCategoryInCategoriesTagKeys(EntityCategory category,
            EntityCategory... parentCategories) {
        return Arrays.stream(parentCategories).map(parent -> new CategoryInCategoryTagKey(category, parent)).toList();
    }

    public static Collection<CategoryInCategoryTagKey> getCategoryInCategoriesTagKeys(String label,
            EntityCategory... parentCategories) {
        return Arrays.stream(parentCategories).map(parent -> new CategoryInCategoryTagKey(label, parent)).toList();
    }

    /**
     * Pairs every category with every parent, keeping the categories in the outer order.
     */
    public static Collection<CategoryInCategoryTagKey> getCategoryInCategoriesTagKeys(List<EntityCategory> categories,
            EntityCategory... parentCategories) {
        return categories.stream()
                .flatMap(category -> getCategoryInCategoriesTagKeys(category, parentCategories).stream())
                .toList();
    }

    /**
     * One tag per category, with the category's icon.
     */
    public static Collection<Tag> getCategoryTags(Set<EntityCategory> categories) {
        // This method adds these tags nowhere; pass them in as customTags.
        return categories.stream().map(category -> new Tag(category.getId(), category.getIconSet())).toList();
    }

    public Tag getExistingTagForCategoryOrKey(Object categoryOrKey) {
        // Fails for any unknown key, such as a partition column key when partitionColumnTags was
        // false.
        return getTag(categoryOrKey).orElseThrow(() -> new IllegalArgumentException("No tag for " + categoryOrKey));
    }

    public Optional<Tag> getTag(Object categoryOrKey) {
        return Optional.ofNullable(tagsById.get(keyId(categoryOrKey)));
    }

    public Collection<Tag> getAllTags() {
        // An unmodifiable copy in insertion order.
        return List.copyOf(tagsById.values());
    }

    private static String keyId(Object key) {
        // A null key throws NullPointerException here, and objects with equal toString values
        // share an id.
        return switch (key) {
            case EntityCategory category -> category.getId();
            case CategoryInCategoryTagKey categoryInCategory -> categoryInCategory.id();
            case ColumnIconKey columnIconKey -> columnIconKey.id();
            case NodeActionGroup group -> "action:" + group.name();
            default -> key.toString();
        };
    }
}
