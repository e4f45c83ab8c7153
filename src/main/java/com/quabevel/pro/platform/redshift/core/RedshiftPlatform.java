/*
 * Holds the one Platform constant for Redshift; the class cannot be instantiated.
 */
package com.quabevel.pro.platform.redshift.core;

import com.quabevel.pro.platform.commonapi.Platform;

public final class RedshiftPlatform {

    public static final Platform REDSHIFT = new Platform("Redshift", "Amazon Redshift");

    private RedshiftPlatform() {
    }
}
