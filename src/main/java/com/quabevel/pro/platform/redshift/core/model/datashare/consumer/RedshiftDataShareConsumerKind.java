/*
 * Tells whether a data share consumer is an account or a cluster.
 */
package com.quabevel.pro.platform.redshift.core.model.datashare.consumer;

public enum RedshiftDataShareConsumerKind {
    ACCOUNT, CLUSTER
}
