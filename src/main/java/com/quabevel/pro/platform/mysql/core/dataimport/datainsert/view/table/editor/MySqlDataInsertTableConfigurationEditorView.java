/*
 * Builds the MySQL data insert table editor view by giving the base editor one JSON definition
 * resource path; all editing behavior comes from the base class.
 */
package com.quabevel.pro.platform.mysql.core.dataimport.datainsert.view.table.editor;

import com.quabevel.pro.platform.commonapi.dataimport.view.table.editor.BaseDataImportTableConfigurationEditorView;

public class MySqlDataInsertTableConfigurationEditorView extends BaseDataImportTableConfigurationEditorView {

    public MySqlDataInsertTableConfigurationEditorView() {
        super("com/quabevel/pro/platform/mysql/import/data_insert/data_insert_table_editor_definition.json");
    }
}
