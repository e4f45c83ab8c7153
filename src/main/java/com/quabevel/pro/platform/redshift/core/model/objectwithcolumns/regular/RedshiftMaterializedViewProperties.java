/*
 * Immutable value built through Lombok's builder; in the shared empty instance isStale,
 * autoRewrite and autoRefresh are false while owner and state are null.
 */
package com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

/**
 * What stv_mv_info tells of a materialized view.
 */
@Value
@Builder
public class RedshiftMaterializedViewProperties {
    // Used where the properties were not read.
    public static final RedshiftMaterializedViewProperties EMPTY_MATERIALIZED_VIEW_PROPERTIES = builder().build();

    boolean isStale;
    @Nullable
    String owner;
    @Nullable
    RedshiftMaterializedViewState state;
    boolean autoRewrite;
    boolean autoRefresh;
}
