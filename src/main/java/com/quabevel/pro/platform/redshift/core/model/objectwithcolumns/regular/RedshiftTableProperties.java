/*
 * Mutable holder of a table's storage options: Lombok's @Data makes distStyle a required
 * constructor argument and leaves backup settable.
 */
package com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular;

import javax.annotation.Nullable;

import lombok.Data;

/**
 * The storage options of a table; backup is read by a separate query and set afterwards (null when unknown).
 */
@Data
public class RedshiftTableProperties {
    private final RedshiftDistStyle distStyle;
    @Nullable
    private Boolean backup;
}
