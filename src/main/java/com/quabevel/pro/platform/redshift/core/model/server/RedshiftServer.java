package com.quabevel.pro.platform.redshift.core.model.server;

/**
 * What the server node shows: the version string the cluster reports.
 */
public record RedshiftServer(String version) {
}
