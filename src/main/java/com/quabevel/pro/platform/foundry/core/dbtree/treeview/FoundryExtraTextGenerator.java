package com.quabevel.pro.platform.foundry.core.dbtree.treeview;

import com.quabevel.pro.platform.core.dbtree.treeview.BaseExtraTextGenerator;

/**
 * Extra text generator for Foundry DB tree.
 */
public class FoundryExtraTextGenerator extends BaseExtraTextGenerator {
}
