package com.quabevel.pro.platform.mysql.core.dataimport.datainsert.view;

import com.quabevel.pro.platform.commonapi.dataimport.view.BaseDataImportView;
import com.quabevel.pro.platform.mysql.core.dataimport.datainsert.view.job.MySqlDataInsertJobDetailsView;
import com.quabevel.pro.platform.mysql.core.dataimport.datainsert.view.table.editor.MySqlDataInsertTableConfigurationEditorView;

/**
 * The MySQL-specific data import view. It combines the table configuration editor and the job details view.
 */
public class MySqlDataInsertView extends BaseDataImportView {

    public MySqlDataInsertView() {
        // Each insert view builds fresh editor and job details instances, so no two insert views
        // share them.
        super(new MySqlDataInsertTableConfigurationEditorView(), new MySqlDataInsertJobDetailsView());
    }
}
