/*
 * Supplies per-object connection settings, computed with the help of the reader.
 */
package com.quabevel.pro.platform.api.model;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;

import java.util.Map;

/**
 * An object whose generated scripts run with connection overrides, for example the database the
 * object is in.
 */
public interface HasOverrides {
    Map<String, Object> getOverrides(MetadataReader metadataReader);
}
