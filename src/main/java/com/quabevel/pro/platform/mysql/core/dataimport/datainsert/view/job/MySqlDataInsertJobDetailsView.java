/*
 * Builds the MySQL data insert job details view by giving the base view one JSON definition
 * resource path; it adds no behavior of its own.
 */
package com.quabevel.pro.platform.mysql.core.dataimport.datainsert.view.job;

import com.quabevel.pro.platform.commonapi.dataimport.view.job.BaseDataImportJobDetailsView;

public class MySqlDataInsertJobDetailsView extends BaseDataImportJobDetailsView {

    public MySqlDataInsertJobDetailsView() {
        super("com/quabevel/pro/platform/mysql/import/data_insert/data_insert_job_details_definition.json");
    }
}
