/*
 * Supplies what a platform's connection form shows: an icon set, a title and the form's JSON
 * definition.
 */
package com.quabevel.pro.platform.commonapi.connection.view.editor;

import com.quabevel.pro.platform.commonapi.dbtree.icons.IconSet;

/**
 * The connection form of a platform: its icons, title and JSON form definition.
 */
public interface ConnectionEditorView {

    IconSet getIconSet();

    String getTitle();

    String getDefinition();
}
