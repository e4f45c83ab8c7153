/*
 * Gives Foundry objects inside a project their overrides and SQL path, both derived from the
 * object's fqn by FoundrySqlPathAndOverridesGenerator.
 */
package com.quabevel.pro.platform.foundry.core.model;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.HasOverrides;
import com.quabevel.pro.platform.api.model.sqlgenerator.HasSqlPath;
import com.quabevel.pro.platform.foundry.core.sql.FoundrySqlPathAndOverridesGenerator;

import java.util.Map;

public interface FoundryDbObjectInProject extends DbObject, HasOverrides, HasSqlPath {
    @Override
    default Map<String, Object> getOverrides(MetadataReader ignoredMetadataReader) {
        return FoundrySqlPathAndOverridesGenerator.getFoundryDbObjectInProjectOverrides(getFqn());
    }

    @Override
    default String getSqlPath(MetadataReader metadataReader) {
        return FoundrySqlPathAndOverridesGenerator.getFoundryDbObjectSqlPath(getFqn(), metadataReader);
    }
}
