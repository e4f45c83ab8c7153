package com.quabevel.pro.platform.redshift.core.model.datashare.grant;

/**
 * A privilege on a data share held by one grantee.
 */
public record RedshiftDataShareGrant(String privilege, boolean withGrantOption) {
}
