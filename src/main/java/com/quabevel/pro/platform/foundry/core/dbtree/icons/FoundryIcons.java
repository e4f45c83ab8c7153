/*
 * Holds the namespace and folder icon sets, both loaded from one Foundry asset directory.
 * ICON_PATH is a compile-time constant, so it is set before the static icon fields call iconSet.
 */
package com.quabevel.pro.platform.foundry.core.dbtree.icons;

import com.quabevel.pro.platform.commonapi.dbtree.icons.IconSet;
import com.quabevel.pro.platform.commonapi.dbtree.icons.Icons;

public final class FoundryIcons {

    private static final String ICON_PATH = "/assets/com/quabevel/pro/platform/foundry/";

    public static final IconSet ICON_SET_NAMESPACE = iconSet("namespace");
    public static final IconSet ICON_SET_FOLDER = iconSet("folder");

    private FoundryIcons() { }

    private static IconSet iconSet(String name) {
        return Icons.iconSet(ICON_PATH, name);
    }
}
