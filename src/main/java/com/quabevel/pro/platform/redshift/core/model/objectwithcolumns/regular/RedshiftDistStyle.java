/*
 * Lists the four distribution styles a Redshift table may use.
 */
package com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular;

/**
 * How a table's rows are spread over the nodes.
 */
public enum RedshiftDistStyle {
    EVEN, KEY, ALL, AUTO
}
