/*
 * Chooses column icons from icon keys.
 */
package com.quabevel.pro.platform.commonapi.dbtree.icons;

import com.quabevel.pro.platform.commonapi.dbtree.icons.key.ColumnIconKey;

public final class IconManager {
    /**
     * All flags are false, so its id is "column:-----" and it gets the plain column icon.
     */
    public static final ColumnIconKey ICON_KEY_COLUMN_SIMPLE = ColumnIconKey.builder().build();

    private IconManager() {
    }

    /**
     * Key columns show the key icon, the others the column icon.
     */
    public static IconSet getColumnIconSet(ColumnIconKey key) {
        // Index and partition flags alone keep the column icon.
        return key.isPk() || key.isUnique() || key.isFk() ? Icons.KEY : Icons.COLUMN;
    }
}
