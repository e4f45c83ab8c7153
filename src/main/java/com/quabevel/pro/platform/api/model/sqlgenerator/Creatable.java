/*
 * Lets an object produce its CREATE statement as text, reading whatever else it needs through the
 * metadata reader passed in.
 */
package com.quabevel.pro.platform.api.model.sqlgenerator;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.HasOverrides;

/** An object whose CREATE statement is generated from its metadata; it runs with the overrides. */
public interface Creatable extends HasOverrides {
    String generateCreate(MetadataReader metadataReader);
}
