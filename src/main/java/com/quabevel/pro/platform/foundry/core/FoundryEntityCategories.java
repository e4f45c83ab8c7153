/*
 * Defines the Foundry entity categories and arranges them into one fixed hierarchy: servers over
 * spaces, projects, folders and datasets, with table columns under datasets. The
 * supported-category set and the paths grouped by dot level are both derived once from that tree
 * when the class loads. Both are declared after the tree because they read it during static
 * initialization.
 */
package com.quabevel.pro.platform.foundry.core;

import com.quabevel.pro.platform.commonapi.dbtree.util.CategoryTreeUtil;
import com.quabevel.pro.platform.commonapi.dbtree.util.FqnPath;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.model.EntityCategoryDepth;
import com.quabevel.pro.platform.commonapi.tree.IdInfoTreeBuilder;
import com.quabevel.pro.platform.commonapi.tree.TreeView;
import com.quabevel.pro.platform.foundry.core.dbtree.icons.FoundryIcons;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FoundryEntityCategories {

  /**
   * Spaces take the generic databases category as the last argument, projects take schemas and
   * datasets take tables; projects and datasets also reuse the icon sets of the generic databases
   * and tables categories.
   */
  public static final EntityCategory SPACES = EntityCategory.indexableCategory(
      "Spaces",
      "Space",
      "Spaces",
      FoundryPlatform.FOUNDRY,
      FoundryIcons.ICON_SET_NAMESPACE,
      EntityCategory.DATABASES);

  public static final EntityCategory PROJECTS = EntityCategory.indexableCategory(
      "Projects",
      "Project",
      "Projects",
      FoundryPlatform.FOUNDRY,
      EntityCategory.DATABASES.getIconSet(),
      EntityCategory.SCHEMAS);

  /**
   * Unlike the other three categories, folders are built as not indexable and take a depth of
   * ZERO_OR_MORE instead of a generic category.
   */
  public static final EntityCategory FOLDERS = EntityCategory.notIndexableCategory(
      "Folders",
      "Folder",
      "Folders",
      FoundryPlatform.FOUNDRY,
      FoundryIcons.ICON_SET_FOLDER,
      EntityCategoryDepth.ZERO_OR_MORE);

  public static final EntityCategory DATASETS = EntityCategory.indexableCategory(
      "Datasets",
      "Dataset",
      "Datasets",
      FoundryPlatform.FOUNDRY,
      EntityCategory.TABLES.getIconSet(),
      EntityCategory.TABLES);

  /**
   * Each startParent opens a level that the matching finishParent closes in reverse order, and
   * addParentWithChildren puts datasets, with their columns, inside folders; a mismatched open and
   * close would change the shape of the tree.
   */
  public static final TreeView<EntityCategory, String> CATEGORY_TREE = new IdInfoTreeBuilder<EntityCategory, String>()
      .startParent(EntityCategory.SERVERS)
      .startParent(SPACES)
      .startParent(PROJECTS)
      .startParent(FOLDERS)
      .addParentWithChildren(DATASETS, EntityCategory.TABLE_COLUMNS)
      .finishParent(FOLDERS)
      .finishParent(PROJECTS)
      .finishParent(SPACES)
      .finishParent(EntityCategory.SERVERS)
      .build();

  public static final Set<EntityCategory> SUPPORTED_CATEGORIES =
      CategoryTreeUtil.getSupportedCategories(CATEGORY_TREE);

  public static final Map<Integer, List<FqnPath>> PATHS_BY_DOT_LEVEL =
      CategoryTreeUtil.getPathsByDotLevel(CATEGORY_TREE);

  private FoundryEntityCategories() {
  }
}
