/*
 * Connection editor view for MySQL: its injectable no-argument constructor hands the base view a
 * two-icon set (normal and error), the MySQL platform name and the path of a JSON editor
 * definition, and adds no behaviour of its own.
 */
package com.quabevel.pro.platform.mysql.core.connection.view.editor;

import com.quabevel.pro.platform.commonapi.connection.view.editor.BaseConnectionEditorView;
import com.quabevel.pro.platform.commonapi.dbtree.icons.IconSet;
import com.quabevel.pro.platform.mysql.core.MySqlPlatform;

import jakarta.inject.Inject;

public class MySqlConnectionEditorView extends BaseConnectionEditorView {
    @Inject
    public MySqlConnectionEditorView() {
        super(
                new IconSet("/assets/com/quabevel/pro/platform/mysql/mysql.svg",
                        "/assets/com/quabevel/pro/platform/mysql/mysql_error.svg"),
                MySqlPlatform.MYSQL.getName(),
                "com/quabevel/pro/platform/mysql/connection_editor_definition.json"
        );
    }
}
