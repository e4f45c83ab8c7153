/*
 * Checked by the getExisting methods of BaseConnectionParameters, which return null or false for
 * missing values in CLIPBOARD mode.
 */
package com.quabevel.pro.platform.commonapi.connection;

/**
 * What the parameters are read for. CLIPBOARD parameters build connection strings to show, where secured values
 * may have been left out, so a missing required value reads as null instead of failing.
 */
public enum ConnectionParameterMode {
    DEFAULT,
    CLIPBOARD
}
