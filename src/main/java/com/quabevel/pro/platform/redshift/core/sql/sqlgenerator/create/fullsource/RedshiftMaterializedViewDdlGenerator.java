/*
 * Builds the CREATE MATERIALIZED VIEW text for one materialized view from its fqn, its refresh
 * setting and its stored query.
 */
package com.quabevel.pro.platform.redshift.core.sql.sqlgenerator.create.fullsource;

import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftMaterializedView;
import com.quabevel.pro.platform.redshift.core.sql.RedshiftSqlPathAndOverridesGenerator;

/**
 * CREATE MATERIALIZED VIEW from the view's stored query; AUTO REFRESH as read from the catalog.
 */
public class RedshiftMaterializedViewDdlGenerator {
    private final RedshiftMaterializedView view;

    public RedshiftMaterializedViewDdlGenerator(RedshiftMaterializedView view) {
        this.view = view;
    }

    public String generate() {
        // Missing properties count as no auto refresh, so a view read without them yields 'AUTO
        // REFRESH NO'. The output is 'CREATE MATERIALIZED VIEW sales.mv', then that line, then AS
        // and the source.
        boolean autoRefresh = view.getProperties() != null && view.getProperties().isAutoRefresh();
        return "CREATE MATERIALIZED VIEW %s\nAUTO REFRESH %s\nAS\n%s".formatted(
                RedshiftSqlPathAndOverridesGenerator.getRedshiftObjectInSchemaSqlPath(view.getFqn()),
                autoRefresh ? "YES" : "NO",
                view.getSource());
    }
}
