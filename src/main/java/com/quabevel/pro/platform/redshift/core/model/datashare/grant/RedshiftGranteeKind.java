/*
 * Tells whether a data share grantee is a user or group.
 */
package com.quabevel.pro.platform.redshift.core.model.datashare.grant;

public enum RedshiftGranteeKind {
    USER, GROUP
}
